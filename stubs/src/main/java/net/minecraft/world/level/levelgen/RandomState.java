// Stand-in for the host's RandomState, written for this project.
package net.minecraft.world.level.levelgen;

/** World generation noise state; one per level's chunk source. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() { return seed; }
}
