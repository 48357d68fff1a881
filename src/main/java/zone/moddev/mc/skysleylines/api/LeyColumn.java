/*
 * Ley field for one x/z column: natural line and nexus strengths anchored at the natural surface,
 * merged with authored influences that each have their own anchor height. Each query takes the
 * stronger strength, the shorter distance or the nearer nexus, so influences can only add to the
 * natural field. Strength fades linearly from each anchor over verticalReach blocks.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.List;
import java.util.Optional;

/**
 * Immutable vertical strength column for one horizontal position. Authored influences are
 * combined with the natural column per height.
 */
public record LeyColumn(
        boolean active, int naturalSurfaceY, int verticalReach, double lineStrength,
        double nexusStrength, Optional<Nexus> nexus, double distanceToLine, double distanceToNexus,
        List<Influence> authored) {

    /**
     * A null nexus makes an influence count toward line strength; otherwise it counts toward nexus
     * strength and can own blocks.
     */
    public record Influence(double anchorY, double strength, double distance,
            double horizontalReach, Nexus nexus) {}

    public LeyColumn(boolean active, int naturalSurfaceY, int verticalReach,
            double lineStrength, double nexusStrength, Optional<Nexus> nexus,
            double distanceToLine, double distanceToNexus) {
        this(active, naturalSurfaceY, verticalReach, lineStrength, nexusStrength, nexus,
                distanceToLine, distanceToNexus, List.of());
    }

    public LeyColumn {
        // List.copyOf detaches the list from the caller and rejects null entries.
        authored = List.copyOf(authored);
    }

    private double factor(double anchor, int blockY) {
        // Gives 1 at the anchor and 0 from verticalReach blocks away: with reach 128, anchor 64
        // and y 96 it gives 1 - 32/128 = 0.75.
        return Math.max(0.0D, 1.0D - Math.abs(blockY - anchor) / verticalReach);
    }

    /**
     * Ignores height and returns the largest of the natural value and each line influence's
     * strength.
     */
    public double lineStrength() {
        double result = lineStrength;
        for (int index = 0, size = authored.size(); index < size; index++) {
            var influence = authored.get(index);
            if (influence.nexus == null) result = Math.max(result, influence.strength);
        }
        return result;
    }

    public double nexusStrength() {
        double result = nexusStrength;
        for (int index = 0, size = authored.size(); index < size; index++) {
            final var influence = authored.get(index);
            if (influence.nexus != null) result = Math.max(result, influence.strength);
        }
        return result;
    }

    /**
     * An influence replaces the current nexus only when strictly nearer, so ties keep the earlier
     * one and NaN distances are skipped.
     */
    public Optional<Nexus> nexus() {
        var result = nexus.orElse(null);
        var best = distanceToNexus;
        for (int index = 0, size = authored.size(); index < size; index++) {
            final var influence = authored.get(index);
            if (influence.nexus == null || !(influence.distance < best)) continue;
            result = influence.nexus;
            best = influence.distance;
        }
        return Optional.ofNullable(result);
    }

    public double distanceToLine() {
        return planarDistance(distanceToLine, false);
    }

    public double distanceToNexus() {
        return planarDistance(distanceToNexus, true);
    }

    /**
     * true merges nexus influences and false merges line influences.
     */
    private double planarDistance(double distance, boolean nexus) {
        for (int index = 0, size = authored.size(); index < size; index++) {
            var influence = authored.get(index);
            if ((influence.nexus != null) == nexus) distance = Math.min(distance, influence.distance);
        }
        return distance;
    }

    /**
     * An inactive column gives 0 at every height, authored anchors included.
     */
    public double verticalFactorAt(int blockY) {
        if (!active) return 0.0D;
        var result = factor(naturalSurfaceY, blockY);
        for (int index = 0, size = authored.size(); index < size; index++)
            result = Math.max(result, factor(authored.get(index).anchorY, blockY));
        return result;
    }

    public double naturalStrengthAt(int blockY) {
        if (!active) return 0.0D;
        var result = Math.max(lineStrength, nexusStrength) * factor(naturalSurfaceY, blockY);
        for (int index = 0, size = authored.size(); index < size; index++) {
            var influence = authored.get(index);
            result = Math.max(result, influence.strength * factor(influence.anchorY, blockY));
        }
        return result;
    }

    /**
     * Without influences, returns the natural column scaled by its falloff. Otherwise strengths
     * become maxima over all anchors, and ownership goes to the lowest-scoring nexus that reaches
     * this height.
     */
    public LeySample atHeight(int blockY) {
        double naturalFactor = active ? factor(naturalSurfaceY, blockY) : 0.0D;
        var line = lineStrength * naturalFactor;
        var node = nexusStrength * naturalFactor;
        if (authored.isEmpty()) {
            return new LeySample(
                    active, Math.max(line, node), line, node, naturalFactor, nexus,
                    distanceToLine, distanceToNexus);
        }
        // The natural nexus competes only if its anchor reaches this height.
        var owner = naturalFactor > 0.0D ? nexus.orElse(null) : null;
        var selectedFactor = naturalFactor;
        var ownerDistance = distanceToNexus;
        // Infinity means the natural owner has not been scored yet. It is scored against the
        // horizontal reach of the first nexus influence that reaches this height, because it has
        // no reach of its own.
        var bestScore = Double.POSITIVE_INFINITY;
        var bestFactor = naturalFactor;
        for (int index = 0, size = authored.size(); index < size; index++) {
            var influence = authored.get(index);
            final var currentFactor = factor(influence.anchorY, blockY);
            // Kept so that an ownerless sample still reports the best falloff.
            bestFactor = Math.max(bestFactor, currentFactor);
            if (influence.nexus == null) {
                line = Math.max(line, influence.strength * currentFactor);
                continue;
            }
            node = Math.max(node, influence.strength * currentFactor);
            if (currentFactor <= 0.0D) continue;
            if (bestScore == Double.POSITIVE_INFINITY && owner != null)
                bestScore = score(ownerDistance, influence.horizontalReach, selectedFactor);
            var score = score(influence.distance, influence.horizontalReach, currentFactor);
            // Lower score wins; on a tie, take an empty slot, replace an unpinned owner at a
            // perfect score, or prefer the lower identity.
            if (!(score < bestScore || score == bestScore && (owner == null
                    || score == 0.0D && owner.id().pinId().isEmpty()
                    || influence.nexus.id().compareTo(owner.id()) < 0))) continue;
            bestScore = score;
            owner = influence.nexus;
            selectedFactor = currentFactor;
            ownerDistance = influence.distance;
        }
        // An owner supplies the vertical factor and nexus distance; without one, the best falloff
        // and the merged distances are used.
        return new LeySample(
                active, Math.max(line, node), line, node, owner == null ? bestFactor : selectedFactor,
                Optional.ofNullable(owner), distanceToLine(), owner == null ? distanceToNexus() : ownerDistance);
    }

    /**
     * Squared normalised horizontal distance plus squared vertical shortfall: distance 32, reach
     * 64 and falloff 0.75 give 0.25 + 0.0625 = 0.3125.
     */
    private static double score(double distance, double reach, double currentFactor) {
        var horizontal = distance / reach;
        var vertical = 1.0D - currentFactor;
        return horizontal * horizontal + vertical * vertical;
    }

    /**
     * Zero strength everywhere, with no nexus and infinite distances.
     */
    public static LeyColumn inactive() {
        return new LeyColumn(false, 0, 1, 0.0D, 0.0D, Optional.empty(),
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
}
