/*
 * Identity of a nexus within one dimension, in one of two shapes. A natural identity is keyed by
 * two ordered source cells; a pinned identity is keyed by a resource id and has all cells zero.
 * The constructor enforces the shape and the order, and compareTo, hashCode and toString each
 * branch on the shape.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Nexus identity within one dimension. Natural lines store their ordered source cells;
 * authored pins store their id and keep all cell fields zero.
 */
public record NexusId(String dimension, int ax, int az, int bx, int bz, Optional<ResourceLocation> pinId) implements Comparable<NexusId> {

    /** Natural-line identity. */
    public NexusId(String dimension, int ax, int az, int bx, int bz) {
        this(dimension, ax, az, bx, bz, Optional.empty());
    }

    public NexusId {
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(pinId);
        // The dimension must be a lowercase namespace:path id such as minecraft:overworld.
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid dimension");
        // A natural identity needs cell a before cell b, comparing x first and then z, so a pair
        // of cells has one spelling and a cell never pairs with itself: (1,5,1,3) fails and
        // (1,3,1,5) passes.
        if (pinId.isPresent()) {
            if (ax != 0 || az != 0 || bx != 0 || bz != 0)
                throw new IllegalArgumentException("Pin has source cells");
        } else if (ax > bx || (ax == bx && az >= bz))
            throw new IllegalArgumentException("Line identities must be distinct and ordered");
    }

    public static NexusId pinned(String dimension, ResourceLocation pinId) {
        return new NexusId(dimension, 0, 0, 0, 0, Optional.of(pinId));
    }

    @Override
    public int compareTo(NexusId other) {
        var result = dimension.compareTo(other.dimension);
        if (result != 0) return result;
        // Dimension comes first; within a dimension every natural identity sorts before every pin,
        // and pins compare by their id.
        if (pinId.isPresent()) return other.pinId.isPresent() ? pinId.get().compareTo(other.pinId.get()) : 1;
        if (other.pinId.isPresent()) return -1;
        result = Integer.compare(ax, other.ax);
        if (result == 0) result = Integer.compare(az, other.az);
        if (result == 0) result = Integer.compare(bx, other.bx);
        if (result == 0) result = Integer.compare(bz, other.bz);
        return result;
    }

    @Override
    public int hashCode() {
        // A pin's cells are always zero, so only the dimension and the pin are hashed.
        if (pinId.isPresent()) return Objects.hash(dimension, pinId);
        var result = dimension.hashCode();
        result = 31 * result + ax;
        result = 31 * result + az;
        result = 31 * result + bx;
        return 31 * result + bz;
    }

    @Override
    public String toString() {
        if (pinId.isPresent()) return "NexusId[dimension=" + dimension + ", pin=" + pinId.get() + "]";
        return "NexusId[dimension=" + dimension + ", ax=" + ax + ", az=" + az + ", bx=" + bx + ", bz=" + bz + "]";
    }
}
