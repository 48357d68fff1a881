// Stand-in for KubeJS's EventHandler, written for this project.
package dev.latvian.mods.kubejs.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import dev.latvian.mods.kubejs.script.ScriptType;

/** One script event: the handlers scripts registered for it, called in order when it is posted. */
public final class EventHandler {
    private final String name;
    private final ScriptType type;
    private final List<Consumer<KubeEvent>> listeners = new ArrayList<>();

    EventHandler(String name, ScriptType type) {
        this.name = name;
        this.type = type;
    }

    public String name() { return name; }

    public void listen(Consumer<KubeEvent> listener) { listeners.add(listener); }

    public void clearListeners() { listeners.clear(); }

    public boolean hasListeners() { return !listeners.isEmpty(); }

    public void post(ScriptType type, KubeEvent event) {
        if (type != this.type) return;
        for (Consumer<KubeEvent> listener : List.copyOf(listeners)) listener.accept(event);
    }
}
