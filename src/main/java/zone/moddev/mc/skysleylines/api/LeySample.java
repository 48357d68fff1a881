package zone.moddev.mc.skysleylines.api;

import java.util.Optional;

/**
 * Ley field strength at one block position.
 */
public record LeySample(
        boolean active, double naturalStrength, double lineStrength, double nexusStrength,
        double verticalFactor, Optional<Nexus> nexus,
        double distanceToLine, double distanceToNexus
) {

    /** One minus the natural strength. */
    public double dimensionalResistance() {
        // Ranges from 0 at full strength to 1 where there is no field.
        return 1.0D - naturalStrength;
    }

    /**
     * Drawing power needs an owning nexus, positive nexus strength and a nonzero vertical factor
     * at this height, and the column must be active.
     */
    public boolean canDrawPower() {
        return active && nexus.isPresent() && nexusStrength > 0.0D && verticalFactor > 0.0D;
    }
}
