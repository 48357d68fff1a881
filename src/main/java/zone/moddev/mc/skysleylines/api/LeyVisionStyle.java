/*
 * Checked rendering style for ley vision: a pattern, separate 24-bit colours for lines and
 * nexuses, an opacity and a scale. The constructor rejects values outside those ranges.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Objects;

/**
 * A style definition that grants can reference by id.
 */
public record LeyVisionStyle(
        Pattern pattern, int lineRgb, int nexusRgb, float opacity, float scale
) {

    public enum Pattern {
        RIVER,
        CRACKLE,
        SPARKLES,
        GLOW
    }

    public LeyVisionStyle(Pattern pattern, int lineRgb, int nexusRgb, float opacity, float scale) {
        Objects.requireNonNull(pattern);
        // Any bit above the low 24 fails, so 0xFF8800 passes and 0xFF000000 does not.
        if ((lineRgb & ~0xff_ff_ff) != 0 || (nexusRgb & ~0xff_ff_ff) != 0)
            throw new IllegalArgumentException("Ley vision colours must be 24-bit RGB");
        // The negated range check also rejects NaN opacity or scale.
        if (!(opacity >= 0.05f && opacity <= 1.0f && scale >= 0.25f && scale <= 1.5f))
            throw new IllegalArgumentException("Ley vision opacity must be 0.05–1 and scale must be 0.25–1.5");
        this.pattern = pattern;
        this.lineRgb = lineRgb;
        this.nexusRgb = nexusRgb;
        this.opacity = opacity;
        this.scale = scale;
    }
}
