/*
 * Adds a two-handed humanoid arm pose, through an enum extension, that lifts both arms straight
 * forward in step.
 */
package zone.moddev.mc.skysleylines.client;

import net.minecraft.client.model.HumanoidModel;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/** The two-armed rod holding pose. */
public final class DowsingArmPose {
    public static final EnumProxy<HumanoidModel.ArmPose> DOWSING = new EnumProxy<>(HumanoidModel.ArmPose.class,
            true, (IArmPoseTransformer) (model, entity, arm) -> {
        // -0.95 radians is about 54 degrees of forward lift. Yaw and roll are zeroed so both arms
        // point the same way whatever the model held before.
        model.rightArm.xRot = -0.95F;
        model.leftArm.xRot = -0.95F;
        model.rightArm.yRot = 0.0F;
        model.leftArm.yRot = 0.0F;
        model.rightArm.zRot = 0.0F;
        model.leftArm.zRot = 0.0F;
    });

    private DowsingArmPose() {
    }
}
