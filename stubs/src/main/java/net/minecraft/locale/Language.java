// Stand-in for the host's Language, written for this project.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.server.packs.resources.ResourceManager;

/** English text from every assets/<namespace>/lang/en_us.json on the classpath, and the host's own button text. */
public final class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            Map<String, String> entries = new HashMap<>();
            entries.put("gui.done", "Done"); // the host's own text that the mod shows
            ResourceManager.classpath("assets", "/lang/en_us.json").values().forEach(url -> {
                try (InputStream stream = url.openStream()) {
                    loadFromJson(stream, entries::put);
                } catch (IOException failure) {
                    throw new IllegalStateException("Cannot read " + url, failure);
                }
            });
            instance = new Language(Map.copyOf(entries));
        }
        return instance;
    }

    /**
     * Each value is passed on as written, whereas the host's loader also rewrites unsupported
     * format specifiers such as %d into %s forms.
     */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
            output.accept(entry.getKey(), entry.getValue().getAsString());
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public boolean has(String key) { return entries.containsKey(key); }
}
