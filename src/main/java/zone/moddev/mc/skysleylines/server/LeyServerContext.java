/*
 * Keeps the ley state for each running server and level. On first use, each level gets a context
 * that pairs a ley field with a power service, both built over world data shared by all levels of
 * the same server. Contexts, world data and player energy live in identity-keyed maps whose
 * lookups check for the server thread. A copy-on-write map lets worldgen threads find the
 * overworld's field sampler from its RandomState. levelLoad publishes that binding, while
 * levelUnload and clear drop entries so that unloaded levels and stopped servers are not kept
 * alive.
 */
package zone.moddev.mc.skysleylines.server;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.CurrencyInfo;
import zone.moddev.mc.skysleylines.api.LeyFieldSampler;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.LeySample;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusPowerService;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;
import zone.moddev.mc.skysleylines.api.NexusTransactionEvent;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.PowerResult;
import zone.moddev.mc.skysleylines.core.LeyNetwork;
import zone.moddev.mc.skysleylines.core.NexusLedger;

public final class LeyServerContext {
    /**
     * Keys are compared by object identity, so two level instances are never merged even if they
     * are equal.
     */
    private static final Map<ServerLevel, LeyLinesApi.Context> CONTEXTS = new IdentityHashMap<>();
    /**
     * A server's levels share one LeyWorldData, which LeyWorldData.get loads the first time any
     * context for that server is built.
     */
    private static final Map<MinecraftServer, LeyWorldData> WORLDS = new IdentityHashMap<>();
    private static final Map<MinecraftServer, PlayerEnergy> PLAYER_ENERGY = new IdentityHashMap<>();
    /**
     * Keeps the level next to its sampler, so unload and clear can find the binding to remove.
     */
    private record WorldgenBinding(ServerLevel level, Optional<LeyFieldSampler> sampler) { }

    // Replaced wholesale on change so worldgen threads can read it without locking.
    private static volatile Map<RandomState, WorldgenBinding> worldgen = Map.of();

    private LeyServerContext() { }

    /**
     * A RandomState with no binding gives empty, and a null state throws before the lookup.
     */
    public static Optional<LeyFieldSampler> worldgenSampler(RandomState state) {
        WorldgenBinding binding = worldgen.get(Objects.requireNonNull(state));
        return binding == null ? Optional.empty() : binding.sampler;
    }

    public static void levelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.dimension().equals(Level.OVERWORLD)) {
            // Built outside the lock, so the context and world data exist, and the server-thread
            // check has passed, before anything is published.
            LeyFieldSampler sampler = forLevel(level).field();
            synchronized (LeyServerContext.class) {
                // Copy, change, then swap in an unmodifiable map, so readers never see a
                // half-updated map. This shares the class monitor with clearWorldgen, so
                // concurrent writers cannot lose each other's changes.
                IdentityHashMap<RandomState, WorldgenBinding> next = new IdentityHashMap<>(worldgen);
                next.put(level.getChunkSource().randomState(),
                        new WorldgenBinding(level, Optional.of(sampler)));
                worldgen = Collections.unmodifiableMap(next);
            }
        }
    }

    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Matches bindings by level identity, since the map is keyed by RandomState and not by
            // level.
            clearWorldgen(binding -> binding.level == level);
            CONTEXTS.remove(level);
        }
    }

    private static synchronized void clearWorldgen(Predicate<WorldgenBinding> match) {
        IdentityHashMap<RandomState, WorldgenBinding> next = new IdentityHashMap<>(worldgen);
        next.values().removeIf(match);
        worldgen = Collections.unmodifiableMap(next);
    }

    private static void serverThread(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Ley context/reserve operations require the server thread");
    }

    /**
     * The WORLDS entry is resolved inside the CONTEXTS factory, so every level of one server gets
     * the same world data.
     */
    public static LeyLinesApi.Context forLevel(ServerLevel level) {
        MinecraftServer server = level.getServer();
        serverThread(server);
        return CONTEXTS.computeIfAbsent(level, key ->
                create(key, WORLDS.computeIfAbsent(server, LeyWorldData::get)));
    }

    private static LeyLinesApi.Context create(ServerLevel level, LeyWorldData data) {
        MinecraftServer server = level.getServer();
        String dimension = level.dimension().location().toString();
        var generator = level.getChunkSource().getGenerator();
        var randomState = level.getChunkSource().randomState();
        LevelHeightAccessor heights = LevelHeightAccessor.create(
                level.getMinBuildHeight(), level.getHeight());
        // Gives the highest solid block under the ocean-floor worldgen heightmap. For example,
        // with a minimum build height of -64, a free height of 70 yields 69, while a free height
        // of -64 or lower yields empty.
        var field = new LeyNetwork(level.getSeed(), dimension, data.profile(), (x, z) -> {
            int free = generator.getBaseHeight(x, z,
                    Heightmap.Types.OCEAN_FLOOR_WG, heights, randomState);
            return free <= heights.getMinBuildHeight()
                    ? OptionalInt.empty() : OptionalInt.of(free - 1);
        }, dimension.equals("minecraft:overworld"), data.activePins());
        NexusPowerService power = new NexusPowerService() {
            @Override public Optional<NexusSnapshot> quoteAt(int x, int y, int z) {
                serverThread(server);
                LeySample sample = field.sample(x, y, z);
                // canDrawPower is relied on to mean a nexus is present, because orElseThrow
                // follows.
                if (!sample.canDrawPower()) return Optional.empty();
                Nexus nexus = sample.nexus().orElseThrow();
                int capacity = nexus.capacity(data.profile());
                // Uses the overworld's game time, so the ledger sees one clock no matter which
                // dimension is quoting.
                AccountSnapshot balance = data.ledger().quote(nexus.id(), capacity,
                        server.overworld().getGameTime());
                return Optional.of(new NexusSnapshot(nexus, balance,
                        data.ledger().rechargeTicks(), sample.naturalStrength()));
            }
            @Override public Map<ResourceLocation, MagicAmount> rates() {
                serverThread(server);
                return data.ledger().rates();
            }
            @Override public PowerResult transact(PowerRequest request) {
                serverThread(server);
                // Quotes again at the request's own coordinates, so a request where there is no
                // drawable nexus fails with NO_NEXUS before it reaches the ledger.
                Optional<NexusSnapshot> quote = quoteAt(request.x(), request.y(), request.z());
                if (quote.isEmpty()) return PowerResult.failed(PowerResult.Status.NO_NEXUS);
                NexusSnapshot node = quote.get();
                return data.ledger().transact(node.nexus().id(),
                        node.nexus().capacity(data.profile()),
                        server.overworld().getGameTime(), request,
                        new NexusLedger.Hooks() {
                    // A cancelled Pre event returns false, which vetoes the proposed receipt.
                    @Override public boolean before(PowerResult.Receipt proposed) {
                        return !NeoForge.EVENT_BUS.post(
                                new NexusTransactionEvent.Pre(level, proposed)).isCanceled();
                    }

                    @Override public void after(PowerResult.Receipt receipt) {
                        // Marks the world data dirty so the committed ledger change gets saved,
                        // before listeners see the Post event.
                        data.setDirty();
                        NeoForge.EVENT_BUS.post(new NexusTransactionEvent.Post(level, receipt));
                    }

                    @Override public void failure(RuntimeException failure) {
                        // Listener exceptions are only logged here; whether the transaction was
                        // committed has to be read from the receipt.
                        LogUtils.getLogger().error("Ley transaction listener failed; consult receipt for commit status", failure);
                    }
                });
            }
        };
        return new LeyLinesApi.Context(data.profile(), field, power);
    }

    /**
     * One instance per server. world() makes sure the overworld context, and with it the world
     * data, exists first.
     */
    public static PlayerEnergy playerEnergy(MinecraftServer server) {
        serverThread(server);
        return PLAYER_ENERGY.computeIfAbsent(server, key -> new PlayerEnergy(key, world(key)));
    }

    /**
     * Bindings, player energy, command and vision state, and contexts are dropped before the world
     * data itself. This runs without the server-thread check.
     */
    public static void clear(MinecraftServer server) {
        clearWorldgen(binding -> binding.level.getServer() == server);
        PLAYER_ENERGY.remove(server);
        LeyCommands.clear(server);
        VisionUpdates.clear(server);
        CONTEXTS.keySet().removeIf(level -> level.getServer() == server);
        WORLDS.remove(server);
    }

    static LeyWorldData world(MinecraftServer server) {
        serverThread(server);
        // Building the overworld context fills WORLDS as a side effect, so the get below finds the
        // entry.
        forLevel(server.overworld());
        return WORLDS.get(server);
    }

    /**
     * A TreeMap orders currencies by ResourceLocation. Each rate is flagged active when the ledger
     * lists its id, and callers get a read-only view.
     */
    public static Map<ResourceLocation, CurrencyInfo> currencyInfo(ServerLevel level) {
        NexusLedger ledger = world(level.getServer()).ledger();
        Set<ResourceLocation> active = ledger.activeCurrencies();
        var info = new TreeMap<ResourceLocation, CurrencyInfo>();
        ledger.rates().forEach((id, rate) -> info.put(id,
                new CurrencyInfo(rate, active.contains(id))));
        return Collections.unmodifiableMap(info);
    }
}
