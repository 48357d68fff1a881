/*
 * Exposes ley-line queries and power transactions to server-side scripts. It turns script
 * arguments into typed API requests, and turns the results into nested read-only maps. Every
 * caller-supplied ID passes through namespaced. Every amount passes through exactAmount, which
 * accepts only bounded digit strings, so large values keep full BigInteger precision. inspectAt
 * samples the field and any nexus account at one block. The convert, spend and return-to-raw entry
 * points all funnel into transact, which builds a PowerRequest and reports either a failure status
 * or before and after account snapshots rendered by snapshot.
 */
package zone.moddev.mc.skysleylines.integration.kubejs;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.CurrencyInfo;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.LeySample;
import zone.moddev.mc.skysleylines.api.LeyVision;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusPowerService;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.PowerResult;
import zone.moddev.mc.skysleylines.core.LeySaveLimits;

/** Upward, type-checked guest bridge from server-side KubeJS handlers. */
public final class LeyServerScripts extends LeyPlayerScripts {
    /**
     * Matches a nonnegative integer with no leading zeros, optionally followed by a slash and a
     * positive denominator: '0', '1000' and '3/2' match, while '007', '1.5', '-1' and '3/0' do
     * not.
     */
    private static final Pattern EXACT_AMOUNT =
            Pattern.compile("(0|[1-9][0-9]*)(?:/([1-9][0-9]*))?");

    /** Parses a caller-namespaced ID without applying Minecraft's default namespace. */
    static ResourceLocation namespaced(String id) {
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        // tryParse returns null for malformed text, and it would place a bare 'foo' in Minecraft's
        // default namespace, so the colon check refuses bare paths; 'ns:' is refused by the
        // empty-path check.
        if (parsed != null && id.contains(":") && !parsed.getPath().isEmpty()) return parsed;
        throw new IllegalArgumentException("Expected a namespaced ID: " + id);
    }

    /** Parses an exact, bounded magic amount. Decimals and negative quantities are rejected. */
    static MagicAmount exactAmount(Object input) {
        // Each part may hold at most MAX_STRING_BYTES digits. The total cap is two full parts plus
        // the slash, so the regex never scans unbounded input. Non-string values such as script
        // numbers are rejected outright.
        if (!(input instanceof CharSequence string)
                || string.length() > (2 * LeySaveLimits.MAX_STRING_BYTES) + 1)
            throw exactAmountError();
        // matches() requires the whole string to fit the pattern, so leading or trailing spaces or
        // any extra text fail.
        Matcher match = EXACT_AMOUNT.matcher(string);
        if (!match.matches()) throw exactAmountError();
        String numerator = match.group(1);
        // Group 2 is null when there is no slash; the denominator then becomes one.
        String denominator = match.group(2);
        // String input is the explicit precision boundary; JavaScript numbers never reach here.
        if (numerator.length() > LeySaveLimits.MAX_STRING_BYTES
                || (denominator != null && denominator.length() > LeySaveLimits.MAX_STRING_BYTES))
            throw exactAmountError();
        // Both parts are bounded digit strings by now, so BigInteger parsing cannot fail; '1000'
        // becomes 1000 over 1 and '3/2' becomes 3 over 2.
        return new MagicAmount(
                new BigInteger(numerator),
                denominator == null ? BigInteger.ONE : new BigInteger(denominator));
    }

    /**
     * Returns rather than throws, so callers can write 'throw exactAmountError()' and the compiler
     * sees each of those paths end.
     */
    private static IllegalArgumentException exactAmountError() {
        return new IllegalArgumentException(
                "Expected a nonnegative exact amount string such as '1000' or '3/2'");
    }

    /**
     * Reads an immutable snapshot of the field and any nexus account at a position.
     */
    public Map<String, Object> inspectAt(ServerLevel level, int x, int y, int z) {
        LeyLinesApi.Context context = LeyLinesApi.forLevel(level);
        LeySample field = context.field().sample(x, y, z);
        // LinkedHashMap keeps insertion order, so scripts iterating the result see the dimension
        // and coordinates first, then the field values, then the account.
        LinkedHashMap<String, Object> inspection = new LinkedHashMap<>();
        inspection.put("dimension", level.dimension().location().toString());
        inspection.put("x", x);
        inspection.put("y", y);
        inspection.put("z", z);
        inspection.put("active", field.active());
        inspection.put("naturalStrength", field.naturalStrength());
        inspection.put("lineStrength", field.lineStrength());
        inspection.put("nexusStrength", field.nexusStrength());
        inspection.put("verticalFactor", field.verticalFactor());
        inspection.put("dimensionalResistance", field.dimensionalResistance());
        // quoteAt is empty when no nexus account covers the position; the 'account' key is then
        // present with a null value rather than absent.
        inspection.put("account", context.power().quoteAt(x, y, z).map(quote -> {
            Nexus nexus = quote.nexus();
            LinkedHashMap<String, Object> account = new LinkedHashMap<>();
            account.put("nexus", nexus.id().toString());
            account.put("x", nexus.x());
            account.put("z", nexus.z());
            account.put("strength", nexus.strength());
            account.put("rechargeTicks", quote.rechargeTicks());
            // The balance gets one row for each currency in the level's currency table.
            account.put("balance", snapshot(quote.account(), LeyLinesApi.currencyInfo(level)));
            // pinId and authoredY are optional, so these keys appear only when the nexus carries
            // them.
            nexus.id().pinId().ifPresent(id -> account.put("pinId", id.toString()));
            nexus.authoredY().ifPresent(yAnchor -> account.put("authoredY", yAnchor));
            return Collections.unmodifiableMap(account);
        }).orElse(null));
        return Collections.unmodifiableMap(inspection);
    }

    /** Runs a convert transaction at the nexus covering the position. */
    public Map<String, Object> convertAt(ServerLevel level, int x, int y, int z, String currency, Object raw, String consumer, ServerPlayer actor) {
        return transact(level, x, y, z, currency, raw, consumer, actor, PowerRequest.Operation.CONVERT);
    }

    /**
     * Overload for calls with no acting player; the request then carries an empty actor UUID.
     */
    public Map<String, Object> convertAt(ServerLevel level, int x, int y, int z, String currency, Object raw, String consumer) {
        return convertAt(level, x, y, z, currency, raw, consumer, null);
    }

    /** Runs a spend transaction at the nexus covering the position. */
    public Map<String, Object> spendAt(ServerLevel level, int x, int y, int z, String currency, Object units, String consumer, ServerPlayer actor) {
        return transact(level, x, y, z, currency, units, consumer, actor, PowerRequest.Operation.SPEND);
    }

    public Map<String, Object> spendAt(ServerLevel level, int x, int y, int z, String currency, Object units, String consumer) {
        return spendAt(level, x, y, z, currency, units, consumer, null);
    }

    /** Runs a return-to-raw transaction at the nexus covering the position. */
    public Map<String, Object> returnToRawAt(ServerLevel level, int x, int y, int z, String currency, Object units, String consumer, ServerPlayer actor) {
        return transact(level, x, y, z, currency, units, consumer, actor, PowerRequest.Operation.RETURN_TO_RAW);
    }

    public Map<String, Object> returnToRawAt(ServerLevel level, int x, int y, int z, String currency, Object units, String consumer) {
        return returnToRawAt(level, x, y, z, currency, units, consumer, null);
    }

    /** Submits a power request; an actor, when given, must be in the same level. */
    private static Map<String, Object> transact(ServerLevel level, int x, int y, int z, String currency, Object value, String consumer, ServerPlayer actor, PowerRequest.Operation operation) {
        NexusPowerService power = LeyLinesApi.forLevel(level).power();
        // This is a reference comparison: the actor's ServerLevel must be the very instance passed
        // in, so a player in another dimension is refused before any request is built.
        if (actor != null && actor.serverLevel() != level)
            throw new IllegalArgumentException("The transaction actor must be in the supplied level");
        // Arguments evaluate left to right (currency, then amount, then consumer), and each parse
        // throws IllegalArgumentException on bad input, so a malformed value aborts here and never
        // reaches the power service.
        PowerRequest request = new PowerRequest(x, y, z, operation, namespaced(currency),
                exactAmount(value), new PowerRequest.Consumer(namespaced(consumer),
                Optional.ofNullable(actor).map(Entity::getUUID)));
        PowerResult result = power.transact(request);
        // A failed result yields only the flag and the status enum name; no receipt is read.
        if (!result.succeeded())
            return Map.of("succeeded", false, "status", result.status().name());
        // A successful result must carry a receipt, or orElseThrow raises NoSuchElementException.
        PowerResult.Receipt receipt = result.receipt().orElseThrow();
        Map<ResourceLocation, CurrencyInfo> currencies = LeyLinesApi.currencyInfo(level);
        // The revision goes out as a string so that a script's double-precision numbers cannot
        // round a large long.
        return Map.of(
                "succeeded", true,
                "status", result.status().name(),
                "nexus", receipt.nexus().toString(),
                "revision", Long.toString(receipt.revision()),
                "before", snapshot(receipt.before(), currencies),
                "after", snapshot(receipt.after(), currencies));
    }

    /**
     * Renders one account against a currency table: raw, total, capacity and tick, plus one row
     * per currency keyed by its ID string. Long and BigInteger values become strings, while
     * capacity and each currency's active flag pass through unchanged.
     */
    private static Map<String, Object> snapshot(
            AccountSnapshot snapshot, Map<ResourceLocation, CurrencyInfo> currencies) {
        // Rows follow the iteration order of the supplied currency map.
        LinkedHashMap<String, Map<String, Object>> rows = new LinkedHashMap<>();
        currencies.forEach((id, info) -> rows.put(id.toString(), Map.of(
                "units", Long.toString(snapshot.currency(id)),
                "unitsPerRaw", info.unitsPerRaw().toString(),
                "active", info.active())));
        // Map.of rejects null values, so a null raw, total or capacity here throws
        // NullPointerException.
        return Map.of(
                "raw", snapshot.raw().toString(),
                "total", snapshot.total().toString(),
                "capacity", snapshot.capacity(),
                "tick", Long.toString(snapshot.tick()),
                "currencies", Collections.unmodifiableMap(rows));
    }

    /** Grants ley vision to a player from the given source for a duration. */
    public void grantVision(ServerPlayer player, String source, int durationTicks) {
        // namespaced refuses a source without an explicit namespace before LeyVision is called.
        LeyVision.grant(player, namespaced(source), durationTicks);
    }

    public void grantVision(
            ServerPlayer player, String source, int durationTicks, String style) {
        // The style ID gets the same explicit-namespace check as the source.
        LeyVision.grant(player, namespaced(source), durationTicks, namespaced(style));
    }

    /**
     * Pass the same source ID that was given to grantVision; it is parsed the same way before
     * LeyVision.revoke.
     */
    public void revokeVision(ServerPlayer player, String source) {
        LeyVision.revoke(player, namespaced(source));
    }
}
