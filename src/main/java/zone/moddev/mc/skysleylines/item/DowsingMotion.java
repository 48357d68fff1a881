package zone.moddev.mc.skysleylines.item;

/** Quantized server reading animated by a compact spring. */
public final class DowsingMotion {
    private float previousBearing;
    private float bearing;
    private float previousCrossing;
    private float crossing;
    private float previousSignal;
    private float signal;

    /** Advances the heading, crossing and signal toward a new reading. */
    public void tick(DowsingReading reading) {
        previousBearing = bearing;
        previousCrossing = crossing;
        previousSignal = signal;

        if (reading.mode() == DowsingReading.LINE) {
            // When the signal has nearly faded, both bearings snap to the reading so the rods do
            // not sweep in from a stale heading.
            if (signal < 0.01F) previousBearing = bearing = reading.bearing();
            // Turns the shorter way at 35% per tick. From 170 toward -170 the gap wraps to 20, so
            // it moves +7.
            bearing += wrap(reading.bearing() - bearing) * 0.35F;
        }
        // Each value closes 30% of its gap per tick, so it never quite reaches 0 or 1.
        crossing += ((reading.mode() == DowsingReading.NEXUS ? 1F : 0F) - crossing) * 0.3F;
        signal += ((reading.mode() == DowsingReading.LINE ? 1F : 0F) - signal) * 0.3F;
    }

    /**
     * Returns the local tip angle. At a crossing the left rod swings to +50 degrees
     * and the right rod to -50 degrees.
     */
    public float angle(boolean left, float facing, float partialTick) {
        float cross = lerp(previousCrossing, crossing, partialTick);
        // Uses the wrapped difference so passing through ±180 does not spin the rods the long way
        // round.
        float yaw = previousBearing + wrap(bearing - previousBearing) * partialTick;
        // Clamps to ±85 degrees and fades with the line signal.
        float turn = Math.max(-85F, Math.min(85F, wrap(yaw - facing)))
                * lerp(previousSignal, signal, partialTick);
        return turn * (1F - cross) + (left ? 50F : -50F) * cross;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Normalizes an angle to [-180, 180). */
    public static float wrap(float degrees) {
        // Java's % keeps the dividend's sign, so results fix up both ends: -190 becomes 170 and
        // 540 becomes -180.
        float result = degrees % 360F;
        return result >= 180F ? result - 360F : result < -180F ? result + 360F : result;
    }
}
