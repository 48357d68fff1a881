// Stand-in for the host's ClientChunkCache, written for this project.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Every chunk within the world border is loaded on the client. */
public class ClientChunkCache {
    private final LevelChunk chunk;

    ClientChunkCache(ChunkGenerator terrain, int minBuildHeight) {
        chunk = new LevelChunk(terrain, minBuildHeight);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // Every position shares one chunk; 1,875,000 chunks is 30,000,000 blocks.
        return Math.abs(chunkX) < 1_875_000 && Math.abs(chunkZ) < 1_875_000 ? chunk : null;
    }
}
