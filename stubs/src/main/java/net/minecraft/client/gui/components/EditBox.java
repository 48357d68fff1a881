// Stand-in for the host's EditBox, written for this project.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";

    public EditBox(Component message) {
        super(message);
    }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
