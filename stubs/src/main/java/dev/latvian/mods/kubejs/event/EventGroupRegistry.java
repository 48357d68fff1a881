// Stand-in for KubeJS's EventGroupRegistry, written for this project.
package dev.latvian.mods.kubejs.event;

import java.util.ArrayList;
import java.util.List;

public class EventGroupRegistry {
    private final List<EventGroup> groups = new ArrayList<>();

    public void register(EventGroup group) { groups.add(group); }

    public List<EventGroup> groups() { return groups; }
}
