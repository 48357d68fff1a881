/*
 * Keeps a registry of named style presets keyed by resource id. The constructor registers one
 * preset for every Pattern constant. register adds entries until freeze is called, after which it
 * throws, and require looks up an entry or throws if it is missing. All three methods synchronize
 * on the instance, so registration and lookup can happen from different threads.
 */
package zone.moddev.mc.skysleylines.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.LeyVisionStyle;

public final class VisionStyles {
    public static final LeyVisionStyle RIVER = new LeyVisionStyle(
        LeyVisionStyle.Pattern.RIVER, 0x4FE7FF, 0xA16AFF, 1, 1
    );
    private final Map<ResourceLocation, LeyVisionStyle> styles = new HashMap<>();
    private boolean frozen;

    public VisionStyles() {
        for (LeyVisionStyle.Pattern pattern : LeyVisionStyle.Pattern.values()) {
            // The RIVER pattern reuses the RIVER constant; other patterns copy its two colors and
            // the same trailing values.
            LeyVisionStyle parameters = pattern == LeyVisionStyle.Pattern.RIVER
                ? RIVER
                : new LeyVisionStyle(pattern, RIVER.lineRgb(), RIVER.nexusRgb(), 1, 1);
            // The id is in the skysleylines namespace with the lowercased constant name, e.g.
            // RIVER becomes skysleylines:river. Locale.ROOT keeps this independent of the default
            // locale.
            register(ResourceLocation.fromNamespaceAndPath("skysleylines", pattern.name().toLowerCase(Locale.ROOT)), parameters);
        }
    }

    public synchronized void register(ResourceLocation id, LeyVisionStyle style) {
        if (frozen) throw new IllegalStateException("Ley vision styles are frozen");
        Objects.requireNonNull(id);
        Objects.requireNonNull(style);
        // putIfAbsent leaves the first registration in place before throwing on a duplicate id.
        if (styles.putIfAbsent(id, style) != null)
            throw new IllegalArgumentException("Duplicate ley vision style " + id);
    }

    public synchronized LeyVisionStyle require(ResourceLocation id) {
        LeyVisionStyle style = styles.get(Objects.requireNonNull(id));
        if (style == null) throw new IllegalArgumentException("Unknown ley vision style " + id);
        return style;
    }

    /**
     * No method clears the flag, so freezing is one-way.
     */
    public synchronized void freeze() {
        frozen = true;
    }
}
