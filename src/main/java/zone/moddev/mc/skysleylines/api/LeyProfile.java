package zone.moddev.mc.skysleylines.api;

/**
 * Dimensional ley geometry and conversion parameters.
 *
 * @param spacingBlocks distance between adjacent power lines
 * @param lineWidth width of a line's strength field
 * @param nexusRadius radius of a nexus
 * @param verticalReach distance from the anchor height over which strength decays to zero
 * @param fullStrengthCapacity capacity of a strength-1 nexus
 * @param rechargeTicks recharge interval in ticks
 */
public record LeyProfile(
        int spacingBlocks, int lineWidth, int nexusRadius,
        int verticalReach, int fullStrengthCapacity, int rechargeTicks
) {

    public static final int LAYOUT_VERSION = 1;
    /**
     * The default profile must itself pass the range checks in the constructor.
     */
    public static final LeyProfile DEFAULT = new LeyProfile(2_048, 32, 64, 128, 10_000, 24_000);

    public LeyProfile(int spacingBlocks, int lineWidth, int nexusRadius,
                      int verticalReach, int fullStrengthCapacity, int rechargeTicks) {
        // Every field is bounds-checked together; one value out of range rejects the whole
        // profile. These bounds also keep verticalReach nonzero, which the factor division in
        // LeyColumn relies on.
        if (!(spacingBlocks >= 256 && spacingBlocks <= 65_536 && lineWidth >= 1 && lineWidth <= 128 &&
                nexusRadius >= 1 && nexusRadius <= 128 && verticalReach >= 1 && verticalReach <= 2_048 &&
                fullStrengthCapacity >= 1 && fullStrengthCapacity <= 1_000_000 &&
                rechargeTicks >= 1 && rechargeTicks <= 1_728_000))
            throw new IllegalArgumentException("Invalid ley profile");
        this.spacingBlocks = spacingBlocks;
        this.lineWidth = lineWidth;
        this.nexusRadius = nexusRadius;
        this.verticalReach = verticalReach;
        this.fullStrengthCapacity = fullStrengthCapacity;
        this.rechargeTicks = rechargeTicks;
    }
}
