/*
 * Builds the operator-only nexus pin command tree and runs its five subcommands against the
 * server's LeyWorldData. The preview and add subcommands share one handler. It checks a new pin
 * against the pin table, build height and the live ley field, then reports the pin's capacity,
 * overlaps and join points, and only add stages it. The remove subcommand cancels a staged pin or
 * stages retirement of a live one. The recover subcommand moves ledger balance from a retired pin
 * to the nexus at a destination, between cancelable Pre and Post events. Each handler returns 1 on
 * success and 0 on a reported failure.
 */
package zone.moddev.mc.skysleylines.server;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.NexusRecoveryEvent;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.core.LeyNetwork;
import zone.moddev.mc.skysleylines.core.NexusLedger;
import zone.moddev.mc.skysleylines.server.NexusPins.Pin;
import zone.moddev.mc.skysleylines.server.NexusPins.State;

/** Permission-4 operator authoring and recovery. */
final class NexusPinCommands {
	/**
	 * Consumer identifier sent with each recovery request this class makes to the ledger.
	 */
	private static final ResourceLocation RECOVERY =
	        ResourceLocation.parse("skysleylines:pin_recovery");

	private NexusPinCommands() {}

	/**
	 * The permission check sits on the pin literal, so every subcommand below it needs operator
	 * level 4. The units argument of recover rejects values below 1.
	 */
	static LiteralArgumentBuilder<CommandSourceStack> root() {
		return Commands.literal("nexus")
		        .then(Commands.literal("pin").requires(source -> source.hasPermission(Commands.LEVEL_OWNERS))
		              .then(place("preview", false)).then(place("add", true))
		              .then(Commands.literal("list").executes(NexusPinCommands::list))
		              .then(Commands.literal("remove")
		                    .then(Commands.argument("id", ResourceLocationArgument.id())
		                          .executes(NexusPinCommands::remove)))
		              .then(Commands.literal("recover")
		                    .then(Commands.argument("id", ResourceLocationArgument.id())
		                          .then(Commands.argument("currency",
		                                                  ResourceLocationArgument.id())
		                                .then(Commands.argument("units",
		                                                        LongArgumentType.longArg(1))
		                                      .then(Commands.argument("pos",
		                                                    BlockPosArgument.blockPos())
		                                            .executes(NexusPinCommands
		                                                    ::recover)))))));
	}

	/**
	 * Builds preview and add with identical argument chains. Strength runs from Double.MIN_VALUE,
	 * the smallest positive double, up to 1, which matches the Pin constructor's range of greater
	 * than 0 and at most 1.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> place(String verb,
	                                                                boolean commit) {
		return Commands.literal(verb).then(Commands.argument("id",
		                ResourceLocationArgument.id())
		        .then(Commands.argument("pos", BlockPosArgument.blockPos())
		              .then(Commands.argument("strength",
		                                      DoubleArgumentType.doubleArg(
		                                              Double.MIN_VALUE, 1))
		                    .executes(context -> place(context, commit)))));
	}

	/**
	 * Checks the raw text typed for the id node before parsing it. ResourceLocation would quietly
	 * put a bare word like dragon_roost into the minecraft namespace, so input without a colon is
	 * rejected. The IllegalArgumentException is caught by each caller's catch block and shown as
	 * the failure message.
	 */
	private static ResourceLocation id(
	        CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		boolean explicit = context.getNodes().stream()
		        .anyMatch(node -> node.getNode().getName().equals("id") &&
		                node.getRange().get(context.getInput()).contains(":"));
		if (!explicit) {
			throw new IllegalArgumentException(
			        "Use a namespaced pin ID such as pack:dragon_roost");
		}
		return ResourceLocationArgument.getId(context, "id");
	}

	/**
	 * The checks run in order: dimension, the Pin constructor's ranges, then checkAdd's ID, limit
	 * and same-block rules, then build height and whether the ley field is active in that column.
	 * Only after all of them pass does add stage the pin, so preview never changes any state.
	 */
	private static int place(CommandContext<CommandSourceStack> context,
	                         boolean commit) throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		ServerLevel level = source.getLevel();
		if (!level.dimension().equals(Level.OVERWORLD))
			return fail(source, "Nexus pins belong to the Overworld");

		try {
			BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
			// The pin is built as STAGED_ADD, the state it will have once staged.
			Pin pin = new Pin(id(context), pos,
			                  DoubleArgumentType.getDouble(context, "strength"),
			                  State.STAGED_ADD);
			LeyWorldData data = LeyServerContext.world(source.getServer());
			data.pins.checkAdd(pin);

			// The cast assumes the level's field is the core LeyNetwork, which provides the column
			// sampling and connection queries used below.
			LeyNetwork field =
			        (LeyNetwork) LeyLinesApi.forLevel(level).field();
			if (level.isOutsideBuildHeight(pos) ||
			        !field.sampleColumn(pos.getX(), pos.getZ()).active()) {
				return fail(source,
				            "Choose a position within build bounds over natural terrain");
			}

			// Connections and overlaps are computed for the pin's nexus as if it already existed.
			// The TreeSet keeps the overlap report sorted and counts an ID once even if it turns
			// up in both sources.
			List<LeyNetwork.Connection> links = field.connections(pin.nexus());
			TreeSet<NexusId> overlaps = new TreeSet<>();
			field.overlappingNexuses(pin.nexus())
			        .forEach(nexus -> overlaps.add(nexus.id()));
			// Staged pins are not in the live field yet, so they are checked here. A staged pin
			// nearer than twice the profile's nexus radius counts as overlapping. The threshold is
			// squared so no square root is needed: with nexusRadius 48 the radius is 96 and the
			// threshold is 9216.
			double radius = 2 * data.profile().nexusRadius();
			for (Pin other : data.pins.list()) {
				if (other.state() == State.STAGED_ADD &&
				        other.nexus().distanceSquared(pos.getX(), pos.getZ()) <
				        radius * radius) {
					overlaps.add(other.nexus().id());
				}
			}

			// Only the add verb stages the pin. The capacity shown is the pin's nexus capacity
			// under the current profile, passed through the ledger's scaling.
			if (commit) data.stagePin(pin);
			tell(source, (commit ? "Staged for next restart: " : "Preview: ") +
			             pin.id() + " at " + pos.toShortString() +
			             ", strength " + pin.strength() + ", capacity " +
			             data.ledger().scaledCapacity(pin.nexus().capacity(data.profile())));
			if (!overlaps.isEmpty()) tell(source, "Overlapping fields: " + overlaps);
			if (links.isEmpty()) tell(source, "Isolated pin. No seeded line joins within 512 blocks.");
			for (LeyNetwork.Connection link : links) {
				tell(source, String.format(Locale.ROOT,
				                           "Join at %.2f %d %.2f", link.x(), link.y(), link.z()));
			}
			return 1;
		} catch (IllegalArgumentException | IllegalStateException failure) {
			return fail(source, failure.getMessage());
		}
	}

	/**
	 * Lists every pin in ID order with its state and position. A holdings suffix is added only
	 * when the ledger has a balance for that pin's nexus with at least one currency.
	 */
	private static int list(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		LeyWorldData data = LeyServerContext.world(source.getServer());
		List<Pin> pins = data.pins.list();
		if (pins.isEmpty()) tell(source, "No nexus pins");
		Map<NexusId, NexusLedger.Balance> balances = data.ledger().entries();
		for (Pin pin : pins) {
			NexusLedger.Balance balance = balances.get(pin.nexus().id());
			tell(source, pin.id() + " " + pin.state() + " at " + pin.position().toShortString() +
			             (balance != null && !balance.currencies().isEmpty() ?
			                     " holds " + balance.currencies() : ""));
		}
		// The command result is the pin count, so an empty table returns 0 after the No nexus pins
		// message.
		return pins.size();
	}

	/**
	 * Pins are never deleted here. A STAGED_ADD pin goes straight to RETIRED, since it never went
	 * live. An ACTIVE pin becomes STAGED_REMOVE and stays live until staged changes are applied.
	 * Retired pins and pins already staged for removal are refused, so nothing is staged twice.
	 */
	private static int remove(CommandContext<CommandSourceStack> context)
	        throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		try {
			LeyWorldData data = LeyServerContext.world(source.getServer());
			Pin pin = data.pins.get(id(context));
			if (pin == null) return fail(source, "Unknown nexus pin");
			if (pin.state() == State.RETIRED ||
			        pin.state() == State.STAGED_REMOVE) {
				return fail(source, "Pin is already retired or staged for removal");
			}
			boolean pending = pin.state() == State.STAGED_ADD;
			data.stagePin(pin.state(pending ? State.RETIRED : State.STAGED_REMOVE));
			tell(source, pending ? "Cancelled staged pin " + pin.id() :
			                       "Staged retirement for next restart: " + pin.id());
			return 1;
		} catch (IllegalArgumentException | IllegalStateException failure) {
			return fail(source, failure.getMessage());
		}
	}

	/**
	 * Only a RETIRED pin can be drained, and the power service must quote an active nexus at the
	 * destination block in the Overworld. The ledger gets the source nexus and position, the
	 * destination nexus and its capacity, the game time, the currency and units, and the consumer.
	 */
	private static int recover(CommandContext<CommandSourceStack> context)
	        throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		ServerLevel level = source.getLevel();
		if (!level.dimension().equals(Level.OVERWORLD)) {
			return fail(source, "Recovery requires an Overworld destination");
		}
		try {
			LeyWorldData data = LeyServerContext.world(source.getServer());
			Pin pin = data.pins.get(id(context));
			if (pin == null || pin.state() != State.RETIRED) {
				return fail(source, "Recover from a retired pin");
			}
			BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
			NexusSnapshot destination = LeyLinesApi.forLevel(level)
			        .power().quoteAt(pos.getX(), pos.getY(), pos.getZ())
			        .orElse(null);
			if (destination == null) return fail(source, "No active nexus at the destination");

			ResourceLocation currency =
			        ResourceLocationArgument.getId(context, "currency");
			long units = LongArgumentType.getLong(context, "units");
			// The consumer carries the executing entity's UUID when there is one, and none when
			// the command comes from a source without an entity such as the console.
			PowerRequest.Consumer consumer = new PowerRequest.Consumer(RECOVERY,
			        Optional.ofNullable(source.getEntity()).map(entity -> entity.getUUID()));
			NexusLedger.RecoveryStatus status = data.ledger().recover(
			        pin.nexus().id(), pin.position(), destination.nexus().id(), pos,
			        destination.nexus().capacity(data.profile()), level.getGameTime(),
			        currency, units, consumer, new NexusLedger.RecoveryHooks() {
				        @Override
				        public boolean before(NexusRecoveryEvent.Receipt receipt) {
					        return !NeoForge.EVENT_BUS.post(
					                new NexusRecoveryEvent.Pre(level, receipt)).isCanceled();
				        }

				        @Override
				        public void after(NexusRecoveryEvent.Receipt receipt) {
					        data.setDirty();
					        NeoForge.EVENT_BUS.post(
					                new NexusRecoveryEvent.Post(level, receipt));
				        }

				        @Override
				        public void failure(RuntimeException failure) {
					        LogUtils.getLogger()
					                .error("Pin recovery listener failed", failure);
				        }
			        });
			// Any status other than SUCCESS is reported to the caller by its name.
			if (status != NexusLedger.RecoveryStatus.SUCCESS) {
				return fail(source, "Pin recovery failed: " + status);
			}
			tell(source, "Recovered " + units + " " + currency + " from " +
			             pin.id() + " to " + destination.nexus().id());
			return 1;
		} catch (IllegalArgumentException | IllegalStateException failure) {
			return fail(source, failure.getMessage());
		}
	}

	/**
	 * Sends feedback to the caller only; the false flag keeps it from being broadcast to other
	 * operators.
	 */
	private static void tell(CommandSourceStack source, String message) {
		source.sendSuccess(() -> Component.literal(message), false);
	}

	/**
	 * Returns 0, the Brigadier result for a command that did not succeed.
	 */
	private static int fail(CommandSourceStack source, String message) {
		source.sendFailure(Component.literal(message));
		return 0;
	}
}
