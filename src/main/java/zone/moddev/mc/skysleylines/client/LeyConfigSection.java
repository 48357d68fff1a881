/*
 * Customises the config section screen for three keys. The vision style becomes a cycling option.
 * The recharge override and capacity multiplier become number boxes checked by LeyConfig
 * validators. Both boxes are kept so onClose can refuse to close while either holds bad text.
 */
package zone.moddev.mc.skysleylines.client;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

import zone.moddev.mc.skysleylines.LeyConfig;

/** Config section with a picker for the vision style and validated number fields. */
final class LeyConfigSection extends ConfigurationScreen.ConfigurationSectionScreen {
    /**
     * Set only when the matching key is built into this section. A null field means onClose has
     * nothing to check.
     */
    private EditBox rechargeField;
    private EditBox capacityField;

    LeyConfigSection(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
        super(parent, type, config, title);
    }

    @Override
    protected Element createStringValue(String key, Predicate<String> validator,
                                        Supplier<String> source, Consumer<String> target) {
        if (!LeyConfig.VISION_STYLE_KEY.equals(key)) {
            return super.createStringValue(key, validator, source, target);
        }
        // Applying a value also calls onChanged, so undo and redo both refresh the section.
        Consumer<String> undoable = value -> {
            target.accept(value);
            onChanged(key);
        };
        // Each style is captioned by config.skysleylines.style.<value>. A change is recorded in
        // the undo manager with the new value as redo and, as undo, the value source.get() read
        // before applying.
        OptionInstance<String> option = new OptionInstance<>(getTranslationKey(key), getTooltip(key, null),
                (caption, value) -> Component.translatable("config.skysleylines.style." + value),
                new Custom<>(LeyConfig.VISION_STYLES), source.get(),
                value -> undoManager.add(undoable, value, undoable, source.get()));
        return new Element(getTranslationComponent(key), getTooltipComponent(key, null), option);
    }

    @Override
    protected Element createIntegerValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Integer> source,
                                         Consumer<Integer> target) {
        if (!LeyConfig.RECHARGE_OVERRIDE_KEY.equals(key)) {
            return super.createIntegerValue(key, spec, source, target);
        }
        // Typed text is validated by LeyConfig.validRechargeOverride after Integer.parseInt.
        var element = createNumberBox(key, spec, source, target, LeyConfig::validRechargeOverride, Integer::parseInt, 0);
        rechargeField = (EditBox) element.widget();
        return element;
    }

    @Override
    protected Element createDoubleValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Double> source,
                                        Consumer<Double> target) {
        if (!LeyConfig.CAPACITY_MULTIPLIER_KEY.equals(key)) {
            return super.createDoubleValue(key, spec, source, target);
        }
        // The box starts from LeyConfig.configuredCapacityMultiplier rather than the supplied
        // source.
        var element = createNumberBox(key, spec, LeyConfig::configuredCapacityMultiplier, target,
                LeyConfig::validCapacityMultiplier, Double::parseDouble, 0.0D);
        capacityField = (EditBox) element.widget();
        return element;
    }

    @Override
    public void onClose() {
        // Closing is blocked and focus moves to the failing field, so the user sees which entry
        // needs fixing.
        if (rechargeField != null && !hasValidRechargeInput()) {
            setFocused(rechargeField);
            return;
        }
        // Recharge validates first so Escape focuses its widget if both fields are invalid.
        if (capacityField != null && !hasValidCapacityInput()) {
            setFocused(capacityField);
            return;
        }
        super.onClose();
    }

    /**
     * Empty, non-numeric or out-of-int-range text throws NumberFormatException and counts as
     * invalid. For example, "12a" fails, while "12" goes on to the validator.
     */
    private boolean hasValidRechargeInput() {
        try {
            return LeyConfig.validRechargeOverride(Integer.parseInt(rechargeField.getValue()));
        } catch (NumberFormatException invalidInput) {
            return false;
        }
    }

    private boolean hasValidCapacityInput() {
        try {
            // The same rule applies to decimals. Double.parseDouble also accepts forms like "1e3",
            // which then go to validCapacityMultiplier.
            return LeyConfig.validCapacityMultiplier(Double.parseDouble(capacityField.getValue()));
        } catch (NumberFormatException invalidInput) {
            return false;
        }
    }
}
