// Stand-in for NeoForge's NeoForge class, written for this project.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Game events; a listener's exception reaches the poster. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
        .setExceptionHandler((bus, event, listeners, index, failure) -> {}).build();

    private NeoForge() {}
}
