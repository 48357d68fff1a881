// Stand-in for the host's ItemCooldowns, written for this project.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns that run out as the owner ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = ends.get(item);
        return end != null && end > tickCount;
    }

    public void addCooldown(Item item, int ticks) { ends.put(item, tickCount + ticks); }

    public void tick() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }
}
