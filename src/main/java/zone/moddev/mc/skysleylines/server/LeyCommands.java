/*
 * Registers the operator-only /skysleylines command tree and implements each branch by reading the
 * level's ley field and nexus power service through LeyLinesApi, reporting results as
 * LeyCommandText messages. When no pos argument is given, the position branches default to the
 * block containing the source's own position. Rate migration is a two-step flow. The preview
 * branch asks the server-wide context for a plan and stores it in PREVIEWS under the server and
 * the source's text name. The apply branch fetches that stored plan, requires its revision to
 * match the typed number, and removes it once applyMigration returns. clear drops everything
 * stored for a server.
 */
package zone.moddev.mc.skysleylines.server;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.CurrencyInfo;
import zone.moddev.mc.skysleylines.api.LeyColumn;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.LeyProfile;
import zone.moddev.mc.skysleylines.api.LeySample;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusPowerService;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.PowerResult;
import zone.moddev.mc.skysleylines.api.RateMigration;
import zone.moddev.mc.skysleylines.core.NexusLedger;

/**
 * Operator commands for inspecting ley lines, nexus accounts and currency rates.
 */
public final class LeyCommands {
    /**
     * Consumer identifier sent with every recovery request, paired with the acting player's UUID
     * when the source is a player.
     */
    private static final ResourceLocation RECOVERY_CONSUMER = ResourceLocation.parse("skysleylines:operator_recovery");
    /**
     * Outer keys are compared by server identity, inner keys are source text names, and each name
     * holds at most one pending plan. Entries leave only through apply or clear, so a preview that
     * is never applied stays until clear runs for that server.
     */
    private static final Map<MinecraftServer, Map<String, RateMigration>> PREVIEWS = new IdentityHashMap<>();

    private LeyCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // The whole tree needs gamemaster permission, while recover, rates preview and rates apply
        // also need owner permission. Each branch's int return becomes the command result, so 0
        // marks a refusal or an empty lookup.
        event.getDispatcher().register(Commands.literal("skysleylines")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("sample")
                        .executes(c -> sample(c.getSource(), BlockPos.containing(c.getSource().getPosition())))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> sample(c.getSource(),
                                        BlockPosArgument.getBlockPos(c, "pos")))))
                .then(Commands.literal("nearest")
                        .executes(c -> nearest(c.getSource())))
                .then(Commands.literal("locate")
                        .then(Commands.literal("nexus").executes(c -> nearest(c.getSource()))))
                .then(Commands.literal("account")
                        .executes(c -> account(c.getSource(), BlockPos.containing(c.getSource().getPosition())))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> account(c.getSource(),
                                        BlockPosArgument.getBlockPos(c, "pos"))))
                        .then(Commands.literal("recover")
                                .requires(s -> s.hasPermission(Commands.LEVEL_OWNERS))
                                .then(Commands.argument("currency", ResourceLocationArgument.id())
                                        .then(Commands.argument("units", LongArgumentType.longArg(1))
                                                .executes(c -> recover(c.getSource(),
                                                        ResourceLocationArgument.getId(c, "currency"),
                                                        LongArgumentType.getLong(c, "units"),
                                                        BlockPos.containing(c.getSource().getPosition())))
                                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                        .executes(c -> recover(c.getSource(),
                                                                ResourceLocationArgument.getId(c, "currency"),
                                                                LongArgumentType.getLong(c, "units"),
                                                                BlockPosArgument.getBlockPos(c, "pos"))))))))
                .then(NexusPinCommands.root())
                .then(Commands.literal("vision")
                        .executes(c -> vision(c.getSource(), null))
                        .then(Commands.literal("on")
                                .executes(c -> vision(c.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(c -> vision(c.getSource(), false))))
                .then(Commands.literal("rates")
                        .executes(c -> rates(c.getSource()))
                        .then(Commands.literal("preview")
                                .requires(s -> s.hasPermission(Commands.LEVEL_OWNERS))
                                .executes(c -> preview(c.getSource())))
                        .then(Commands.literal("apply")
                                .requires(s -> s.hasPermission(Commands.LEVEL_OWNERS))
                                .then(Commands.argument("revision", LongArgumentType.longArg(0))
                                        .executes(c -> apply(c.getSource(), LongArgumentType.getLong(c, "revision"))))))
                .then(Commands.literal("profile").executes(c -> {
                    // The profile comes from the source's level, but recharge ticks and the
                    // capacity multiplier come from the server-wide ledger, so they are the same
                    // in every dimension.
                    LeyProfile profile = LeyLinesApi.forLevel(c.getSource().getLevel()).profile();
                    NexusLedger ledger = LeyServerContext.world(c.getSource().getServer()).ledger();
                    message(c.getSource(), "profile", 1, profile, ledger.rechargeTicks(), ledger.capacityMultiplier());
                    return 1;
                })));
    }

    private static int vision(CommandSourceStack source, Boolean requested) throws CommandSyntaxException {
        var player = source.getPlayerOrException();
        // A null request, from the bare vision literal, flips the player's current operator vision
        // state; on and off set it outright. getPlayerOrException makes the command fail for
        // console and command-block sources.
        boolean enabled = requested == null
                ? !VisionUpdates.operatorEnabled(player)
                : requested;
        VisionUpdates.operator(player, enabled);
        message(source, enabled ? "vision.on" : "vision.off");
        return 1;
    }

    private static int sample(CommandSourceStack source, BlockPos pos) {
        var ley = LeyLinesApi.forLevel(source.getLevel());
        LeySample sample = ley.field().sample(pos.getX(), pos.getY(), pos.getZ());
        Optional<NexusSnapshot> quote = ley.power().quoteAt(pos.getX(), pos.getY(), pos.getZ());
        // With a covering nexus the reserve reads "total/capacity", for example "120/500";
        // otherwise the localized unavailable text is shown.
        Component reserve = quote
                .<Component>map(q -> Component.literal(q.account().total() + "/" + q.capacity()))
                .orElseGet(() -> LeyCommandText.command("sample.unavailable"));
        message(source, "sample", pos.toShortString(), sample.active(), decimal(sample.naturalStrength()),
                decimal(sample.lineStrength()), decimal(sample.nexusStrength()),
                decimal(sample.verticalFactor()), decimal(sample.dimensionalResistance()), reserve);
        // The result is the natural strength times 1000, rounded, so 0.4567 gives 457, giving
        // command blocks a readable integer.
        return (int) Math.round(sample.naturalStrength() * 1000.0);
    }

    private static int nearest(CommandSourceStack source) {
        // Only overworld nexuses are searched; any other dimension gets an explanatory message and
        // result 0.
        if (!source.getLevel().dimension().equals(Level.OVERWORLD)) {
            message(source, "locate.overworld");
            return 0;
        }
        var ley = LeyLinesApi.forLevel(source.getLevel());
        BlockPos origin = BlockPos.containing(source.getPosition());
        // The radius is twice the profile spacing, capped at 4096 blocks: spacing 1500 searches
        // 3000, and spacing 3000 would give 6000 but is cut to 4096.
        int radius = Math.min(4_096, ley.profile().spacingBlocks() * 2);
        Optional<Nexus> nearest = ley.field().nearestNexus(origin.getX(), origin.getZ(), radius);
        if (nearest.isEmpty()) {
            message(source, "locate.none", radius);
            return 0;
        }
        Nexus nexus = nearest.get();
        // Nexus coordinates are doubles, so they are floored to the column that holds them, for
        // example -3.2 becomes -4 rather than -3.
        int surfaceX = (int) Math.floor(nexus.x());
        int surfaceZ = (int) Math.floor(nexus.z());
        LeyColumn column = ley.field().sampleColumn(surfaceX, surfaceZ);
        // The Y for the copy text is chosen in order: an authored anchor Y, then the natural
        // surface Y of an active column, else X and Z only. Locale.ROOT keeps a dot as the decimal
        // separator whatever the server locale.
        String copyText = nexus.authoredY().isPresent()
                ? String.format(Locale.ROOT, "%.2f %d %.2f", nexus.x(), nexus.authoredY().getAsInt(), nexus.z())
                : column.active()
                ? String.format(Locale.ROOT, "%.2f %d %.2f", nexus.x(), column.naturalSurfaceY(), nexus.z())
                : String.format(Locale.ROOT, "%.2f %.2f", nexus.x(), nexus.z());
        Component height = nexus.authoredY().isPresent()
                ? Component.literal("authored anchor")
                : LeyCommandText.command(column.active() ? "locate.ground" : "locate.no_ground");
        // The distance is horizontal only and is measured from the source's exact position, not
        // its floored block; dx 3 and dz 4 give 5.
        long rounded = Math.round(Math.hypot(
                nexus.x() - source.getPosition().x,
                nexus.z() - source.getPosition().z));
        // Clicking the aqua coordinates copies exactly copyText to the clipboard, and hovering
        // shows the copy hint.
        Component coordinates = Component.literal(copyText).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, copyText))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        LeyCommandText.command("locate.copy"))));
        message(source, "locate.found",
                coordinates,
                height,
                rounded, decimal(nexus.strength()), nexus.id());
        return 1;
    }

    /**
     * PREVIEWS holds server instances by identity, so a stopped server's entry stays until this is
     * called.
     */
    public static void clear(MinecraftServer server) {
        PREVIEWS.remove(server);
    }

    /**
     * Gives four decimals with a dot, so 0.123456 becomes "0.1235".
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Broadcast is false, so other operators are not told; the supplier builds the component only
     * when it is sent.
     */
    private static void message(CommandSourceStack source, String key, Object... arguments) {
        source.sendSuccess(() -> LeyCommandText.command(key, arguments), false);
    }

    /**
     * Reports the covering nexus's raw, total, capacity and recharge ticks, then one line for each
     * configured currency with this account's balance and its rate. Inactive currencies use their
     * own message key. The result is 0 when no nexus covers the position.
     */
    private static int account(CommandSourceStack source, BlockPos pos) {
        NexusPowerService power = LeyLinesApi.forLevel(source.getLevel()).power();
        var quote = power.quoteAt(pos.getX(), pos.getY(), pos.getZ());
        if (quote.isEmpty()) {
            message(source, "account.none"); return 0;
        }
        AccountSnapshot account = quote.get().account();
        message(source, "account", quote.get().nexus().id(),
                account.raw(), account.total(), account.capacity(),
                quote.get().rechargeTicks());
        LeyLinesApi.currencyInfo(source.getLevel())
                .forEach((id, info) -> message(source, info.active() ? "account.currency" : "account.currency_inactive",
                        id, account.currency(id), info.unitsPerRaw()));
        return 1;
    }

    /** Converts units of an inactive currency back into raw magic at the nexus covering the position. */
    private static int recover(CommandSourceStack source, ResourceLocation currency, long units, BlockPos pos) {
        // Repeats the owner check made in the command tree, so a call that bypasses the tree's
        // requirement still does nothing.
        if (!source.hasPermission(Commands.LEVEL_OWNERS)) {
            return 0;
        }
        ServerLevel level = source.getLevel();
        CurrencyInfo info = LeyLinesApi.currencyInfo(level).get(currency);
        // An unknown id, which gives null, and an active currency both get the same refusal.
        if (info == null || info.active()) {
            source.sendFailure(LeyCommandText.command("recover.inactive_required", currency));
            return 0;
        }
        // The actor is empty when the source is not a player, such as the console or a command
        // block.
        Optional<UUID> actor = Optional.ofNullable(source.getPlayer()).map(player -> player.getUUID());
        NexusPowerService power = LeyLinesApi.forLevel(level).power();
        PowerResult result = power.returnToRawAt(pos.getX(), pos.getY(), pos.getZ(), currency, units,
                new PowerRequest.Consumer(RECOVERY_CONSUMER, actor));
        if (!result.succeeded()) {
            source.sendFailure(LeyCommandText.command("recover.failed", result.status()));
            return 0;
        }
        // A successful result is expected to carry a receipt; orElseThrow raises an exception if
        // it does not.
        PowerResult.Receipt receipt = result.receipt().orElseThrow();
        // Raw magic created is taken from the receipt as raw after minus raw before, not
        // recomputed from the units and the rate. Unlike the other replies, the success message is
        // broadcast to operators.
        MagicAmount created = receipt.after().raw().subtract(receipt.before().raw());
        source.sendSuccess(() -> LeyCommandText.command("recover.success", units, currency, created, receipt.nexus()), true);
        return 1;
    }

    private static int rates(CommandSourceStack source) {
        Map<ResourceLocation, CurrencyInfo> currencies = LeyLinesApi.currencyInfo(source.getLevel());
        // Prints one line for each currency; the result stays 1 even when the map is empty.
        currencies.forEach((id, info) -> message(source, "rates.entry", id, info.unitsPerRaw(), info.active()));
        if (currencies.isEmpty()) {
            message(source, "rates.none");
        }
        return 1;
    }

    private static int preview(CommandSourceStack source) {
        try {
            RateMigration plan = LeyServerContext.world(source.getServer()).previewMigration();
            // Any earlier plan from the same source name on this server is replaced, so only the
            // latest preview can be applied.
            PREVIEWS.computeIfAbsent(source.getServer(), ignored -> new HashMap<>()).put(source.getTextName(), plan);
            message(source, "rates.preview", plan.revision(), plan.accounts().size());
            plan.newRates().forEach((id, rate) ->
                    message(source, "rates.change", id, plan.oldRates().get(id), rate));
            // At most ten accounts are listed, sorted by key, while the header above counts every
            // account in the plan.
            plan.accounts().entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(10).forEach(entry ->
                    message(source, "rates.account", entry.getKey(), entry.getValue().raw(),
                            entry.getValue().currencies(), entry.getValue().total()));
            message(source, "rates.instructions", plan.revision());
            return 1;
        } catch (RuntimeException exception) {
            source.sendFailure(LeyCommandText.command("rates.preview_failed", exception.getMessage()));
            return 0;
        }
    }

    private static int apply(CommandSourceStack source, long revision) {
        // The empty default turns a server with no previews into a null plan instead of a null
        // map.
        RateMigration plan = PREVIEWS.getOrDefault(source.getServer(), Map.of()).get(source.getTextName());
        // A missing plan and a revision other than the previewed one get the same failure, so only
        // the plan the operator last saw can be applied.
        if (plan == null || plan.revision() != revision) {
            source.sendFailure(LeyCommandText.command("rates.missing_preview"));
            return 0;
        }
        try {
            // A false return is reported as stale with result 0. The preview is removed in either
            // case, so retrying needs a new preview. If applyMigration throws, the plan stays
            // stored.
            boolean applied = LeyServerContext.world(source.getServer()).applyMigration(plan);
            PREVIEWS.get(source.getServer()).remove(source.getTextName());
            message(source, applied ? "rates.applied" : "rates.stale");
            return applied ? 1 : 0;
        } catch (RuntimeException exception) {
            source.sendFailure(LeyCommandText.command("rates.failed", exception.getMessage()));
            return 0;
        }
    }
}
