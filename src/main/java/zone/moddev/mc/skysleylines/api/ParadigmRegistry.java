/*
 * Collects paradigm definitions keyed by id until freeze() closes registration. Paradigm ids must
 * be unique, and so must currency ids across all paradigms. After the freeze, configuredRates
 * reads every currency's current rate, checks it and returns the rates as a sorted map. Every
 * method synchronizes on the registry, so a registration and a read never interleave, and the
 * TreeMap and TreeSet keep both catalogues in id order.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.core.LeySaveLimits;

public final class ParadigmRegistry {
    /**
     * Sorted by id, so definitions() and configuredRates() iterate paradigms in a stable order.
     */
    private final Map<ResourceLocation, Paradigm<?>> paradigms = new TreeMap<>();
    /**
     * Every currency id claimed by any registered paradigm, used to reject clashes across
     * paradigms.
     */
    private final Set<ResourceLocation> currencies = new TreeSet<>();
    private boolean frozen;

    /**
     * All checks run before anything is stored, so a rejected paradigm leaves no partial entry;
     * the local set also catches a paradigm that lists the same currency twice, e.g. [a, a] fails
     * on the second add.
     */
    public synchronized <T> Paradigm<T> register(Paradigm<T> paradigm) {
        if (frozen) throw new IllegalStateException("Paradigm registration has closed");
        if (paradigms.containsKey(paradigm.id()))
            throw new IllegalArgumentException("Duplicate paradigm: " + paradigm.id());
        var added = new HashSet<ResourceLocation>();
        for (var currency : paradigm.currencies()) {
            LeySaveLimits.checkCurrencyId(currency.id());
            if (currencies.contains(currency.id()) || !added.add(currency.id()))
                throw new IllegalArgumentException("Duplicate currency: " + currency.id());
        }
        paradigms.put(paradigm.id(), paradigm);
        // Added only after the whole list has passed, keeping this set in step with the paradigms
        // map.
        currencies.addAll(added);
        return paradigm;
    }

    public synchronized void freeze() { frozen = true; }

    /**
     * Returns a fresh sorted copy wrapped read-only, so later registrations do not show through
     * it.
     */
    public synchronized Map<ResourceLocation, Paradigm<?>> definitions() { return Collections.unmodifiableMap(new TreeMap<>(paradigms)); }

    /**
     * Requires the freeze so the currency set is fixed; the rate suppliers are called again on
     * each call, so values can differ between calls.
     */
    public synchronized Map<ResourceLocation, MagicAmount> configuredRates() {
        if (!frozen) throw new IllegalStateException("Paradigm catalogue is not frozen");
        var rates = new TreeMap<ResourceLocation, MagicAmount>();
        for (var paradigm : paradigms.values())
            for (var currency : paradigm.currencies()) {
                var rate = currency.unitsPerRaw().get();
                LeySaveLimits.checkRate(currency.id(), rate);
                rates.put(currency.id(), rate);
            }
        return Collections.unmodifiableMap(rates);
    }
}
