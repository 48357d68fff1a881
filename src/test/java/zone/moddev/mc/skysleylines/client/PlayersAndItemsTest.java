/*
 * Drives one example server through text commands and checks both the tagged output each command
 * returns and the client state read from Minecraft.getInstance(), with alex as the local player.
 * The server starts once for the whole class. Changes to position, held items, dimension and op
 * level therefore carry from one test to the next unless a test undoes them. The dowse helper
 * waits out the rods' cooldown before each reading, so several readings can be taken in a row.
 */
package zone.moddev.mc.skysleylines.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;
import host.ExampleServer;
import java.util.List;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import zone.moddev.mc.skysleylines.SkysLeyLines;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.TestServers;
import zone.moddev.mc.skysleylines.item.DowsingReading;
import zone.moddev.mc.skysleylines.network.DowsingSignals;
import zone.moddev.mc.skysleylines.network.VisionSignals;

/** The item, player and client jobs on the example server, with alex as the local client (seed 12345). */
class PlayersAndItemsTest {
    /**
     * Block positions written as "x y z" for tp. In this world the rods are expected to read a
     * nexus at NEXUS, a line running through IN_LINE, a line to the south of NEAR_LINE and nothing
     * at QUIET.
     */
    static final String NEXUS = "-550 65 193", IN_LINE = "-4000 65 288", NEAR_LINE = "-4000 65 48", QUIET = "-4000 65 -3104";
    @TempDir
    static Path game;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        // Both players join before any test runs, and bob is placed at 5 65 5.
        server = TestServers.start(game, TestServers.flat());
        server.run("join alex");
        server.run("join bob 5 65 5");
    }

    @Test
    void creativeTabsShowTheMeterToOperatorsOnly() {
        // Setting level 0 first makes the non-operator case independent of any op level an earlier
        // test left behind. At level 0 the rods are listed under tools and the op tab is empty.
        server.run("op alex 0");
        String player = server.run("creative");
        assertTrue(player.contains("tools_and_utilities: [skysleylines:dowsing_rods]") && player.contains("op_blocks: (nothing"), player);
        server.run("op alex 2");
        assertTrue(server.run("creative").contains("op_blocks: [skysleylines:ley_meter]"));
    }

    @Test
    void tooltipsAreEnglish() {
        // Exact equality fixes the order of the tooltip lines and the trailing newline after each
        // one.
        assertEquals("[tooltip] Dowsing Rods\n[tooltip] Hold in one hand, or one in each, to dowse\n"
            + "[tooltip] The rods swing toward ley lines and cross over a nexus\n[tooltip] Use to read the ground underfoot\n",
            server.run("tooltip skysleylines:dowsing_rods"));
        assertTrue(server.run("tooltip skysleylines:ley_meter").contains("Operators: use on a block or in the air"));
    }

    /**
     * Waits 20 ticks before teleporting bob and using his main-hand item, so the cooldown from the
     * previous reading has run out. Returns the whole output for the caller to search.
     */
    private static String dowse(String position) {
        server.run("tick 20");
        server.run("tp bob " + position);
        return server.run("use bob main");
    }

    @Test
    void rodsReadEachKindOfGroundWithACooldown() {
        server.run("hold bob main skysleylines:dowsing_rods");
        assertTrue(dowse(NEXUS).contains("The rods cross over a strong nexus; its reserve is full"));
        // From x -100 the nexus at x -550 lies 450 blocks toward smaller x, which is west, while z
        // differs by only 93, so the rods pull west.
        assertTrue(dowse("-100 65 100").contains("The rods pull west toward a nexus (field here: faint)"));
        assertTrue(dowse(IN_LINE).contains("The rods lie along a ley line running west and east"));
        // NEAR_LINE has the same x as IN_LINE but sits 240 blocks toward smaller z. The west-east
        // line through IN_LINE is therefore toward larger z, which is south.
        assertTrue(dowse(NEAR_LINE).contains("The rods pull south toward a ley line"));
        assertTrue(dowse(QUIET).contains("The rods are quiet"));
        // This second use skips the 20-tick wait and shows no action-bar message, which is the
        // cooldown at work.
        assertFalse(server.run("use bob main").contains("[action bar]"));
        server.run("dim bob the_nether");
        assertTrue(dowse("0 65 0").contains("The rods hang still: there is no ley field here"));
        // Returns bob to the overworld with an empty hand.
        server.run("dim bob overworld");
        server.run("hold bob main empty");
    }

    @Test
    void heldRodsSendReadingsTheClientKeeps() {
        // The rods go in alex's off hand and are never used, so the readings come from holding
        // them alone.
        server.run("tp alex " + IN_LINE);
        server.run("hold alex off skysleylines:dowsing_rods");
        String ticks = server.run("tick 10");
        // Exactly two DowsingPayload lines must appear in ten ticks. The full output is the
        // failure message.
        assertEquals(2, ticks.lines().filter(line -> line.startsWith("[client] received DowsingPayload")).count(), ticks);
        var client = Minecraft.getInstance();
        var id = client.player.getUUID();
        // Client readings are looked up by player id, dimension and game time, so the current
        // client time is passed in.
        long time = client.level.getGameTime();
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        assertEquals(DowsingReading.LINE, DowsingSignals.read(id, overworld, time).mode());
        assertNotEquals(0F, DowsingClient.angle(client.player, true, 90F, 1F));
        server.run("tp alex " + NEXUS);
        server.run("tick 10");
        assertEquals(DowsingReading.NEXUS, DowsingSignals.read(id, overworld, client.level.getGameTime()).mode());
        // At the nexus the angle must fall between 40 and 60.
        assertEquals(50F, DowsingClient.angle(client.player, true, 0F, 1F), 10F);
        server.run("tp alex " + QUIET);
        server.run("tick 10");
        assertEquals(DowsingReading.QUIET, DowsingSignals.read(id, overworld, client.level.getGameTime()).mode());
        server.run("hold alex off empty");
        server.run("tp alex 0 65 0");
    }

    @Test
    void theMeterOpensItsScreenForOperatorsOnly() {
        server.run("tick 10");
        server.run("hold bob main skysleylines:ley_meter");
        // bob is refused with an action-bar message because he is not an operator.
        assertTrue(server.run("use bob main").contains("[action bar] bob: The ley meter needs operator permissions"));
        server.run("op alex 2");
        server.run("tp alex " + NEXUS);
        server.run("hold alex main skysleylines:ley_meter");
        // Using the meter on a block sends the clicked block's position, here the block under
        // alex's feet at y 64.
        assertTrue(server.run("useon alex main -550 64 193").contains("[client] received LeyMeterPayload{dimension=minecraft:overworld, position=BlockPos{x=-550, y=64, z=193}"));
        // The screen opens during the next tick, not when the payload arrives.
        String screen = server.run("tick");
        assertInstanceOf(LeyMeterScreen.class, Minecraft.getInstance().screen);
        // The charge is shown as held over capacity, and it is full at this untouched nexus.
        assertTrue(screen.contains("[screen]   minecraft:overworld at -550 64 193") && screen.contains("[screen]   Charge: 69 / 69"), screen);
        // An immediate second use sends no payload. After ten ticks a use in the air reports
        // alex's own block at y 65 instead of a clicked one.
        assertFalse(server.run("use alex main").contains("LeyMeterPayload"));
        server.run("tick 10");
        assertTrue(server.run("use alex main").contains("position=BlockPos{x=-550, y=65, z=193}"));
        server.run("tick 10");
        // A spectator's use goes to the server as a SpectatorMeterRequest, and the server answers
        // with the same payload.
        server.run("gamemode alex spectator");
        String spectator = server.run("use alex main");
        assertTrue(spectator.contains("[server] received SpectatorMeterRequest{hand=MAIN_HAND} from alex")
            && spectator.contains("[client] received LeyMeterPayload"), spectator);
        server.run("gamemode alex survival");
        server.run("hold alex main empty");
        server.run("tp alex 0 65 0");
        server.run("tick");
    }

    @Test
    void operatorVisionFollowsCommandsPermissionsMovesAndRespawns() {
        server.run("op alex 2");
        server.run("tp alex 0 65 0");
        // Run from the console, the command has no player to apply vision to, so it fails.
        assertTrue(server.run("/skysleylines vision").contains("[failure] A player is required"));
        assertTrue(server.run("as alex /skysleylines vision on").contains("[feedback] Ley vision on"));
        // At 0 65 0 the geometry sent on the next tick has one reach and no crossings, and the
        // client keeps it.
        assertTrue(server.run("tick").contains("geometry=VisionGeometry{lineHalfWidth=32, reaches=[1], crossings=[0]}"));
        assertEquals(1, VisionSignals.read(Minecraft.getInstance().level).reaches().size());
        server.run("tick 10");
        server.run("tp alex -550 65 193");
        assertTrue(server.run("tick").contains("reaches=[3], crossings=[2]"));
        // Without on or off the command toggles, so this call turns vision off.
        assertTrue(server.run("as alex /skysleylines vision").contains("Ley vision off"));
        // Turning vision off sends an empty geometry, which clears what the client holds.
        assertTrue(server.run("tick").contains("reaches=[0], crossings=[0]"));
        assertTrue(VisionSignals.read(Minecraft.getInstance().level).reaches().isEmpty());
        server.run("as alex /skysleylines vision");
        server.run("tick");
        // Dropping alex to op level 0 clears the vision he had just turned on again.
        server.run("op alex 0");
        assertTrue(server.run("tick").contains("reaches=[0], crossings=[0]"));
        server.run("op alex 2");
        server.run("as alex /skysleylines vision on");
        server.run("tick");
        // Death and respawn clear vision, so alex has to turn it on again to get a payload.
        server.run("kill alex");
        server.run("tick");
        server.run("respawn alex");
        assertTrue(server.run("tick").contains("reaches=[0], crossings=[0]"));
        server.run("as alex /skysleylines vision on");
        assertTrue(server.run("tick").contains("VisionPayload"));
        // Leaving clears the client player. Rejoining does not bring vision back, and no payload
        // arrives in 20 ticks.
        server.run("leave alex");
        assertNull(Minecraft.getInstance().player);
        server.run("join alex");
        assertFalse(server.run("tick 20").contains("VisionPayload"));
    }

    @Test
    void theRodsRendererDrawsTheIconOutsideHandsOnly() {
        var rods = new ItemStack(SkysLeyLines.DOWSING_RODS.get());
        assertInstanceOf(DowsingItemRenderer.class, IClientItemExtensions.of(rods.getItem()).getCustomRenderer());
        var items = Minecraft.getInstance().getItemRenderer();
        // Drains the draws recorded earlier so that only this loop's draws are compared.
        items.takeDrawn();
        // One GUI context and two hand contexts are rendered. Only the GUI one draws anything, and
        // it uses the standalone inventory model.
        for (ItemDisplayContext context : List.of(ItemDisplayContext.GUI, ItemDisplayContext.FIRST_PERSON_LEFT_HAND, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND))
            items.renderStatic(rods, context, 0xF000F0, OverlayTexture.NO_OVERLAY, new PoseStack(), type -> null, null, 0);
        assertEquals(List.of("skysleylines:item/dowsing_rods_inventory#standalone GUI"),
            items.takeDrawn().stream().map(drawn -> drawn.model() + " " + drawn.context()).toList());
    }

    @Test
    void nexusSearchIsOverworldOnly() {
        server.run("dim bob the_nether");
        // Without an operator level the subcommand is not visible at all, so parsing fails.
        assertTrue(server.run("as bob /skysleylines nearest").contains("Unknown or incomplete command"));
        server.run("op bob 2");
        // At level 2 in the Nether the search is refused with feedback and a result of 0.
        assertTrue(server.run("as bob /skysleylines nearest").contains("[feedback] Nexus search is Overworld only\n[result] 0"));
        server.run("op bob 0");
        server.run("dim bob overworld");
    }
}
