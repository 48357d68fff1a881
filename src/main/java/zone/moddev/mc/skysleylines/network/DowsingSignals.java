/*
 * Keeps the latest dowsing reading received for each player in shared static state keyed by UUID,
 * and serves it only while it is fresh: receive stores it with a game time, read checks dimension
 * and age, and prune drops stale entries.
 */
package zone.moddev.mc.skysleylines.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.item.DowsingReading;

public final class DowsingSignals {

    private static final Map<UUID, Signal> SIGNALS = new HashMap<>();

    private DowsingSignals() {
    }

    public static void receive(DowsingPayload payload, long gameTime) {
        // A newer payload replaces any earlier one for the same player.
        SIGNALS.put(payload.player(),
                new Signal(payload.dimension(), payload.reading(), gameTime));
    }

    public static DowsingReading read(UUID player, ResourceLocation dimension, long gameTime) {
        Signal signal = SIGNALS.get(player);
        // A reading stays valid for 20 ticks inclusive: stored at 100, it is returned at 120 but
        // gives STILL at 121; a game time earlier than the stored one also gives STILL.
        if (signal == null
                || !signal.dimension().equals(dimension)
                || gameTime < signal.gameTime()
                || gameTime - signal.gameTime() > 20L) {
            return DowsingReading.STILL;
        }
        return signal.reading();
    }

    public static void prune(long gameTime) {
        SIGNALS.values().removeIf(signal -> gameTime < signal.gameTime()
                || gameTime - signal.gameTime() > 20L);
    }

    public static void clear() {
        SIGNALS.clear();
    }

    private record Signal(ResourceLocation dimension, DowsingReading reading, long gameTime) {
    }
}
