// Stand-in for the host's ServerLevel, written for this project.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        chunkSource = new ServerChunkCache(generator, new RandomState(server.getWorldSeed()));
    }

    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public long getSeed() { return server.getWorldSeed(); }

    public GameRules getGameRules() { return server.getGameRules(); }

    @Override
    public List<ServerPlayer> players() { return players; }

    @Override
    public List<Entity> entities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    /**
     * Only removed entities are refused here; Minecraft's ServerLevel also returns false when an
     * entity with the same UUID is already in the level.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Ticks every entity other than players, then drops the removed ones. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        entities.removeIf(Entity::isRemoved);
    }

}
