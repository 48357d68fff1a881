// Stand-in for the host's CommandSource, written for this project.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command feedback goes. */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
