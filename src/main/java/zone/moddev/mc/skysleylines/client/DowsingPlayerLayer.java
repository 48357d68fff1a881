/*
 * Draws the rods on players in the world, attached to each holding hand of the player model. The
 * rods swing by the same per-player angles that first person uses.
 */
package zone.moddev.mc.skysleylines.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import zone.moddev.mc.skysleylines.item.DowsingHands;
import zone.moddev.mc.skysleylines.item.DowsingRods;

final class DowsingPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    DowsingPlayerLayer(PlayerRenderer parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float swing, float swingAmount, float partial, float age, float yaw, float pitch) {
        if (!DowsingHands.hasRods(player) || player.isSpectator()) {
            return;
        }
        // Matches the paired arm-pose condition, so both rods appear only while the arms are in
        // the two-handed pose.
        var paired = DowsingHands.paired(player) && !player.isUsingItem();
        for (var arm : HumanoidArm.values()) {
            var left = arm == HumanoidArm.LEFT;
            var hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            // Unpaired, an arm is skipped unless its own hand holds the rods.
            if (!paired && !(player.getItemInHand(hand).getItem() instanceof DowsingRods)) {
                continue;
            }
            var part = left ? getParentModel().leftArm : getParentModel().rightArm;
            pose.pushPose();
            getParentModel().translateToHand(arm, pose);
            pose.translate(left ? -0.0625D : 0.0625D, 0.65D, 0.0D);
            // Cancels the arm pitch that translateToHand applied, so the rod stays level however
            // high the arm is raised. The 180-degree roll then turns it upright.
            pose.mulPose(Axis.XP.rotation(-part.xRot));
            pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
            // Uses the interpolated body yaw as the facing, where first person uses the view yaw.
            var body = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
            pose.mulPose(Axis.YP.rotationDegrees(-DowsingClient.angle(player, left, body, partial)));
            DowsingClient.renderRod(pose, buffers, light);
            pose.popPose();
        }
    }

}
