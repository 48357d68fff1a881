/*
 * Gives operators a block inspection tool. Right-clicking a block, using the item in air, or a
 * spectator's use all route into inspect, which runs only for server players. inspect starts a
 * 10-tick cooldown before the permission check. It then either shows a denial on the action bar,
 * or sends that player a LeyInspection snapshot of the position.
 */
package zone.moddev.mc.skysleylines.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.skysleylines.server.LeyInspection;

/** Server-authoritative debugging sensor; its state is never stored on the item. */
public final class LeyMeter extends Item {
    public LeyMeter(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.skysleylines.ley_meter").withStyle(ChatFormatting.GRAY));
    }

    /** Handles right-clicking a block while holding the meter. */
    public static void onBlockUse(PlayerInteractEvent.RightClickBlock event) {
        // Ignores stacks that are not a meter, and events where item use has already been set to
        // forbidden.
        if (!(event.getItemStack().getItem() instanceof LeyMeter meter)
                || event.getUseItem() == TriState.FALSE) {
            return;
        }
        // Inspection runs only for a server player, but the event is cancelled on both sides with
        // a sided success result, so normal block interaction does not run.
        if (event.getEntity() instanceof ServerPlayer player) meter.inspect(player, event.getPos());
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        event.setCanceled(true);
    }

    /** Lets spectators holding a meter inspect the block they stand in. */
    public static void spectatorUse(ServerPlayer player, InteractionHand hand) {
        // Acts only for spectators holding a meter in the given hand; other players reach inspect
        // through use or onBlockUse.
        if (player.isSpectator() && player.getItemInHand(hand).getItem() instanceof LeyMeter meter) {
            meter.inspect(player, player.blockPosition());
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server) {
            // Inspects the block the player stands in.
            inspect(server, player.blockPosition());
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    private void inspect(ServerPlayer player, BlockPos pos) {
        // The cooldown starts before the permission check, so a denied player also gets at most
        // one message per 10 ticks, and a call during cooldown sends nothing.
        if (player.getCooldowns().isOnCooldown(this)) return;
        player.getCooldowns().addCooldown(this, 10);
        if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            player.displayClientMessage(Component.translatable("meter.skysleylines.denied"), true);
            return;
        }
        // The snapshot is taken in the player's current level at the given position and sent only
        // to that player.
        PacketDistributor.sendToPlayer(player, LeyInspection.snapshot(player.serverLevel(), pos));
    }
}
