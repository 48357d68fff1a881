// Stand-in for the host's LevelHeightAccessor, written for this project.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();

    int getHeight();

    static LevelHeightAccessor create(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getMinBuildHeight() { return minBuildHeight; }

            @Override
            public int getHeight() { return height; }
        };
    }
}
