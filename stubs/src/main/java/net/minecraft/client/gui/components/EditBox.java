// Stand-in for the host's EditBox, written for this project.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field, labelled by its message; the responder hears each new value. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder = text -> {};

    public EditBox(Component message) {
        super(message);
    }

    public String getValue() { return value; }

    /**
     * No 32-character limit here; Minecraft's EditBox cuts longer values.
     */
    public void setValue(String value) {
        this.value = value;
        responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(Minecraft.getInstance().font, "[" + value + "]", 0, 0, 0xffffff);
    }
}
