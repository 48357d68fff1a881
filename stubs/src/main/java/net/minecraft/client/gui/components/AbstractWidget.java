// Stand-in for the host's AbstractWidget, written for this project.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private Component message;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Writes the bracketed message at the origin here; the real widget draws at its own
        // position.
        graphics.drawString(Minecraft.getInstance().font, "[" + message.getString() + "]", 0, 0, 0xffffff);
    }
}
