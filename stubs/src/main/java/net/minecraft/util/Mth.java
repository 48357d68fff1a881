// Stand-in for the host's Mth, written for this project.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double value) { return (int) Math.floor(value); }

    public static float wrapDegrees(float degrees) {
        float result = degrees % 360F;
        if (result >= 180F) result -= 360F;
        if (result < -180F) result += 360F;
        return result;
    }

    /** Interpolates between two angles the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
