package zone.moddev.mc.skysleylines.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import zone.moddev.mc.skysleylines.server.VisionUpdates;

/**
 * Grants the client-side visualization of the ley field.
 *
 * <p>Every grant is identified by {@code source}.
 */
public final class LeyVision {

    private LeyVision() {}

    /** Grant or refresh vision from one source for the given duration. */
    public static void grant(ServerPlayer player, ResourceLocation source, int durationTicks) {
        // Grants are keyed by source, so granting again from the same source refreshes that grant
        // instead of adding another.
        VisionUpdates.grant(player, source, durationTicks);
    }

    /** Register a reusable style under an id. */
    public static void registerStyle(ResourceLocation style, LeyVisionStyle definition) {
        // Styles are looked up by id when a grant names one, so register a style before granting
        // with it.
        VisionUpdates.registerStyle(style, definition);
    }

    /** Grant or refresh vision from one source using a registered style. */
    public static void grant(ServerPlayer player, ResourceLocation source, int durationTicks,
                             ResourceLocation style) {
        VisionUpdates.grant(player, source, durationTicks, style);
    }

    /** Remove the grant from one source. */
    public static void revoke(ServerPlayer player, ResourceLocation source) {
        VisionUpdates.revoke(player, source);
    }
}
