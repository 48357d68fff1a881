/*
 * Builds the ley meter network payload for one block position. snapshot samples the field and
 * quotes the power service at that block, and reserve turns the quote plus the level's currency
 * table into a size-bounded reserve record. Text values go through boundedText so each string fits
 * the payload's text limit. When no nexus covers the position, the payload's reserve is null.
 */
package zone.moddev.mc.skysleylines.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.CurrencyInfo;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.LeySample;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;
import zone.moddev.mc.skysleylines.network.LeyMeterPayload;

/** Builds the ley meter wire snapshot for a position. */
public final class LeyInspection {
    private LeyInspection() {
    }

    /**
     * pos.immutable keeps the payload from holding a mutable position that the caller might change
     * afterwards.
     */
    public static LeyMeterPayload snapshot(ServerLevel level, BlockPos pos) {
        LeyLinesApi.Context ley = LeyLinesApi.forLevel(level);
        LeySample sample = ley.field().sample(pos.getX(), pos.getY(), pos.getZ());
        // A position with no covering nexus turns into a null reserve instead of an empty one.
        NexusSnapshot quote = ley.power().quoteAt(pos.getX(), pos.getY(), pos.getZ()).orElse(null);
        return new LeyMeterPayload(level.dimension().location(), pos.immutable(), sample.active(),
                sample.naturalStrength(), sample.lineStrength(), sample.nexusStrength(),
                sample.verticalFactor(), sample.dimensionalResistance(), quote == null ? null : reserve(level, quote));
    }

    private static LeyMeterPayload.Reserve reserve(ServerLevel level, NexusSnapshot quote) {
        AccountSnapshot account = quote.account();
        Map<ResourceLocation, CurrencyInfo> rates = LeyLinesApi.currencyInfo(level);
        // Caps the currency list so the packet stays bounded; the rest is reported as a count.
        List<LeyMeterPayload.Currency> currencies = new ArrayList<>();
        for (Map.Entry<ResourceLocation, CurrencyInfo> entry : rates.entrySet()) {
            // At most MAX_CURRENCIES currencies are serialized, in the map's iteration order.
            if (currencies.size() >= LeyMeterPayload.MAX_CURRENCIES) {
                break;
            }
            ResourceLocation id = entry.getKey();
            // Ids, rates and raw amounts are sent as bounded strings, while the account's currency
            // balance is passed as returned.
            currencies.add(new LeyMeterPayload.Currency(boundedText(id), account.currency(id),
                    boundedText(entry.getValue().unitsPerRaw()), entry.getValue().active()));
        }
        // The last argument counts the currencies left out: the map size minus the number added,
        // which is zero when all of them fit.
        return new LeyMeterPayload.Reserve(boundedText(quote.nexus().id()), quote.nexus().strength(),
                boundedText(account.raw()), boundedText(account.total()), quote.capacity(),
                quote.rechargeTicks(), currencies, rates.size() - currencies.size());
    }

    /**
     * Truncates to MAX_TEXT (256) characters in total: the first 255 characters followed by an
     * ellipsis.
     */
    private static String boundedText(Object value) {
        // Any value's toString is used, so a null value throws NullPointerException here.
        String text = value.toString();
        return text.length() <= LeyMeterPayload.MAX_TEXT ? text
                : text.substring(0, LeyMeterPayload.MAX_TEXT - 1) + "…";
    }
}
