package zone.moddev.mc.skysleylines.api;

import java.util.List;
import java.util.Optional;

/**
 * Field view for one dimension.
 */
public interface LeyFieldSampler {

    /** Nexuses in one chunk; unsupported unless a sampler overrides it. */
    default List<Nexus> nexusesInChunk(int chunkX, int chunkZ) {
        // Callers must be ready for this exception unless they know the sampler overrides the
        // method.
        throw new UnsupportedOperationException("This sampler does not support chunk enumeration");
    }

    /** Strength column at one horizontal position. */
    LeyColumn sampleColumn(int x, int z);

    /**
     * Default samples the column once and then reads a single height.
     */
    default LeySample sample(int x, int y, int z) {
        return sampleColumn(x, z).atHeight(y);
    }

    Optional<Nexus> nearestNexus(int x, int z, int radius);

    Optional<LineReading> nearestLine(int x, int z, int radius);
}
