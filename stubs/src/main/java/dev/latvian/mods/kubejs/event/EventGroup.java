// Stand-in for KubeJS's EventGroup, written for this project.
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import dev.latvian.mods.kubejs.script.ScriptType;

/** A named set of script events, seen by scripts as one global object with a function per event. */
public final class EventGroup {
    private final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) { return new EventGroup(name); }

    public String name() { return name; }

    public Map<String, EventHandler> handlers() { return handlers; }

    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        EventHandler handler = new EventHandler(this.name + "." + name, ScriptType.SERVER);
        handlers.put(name, handler);
        return handler;
    }
}
