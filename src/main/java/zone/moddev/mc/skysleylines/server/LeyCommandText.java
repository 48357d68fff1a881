/*
 * Builds translatable command messages under the command.skysleylines. prefix, with English
 * fallback text from the mod's en_us language file read once when the class loads.
 */
package zone.moddev.mc.skysleylines.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Command text with English fallbacks loaded from the bundled language file. */
final class LeyCommandText {
    private static final Map<String, String> ENGLISH = loadEnglish();

    private LeyCommandText() {
    }

    static Component command(final String name, final Object... arguments) {
        final var key = "command.skysleylines." + name;
        // Non-Component arguments are replaced by their string form inside the caller's array, so
        // any value can be passed.
        for (var index = 0; index < arguments.length; index++) {
            if (!(arguments[index] instanceof Component)) {
                arguments[index] = String.valueOf(arguments[index]);
            }
        }
        return Component.translatableWithFallback(key, ENGLISH.get(key), arguments);
    }

    private static Map<String, String> loadEnglish() {
        final var path = "/assets/skysleylines/lang/en_us.json";
        // A missing resource throws NullPointerException naming the path, and a read error becomes
        // IllegalStateException, both during class initialisation.
        try (final var stream = Objects.requireNonNull(LeyCommandText.class.getResourceAsStream(path), path)) {
            final var translations = new HashMap<String, String>();
            Language.loadFromJson(stream, translations::put);
            return Map.copyOf(translations);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not read Ley Lines command translations", failure);
        }
    }
}
