// Stand-in for NeoForge's ConfigurationScreen, written for this project.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The mod's config screen; each config file opens as a section screen the mod may supply. */
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;
    private final SectionFactory sections;

    public ConfigurationScreen(ModContainer mod, Screen parent, SectionFactory sections) {
        super(Component.literal(mod.getModId()));
        this.mod = mod;
        this.parent = parent;
        this.sections = sections;
    }

    @FunctionalInterface
    public interface SectionFactory {
        ConfigurationSectionScreen create(Screen parent, ModConfig.Type type, ModConfig config, Component title);
    }

    public static class ConfigurationSectionScreen extends Screen {
        protected final UndoManager undoManager = new UndoManager();
        private final Screen parent;

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
            super(title);
            this.parent = parent;
        }

        protected Element createStringValue(String key, Predicate<String> validator, Supplier<String> source,
                                            Consumer<String> target) {
            return createNumberBox(key, null, source, target, validator, Function.identity(), "");
        }

        protected Element createIntegerValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Integer> source,
                                             Consumer<Integer> target) {
            return createNumberBox(key, spec, source, target, value -> true, Integer::parseInt, 0);
        }

        protected Element createDoubleValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Double> source,
                                            Consumer<Double> target) {
            return createNumberBox(key, spec, source, target, value -> true, Double::parseDouble, 0.0D);
        }

        protected <N> Element createNumberBox(String key, ModConfigSpec.ValueSpec spec, Supplier<N> source,
                                              Consumer<N> target, Predicate<N> tester, Function<String, N> parser, N zero) {
            EditBox box = new EditBox(getTranslationComponent(key));
            box.setValue(String.valueOf(source.get()));
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null), box);
        }

        protected void onChanged(String key) {}

        protected String getTranslationKey(String key) { return key; }

        protected Component getTranslationComponent(String key) { return Component.translatable(getTranslationKey(key)); }

        protected Component getTooltipComponent(String key, Object range) { return Component.literal(key); }

        protected <T> OptionInstance.TooltipSupplier<T> getTooltip(String key, Object range) {
            return value -> getTooltipComponent(key, range);
        }

        public record Custom<T>(List<T> values) implements OptionInstance.ValueSet<T> {}

        public static class Element {
            private final Component name, tooltip;
            private final AbstractWidget widget;
            private final OptionInstance<?> option;

            public Element(Component name, Component tooltip, AbstractWidget widget) {
                this.name = name;
                this.tooltip = tooltip;
                this.widget = widget;
                this.option = null;
            }

            public Element(Component name, Component tooltip, OptionInstance<?> option) {
                this.name = name;
                this.tooltip = tooltip;
                this.widget = null;
                this.option = option;
            }

            public AbstractWidget widget() { return widget; }

            public OptionInstance<?> option() { return option; }
        }

        /** Changes that can be taken back and made again. */
        public static class UndoManager {
            public <T> void add(Consumer<T> action, T value, Consumer<T> undo, T previous) { action.accept(value); }
        }
    }
}
