// Stand-in for the host's HoverEvent, written for this project.
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {
    /**
     * The host's enum has more actions, such as SHOW_ITEM.
     */
    public enum Action { SHOW_TEXT }
}
