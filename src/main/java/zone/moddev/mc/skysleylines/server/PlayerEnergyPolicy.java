/*
 * Builds per-currency player energy rules from three sources: data pack JSON under the
 * player_energy directory, a config-directory file, and a world serverconfig file. read loads and
 * validates every source up front, so malformed input fails at load time as an IOException naming
 * the resource or path. rule later merges the layers in order into one JSON object and turns it
 * into a Rule. Keys a layer leaves out fall back to the caller's requested settings or to the
 * currency's built-in defaults. sameRules compares the loaded layers so a caller can tell whether
 * anything changed.
 */
package zone.moddev.mc.skysleylines.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;
import zone.moddev.mc.skysleylines.core.PlayerEnergyDefaults;

final class PlayerEnergyPolicy {
    private static final String DIRECTORY = "player_energy";
    private static final String FILE = "skysleylines-player-energy.json";
    /**
     * Every setting a defaults block or a currency block may contain; checked rejects any other
     * key.
     */
    private static final Set<String> KEYS = Set.of("enabled", "capacity", "autoRate", "instant", "transferRateLimit",
            "conversionRateLimit", "sameDimension", "maxDistance", "death", "honorKeepInventory", "ownerOnly",
            "dropLifetime");
    /**
     * Held in override order: data pack, then config directory, then world serverconfig.
     */
    private final List<Layer> layers;

    record Rule(PlayerPowerService.Settings settings, boolean instant, MagicAmount transferLimit,
                 MagicAmount conversionLimit, boolean sameDimension, int maxDistance, PlayerPowerService.DeathMode death,
                 boolean honorKeepInventory, boolean ownerOnly, int lifetime) { }

    /**
     * A layer's defaults apply to every currency, and its currencies entries add per-currency
     * overrides on top.
     */
    private record Layer(JsonObject defaults, Map<ResourceLocation, JsonObject> currencies) { }

    private PlayerEnergyPolicy(List<Layer> layers) {
        this.layers = List.copyOf(layers);
    }

    static PlayerEnergyPolicy read(MinecraftServer server) throws IOException {
        Map<ResourceLocation, JsonObject> data = new TreeMap<>();
        // Copying the listing into a TreeMap makes resources load in sorted id order, so the
        // result does not depend on pack listing order.
        for (Map.Entry<ResourceLocation, Resource> entry : new TreeMap<>(server.getResourceManager()
                .listResources(DIRECTORY, id -> id.getPath().endsWith(".json"))).entrySet()) {
            ResourceLocation id = entry.getKey();
            // Strip the directory prefix and the ".json" suffix
            ResourceLocation currency = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    id.getPath().substring(DIRECTORY.length() + 1, id.getPath().length() - 5));
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                data.put(currency, checked(parse(reader)));
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught as well, so JSON syntax errors and validation
                // failures surface as an IOException carrying the resource id.
                throw new IOException("Invalid player energy data pack rule " + id, e);
            }
        }
        // Data pack rules have no defaults block, only per-currency entries; a missing config file
        // yields an empty layer.
        return new PlayerEnergyPolicy(List.of(
                new Layer(new JsonObject(), data),
                readLayer(FMLPaths.CONFIGDIR.get().resolve(FILE)),
                readLayer(server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve(FILE))));
    }

    /**
     * Compares the layers' JSON contents, so two reads of identical sources compare equal even
     * though they are separate objects.
     */
    boolean sameRules(PlayerEnergyPolicy other) {
        return layers.equals(other.layers);
    }

    /**
     * Within each layer, currency entries override that layer's defaults, but a later layer's
     * defaults override an earlier layer's currency entries. For example, a data pack capacity of
     * 100 is replaced by a config-directory default of 50.
     */
    Rule rule(ResourceLocation currency, PlayerPowerService.Settings requested) {
        JsonObject values = new JsonObject();
        for (Layer layer : layers) {
            overlay(values, layer.defaults());
            overlay(values, layer.currencies().get(currency));
        }
        // Only the enabled, capacity and autoRate fallbacks come from the caller's request; every
        // other setting falls back to the currency's built-in policy.
        PlayerPowerService.CurrencyPolicy defaults = PlayerEnergyDefaults.forCurrency(currency);
        return new Rule(
                new PlayerPowerService.Settings(bool(values, "enabled", requested.enabled()),
                        number(values, "capacity", requested.capacity()), rate(values, "autoRate", requested.autoRate())),
                bool(values, "instant", defaults.instant()),
                rate(values, "transferRateLimit", defaults.transferRateLimit()),
                rate(values, "conversionRateLimit", defaults.conversionRateLimit()),
                bool(values, "sameDimension", defaults.sameDimension()),
                (int) number(values, "maxDistance", defaults.maxDistance()),
                values.has("death") ? PlayerPowerService.DeathMode.valueOf(values.get("death").getAsString()) : defaults.death(),
                bool(values, "honorKeepInventory", defaults.honorKeepInventory()),
                bool(values, "ownerOnly", defaults.ownerOnly()),
                (int) number(values, "dropLifetime", defaults.dropLifetime()));
    }

    /**
     * A later add with the same key replaces the earlier value; a null source means the layer has
     * no entry for that currency and is skipped.
     */
    private static void overlay(JsonObject target, JsonObject source) {
        if (source != null) source.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue()));
    }

    private static Layer readLayer(Path path) throws IOException {
        if (Files.notExists(path)) return new Layer(new JsonObject(), Map.of());
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonObject root = parse(reader);
            // Only the sections "defaults" and "currencies" are allowed at the top level, and both
            // are optional.
            if (!Set.of("defaults", "currencies").containsAll(root.keySet())) {
                throw new IllegalArgumentException("Unknown policy section");
            }
            JsonObject defaults = root.has("defaults") ? checked(root.getAsJsonObject("defaults")) : new JsonObject();
            TreeMap<ResourceLocation, JsonObject> rules = new TreeMap<>();
            if (root.has("currencies")) {
                root.getAsJsonObject("currencies").entrySet().forEach(entry -> rules.put(
                        LeyWorldData.identifier(entry.getKey()), checked(entry.getValue().getAsJsonObject())));
            }
            return new Layer(defaults, rules);
        } catch (IOException | RuntimeException e) {
            throw new IOException("Invalid player energy policy " + path, e);
        }
    }

    private static JsonObject parse(Reader reader) {
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    /**
     * Validates in place and returns the same object, so callers can wrap a parse in it.
     */
    private static JsonObject checked(JsonObject rule) {
        for (Map.Entry<String, JsonElement> entry : rule.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (!KEYS.contains(key)) throw new IllegalArgumentException("Unknown player energy setting " + key);
            switch (key) {
                case "enabled", "instant", "sameDimension", "honorKeepInventory", "ownerOnly" -> {
                    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                        throw new IllegalArgumentException("Expected boolean for " + key);
                    }
                }
                case "capacity" -> integer(value);
                case "maxDistance" -> bounded(value, 0, 60_000_000);
                case "dropLifetime" -> bounded(value, 1, 1_728_000);
                case "death" -> PlayerPowerService.DeathMode.valueOf(string(value));
                // The remaining keys are the three rates. They must be exact-rate strings, and
                // only autoRate may be JSON null.
                default -> {
                    if (value.isJsonNull() && !key.equals("autoRate")) {
                        throw new IllegalArgumentException("Expected rate for " + key);
                    }
                    if (!value.isJsonNull()) exactRate(string(value));
                }
            }
        }
        return rule;
    }

    private static boolean bool(JsonObject values, String key, boolean fallback) {
        return values.has(key) ? values.get(key).getAsBoolean() : fallback;
    }

    private static long number(JsonObject values, String key, long fallback) {
        return values.has(key) ? integer(values.get(key)) : fallback;
    }

    private static MagicAmount rate(JsonObject values, String key, MagicAmount fallback) {
        if (!values.has(key)) return fallback;
        // A JSON null autoRate yields a null MagicAmount rather than the fallback.
        return values.get(key).isJsonNull() ? null : exactRate(string(values.get(key)));
    }

    /**
     * Only JSON strings pass here, so rates must be quoted, as in "3/2", and not given as bare
     * numbers.
     */
    private static String string(JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return value.getAsString();
        throw new IllegalArgumentException("Expected a string");
    }

    private static long integer(JsonElement value) {
        // Accepts JSON numbers or digit strings without sign, fraction or leading zeros.
        // Nineteen-digit values above Long.MAX_VALUE pass the pattern but make parseLong throw
        // NumberFormatException, which is also an IllegalArgumentException.
        if (value.isJsonPrimitive() && value.getAsString().matches("0|[1-9][0-9]{0,18}")) {
            return Long.parseLong(value.getAsString());
        }
        throw new IllegalArgumentException("Expected a nonnegative whole number");
    }

    private static void bounded(JsonElement value, int min, int max) {
        long number = integer(value);
        if (number < min || number > max) throw new IllegalArgumentException("Expected " + min + " through " + max);
    }

    /**
     * Accepts a positive whole number or a fraction of two positive whole numbers, up to 256
     * characters. "5" gives 5/1 and "3/2" gives numerator 3 and denominator 2.
     */
    static MagicAmount exactRate(String text) {
        if (text.length() > 256 || !text.matches("[1-9][0-9]*(/[1-9][0-9]*)?")) {
            throw new IllegalArgumentException("Expected positive exact rate");
        }
        String[] parts = text.split("/");
        return new MagicAmount(new BigInteger(parts[0]), parts.length == 1 ? BigInteger.ONE : new BigInteger(parts[1]));
    }
}
