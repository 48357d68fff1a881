// Stand-in for the host's OptionInstance, written for this project.
package net.minecraft.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** One option value with its caption and the values it cycles through. */
public class OptionInstance<T> {
    private final String captionKey;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.captionKey = captionKey;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() { return value; }

    /**
     * Calls the callback even when unchanged; Minecraft's calls it only on a change.
     */
    public void set(T next) {
        value = next;
        onValueUpdate.accept(next);
    }

    public Component caption() { return toString.toString(Component.translatable(captionKey), value); }

    /** Moves to the next of the values, as a click on the option's button does. */
    public void cycle() {
        List<T> all = values.values();
        set(all.get((all.indexOf(value) + 1) % all.size()));
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        List<T> values();
    }
}
