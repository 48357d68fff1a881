// Stand-in for NeoForge's InputEvent, written for this project.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** Posted when the use or attack key acts; cancelling it stops the interaction. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final InteractionHand hand;
        private final boolean useItem;

        public InteractionKeyMappingTriggered(InteractionHand hand, boolean useItem) {
            this.hand = hand;
            this.useItem = useItem;
        }

        public InteractionHand getHand() { return hand; }

        public boolean isUseItem() { return useItem; }

        /** Whether the hand swings; the stand-in draws no swing. */
        public void setSwingHand(boolean swing) {}
    }
}
