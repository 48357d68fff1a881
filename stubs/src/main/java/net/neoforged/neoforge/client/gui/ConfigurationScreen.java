// Stand-in for NeoForge's ConfigurationScreen, written for this project.
package net.neoforged.neoforge.client.gui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The mod's config screen: a button per config file, each opening a section screen the mod may supply. */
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

    @Override
    protected void init() {
        for (ModConfig config : mod.getConfigs())
            addRenderableWidget(Button.builder(Component.literal(config.getType() + " config"), button -> openSection(config.getType())).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).build());
    }

    /** Opens the section for the mod's config file of that type, built by the mod's section factory. */
    public void openSection(ModConfig.Type type) {
        ModConfig config = mod.getConfigs().stream().filter(candidate -> candidate.getType() == type).findFirst()
            .orElseThrow(() -> new IllegalArgumentException(mod.getModId() + " has no " + type + " config"));
        minecraft.setScreen(sections.create(this, type, config, Component.literal(mod.getModId() + " " + type + " config")));
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @FunctionalInterface
    public interface SectionFactory {
        ConfigurationSectionScreen create(Screen parent, ModConfig.Type type, ModConfig config, Component title);
    }

    /**
     * One element per config value: integers, doubles and strings through the matching create...Value method,
     * chosen by the type of the value's default.
     * A number box writes each text that parses and passes its test; closing saves the file.
     */
    public static class ConfigurationSectionScreen extends Screen {
        protected final UndoManager undoManager = new UndoManager();
        private final Screen parent;
        private final ModConfig config;
        private final Map<String, AbstractWidget> byKey = new LinkedHashMap<>();
        private final Map<AbstractWidget, Component> names = new HashMap<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
            super(title);
            this.parent = parent;
            this.config = config;
        }

        @Override
        protected void init() {
            byKey.clear();
            names.clear();
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                String key = value.getPath();
                Element element = switch (value.spec().defaultValue()) {
                    case Integer number -> createIntegerValue(key, value.spec(), () -> (Integer) value.getRaw(), value::set);
                    case Double number -> createDoubleValue(key, value.spec(), () -> (Double) value.getRaw(), value::set);
                    case String text -> createStringValue(key, value.spec()::test, () -> (String) value.getRaw(), value::set);
                    default -> null;
                };
                if (element == null) continue;
                OptionInstance<?> option = element.option();
                AbstractWidget widget = element.widget() != null ? element.widget()
                    : Button.builder(option.caption(), button -> {
                        option.cycle();
                        button.setMessage(option.caption());
                    }).build();
                byKey.put(key, addRenderableWidget(widget));
                names.put(widget, element.name);
            }
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).build());
        }

        /** The widget that edits the value under this key. */
        public AbstractWidget widget(String key) { return byKey.get(key); }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            for (AbstractWidget widget : widgets()) {
                if (names.containsKey(widget)) graphics.drawString(font, names.get(widget).getString(), 0, 0, 0xffffff);
                widget.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public void onClose() {
            config.getSpec().save();
            minecraft.setScreen(parent);
        }

        protected Element createStringValue(String key, Predicate<String> validator, Supplier<String> source,
                                            Consumer<String> target) {
            return createNumberBox(key, null, source, target, validator, Function.identity(), "");
        }

        protected Element createIntegerValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Integer> source,
                                             Consumer<Integer> target) {
            return createNumberBox(key, spec, source, target, spec::test, Integer::parseInt, 0);
        }

        protected Element createDoubleValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Double> source,
                                            Consumer<Double> target) {
            return createNumberBox(key, spec, source, target, spec::test, Double::parseDouble, 0.0D);
        }

        protected <N> Element createNumberBox(String key, ModConfigSpec.ValueSpec spec, Supplier<N> source,
                                              Consumer<N> target, Predicate<N> tester, Function<String, N> parser, N zero) {
            EditBox box = new EditBox(getTranslationComponent(key));
            box.setValue(String.valueOf(source.get()));
            // Text that fails to parse or fails the test changes nothing here; NeoForge also turns
            // the box text red.
            box.setResponder(text -> {
                try {
                    N value = parser.apply(text);
                    if (!tester.test(value)) return;
                    target.accept(value);
                    onChanged(key);
                } catch (NumberFormatException notANumber) {
                    // the text stays in the box and the value keeps its last good setting
                }
            });
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null), box);
        }

        protected void onChanged(String key) {}

        /**
         * Falls back to the bare key here; NeoForge falls back to the key modid.configuration.key.
         */
        protected String getTranslationKey(String key) {
            return config.getSpec().getValues().stream().filter(value -> value.getPath().equals(key))
                .map(value -> value.spec().translationKey()).filter(name -> name != null).findFirst().orElse(key);
        }

        protected Component getTranslationComponent(String key) { return Component.translatable(getTranslationKey(key)); }

        /**
         * Gives the bare key as literal text here; NeoForge builds the tooltip from the value's
         * tooltip translation or its comment and range.
         */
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
            /**
             * Only applies the change; undo and previous are ignored here, whereas NeoForge's
             * UndoManager records the step so it can be undone and redone.
             */
            public <T> void add(Consumer<T> action, T value, Consumer<T> undo, T previous) { action.accept(value); }
        }
    }
}
