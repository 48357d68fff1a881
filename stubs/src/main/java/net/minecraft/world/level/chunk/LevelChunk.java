// Stand-in for the host's LevelChunk, written for this project.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.Heightmap;

public final class LevelChunk {
    private final ChunkGenerator generator;
    private final int minBuildHeight;

    public LevelChunk(ChunkGenerator generator, int minBuildHeight) {
        this.generator = generator;
        this.minBuildHeight = minBuildHeight;
    }

    /** The height of the top block, or one below the floor for an empty column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return generator.surface().orElse(minBuildHeight - 1);
    }
}
