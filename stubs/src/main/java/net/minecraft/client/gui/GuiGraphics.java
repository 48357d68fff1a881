// Stand-in for the host's GuiGraphics, written for this project.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Records the text drawn, in order; shapes are not kept. */
public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();

    public List<String> strings() { return strings; }

    /**
     * Draws nothing in this stub, unlike GuiGraphics, which fills the rectangle with the colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int colour) {}

    public void enableScissor(int minX, int minY, int maxX, int maxY) {}

    public void disableScissor() {}

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        strings.add(text.text());
        return x + font.width(text.text());
    }

    public int drawString(Font font, String text, int x, int y, int colour) {
        strings.add(text);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) { strings.add(text.getString()); }
}
