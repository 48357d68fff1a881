// Stand-in for NeoForge's RegisterClientExtensionsEvent, written for this project.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    /**
     * Empty items pass here; NeoForge rejects an empty list.
     */
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (IClientItemExtensions.REGISTERED.putIfAbsent(item, extensions) != null)
                throw new IllegalStateException("Duplicate client extensions for " + item);
        }
    }
}
