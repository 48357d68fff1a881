// Stand-in for NeoForge's ClientPlayerNetworkEvent, written for this project.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted as the client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
