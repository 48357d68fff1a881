// Stand-in for NeoForge's ModConfigSpec, written for this project.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Config values backed by one TOML file. A missing file or key is written with its default; a value keeps
 * the type the file gives it (getRaw), and get() falls back to the default when the validator refuses it.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(value -> value.spec = this);
    }

    /**
     * Only missing keys get their default here; NeoForge also replaces a stored value its
     * validator refuses and rewrites the file.
     */
    public void load(Path file) throws IOException {
        boolean write = Files.notExists(file);
        CommentedConfig loaded = write ? TomlFormat.newConfig()
            : TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR);
        for (ConfigValue<?> value : values) {
            if (!loaded.contains(value.path)) {
                loaded.set(value.path, value.defaultValue);
                write = true;
            }
            loaded.setComment(value.path, value.spec().comment());
        }
        if (write) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            TomlFormat.instance().createWriter().write(loaded, file, WritingMode.REPLACE);
        }
        config = loaded;
        this.file = file;
    }

    /** Writes the values as they stand to the file they were loaded from. */
    public void save() {
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public List<ConfigValue<?>> getValues() { return values; }

    public record ValueSpec(String comment, String translationKey, Object defaultValue, boolean worldRestart,
                            Predicate<Object> validator) {
        public boolean test(Object value) { return validator.test(value); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final ValueSpec valueSpec;
        private ModConfigSpec spec;

        ConfigValue(String path, T defaultValue, ValueSpec valueSpec) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valueSpec = valueSpec;
        }

        public String getPath() { return path; }

        public ValueSpec spec() { return valueSpec; }

        public Object getRaw() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return spec.config.get(path);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            Object raw = getRaw();
            return valueSpec.test(raw) ? (T) raw : defaultValue;
        }

        public void set(Object value) { spec.config.set(path, value); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, Integer defaultValue, ValueSpec valueSpec) {
            super(path, defaultValue, valueSpec);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        private String translation;
        private boolean worldRestart;

        public Builder comment(String... lines) {
            comment.addAll(List.of(lines));
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder worldRestart() {
            worldRestart = true;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            comment.add("Range: " + min + " ~ " + max);
            return add(new IntValue(path, defaultValue,
                next(defaultValue, value -> value instanceof Integer number && number >= min && number <= max)));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path, defaultValue, next(defaultValue, validator)));
        }

        private ValueSpec next(Object defaultValue, Predicate<Object> validator) {
            comment.add("Default: " + defaultValue);
            ValueSpec spec = new ValueSpec(" " + String.join("\n ", comment), translation, defaultValue, worldRestart, validator);
            comment.clear();
            translation = null;
            worldRestart = false;
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }
}
