// Stand-in for the host's ChunkGenerator, written for this project.
package net.minecraft.world.level.chunk;

import java.util.OptionalInt;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** A superflat world with its top block at one height, or a void world with no ground. */
public final class ChunkGenerator {
    private final OptionalInt surface;

    public ChunkGenerator(OptionalInt surface) {
        this.surface = surface;
    }

    public OptionalInt surface() { return surface; }

    /** The first free height above the ground; the floor of the world where there is none. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        return surface.isPresent() ? surface.getAsInt() + 1 : heights.getMinBuildHeight();
    }
}
