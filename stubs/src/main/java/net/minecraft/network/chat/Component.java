// Stand-in for the host's Component, written for this project.
package net.minecraft.network.chat;

/** Chat text: literal, or a translation key resolved through Language with its arguments. */
public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(null, key, null, arguments);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... arguments) {
        return new MutableComponent(null, key, fallback, arguments);
    }
}
