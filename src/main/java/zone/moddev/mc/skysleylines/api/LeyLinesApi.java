package zone.moddev.mc.skysleylines.api;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

import zone.moddev.mc.skysleylines.core.PlayerEnergyDefaults;
import zone.moddev.mc.skysleylines.server.LeyServerContext;

/**
 * Skysley Lines integration surface.
 */
public final class LeyLinesApi {

    /**
     * Compatibility level for integrations; raise it when this surface changes incompatibly.
     */
    public static final int API_VERSION = 2;
    /**
     * One process-wide registry shared by every caller.
     */
    private static final ParadigmRegistry PARADIGMS = new ParadigmRegistry();

    private LeyLinesApi() {}

    /** Server-side services for one level. */
    public record Context(LeyProfile profile, LeyFieldSampler field, NexusPowerService power) {}

    /** Shared paradigm registry. */
    public static ParadigmRegistry paradigms() {
        return PARADIGMS;
    }

    /** Server-only access to the profile, field, and nexus power services. */
    public static Context forLevel(ServerLevel level) {
        // Only valid on the server thread and in a server level.
        return LeyServerContext.forLevel(level);
    }

    /** Field sampler for world generation, if one exists for the given state. */
    public static Optional<LeyFieldSampler> worldgenSampler(RandomState state) {
        return LeyServerContext.worldgenSampler(state);
    }

    /** Register the default player-power policy for a currency. */
    public static void registerPlayerEnergyDefaults(ResourceLocation currency,
                                                    PlayerPowerService.CurrencyPolicy policy) {
        PlayerEnergyDefaults.register(currency, policy);
    }

    /** Server-only player-owned power service. */
    public static PlayerPowerService playerPower(MinecraftServer server) {
        return LeyServerContext.playerEnergy(server);
    }

    /** Raw-relative value of every currency known to the level. */
    public static Map<ResourceLocation, CurrencyInfo> currencyInfo(ServerLevel level) {
        return LeyServerContext.currencyInfo(level);
    }
}
