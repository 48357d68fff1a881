// Stand-in for the host's EntityModel, written for this project.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {}
