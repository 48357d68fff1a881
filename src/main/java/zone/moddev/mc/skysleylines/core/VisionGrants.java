/*
 * Tracks timed grants keyed by source id, each with an expiry tick and an optional style, in map
 * order. grant adds or refreshes an entry, revoke and expire remove entries, and styleOr reads the
 * newest-ordered entry that has a style. isEmpty and styleOr do not look at expiry themselves, so
 * they count expired grants until expire(now) has run.
 */
package zone.moddev.mc.skysleylines.core;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.LeyVisionStyle;

public final class VisionGrants {
    private record Grant(long expiresAt, LeyVisionStyle style) {
    }

    private final LinkedHashMap<ResourceLocation, Grant> grants = new LinkedHashMap<>();

    public void grant(ResourceLocation source, long now, int ticks, LeyVisionStyle style) {
        Objects.requireNonNull(source);
        if (ticks <= 0)
            throw new IllegalArgumentException("Vision duration must be positive");
        Grant previous = grants.get(source);
        // A live grant keeps its place when put again, but an expired one is removed first so it
        // re-enters last, which changes the choice styleOr makes.
        if (previous != null && previous.expiresAt() <= now)
            grants.remove(source);
        // Expiry is now plus ticks, e.g. now=100 and ticks=20 give 120, and expire(120) removes
        // it. A refresh replaces the expiry even if the new one is sooner.
        grants.put(source, new Grant(now + ticks, style));
    }

    public void revoke(ResourceLocation source) {
        grants.remove(Objects.requireNonNull(source));
    }

    public void expire(long now) {
        grants.values().removeIf(grant -> grant.expiresAt() <= now);
    }

    public boolean isEmpty() {
        return grants.isEmpty();
    }

    /** Returns the style of the last-ordered grant that sets one, or the fallback when none does. */
    public LeyVisionStyle styleOr(LeyVisionStyle fallback) {
        // Walks the reversed view from the most recently inserted entry, so the latest grant with
        // a style wins.
        for (Grant grant : grants.reversed().values())
            if (grant.style() != null)
                return grant.style();
        return fallback;
    }
}
