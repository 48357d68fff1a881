// Stand-in for the host's PlayerModel, written for this project.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve = new ModelPart(), rightSleeve = new ModelPart();

    /**
     * Ignores both arguments; Minecraft builds the parts from root.
     */
    public PlayerModel(ModelPart root, boolean slim) {}
}
