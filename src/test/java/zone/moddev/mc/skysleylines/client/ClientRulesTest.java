/*
 * Tests the client rules directly on a client level built here, flat at 64 or void, with no
 * server. Vision payloads go through VisionSignals, and a client tick turns them into spans and
 * plumes, which are read from LeyVisionClient's private static fields. LeyVisionRenderer.draw is
 * called with a frustum that sees everything, and RenderType.takeDrawn returns the meshes to check
 * their alpha. Meter payloads go through LeyMeterSignals and the meter's tick opens its screen;
 * shown() renders the current screen and lists the strings drawn. Each helper sets CLIENT.level or
 * CLIENT.player, so later calls act on the level and player the last helper made.
 */
package zone.moddev.mc.skysleylines.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import zone.moddev.mc.skysleylines.LeyConfig;
import zone.moddev.mc.skysleylines.api.LeyVisionStyle;
import zone.moddev.mc.skysleylines.core.VisionGeometry;
import zone.moddev.mc.skysleylines.core.VisionStyles;
import zone.moddev.mc.skysleylines.network.LeyMeterPayload;
import zone.moddev.mc.skysleylines.network.LeyMeterSignals;
import zone.moddev.mc.skysleylines.network.VisionPayload;
import zone.moddev.mc.skysleylines.network.VisionSignals;

/** The rules under the client's drawing and screens, on a client level of its own (flat at 64 unless void). */
class ClientRulesTest {
    /**
     * Full opacity, so the alpha checks below show only the effects of distance and strength.
     */
    static final LeyVisionStyle GLOW = new LeyVisionStyle(LeyVisionStyle.Pattern.GLOW, 0x4fe7ff, 0xa16aff, 1F, 1F);
    static final Minecraft CLIENT = Minecraft.getInstance();

    /**
     * An empty surface makes a void level with no ground to sample.
     */
    static ClientLevel level(OptionalInt surface) {
        CLIENT.level = new ClientLevel(Level.OVERWORLD, new ChunkGenerator(surface));
        return CLIENT.level;
    }

    /**
     * Receives the geometry, ticks once so the client samples it, then reads the named private
     * static list through reflection.
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> sampled(String field, VisionGeometry geometry) throws Exception {
        VisionSignals.receive(CLIENT.level, new VisionPayload(Level.OVERWORLD.location(), geometry, VisionStyles.RIVER));
        LeyVisionClient.tick(new ClientTickEvent.Post());
        var list = LeyVisionClient.class.getDeclaredField(field);
        list.setAccessible(true);
        return (List<T>) list.get(null);
    }

    @Test
    void reachesAreSampledOnAnEightBlockGridAlongTheSurfaceWithFadingEnds() throws Exception {
        level(OptionalInt.of(64));
        // The reach runs from x 13 to x 61. Spans start at 13 and then at each multiple of 8 up to
        // 56, and the last one ends at 61.
        List<LeyVisionClient.Span> spans = sampled("spans", new VisionGeometry(10, List.of(new VisionGeometry.Reach(13, 0, 61, 0, 1F)), List.of()));
        assertEquals(List.of(13.0, 16.0, 24.0, 32.0, 40.0, 48.0, 56.0), spans.stream().map(LeyVisionClient.Span::along).toList());
        // Spans sit 0.05 above y 65 on the flat level.
        assertEquals(new Vec3(13, 65.05, 0), spans.getFirst().start());
        assertEquals(new Vec3(61, 65.05, 0), spans.getLast().end());
        assertEquals(0.0, spans.getFirst().startFade());
        // The first span starts fully faded and has reached 0.25 at its end, 3 blocks in; the span
        // starting at 32 is at full strength.
        assertEquals(0.25, spans.getFirst().endFade());
        assertEquals(1.0, spans.get(3).startFade());
        assertEquals(7.2, spans.getFirst().width(), 1e-9);
        assertEquals(1.0, spans.getFirst().nz());

        // The heights go from 100 to 120 over 16 blocks. The first span ends 8 blocks along, at
        // 100 + 20 × 8/16 = 110, plus the 0.05 lift.
        List<LeyVisionClient.Span> raised = sampled("spans", new VisionGeometry(100, List.of(new VisionGeometry.Reach(0, 0, 0, 16, 1F, 100, 120)), List.of()));
        assertEquals(100.05, raised.getFirst().start().y, 1e-9);
        assertEquals(110.05, raised.getFirst().end().y, 1e-9);
        // Width is capped at 32 however large the reach's value is.
        assertEquals(32.0, raised.getFirst().width(), "the tube is at most 32 wide");

        List<LeyVisionClient.Plume> plumes = sampled("plumes", new VisionGeometry(10, List.of(), List.of(new VisionGeometry.Crossing(5, 7, 0.5F))));
        assertEquals(new Vec3(5, 65.05, 7), plumes.getFirst().centre());
        // The plume's bounds reach from its centre up to 127.05.
        assertEquals(127.05, plumes.getFirst().bounds().maxY, 1e-9);

        level(OptionalInt.empty());
        var groundless = new VisionGeometry(10, List.of(new VisionGeometry.Reach(13, 0, 61, 0, 1F)), List.of(new VisionGeometry.Crossing(5, 7, 0.5F)));
        // On a void level the same geometry gives no spans and no plumes.
        assertTrue(sampled("spans", groundless).isEmpty());
        assertTrue(sampled("plumes", groundless).isEmpty());
    }

    /** The highest vertex alpha drawn for the span and plume with the camera at that point, or -1 for no mesh. */
    static int brightest(Vec3 camera, List<LeyVisionClient.Span> spans, List<LeyVisionClient.Plume> plumes, LeyVisionStyle style) {
        // An orthographic box ±5000 wide so frustum culling never removes the geometry; any
        // missing mesh comes from distance fading.
        var everything = new Frustum(new Matrix4f(), new Matrix4f().ortho(-5000, 5000, -5000, 5000, -5000, 5000));
        everything.prepare(camera.x, camera.y, camera.z);
        LeyVisionRenderer.draw(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(),
            new DeltaTracker(0F), new Camera(camera), everything), spans, plumes, 0, style);
        var meshes = RenderType.takeDrawn().getOrDefault("skysleylines_vision", List.of());
        return meshes.stream().flatMap(mesh -> mesh.vertices().stream()).mapToInt(MeshData.Vertex::alpha).max().orElse(-1);
    }

    @Test
    void visionFadesWithHorizontalDistanceOnlyAndWithTheStyleOpacity() {
        Vec3 start = new Vec3(0, 65, 0), end = new Vec3(8, 65, 0);
        var span = List.of(new LeyVisionClient.Span(start, end, 0, 0, 1, 10, 1F, 1, 1, new AABB(start, end).inflate(20)));
        // The camera at the span's middle gives alpha 70, and raising it to y 900 still gives 70,
        // so height is ignored in the fade.
        assertEquals(70, brightest(new Vec3(4, 65, 0), span, List.of(), GLOW));
        assertEquals(70, brightest(new Vec3(4, 900, 0), span, List.of(), GLOW));
        // 296 blocks off sideways halves the alpha to about 35; at 330 nothing is drawn.
        assertEquals(35, brightest(new Vec3(4, 65, 296), span, List.of(), GLOW), 1);
        assertEquals(-1, brightest(new Vec3(4, 65, 330), span, List.of(), GLOW));
        var faint = new LeyVisionStyle(LeyVisionStyle.Pattern.GLOW, 0x4fe7ff, 0xa16aff, 0.5F, 1F);
        // Halving the style's opacity halves 70 to 35, and so does halving the span's strength.
        assertEquals(35, brightest(new Vec3(4, 65, 0), span, List.of(), faint));
        var halfStrength = List.of(new LeyVisionClient.Span(start, end, 0, 0, 1, 10, 0.5F, 1, 1, new AABB(start, end).inflate(20)));
        assertEquals(35, brightest(new Vec3(4, 65, 0), halfStrength, List.of(), GLOW));

        var plume = List.of(new LeyVisionClient.Plume(start, 1F, new AABB(start, start).inflate(22)));
        // A plume seen from its centre gives 65 and disappears at 330 blocks.
        assertEquals(65, brightest(start, List.of(), plume, GLOW));
        assertEquals(-1, brightest(start.add(0, 0, 330), List.of(), plume, GLOW));
    }

    /**
     * Each call makes a fresh flat level and a new player object.
     */
    static LocalPlayer viewer() {
        level(OptionalInt.of(64));
        CLIENT.player = new LocalPlayer(CLIENT.level, UUID.randomUUID(), "alex");
        return CLIENT.player;
    }

    /**
     * Renders the open screen once and returns the strings drawn, in order.
     */
    static List<String> shown() {
        var graphics = new GuiGraphics();
        CLIENT.screen.render(graphics, 0, 0, 0F);
        return graphics.strings();
    }

    @Test
    void theMeterScrollStaysBetweenTheTopAndTheLastLine() {
        var currencies = new ArrayList<LeyMeterPayload.Currency>();
        // Twelve currencies with even indexes active, so the last one, index 11, shows as
        // inactive.
        for (int index = 0; index < 12; index++) currencies.add(new LeyMeterPayload.Currency("kubejs:c" + index, index, "1", index % 2 == 0));
        var reading = new LeyMeterPayload(Level.OVERWORLD.location(), new BlockPos(1, 65, 2), true, 0.5, 0.5, 0.5, 1, 0.5,
            new LeyMeterPayload.Reserve("nexus", 0.5, "10", "10", 10, 24000, currencies, 3));
        LeyMeterSignals.receive(viewer(), reading);
        LeyMeterScreen.tick(new ClientTickEvent.Post());
        var screen = CLIENT.screen;
        String first = "minecraft:overworld at 1 65 2", last = "3 more not shown";
        // At first the top line shows and the overflow line at the end does not.
        assertTrue(shown().contains(first) && !shown().contains(last));
        screen.keyPressed(GLFW.GLFW_KEY_UP, 0, 0);
        // Up at the top does nothing, so one down already hides the first line.
        screen.keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
        assertFalse(shown().contains(first), "up at the top stays at the top");
        // Five page-downs are more than the content needs; the view stops where the overflow line
        // is the last line shown.
        for (int page = 0; page < 5; page++) screen.keyPressed(GLFW.GLFW_KEY_PAGE_DOWN, 0, 0);
        assertEquals(last, shown().getLast());
        assertTrue(shown().contains("11 units at 1 per raw (inactive)"));
        // Scrolling down past the end, then one line up, still leaves the last line in view.
        screen.mouseScrolled(0, 0, 0, -3);
        screen.keyPressed(GLFW.GLFW_KEY_UP, 0, 0);
        assertTrue(shown().contains(last), "the bottom holds: one line up from the end still shows the last line");
        // A large upward scroll clamps at the top.
        screen.mouseScrolled(0, 0, 0, 100);
        assertTrue(shown().contains(first));
        for (int page = 0; page < 5; page++) screen.keyPressed(GLFW.GLFW_KEY_PAGE_DOWN, 0, 0);
        int atTheEnd = shown().size();
        // A 2000-high window shows more lines, and the scroll is clamped so the overflow line is
        // still the last one.
        screen.init(CLIENT, 427, 2000);
        assertTrue(shown().size() > atTheEnd && shown().getLast().equals(last), "a taller window clamps the scroll to its new end");
        // A key the meter does not handle returns false.
        assertFalse(screen.keyPressed(GLFW.GLFW_KEY_A, 0, 0));
        // The meter's tick closes the screen once the client's player is a different object.
        CLIENT.player = viewer();
        LeyMeterScreen.tick(new ClientTickEvent.Post());
        assertNull(CLIENT.screen, "a new player object closes the meter");
    }

    @Test
    void theConfigSectionKeepsItsScreenOpenWhileANumberIsInvalid(@TempDir Path config) throws Exception {
        LeyConfig.SERVER_SPEC.load(config.resolve("skysleylines-server.toml"));
        var section = new LeyConfigSection(null, ModConfig.Type.SERVER,
            new ModConfig(ModConfig.Type.SERVER, LeyConfig.SERVER_SPEC, "skysleylines"), Component.literal("server"));
        CLIENT.setScreen(section);
        var recharge = (EditBox) section.widget(LeyConfig.RECHARGE_OVERRIDE_KEY);
        var capacity = (EditBox) section.widget(LeyConfig.CAPACITY_MULTIPLIER_KEY);
        // 1728001 is one above the highest recharge, and NaN is not a usable multiplier.
        recharge.setValue("1728001");
        capacity.setValue("NaN");
        section.onClose();
        assertSame(recharge, section.getFocused(), "the recharge field is checked first");
        // A negative recharge is refused as well.
        recharge.setValue("-1");
        section.onClose();
        assertSame(recharge, section.getFocused());
        // 1728000 is accepted, so focus moves on to the still-invalid capacity field.
        recharge.setValue("1728000");
        section.onClose();
        assertSame(capacity, section.getFocused());
        // The stored multiplier keeps its 0.01 default while any field is invalid.
        assertEquals(0.01, LeyConfig.configuredCapacityMultiplier(), "invalid text is not written");
        // 100.0001 is just over the accepted range, so the screen stays open.
        capacity.setValue("100.0001");
        section.onClose();
        assertSame(section, CLIENT.screen);
        // 0.0001 is accepted: the screen closes and both values are saved.
        capacity.setValue("0.0001");
        section.onClose();
        assertNull(CLIENT.screen);
        assertEquals(1_728_000, LeyConfig.rechargeOverride());
        assertEquals(1, LeyConfig.capacityScale());

        // A whole number in the file still gets the checked multiplier field.
        Files.writeString(config.resolve("skysleylines-server.toml"), "nexusCapacityMultiplier = 1\n");
        // The file holds the multiplier as the whole number 1, and the reloaded section must still
        // check it as a number field.
        LeyConfig.SERVER_SPEC.load(config.resolve("skysleylines-server.toml"));
        var whole = new LeyConfigSection(null, ModConfig.Type.SERVER,
            new ModConfig(ModConfig.Type.SERVER, LeyConfig.SERVER_SPEC, "skysleylines"), Component.literal("server"));
        CLIENT.setScreen(whole);
        capacity = (EditBox) whole.widget(LeyConfig.CAPACITY_MULTIPLIER_KEY);
        // Zero is refused and the stored 1.0 stays; 2 is accepted, the screen closes and 2.0 is
        // saved.
        capacity.setValue("0");
        whole.onClose();
        assertSame(capacity, whole.getFocused());
        assertEquals(1.0, LeyConfig.configuredCapacityMultiplier());
        capacity.setValue("2");
        whole.onClose();
        assertNull(CLIENT.screen);
        assertEquals(2.0, LeyConfig.configuredCapacityMultiplier());
    }
}
