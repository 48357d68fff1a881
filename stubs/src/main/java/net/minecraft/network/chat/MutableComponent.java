// Stand-in for the host's MutableComponent, written for this project.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text, key, fallback;
    private final Object[] arguments;
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] arguments) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.arguments = arguments;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // Every formatting is stored as the colour, whereas the host also applies bold, italic and
        // the like, and clears the style on RESET.
        style = style.withColor(formatting);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public Style getStyle() { return style; }

    /** Resolves the key, then fills %s and %n$s with the arguments; a component argument shows its own text. */
    @Override
    public String getString() {
        if (key == null) return text;
        String format = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int index = 0; index < format.length(); index++) {
            char c = format.charAt(index);
            if (c != '%' || index + 1 >= format.length()) {
                result.append(c);
                continue;
            }
            char following = format.charAt(index + 1);
            if (following == '%') {
                result.append('%');
                index++;
            } else if (following == 's') {
                result.append(argument(next++));
                index++;
            } else {
                int end = format.indexOf("$s", index);
                String digits = end < 0 ? "" : format.substring(index + 1, end);
                if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
                    result.append(argument(Integer.parseInt(digits) - 1));
                    index = end + 1;
                } else {
                    result.append(c);
                }
            }
        }
        return result.toString();
    }

    private String argument(int index) {
        // An out-of-range index gives an empty string here, while the host treats it as a format
        // error and shows the raw text.
        if (index < 0 || index >= arguments.length) return "";
        return arguments[index] instanceof Component component ? component.getString() : String.valueOf(arguments[index]);
    }

    @Override
    public String toString() { return getString(); }
}
