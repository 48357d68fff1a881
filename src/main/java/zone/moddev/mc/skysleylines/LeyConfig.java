/*
 * Declares two NeoForge config specs and reads them back in checked form. The common spec holds
 * the ley layout and energy numbers that defaults() packs into a LeyProfile. The server spec holds
 * a recharge override, a nexus capacity multiplier and a default vision style. The override and
 * multiplier are stored as untyped values, so their accessors check type and range and throw
 * IllegalArgumentException on bad input. capacityScale turns the multiplier into an exact whole
 * number of ten-thousandths.
 */
package zone.moddev.mc.skysleylines;

import java.math.BigDecimal;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import zone.moddev.mc.skysleylines.api.LeyProfile;

public final class LeyConfig {
    /**
     * Builder for the common spec; each define below adds one entry with its default and allowed
     * range, e.g. spacingBlocks defaults to 2048 within 256 to 65536.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.IntValue SPACING = BUILDER
        .comment("NEW WORLDS ONLY. Existing worlds keep their saved layout and reserve rules.",
            "Source-cell spacing in blocks; typical nexus distances are of the same order.")
        .translation("config.skysleylines.spacingBlocks").defineInRange("spacingBlocks", 2048, 256, 65536);
    public static final ModConfigSpec.IntValue LINE_WIDTH = BUILDER
        .translation("config.skysleylines.lineHalfWidthBlocks").defineInRange("lineHalfWidthBlocks", 32, 1, 128);
    public static final ModConfigSpec.IntValue NEXUS_RADIUS = BUILDER
        .translation("config.skysleylines.nexusRadiusBlocks").defineInRange("nexusRadiusBlocks", 64, 1, 128);
    public static final ModConfigSpec.IntValue VERTICAL_REACH = BUILDER
        .translation("config.skysleylines.verticalReachBlocks").defineInRange("verticalReachBlocks", 128, 1, 2048);
    public static final ModConfigSpec.IntValue CAPACITY = BUILDER
        .translation("config.skysleylines.fullStrengthCapacity")
        .defineInRange("fullStrengthCapacity", 10_000, 1, 1_000_000);
    public static final ModConfigSpec.IntValue RECOVERY = BUILDER
        .translation("config.skysleylines.rechargeTicks").defineInRange("rechargeTicks", 24_000, 1, 1_728_000);
    /**
     * Built after every common define, since static fields initialize in textual order and an
     * entry defined after build() would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private static final ModConfigSpec.Builder SERVER = new ModConfigSpec.Builder();
    public static final String RECHARGE_OVERRIDE_KEY = "rechargeTicksOverride";
    public static final String CAPACITY_MULTIPLIER_KEY = "nexusCapacityMultiplier";
    public static final String VISION_STYLE_KEY = "defaultVisionStyle";
    /**
     * Whitelist for the DEFAULT_VISION_STYLE validator; a configured style outside these four
     * fails validation.
     */
    public static final List<String> VISION_STYLES = List.of("river", "crackle", "sparkles", "glow");

    /**
     * Typed as Object with only a non-null check, so a string or decimal passes the spec and is
     * rejected later by rechargeOverride().
     */
    private static final ModConfigSpec.ConfigValue<Object> RECHARGE_OVERRIDE = SERVER
        .comment("Full nexus recharge time in ticks, from 1 to 1728000. Zero uses the saved world profile.",
            "Applied when the world starts. Elapsed recharge is settled at the previous rate.")
        .worldRestart().translation("config.skysleylines.rechargeTicksOverride")
        .define(RECHARGE_OVERRIDE_KEY, 0, value -> value != null);

    private static final ModConfigSpec.ConfigValue<Object> CAPACITY_MULTIPLIER = SERVER
        .comment("Multiplies the base raw capacity of natural and authored nexuses on world start.",
            "0.01 gives 1% of the original capacity; 1.0 uses the original capacity.",
            "Use 0.0001 to 100 with at most four decimal places. Existing converted units are preserved.")
        .worldRestart().translation("config.skysleylines.nexusCapacityMultiplier")
        .define(CAPACITY_MULTIPLIER_KEY, 0.01, value -> value != null);
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_VISION_STYLE = SERVER
        .comment("Ley Vision style for operator vision and unstyled grants. Applies to existing worlds too.",
            "Allowed values: river, crackle, sparkles, glow")
        .translation("config.skysleylines.defaultVisionStyle")
        .define(VISION_STYLE_KEY, "river",
            value -> value instanceof String style && VISION_STYLES.contains(style));
    /**
     * Same ordering rule as SPEC: built only after all three server entries are defined.
     */
    public static final ModConfigSpec SERVER_SPEC = SERVER.build();

    private LeyConfig() {
    }

    /**
     * Reads the six common values in constructor order: spacing, line half-width, nexus radius,
     * vertical reach, full-strength capacity, recharge ticks.
     */
    public static LeyProfile defaults() {
        return new LeyProfile(SPACING.get(), LINE_WIDTH.get(), NEXUS_RADIUS.get(), VERTICAL_REACH.get(),
            CAPACITY.get(), RECOVERY.get());
    }

    /**
     * Accepts only an Integer from 0 through 1728000, and zero is returned as is. Any other type
     * or range throws rather than falling back to the default.
     */
    public static int rechargeOverride() {
        if (RECHARGE_OVERRIDE.get() instanceof Integer ticks && validRechargeOverride(ticks)) {
            return ticks;
        }
        throw new IllegalArgumentException(
            "rechargeTicksOverride must be an integer from 0 through 1728000");
    }

    public static boolean validRechargeOverride(int ticks) {
        return ticks >= 0 && ticks <= 1_728_000;
    }

    /**
     * Uses getRaw() so the stored entry is read unchecked; any Number becomes a double, anything
     * else becomes NaN, which validCapacityMultiplier rejects through its isFinite test.
     */
    public static double configuredCapacityMultiplier() {
        return CAPACITY_MULTIPLIER.getRaw() instanceof Number value ? value.doubleValue() : Double.NaN;
    }

    public static int capacityScale() {
        double multiplier = configuredCapacityMultiplier();
        if (!validCapacityMultiplier(multiplier)) throw new IllegalArgumentException(
            "nexusCapacityMultiplier must be a number from 0.0001 through 100 "
                + "with at most four decimal places");
        return capacityScale(multiplier);
    }

    /**
     * Valid means finite, within 0.0001 to 100, and convertible to a whole number of
     * ten-thousandths. For example, 0.00015 passes the range check but scales to 1.5, so
     * intValueExact throws and the result is false.
     */
    public static boolean validCapacityMultiplier(double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < 0.0001D || multiplier > 100D) return false;
        try {
            capacityScale(multiplier);
            return true;
        } catch (ArithmeticException invalidPrecision) {
            return false;
        }
    }

    private static int capacityScale(double multiplier) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.01 gives exactly 100
        // and 1.0 gives 10000; the allowed range maps to 1 through 1000000, which fits an int.
        return BigDecimal.valueOf(multiplier).multiply(BigDecimal.valueOf(10_000L)).intValueExact();
    }
}
