// Stand-in for the host's ClickEvent, written for this project.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    /**
     * The host's enum has more actions, such as OPEN_URL.
     */
    public enum Action { COPY_TO_CLIPBOARD }
}
