// Stand-in for the host's ItemRenderer, written for this project.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Records each model drawn; a model with a code renderer is handed to the item's custom renderer. */
public class ItemRenderer {
    private final List<String> drawn = new ArrayList<>();

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack.getItem()).getCustomRenderer()
                .renderByItem(stack, context, pose, buffers, light, overlay);
            return;
        }
        drawn.add(model.location() + (model.missing() ? " (missing)" : "") + " " + context);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        var model = Minecraft.getInstance().getModelManager()
            .getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        render(stack, context, false, pose, buffers, light, overlay, model);
    }

    /** Models drawn since the last call. */
    public List<String> takeDrawn() {
        List<String> result = List.copyOf(drawn);
        drawn.clear();
        return result;
    }
}
