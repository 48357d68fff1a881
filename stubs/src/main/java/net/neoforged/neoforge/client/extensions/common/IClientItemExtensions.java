// Stand-in for NeoForge's IClientItemExtensions, written for this project.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client behaviour of an item: its code renderer and the arm pose it asks for. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};
    Map<Item, IClientItemExtensions> REGISTERED = new HashMap<>();

    static IClientItemExtensions of(Item item) { return REGISTERED.getOrDefault(item, DEFAULT); }

    /**
     * This builds a new renderer on each call, while NeoForge's default returns the client's
     * shared one.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        Minecraft client = Minecraft.getInstance();
        return new BlockEntityWithoutLevelRenderer(client.getBlockEntityRenderDispatcher(), client.getEntityModels());
    }

    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return null; }
}
