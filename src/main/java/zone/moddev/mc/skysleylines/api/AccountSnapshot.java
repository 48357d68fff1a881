/*
 * An immutable account reading at one tick: capacity, raw and total amounts, and the unit balance
 * of each currency.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record AccountSnapshot(int capacity, MagicAmount raw, Map<ResourceLocation, Long> currencies,
                              MagicAmount total, long tick) {

    public AccountSnapshot {
        currencies = Map.copyOf(currencies);
    }

    public long currency(ResourceLocation currency) {
        // A currency missing from the map reads as zero units.
        return currencies.getOrDefault(currency, 0L);
    }
}
