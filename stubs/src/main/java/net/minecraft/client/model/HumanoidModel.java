// Stand-in for the host's HumanoidModel, written for this project.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart rightArm = new ModelPart(), leftArm = new ModelPart();

    public HumanoidModel() {
        rightArm.setPos(-5.0F, 2.0F, 0.0F);
        leftArm.setPos(5.0F, 2.0F, 0.0F);
    }

    /**
     * Only translates to the arm's pivot here; Minecraft's model also applies the arm's rotation,
     * so an xRot set by a pose has no effect on this path.
     */
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        ModelPart part = arm == HumanoidArm.LEFT ? leftArm : rightArm;
        pose.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
    }

    /** How the arms hold an item; mods add poses through enum extensions. */
    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, (model, entity, arm) -> {});
        /** An arm holding an item is raised a little. */
        public static final ArmPose ITEM = new ArmPose("ITEM", false,
            (model, entity, arm) -> (arm == HumanoidArm.LEFT ? model.leftArm : model.rightArm).xRot = (float) (-Math.PI / 10.0));
        private final String name;
        private final IArmPoseTransformer transformer;

        ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            this.name = name;
            this.transformer = transformer;
        }

        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) {
            transformer.applyTransform(model, entity, arm);
        }

        @Override
        public String toString() { return name; }
    }
}
