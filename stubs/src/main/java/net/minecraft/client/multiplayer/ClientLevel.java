// Stand-in for the host's ClientLevel, written for this project.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The client's copy of the level its player is in, with the players it can see. */
public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final ClientChunkCache chunkSource;

    public ClientLevel(ResourceKey<Level> dimension, ChunkGenerator terrain) {
        super(dimension, true);
        chunkSource = new ClientChunkCache(terrain, getMinBuildHeight());
    }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public List<AbstractClientPlayer> players() { return players; }

    /**
     * Only players are listed as entities here.
     */
    @Override
    public List<AbstractClientPlayer> entities() { return players; }
}
