/*
 * Client-side entry point that wires up rendering and per-player rod motion. Each client tick
 * rebuilds a UUID-keyed map of DowsingMotion objects from DowsingSignals. The first-person hand
 * handler and the third-person DowsingPlayerLayer both read swing angles from that map through
 * angle. First person bakes its own arm models on demand. Both paths draw the rod with the
 * standalone model registered here.
 */
package zone.moddev.mc.skysleylines.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import zone.moddev.mc.skysleylines.SkysLeyLines;
import zone.moddev.mc.skysleylines.item.DowsingHands;
import zone.moddev.mc.skysleylines.item.DowsingMotion;
import zone.moddev.mc.skysleylines.item.DowsingRods;
import zone.moddev.mc.skysleylines.network.DowsingSignals;

@Mod(value = "skysleylines", dist = Dist.CLIENT)
public final class DowsingClient {
    /**
     * Standalone model location for the held rod. renderRod fetches it from the model manager once
     * it has been baked.
     */
    static final ModelResourceLocation ROD = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("skysleylines", "item/dowsing_rod"));
    static final ModelResourceLocation ICON = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("skysleylines", "item/dowsing_rods_inventory"));
    /**
     * Motion state per player UUID. tick fills and prunes it, and angle reads it.
     */
    private static final Map<UUID, DowsingMotion> MOTIONS = new HashMap<>();
    /**
     * Shared fallback for players without an entry; it is never ticked here.
     */
    private static final DowsingMotion STILL = new DowsingMotion();
    /**
     * Level seen on the previous tick. Any change of identity, including to or from null, resets
     * all motion and signal state.
     */
    private static ClientLevel lastLevel;
    /**
     * Arm models baked lazily in renderHand, one for wide skins and one for slim skins, and set
     * back to null whenever layers are rebuilt.
     */
    private static PlayerModel<AbstractClientPlayer> wideHands;
    private static PlayerModel<AbstractClientPlayer> slimHands;

    public DowsingClient(IEventBus modEvents, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new ConfigurationScreen(mod, parent,
                (screen, type, config, title) -> new LeyConfigSection(screen, type, config, title)));
        // Registers the standalone models so the model manager bakes them and renderRod can look
        // ROD up.
        modEvents.addListener((ModelEvent.RegisterAdditional event) -> {
            event.register(ROD);
            event.register(ICON);
        });
        modEvents.addListener(DowsingClient::extensions);
        modEvents.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(SkysLeyLines.ENERGY_ORB.get(), EnergyOrbRenderer::new));
        modEvents.addListener((EntityRenderersEvent.AddLayers event) -> {
            // Layers are rebuilt on reload; drop the cached first-person hand models so they are baked again.
            wideHands = null;
            slimHands = null;
            for (var skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) {
                    renderer.addLayer(new DowsingPlayerLayer(renderer));
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(DowsingClient::tick);
        NeoForge.EVENT_BUS.addListener(DowsingClient::hand);
    }

    private static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private DowsingItemRenderer renderer;

            @Override
            public DowsingItemRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new DowsingItemRenderer();
                }
                return renderer;
            }

            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // Returns the two-handed pose only while the rods are held as a pair and no item
                // is being used. Null leaves the vanilla pose in place.
                return DowsingHands.paired(entity) && !entity.isUsingItem() ? DowsingArmPose.DOWSING.getValue() : null;
            }
        }, SkysLeyLines.DOWSING_RODS.get());
    }

    /**
     * Runs after each client tick, so each tracked player's motion advances once per tick.
     */
    private static void tick(ClientTickEvent.Post event) {
        var level = Minecraft.getInstance().level;
        // This check comes before the null test so that leaving a world also clears the stale
        // state.
        if (level != lastLevel) {
            MOTIONS.clear();
            DowsingSignals.clear();
            lastLevel = level;
        }
        if (level == null) {
            return;
        }
        var time = level.getGameTime();
        // Signals are pruned against the current game time before any are read below.
        DowsingSignals.prune(time);
        // Forgets players who left the level or no longer carry rods, so a returning player starts
        // from a fresh motion.
        MOTIONS.keySet().removeIf(id -> level.getPlayerByUUID(id) == null
                || !DowsingHands.hasRods(level.getPlayerByUUID(id)));
        for (var player : level.players()) {
            if (DowsingHands.hasRods(player)) {
                // Creates the motion the first time a player is seen and feeds it this tick's
                // signal for that player in the current dimension.
                MOTIONS.computeIfAbsent(player.getUUID(), id -> new DowsingMotion())
                        .tick(DowsingSignals.read(player.getUUID(), level.dimension().location(), time));
            }
        }
    }

    /**
     * Rod yaw offset in degrees for one arm. facing is the view yaw or the body yaw, and players
     * without a motion use STILL.
     */
    static float angle(AbstractClientPlayer player, boolean left, float facing, float partial) {
        return MOTIONS.getOrDefault(player.getUUID(), STILL).angle(left, facing, partial);
    }

    private static void hand(RenderHandEvent event) {
        var player = Minecraft.getInstance().player;
        if (player == null || !DowsingHands.hasRods(player) || player.isSpectator() || player.isUsingItem()) {
            return;
        }
        var paired = DowsingHands.paired(player);
        // With a single rod, only the hand that actually holds it is taken over.
        if (!paired && !(event.getItemStack().getItem() instanceof DowsingRods)) {
            return;
        }
        event.setCanceled(true);
        if (paired && event.getHand() != DowsingHands.source(player)) {
            return; // both hands fire RenderHandEvent; draw the rod pair only once
        }
        var pose = event.getPoseStack();
        pose.pushPose();
        // Equip progress lowers the pair by up to 0.6. The swing pushes it away by at most 0.06,
        // peaking at swing progress 0.5, where sin(pi/2) is 1.
        pose.translate(0.0D, -event.getEquipProgress() * 0.6D, -Math.sin(event.getSwingProgress() * Math.PI) * 0.06D);
        for (var arm : HumanoidArm.values()) {
            var left = arm == HumanoidArm.LEFT;
            // Unpaired, only the arm matching this event's hand is drawn: the main hand maps to
            // the main arm, the off hand to the other arm.
            if (!paired && arm != (event.getHand() == InteractionHand.MAIN_HAND
                    ? player.getMainArm() : player.getMainArm().getOpposite())) {
                continue;
            }
            pose.pushPose();
            // Each arm sits 0.3 to its side and 0.58 ahead. The left arm is raised by 0.012, to
            // -0.288.
            pose.translate(left ? -0.3D : 0.3D, -0.3D + (left ? 0.012D : 0.0D), -0.58D);
            if (!player.isInvisible()) {
                renderHand(player, left, pose, event.getMultiBufferSource(), event.getPackedLight());
            }
            // The rotation is applied after renderHand has popped its own pose, so only the rod
            // swings and the arm stays put.
            pose.mulPose(Axis.YP.rotationDegrees(-angle(player, left,
                    player.getViewYRot(event.getPartialTick()), event.getPartialTick())));
            renderRod(pose, event.getMultiBufferSource(), event.getPackedLight());
            pose.popPose();
        }
        pose.popPose();
    }

    private static void renderHand(AbstractClientPlayer player, boolean left, PoseStack pose,
                                   MultiBufferSource buffers, int light) {
        var mc = Minecraft.getInstance();
        var slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        if (slim ? slimHands == null : wideHands == null) {
            PlayerModel<AbstractClientPlayer> model = new PlayerModel<>(mc.getEntityModels()
                    .bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
            if (slim) {
                slimHands = model;
            } else {
                wideHands = model;
            }
        }
        var model = slim ? slimHands : wideHands;
        var arm = left ? model.leftArm : model.rightArm;
        var sleeve = left ? model.leftSleeve : model.rightSleeve;
        // The baked arm keeps its body-relative pivot. Zeroing position and rotation puts the
        // shoulder at the pose origin, so the translations below place it.
        arm.setPos(0.0F, 0.0F, 0.0F);
        arm.setRotation(0.0F, 0.0F, 0.0F);
        sleeve.copyFrom(arm);
        pose.pushPose();
        // Tilts the arm 65 degrees about X, then shifts it a sixteenth sideways and 0.625 down.
        pose.mulPose(Axis.XP.rotationDegrees(-65.0F));
        pose.translate(left ? -0.0625D : 0.0625D, -0.625D, 0.0D);
        var texture = player.getSkin().texture();
        arm.render(pose, buffers.getBuffer(RenderType.entitySolid(texture)), light, OverlayTexture.NO_OVERLAY);
        if (player.isModelPartShown(left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE)) {
            sleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(texture)), light,
                    OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }

    /**
     * Shared by first- and third-person rendering. Lifts the rod by 0.094 and draws the rods stack
     * with the baked ROD model.
     */
    static void renderRod(PoseStack pose, MultiBufferSource buffers, int light) {
        var mc = Minecraft.getInstance();
        pose.pushPose();
        pose.translate(0.0D, 0.094D, 0.0D);
        mc.getItemRenderer().render(new ItemStack(SkysLeyLines.DOWSING_RODS.get()), ItemDisplayContext.NONE,
                false, pose, buffers, light, OverlayTexture.NO_OVERLAY, mc.getModelManager().getModel(ROD));
        pose.popPose();
    }

}
