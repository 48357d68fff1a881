/*
 * Checks vision grants and the style registry. Grants are kept per source with a start tick, a
 * duration and an optional style. The style registry closes to new entries once frozen.
 */
package zone.moddev.mc.skysleylines.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.api.LeyVisionStyle;

/** Vision grants by source and the style registry. */
class VisionRulesTest {
    static final LeyVisionStyle GLOW = new LeyVisionStyle(LeyVisionStyle.Pattern.GLOW, 0xff0000, 0x00ff00, 0.5F, 1F);

    @Test
    void theNewestStyledGrantWinsUntilItExpires() {
        VisionGrants grants = new VisionGrants();
        ResourceLocation scroll = ResourceLocation.parse("kubejs:scroll"), potion = ResourceLocation.parse("kubejs:potion");
        // The unstyled potion grant does not override the scroll's style. The fallback passed to
        // styleOr is used only when no styled grant remains.
        grants.grant(scroll, 0, 100, GLOW);
        grants.grant(potion, 0, 10, null);
        assertEquals(GLOW, grants.styleOr(VisionStyles.RIVER));
        // A new grant from the same source replaces its earlier grant, and the newest styled grant
        // wins.
        grants.grant(scroll, 5, 10, VisionStyles.RIVER);
        assertEquals(VisionStyles.RIVER, grants.styleOr(GLOW));
        // By tick 15 the potion grant (0 plus 10) and the new scroll grant (5 plus 10) have both
        // ended.
        grants.expire(15);
        assertTrue(grants.isEmpty());
        assertEquals(GLOW, grants.styleOr(GLOW));
        // A zero duration is rejected.
        assertThrows(IllegalArgumentException.class, () -> grants.grant(scroll, 0, 0, null));
        grants.grant(scroll, 20, 5, null);
        // Revoking removes a grant regardless of its start tick and duration.
        grants.revoke(scroll);
        assertTrue(grants.isEmpty());
    }

    @Test
    void stylesAreRegisteredOnceAndCloseAtFreeze() {
        VisionStyles styles = new VisionStyles();
        // Built-in styles such as crackle exist as soon as the registry is constructed.
        assertEquals(LeyVisionStyle.Pattern.CRACKLE, styles.require(ResourceLocation.parse("skysleylines:crackle")).pattern());
        ResourceLocation id = ResourceLocation.parse("pack:glow");
        styles.register(id, GLOW);
        assertThrows(IllegalArgumentException.class, () -> styles.register(id, GLOW));
        assertThrows(IllegalArgumentException.class, () -> styles.require(ResourceLocation.parse("pack:none")));
        // After freeze, registering throws but lookups still work.
        styles.freeze();
        assertThrows(IllegalStateException.class, () -> styles.register(ResourceLocation.parse("pack:late"), GLOW));
        assertEquals(GLOW, styles.require(id));
        // 0x1000000 is one past the 24-bit colour range, so the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new LeyVisionStyle(LeyVisionStyle.Pattern.RIVER, 0x1000000, 0, 1F, 1F));
    }
}
