/*
 * Gathers currencies that scripts declare by ID and exchange rate into a pending map, then hands
 * them to the paradigm registry as one paradigm. Both methods lock on the pending map. The shared
 * closed flag is set by completeRegistration, after which registerCurrency throws for any new
 * definition.
 */
package zone.moddev.mc.skysleylines.integration.kubejs;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.Paradigm;
import zone.moddev.mc.skysleylines.core.LeySaveLimits;

/** Collects pack-defined currencies and registers them as one paradigm. */
public final class PackCurrencies {
    /**
     * Static, so every instance adds to the same pending set; TreeMap sorts entries by
     * ResourceLocation, so the registered list follows ID order, not declaration order.
     */
    private static final Map<ResourceLocation, Paradigm.Currency> PENDING = new TreeMap<>();
    /**
     * Only read or written while holding the PENDING lock.
     */
    private static boolean closed;

    /** Records one rate-only currency until registration completes. */
    public void registerCurrency(String id, Object unitsPerRaw) {
        synchronized (PENDING) {
            if (closed)
                throw new IllegalStateException("Restart Minecraft to change Ley Lines currency definitions");
            ResourceLocation key = LeyServerScripts.namespaced(id);
            if (!key.getNamespace().equals("kubejs"))
                throw new IllegalArgumentException("Pack currency IDs must use the kubejs namespace: " + key);
            MagicAmount rate = LeyServerScripts.exactAmount(unitsPerRaw);
            LeySaveLimits.checkRate(key, rate);
            // putIfAbsent returns the earlier entry on a repeated ID, so the second declaration
            // throws and the first rate stays.
            if (PENDING.putIfAbsent(key, new Paradigm.Currency(key, () -> rate)) != null)
                throw new IllegalArgumentException("Duplicate pack currency: " + key);
        }
    }

    /** Registers any pending pack currencies as a paradigm and closes further registration. */
    public static void completeRegistration() {
        synchronized (PENDING) {
            if (!PENDING.isEmpty()) {
                // With nothing pending, no paradigm is registered, but registration is still
                // closed.
                LeyLinesApi.paradigms().register(new Paradigm<>(
                        ResourceLocation.parse("skysleylines:kubejs_pack"), null,
                        List.copyOf(PENDING.values())));
                PENDING.clear();
            }
            closed = true;
        }
    }
}
