/*
 * Reduces a field sample at one block to a small finding for a dowsing rod: quiet, standing on a
 * nexus, or a line bearing rounded to five degrees. The compact constructor enforces a mode of 0
 * to 2 and a finite bearing in [-180, 180]. sample checks the local block first and only then asks
 * the field for the nearest line, passing 256.
 */
package zone.moddev.mc.skysleylines.item;

import java.util.Optional;

import zone.moddev.mc.skysleylines.api.LeyFieldSampler;
import zone.moddev.mc.skysleylines.api.LeySample;
import zone.moddev.mc.skysleylines.api.LineReading;

/** Coarse, server-authoritative finding delivered to one player's dowsing rod. */
public record DowsingReading(int mode, float bearing) {
    public static final int QUIET = 0;
    public static final int LINE = 1;
    public static final int NEXUS = 2;
    public static final DowsingReading STILL = new DowsingReading(QUIET, 0F);

    public DowsingReading {
        if (mode < QUIET || mode > NEXUS || !Float.isFinite(bearing)
                || bearing < -180F || bearing > 180F) {
            throw new IllegalArgumentException("Invalid dowsing reading");
        }
    }

    /**
     * Samples one block and quantizes local direction to 5-degree increments.
     */
    public static DowsingReading sample(LeyFieldSampler field, int x, int y, int z, float facing) {
        LeySample local = field.sample(x, y, z);
        // An inactive block, or one with no vertical factor, reads as quiet without any line
        // search.
        if (!local.active() || local.verticalFactor() <= 0D) return STILL;
        if (local.canDrawPower()) return new DowsingReading(NEXUS, 0F);

        Optional<LineReading> nearby = field.nearestLine(x, z, 256);
        if (nearby.isEmpty()) return STILL;
        LineReading line = nearby.get();
        double dx = line.x() - x;
        double dz = line.z() - z;
        // Within two blocks of a line, the rod follows the line's heading instead of pointing at
        // its nearest point. The heading is reversed when it lies more than 90 degrees from
        // facing, so it points along the line on the side the player faces.
        if (line.distance() < 2D) {
            dx = line.headingX();
            dz = line.headingZ();
            float forward = bearing(dx, dz);
            if (Math.abs(DowsingMotion.wrap(forward - facing)) > 90F) {
                dx = -dx;
                dz = -dz;
            }
        }
        return new DowsingReading(LINE, bearing(dx, dz));
    }

    private static float bearing(double dx, double dz) {
        // atan2(-dx, dz) gives 0 for +z and 90 for -x; for example, dx=-1 and dz=1 give 45.
        // Rounding to a multiple of 5 keeps results within [-180, 180], which the constructor
        // accepts. StrictMath gives the same result on every platform.
        return StrictMath.round(StrictMath.toDegrees(StrictMath.atan2(-dx, dz)) / 5D) * 5F;
    }
}
