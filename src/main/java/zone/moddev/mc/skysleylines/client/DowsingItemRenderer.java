package zone.moddev.mc.skysleylines.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Custom renderer of the dowsing rods item. Rods in a hand are drawn by DowsingClient.hand in first
 * person and DowsingPlayerLayer in third person through the standalone ROD model, so hand contexts
 * draw nothing here; everywhere else (inventory, ground, frames) the ICON model is drawn.
 */
final class DowsingItemRenderer extends BlockEntityWithoutLevelRenderer {
    DowsingItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        // Hand contexts return before pushPose, so nothing is pushed that would need popping. A
        // rod in a hand comes only from the standalone ROD model, so drawing the icon here as well
        // would show it twice.
        if (context.firstPerson() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return;
        }
        var mc = Minecraft.getInstance();
        pose.pushPose();
        // The item's own model leaves the unit cube to this renderer; the icon model is centred on it.
        pose.translate(0.5D, 0.5D, 0.5D);
        mc.getItemRenderer().render(stack, context, false, pose, buffers, light, overlay,
                mc.getModelManager().getModel(DowsingClient.ICON));
        // Pops the push above, so the half-block translate does not carry into whatever the caller
        // draws next.
        pose.popPose();
    }
}
