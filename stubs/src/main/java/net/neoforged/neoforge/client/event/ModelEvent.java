// Stand-in for NeoForge's ModelEvent, written for this project.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /** Names models to load that no item or block refers to. */
    public static class RegisterAdditional extends ModelEvent {
        private final ModelManager models;

        public RegisterAdditional(ModelManager models) {
            this.models = models;
        }

        public void register(ModelResourceLocation model) { models.registerAdditional(model); }
    }
}
