// Stand-in for the host's Font, written for this project.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Six pixels a character; text wraps at spaces. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Every character counts six pixels here, whereas Minecraft's Font sums each glyph's own
     * advance.
     */
    public int width(String text) { return text.length() * CHAR_WIDTH; }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            while (word.length() > perLine) {
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                lines.add(FormattedCharSequence.forward(word.substring(0, perLine)));
                word = word.substring(perLine);
            }
            if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                lines.add(FormattedCharSequence.forward(line.toString()));
                line.setLength(0);
            } else if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        lines.add(FormattedCharSequence.forward(line.toString()));
        return lines;
    }
}
