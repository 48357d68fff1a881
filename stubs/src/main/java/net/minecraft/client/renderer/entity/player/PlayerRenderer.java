// Stand-in for the host's PlayerRenderer, written for this project.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Poses the arms for the held items, then draws a player through its layers, in the order they were added. */
public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer>
        implements RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final PlayerModel<AbstractClientPlayer> model;
    private final List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = new ArrayList<>();

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context);
        model = new PlayerModel<>(new ModelPart(), slim);
    }

    @Override
    public PlayerModel<AbstractClientPlayer> getModel() { return model; }

    public boolean addLayer(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) { return layers.add(layer); }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Unlike the real renderer, the player model itself is never drawn and no body transforms
        // are pushed; layers get zero limb swing, head yaw and pitch.
        model.leftArm.setRotation(0F, 0F, 0F);
        model.rightArm.setRotation(0F, 0F, 0F);
        for (HumanoidArm arm : HumanoidArm.values()) armPose(player, arm).applyTransform(model, player, arm);
        for (var layer : layers)
            layer.render(pose, buffers, light, player, 0F, 0F, partialTick, player.tickCount + partialTick, 0F, 0F);
    }

    /** The pose the item in the arm's hand asks for through its client extension, else the plain one. */
    public static HumanoidModel.ArmPose armPose(AbstractClientPlayer player, HumanoidArm arm) {
        InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = player.getItemInHand(hand);
        HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack.getItem()).getArmPose(player, hand, stack);
        // The real lookup also derives poses from use animations such as bow or crossbow; here the
        // fallback is only EMPTY or ITEM.
        return pose != null ? pose : stack.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) { return player.getSkin().texture(); }

}
