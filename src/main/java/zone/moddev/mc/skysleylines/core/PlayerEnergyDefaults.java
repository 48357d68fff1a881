package zone.moddev.mc.skysleylines.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.PlayerPowerService;

/// Registry of player-account defaults by currency, closed once frozen.
public final class PlayerEnergyDefaults {
    /**
     * Static and guarded by synchronized methods, since registration and lookup may come from
     * different threads.
     */
    private static final Map<ResourceLocation, PlayerPowerService.CurrencyPolicy>
            POLICIES = new HashMap<>();
    private static boolean frozen;

    private PlayerEnergyDefaults() {
    }

    /// Registers one currency policy.
    /// @param currency unique currency identifier
    /// @param policy policy for the currency
    public static synchronized void register(
            ResourceLocation currency, PlayerPowerService.CurrencyPolicy policy) {
        if (frozen) throw new IllegalStateException("Player energy defaults are frozen");
        LeySaveLimits.checkCurrencyId(currency);
        // The ID is length-checked and a duplicate is rejected; a null policy throws before the
        // map changes.
        if (POLICIES.putIfAbsent(currency, Objects.requireNonNull(policy)) != null)
            throw new IllegalArgumentException(
                "Duplicate player energy defaults for " + currency);
    }

    /// Rejects any further registrations.
    public static synchronized void freeze() {
        // Freezing cannot be undone; later registrations throw while lookups keep working.
        frozen = true;
    }

    /// @return configured policy, or the default policy
    public static synchronized PlayerPowerService.CurrencyPolicy forCurrency(
            ResourceLocation currency) {
        // Unregistered currencies quietly get DEFAULT instead of failing.
        return POLICIES.getOrDefault(
                currency, PlayerPowerService.CurrencyPolicy.DEFAULT);
    }
}
