/*
 * Holds an immutable set of segments and points in the x-z plane, each with a strength and an
 * optional height, plus a line half-width. The outer constructor copies both lists and bounds
 * their sizes and the half-width. Reach and Crossing check their own values through the shared
 * static checks. So any instance that is built holds only coordinates, strengths and heights
 * inside those limits.
 */
package zone.moddev.mc.skysleylines.core;

import java.util.List;

public record VisionGeometry(int lineHalfWidth, List<Reach> reaches, List<Crossing> crossings) {
    /**
     * Bounds each reach's horizontal length to at most twice this value, 768, plus a small
     * tolerance.
     */
    public static final int RADIUS = 384;
    public static final int MAX_REACHES = 24;
    public static final int MAX_CROSSINGS = 32;
    /**
     * Uses half-width 1, the smallest the constructor accepts, with no reaches or crossings.
     */
    public static final VisionGeometry EMPTY = new VisionGeometry(1, List.of(), List.of());

    public VisionGeometry {
        // The lists are copied before the size checks, so the checks apply to what is stored;
        // List.copyOf also throws on null elements.
        reaches = List.copyOf(reaches);
        crossings = List.copyOf(crossings);
        if (lineHalfWidth < 1 || lineHalfWidth > 128 || reaches.size() > MAX_REACHES
            || crossings.size() > MAX_CROSSINGS)
            throw new IllegalArgumentException("Invalid ley vision geometry");
    }

    public record Reach(double x0, double z0, double x1, double z1, float strength, double y0, double y1) {
        /** Creates a reach without elevation. */
        public Reach(double x0, double z0, double x1, double z1, float strength) {
            this(x0, z0, x1, z1, strength, Double.NaN, Double.NaN);
        }

        /**
         * Because this is a full canonical constructor rather than a compact one, it must assign
         * every field itself after validating.
         */
        public Reach(double x0, double z0, double x1, double z1, float strength, double y0, double y1) {
            checkPoint(x0, z0, strength);
            checkPoint(x1, z1, strength);
            // Either both ends have a height or neither does; a reach with only one height is
            // rejected.
            if (Double.isNaN(y0) != Double.isNaN(y1))
                throw new IllegalArgumentException("Incomplete ley reach elevation");
            checkElevation(y0);
            checkElevation(y1);
            // Length ignores height, e.g. from (0,0) to (3,4) it is 5; it must lie in [0.01,
            // 768.001].
            double length = Math.hypot(x1 - x0, z1 - z0);
            if (length < .01 || length > RADIUS * 2 + .001)
                throw new IllegalArgumentException("Invalid ley vision reach length");
            this.x0 = x0;
            this.z0 = z0;
            this.x1 = x1;
            this.z1 = z1;
            this.strength = strength;
            this.y0 = y0;
            this.y1 = y1;
        }

        /** Interpolates the height at a fraction of the way from the start to the end of the reach. */
        public double heightAt(double fraction) {
            // Works by linear interpolation, e.g. y0=10, y1=20, fraction .25 gives 12.5. Fractions
            // outside 0..1 are not clamped and extrapolate.
            return y0 + fraction * (y1 - y0);
        }
    }

    public record Crossing(double x, double z, float strength, double y) {
        public Crossing(double x, double z, float strength) {
            this(x, z, strength, Double.NaN);
        }

        public Crossing {
            checkPoint(x, z, strength);
            checkElevation(y);
        }
    }

    private static void checkElevation(double y) {
        // NaN means unset and passes; the negated test rejects infinities and any magnitude above
        // 4096.
        if (!Double.isNaN(y) && !(Math.abs(y) <= 4096))
            throw new IllegalArgumentException("Invalid ley elevation");
    }

    private static void checkPoint(double x, double z, float strength) {
        // Negated comparisons also reject NaN coordinates and a NaN strength; strength must lie in
        // (0, 1].
        if (!(Math.abs(x) <= 30_000_384)
            || !(Math.abs(z) <= 30_000_384)
            || !(strength > 0)
            || strength > 1)
            throw new IllegalArgumentException("Invalid ley vision point");
    }
}
