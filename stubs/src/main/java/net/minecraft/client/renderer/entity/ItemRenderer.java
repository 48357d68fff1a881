// Stand-in for the host's ItemRenderer, written for this project.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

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
    private final List<Drawn> drawn = new ArrayList<>();

    /** One model drawn: where the pose put it, how far it is turned about Y, and its packed light. */
    public record Drawn(String model, ItemDisplayContext context, int light, Matrix4f pose) {
        public Vector3f position() { return pose.getTranslation(new Vector3f()); }

        public float turnedDegrees() {
            return (float) Math.toDegrees(pose.normalize3x3(new Matrix4f()).getEulerAnglesXYZ(new Vector3f()).y);
        }

        @Override
        public String toString() {
            Vector3f at = position();
            return String.format(Locale.ROOT, "%s %s, light %x, at %.2f %.2f %.2f, turned %.1f",
                model, context, light, at.x, at.y, at.z, turnedDegrees());
        }
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        // The real renderer first applies the display-context transform and centers by half a
        // block; here neither happens and leftHand is ignored.
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack.getItem()).getCustomRenderer()
                .renderByItem(stack, context, pose, buffers, light, overlay);
            return;
        }
        drawn.add(new Drawn(model.location() + (model.missing() ? " (missing)" : ""), context, light, new Matrix4f(pose.last().pose())));
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        // Takes the inventory model by item id, ignoring level, seed and the model overrides the
        // real lookup uses.
        var model = Minecraft.getInstance().getModelManager()
            .getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        render(stack, context, false, pose, buffers, light, overlay, model);
    }

    /** Models drawn since the last call. */
    public List<Drawn> takeDrawn() {
        List<Drawn> result = List.copyOf(drawn);
        drawn.clear();
        return result;
    }
}
