/*
 * Streams dowsing readings from the server. After each player tick, a server player holding rods
 * has the ley field sampled at their block position and facing. The reading goes to that player
 * and to everyone tracking them, tagged with the player's id and dimension.
 */
package zone.moddev.mc.skysleylines.server;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.item.DowsingHands;
import zone.moddev.mc.skysleylines.item.DowsingReading;
import zone.moddev.mc.skysleylines.network.DowsingPayload;

public final class DowsingUpdates {
    private DowsingUpdates() {}

    public static void tick(final PlayerTickEvent.Post event) {
        // Only runs for server players, and only on every fifth tick of the player's own counter,
        // so each rod holder sends a reading every five ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0
                || !DowsingHands.hasRods(player)) {
            return;
        }
        final var field = LeyLinesApi.forLevel(player.serverLevel()).field();
        final var pos = player.blockPosition();
        final var reading = DowsingReading.sample(field, pos.getX(), pos.getY(),
                pos.getZ(), player.getYRot());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new DowsingPayload(player.getUUID(), player.level().dimension().location(),
                        reading));
    }
}
