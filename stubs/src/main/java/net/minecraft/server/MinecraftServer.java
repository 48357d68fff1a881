// Stand-in for the host's MinecraftServer, written for this project.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** One running world: its levels, players, rules, commands and data; it belongs to the thread that made it. */
public class MinecraftServer {
    private final Thread thread = Thread.currentThread();
    private final Path worldDirectory;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager;

    public MinecraftServer(Path worldDirectory, long seed) {
        this.worldDirectory = worldDirectory;
        this.seed = seed;
        resourceManager = new ResourceManager(worldDirectory.resolve("datapacks"));
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Collection<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameRules getGameRules() { return gameRules; }

    public Commands getCommands() { return commands; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public long getWorldSeed() { return seed; }

    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.id()).normalize(); }
}
