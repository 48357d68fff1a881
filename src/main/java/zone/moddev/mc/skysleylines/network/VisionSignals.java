/*
 * Caches, on the client, the latest vision geometry and style for the level that sent them.
 * receive accepts only payloads whose dimension matches a client level; read hands back the
 * geometry only while asked about that same Level instance, otherwise resetting everything to the
 * empty geometry and the river style.
 */
package zone.moddev.mc.skysleylines.network;

import net.minecraft.world.level.Level;

import zone.moddev.mc.skysleylines.api.LeyVisionStyle;
import zone.moddev.mc.skysleylines.core.VisionGeometry;
import zone.moddev.mc.skysleylines.core.VisionStyles;

public final class VisionSignals {

    private static Level level;
    private static VisionGeometry geometry = VisionGeometry.EMPTY;
    private static LeyVisionStyle style = VisionStyles.RIVER;

    private VisionSignals() {
    }

    public static void receive(Level level, VisionPayload payload) {
        if (level.isClientSide()
                && level.dimension().location().equals(payload.dimension())) {
            // Keep the existing instance when the same level sends unchanged geometry.
            if (VisionSignals.level != level || !geometry.equals(payload.geometry())) {
                geometry = payload.geometry();
            }
            VisionSignals.level = level;
            // The style is replaced on every accepted payload, even when the geometry instance is
            // kept.
            style = payload.style();
        }
    }

    public static VisionGeometry read(Level level) {
        if (VisionSignals.level != level) {
            clear();
        }
        return geometry;
    }

    public static LeyVisionStyle style() {
        // Returns the cached style without checking which level is asking.
        return style;
    }

    public static void clear() {
        level = null;
        geometry = VisionGeometry.EMPTY;
        style = VisionStyles.RIVER;
    }
}
