// Stand-in for the host's Heightmap, written for this project.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { OCEAN_FLOOR_WG, WORLD_SURFACE }

    private Heightmap() {}
}
