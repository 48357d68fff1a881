/*
 * Holds a single client-side ley meter reading until a caller takes it; a newer payload replaces
 * one that has not been read.
 */
package zone.moddev.mc.skysleylines.network;

import net.minecraft.world.entity.player.Player;

public final class LeyMeterSignals {

    private static Reading pending;

    private LeyMeterSignals() {
    }

    public static void receive(Player player, LeyMeterPayload payload) {
        if (player.level().isClientSide()
                && player.level().dimension().location().equals(payload.dimension())) {
            pending = new Reading(player, payload);
        }
    }

    public static LeyMeterPayload take(Player player) {
        // The slot is cleared before checking, so each reading is handed out at most once; it is
        // returned only to the same Player instance while still in the payload's dimension.
        Reading reading = pending;
        pending = null;
        if (reading == null || reading.player != player
                || !player.level().dimension().location().equals(reading.payload.dimension())) {
            return null;
        }
        return reading.payload;
    }

    private record Reading(Player player, LeyMeterPayload payload) {
    }
}
