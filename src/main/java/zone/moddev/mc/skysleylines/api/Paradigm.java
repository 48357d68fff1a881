/*
 * Registration value for an addon paradigm: its id, a configuration of any type, and the
 * currencies it offers, each with a rate from raw ley.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Addon-owned paradigm with its currencies.
 *
 * @param currencies conversion rates from raw ley
 */
public record Paradigm<T>(ResourceLocation id, T configuration,
                          List<Currency> currencies) {

    /**
     * The rate is a Supplier, so each read can give a different value.
     */
    public record Currency(ResourceLocation id, Supplier<MagicAmount> unitsPerRaw) {
        public Currency {
            Objects.requireNonNull(id);
            Objects.requireNonNull(unitsPerRaw);
        }
    }

    public Paradigm {
        Objects.requireNonNull(id);
        // List.copyOf rejects a null list or null entries and detaches the list from the caller.
        currencies = List.copyOf(currencies);
    }
}
