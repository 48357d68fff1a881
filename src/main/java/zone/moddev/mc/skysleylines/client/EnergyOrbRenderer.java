/*
 * Draws the orb entity through the item renderer. The animation runs from the tick count plus the
 * partial tick, so motion stays smooth between ticks.
 */
package zone.moddev.mc.skysleylines.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import zone.moddev.mc.skysleylines.server.EnergyOrb;

/** Renders an energy orb as a bobbing, spinning echo shard. */
final class EnergyOrbRenderer extends EntityRenderer<EnergyOrb> {
    private final ItemRenderer items;
    private final ItemStack appearance = new ItemStack(Items.ECHO_SHARD);

    EnergyOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(EnergyOrb orb, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        var t = orb.tickCount + partialTick;
        pose.pushPose();
        // Hovers 0.35 up and bobs by ±0.08, with a period of about 52 ticks (2π / 0.12).
        pose.translate(0.0D, 0.35D + 0.08D * Math.sin(t * 0.12D), 0.0D);
        // Turns 4 degrees per tick, one full turn every 90 ticks.
        pose.mulPose(Axis.YP.rotationDegrees(t * 4.0F));
        pose.scale(0.65F, 0.65F, 0.65F);
        // Light is fixed at full brightness instead of the passed light, so the shard glows in the
        // dark. The entity id seeds the item render.
        items.renderStatic(appearance, ItemDisplayContext.GROUND, 0xF000F0,
                OverlayTexture.NO_OVERLAY, pose, buffers, orb.level(), orb.getId());
        pose.popPose();
        // Called after popPose, so the base renderer works with the unscaled, unrotated pose.
        super.render(orb, entityYaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(EnergyOrb orb) {
        // The item renderer binds its own textures; returning the block atlas only satisfies the
        // required method.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
