package zone.moddev.mc.skysleylines.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** Shared way a living body may hold one dowsing instrument in each hand. */
public final class DowsingHands {
    private DowsingHands() {
    }

    /** Returns whether a rod is held in the main or off hand. */
    public static boolean hasRods(LivingEntity entity) {
        return entity.getMainHandItem().getItem() instanceof DowsingRods
                || entity.getOffhandItem().getItem() instanceof DowsingRods;
    }

    /** Returns whether both hands are either empty or fully devoted to dowsing. */
    public static boolean paired(LivingEntity entity) {
        // At least one rod is required; two empty hands do not count as paired.
        if (!hasRods(entity)) return false;
        return (entity.getMainHandItem().isEmpty()
                || entity.getMainHandItem().getItem() instanceof DowsingRods)
                && (entity.getOffhandItem().isEmpty()
                || entity.getOffhandItem().getItem() instanceof DowsingRods);
    }

    /** Returns the hand holding a rod, preferring the main hand. */
    public static InteractionHand source(LivingEntity entity) {
        // Returns OFF_HAND whenever the main hand lacks a rod, even if neither hand has one. Check
        // hasRods first.
        return entity.getMainHandItem().getItem() instanceof DowsingRods
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
    }
}
