/*
 * Checked nexus value holding a position, a strength in (0, 1] and, for pinned identities only, an
 * authored height. It computes squared planar distance and scales the profile's capacity by
 * strength.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.OptionalInt;

/**
 * A natural or authored nexus. Strength must be finite and in {@code (0, 1]}; an authored
 * height is present exactly when the identity is a pin.
 */
public record Nexus(NexusId id, double x, double z, double strength, OptionalInt authoredY) {

    public Nexus(NexusId id, double x, double z, double strength) {
        this(id, x, z, strength, OptionalInt.empty());
    }

    public Nexus {
        // The pin check ties authoredY to the identity kind in both directions.
        if (id == null || authoredY == null || id.pinId().isPresent() != authoredY.isPresent() ||
                !Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(strength) ||
                strength <= 0.0D || strength > 1.0D)
            throw new IllegalArgumentException("Invalid nexus");
    }

    @Override
    public int hashCode() {
        var result = id.hashCode();
        result = 31 * result + Double.hashCode(x);
        result = 31 * result + Double.hashCode(z);
        result = 31 * result + Double.hashCode(strength);
        // An empty authoredY adds nothing to the hash.
        if (authoredY.isPresent()) result = 31 * result + authoredY.hashCode();
        return result;
    }

    public double distanceSquared(double blockX, double blockZ) {
        var dx = x - blockX;
        var dz = z - blockZ;
        return dx * dx + dz * dz;
    }

    public int capacity(LeyProfile profile) {
        // Rounds to the nearest unit with a floor of 1. With capacity 10000, strength 0.5 gives
        // 5000 and strength 0.00004 rounds to 0, which is raised to 1.
        return Math.max(1, (int) StrictMath.round(profile.fullStrengthCapacity() * strength));
    }
}
