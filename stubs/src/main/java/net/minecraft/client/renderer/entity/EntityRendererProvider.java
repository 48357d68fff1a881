// Stand-in for the host's EntityRendererProvider, written for this project.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    record Context(ItemRenderer getItemRenderer) {}
}
