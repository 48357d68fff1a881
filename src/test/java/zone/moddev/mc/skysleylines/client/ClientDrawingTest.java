/*
 * Drives the real client through the example server's text commands: moving players, holding
 * items, ticking, rendering and pressing keys. The tests then parse the printed render and screen
 * lines. One server is shared by all tests; it uses seed 12345, registers a 'kubejs:mana' currency
 * at '4' in a startup script, and has alex joined as an operator. Each test puts back what it
 * changed (position, held items, extra players, dimension, config) so the others start from the
 * same state. Rod turns are checked against DowsingClient.angle rather than fixed numbers.
 */
package zone.moddev.mc.skysleylines.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ExampleServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.TestServers;

/** The client's drawing and screens through the example server's render and screen lines (seed 12345). */
class ClientDrawingTest {
    /**
     * Fixed coordinates this seed's tests use as a nexus spot and a spot on a line. ALEX is a
     * script expression that looks up the player from inside js lines.
     */
    static final String NEXUS = "-550 65 193", IN_LINE = "-4000 65 288", ALEX = "server.getPlayerList().getPlayerByName('alex')";
    /**
     * VISION reads the vertex count of the vision render type. ORB matches an echo shard drawn on
     * the ground at full light and captures its second coordinate, the height.
     */
    static final Pattern VISION = Pattern.compile("skysleylines_vision: (\\d+) vertices"), ORB = Pattern.compile("echo_shard#inventory GROUND, light f000f0, at \\S+ (\\S+) ");
    @TempDir
    static Path game;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServers.start(game, Map.of("server.properties", "level-seed=12345\n",
            "kubejs/startup_scripts/currencies.js", "LeyLines.registerCurrency('kubejs:mana', '4')\n"));
        server.run("join alex");
        server.run("op alex 2");
    }

    /**
     * A render without a vision line counts as zero vertices, so "nothing drawn" and "no vision"
     * read the same.
     */
    static int visionVertices(String render) {
        Matcher match = VISION.matcher(render);
        return match.find() ? Integer.parseInt(match.group(1)) : 0;
    }

    /** The turn of each dowsing rod model drawn, first-person ones (in front of the eyes) first. */
    static List<Float> rodTurns(String render) {
        // Captures each standalone rod draw's third coordinate and its turn. A negative value
        // marks a draw in front of the eyes, and those are put first.
        Matcher match = Pattern.compile("dowsing_rod#standalone NONE, light f00000, at \\S+ \\S+ (\\S+), turned (\\S+)").matcher(render);
        List<Float> near = new ArrayList<>(), far = new ArrayList<>();
        while (match.find()) (Float.parseFloat(match.group(1)) < 0 ? near : far).add(Float.parseFloat(match.group(2)));
        near.addAll(far);
        return near;
    }

    static void assertTurns(List<Float> expected, List<Float> actual) {
        assertEquals(expected.size(), actual.size(), actual.toString());
        // Turns are compared pairwise within 0.1, after first checking that the lists have the
        // same length.
        for (int index = 0; index < expected.size(); index++) assertEquals(expected.get(index), actual.get(index), 0.1F, actual.toString());
    }

    @Test
    void visionDrawsEachStyleAndNothingFarAwayOrOnceOff() {
        server.run("tp alex " + NEXUS);
        var counts = new HashSet<Integer>();
        for (String style : List.of("", ", 'skysleylines:crackle'", ", 'skysleylines:sparkles'", ", 'skysleylines:glow'")) {
            server.run("js LeyLines.grantVision(" + ALEX + ", 'kubejs:test', 200" + style + ")");
            // A tick is needed before rendering so the granted vision reaches the client.
            server.run("tick");
            int drawn = visionVertices(server.run("render"));
            assertTrue(drawn > 0, style);
            counts.add(drawn);
        }
        assertEquals(4, counts.size());
        // Far from any field nothing is drawn at all; moving back shows the vision again, so it
        // was not dropped.
        server.run("tp alex 3000 65 3000");
        assertTrue(server.run("render").contains("[render] nothing drawn"));
        server.run("tp alex " + NEXUS);
        assertTrue(visionVertices(server.run("render")) > 0);
        server.run("js LeyLines.revokeVision(" + ALEX + ", 'kubejs:test')");
        // The tick lets the revocation reach the client before the render checks that nothing is
        // drawn.
        server.run("tick");
        assertEquals(0, visionVertices(server.run("render")));
    }

    @Test
    void rodsDrawInFirstPersonWithTheArmsAndOnOtherPlayersThroughTheLayer() {
        server.run("tp alex " + IN_LINE);
        server.run("join bob -4000 65 292");
        for (String who : List.of("alex", "bob"))
            for (String hand : List.of("main", "off")) server.run("hold " + who + " " + hand + " skysleylines:dowsing_rods");
        // Twenty ticks let bob's held items and pose reach the client before rendering.
        server.run("tick 20");
        var client = Minecraft.getInstance();
        // Bob is taken as the only other player in the client level.
        AbstractClientPlayer alex = client.player, bob = client.level.players().stream().filter(player -> player != alex).findFirst().orElseThrow();
        String paired = server.run("render");
        assertTrue(paired.contains("[render] bob arms: right SKYSLEYLINES_DOWSING, left SKYSLEYLINES_DOWSING"), paired);
        // The same skin is drawn both solid and translucent, each with 48 vertices, while both
        // arms use the dowsing pose.
        assertTrue(paired.contains("entity_solid minecraft:textures/entity/player/wide/steve.png: 48 vertices")
            && paired.contains("entity_translucent minecraft:textures/entity/player/wide/steve.png: 48 vertices"), paired);
        assertEquals(2, paired.lines().filter(line -> line.contains("dowsing_rods_inventory#standalone GUI")).count(), paired);
        // A turn of over one unit makes sure the order and sign checks below compare real turns,
        // not zeros.
        float left = DowsingClient.angle(alex, true, 0F, 0F), right = DowsingClient.angle(alex, false, 0F, 0F);
        assertTrue(Math.abs(left) > 1F);
        // Alex's first-person turns are drawn negated (left, then right) and come first; bob's
        // third-person turns follow unchanged.
        assertTurns(List.of(-left, -right, DowsingClient.angle(bob, true, 0F, 0F), DowsingClient.angle(bob, false, 0F, 0F)), rodTurns(paired));

        // A meter in each off hand leaves one rod per player, so the arms fall back to the ITEM
        // pose and half the vertices.
        server.run("hold alex off skysleylines:ley_meter");
        server.run("hold bob off skysleylines:ley_meter");
        String single = server.run("render");
        assertTrue(single.contains("[render] bob arms: right ITEM, left ITEM") && single.contains("steve.png: 24 vertices"), single);
        assertTrue(single.contains("skysleylines:ley_meter#inventory FIRST_PERSON_LEFT_HAND"), single);
        // Only the main-hand rod remains in each view: negated for alex in first person, unchanged
        // for bob.
        assertTurns(List.of(-DowsingClient.angle(alex, false, 0F, 0F), DowsingClient.angle(bob, false, 0F, 0F)), rodTurns(single));
        server.run("leave bob");
        server.run("hold alex main empty");
        server.run("hold alex off empty");
    }

    @Test
    void anEnergyOrbDrawsAnEchoShardAtFullBrightnessBobbing() {
        // Erin is given a mana pool of 100 holding 30 and is then killed, which should leave an
        // energy orb that is drawn as an echo shard.
        server.run("tp alex 0 65 0");
        server.run("join erin 3 65 3");
        String erin = "server.getPlayerList().getPlayerByName('erin')";
        server.run("js LeyLines.configurePool(" + erin + ", 'kubejs:mana', true, '100', null, 'kubejs:test')");
        server.run("js LeyLines.setPoolBalance(" + erin + ", 'kubejs:mana', '30', 'kubejs:test')");
        server.run("kill erin");
        server.run("tick");
        Matcher first = ORB.matcher(server.run("render")), later;
        assertTrue(first.find());
        server.run("tick 5");
        later = ORB.matcher(server.run("render"));
        assertTrue(later.find());
        // The orb's height differs five ticks later, which shows it is moving.
        assertNotEquals(first.group(1), later.group(1));
        // Erin must respawn before leaving so the shared server has no dead player left over.
        server.run("respawn erin");
        server.run("leave erin");
    }

    @Test
    void theMeterScreenScrollsWithinItsLinesAndCloses() {
        // The location line is the topmost line, so whether it shows tells whether the view is at
        // the top.
        String location = "[screen]   minecraft:overworld at -550 65 193";
        server.run("tp alex " + NEXUS);
        server.run("hold alex main skysleylines:ley_meter");
        server.run("tick 10");
        // Using the meter asks the server; the tick after it brings the reply and opens the
        // screen.
        server.run("use alex main");
        assertTrue(server.run("tick").contains(location));
        server.run("press up");
        // Up at the top does nothing, so one down already hides the location line.
        assertFalse(server.run("press down").contains(location), "the top edge holds");
        // Shows the mana currency at the 4 it was registered with.
        assertTrue(server.run("press down").contains("[screen]   0 units at 4 per raw"));
        server.run("press pagedown");
        server.run("press pagedown");
        // After paging to the end, one step up shows the location again, so the end clamp stops
        // one line below the top.
        assertTrue(server.run("press up").contains(location), "the bottom edge holds");
        // A negative scroll moves down and a positive scroll moves back up.
        assertFalse(server.run("scroll -1").contains(location));
        assertTrue(server.run("scroll 1").contains(location));
        server.run("press pageup");
        assertFalse(server.run("press down").contains(location));
        assertTrue(server.run("click Done").contains("[screen] closed"));
        // Reopens the meter twice to check that escape and a change of dimension each close it.
        for (String close : List.of("press escape", "dim alex the_nether")) {
            server.run("tick 10");
            server.run("use alex main");
            server.run("tick");
            assertInstanceOf(LeyMeterScreen.class, Minecraft.getInstance().screen);
            server.run(close);
            server.run("tick");
            assertNull(Minecraft.getInstance().screen, close);
        }
        server.run("dim alex overworld");
        server.run("hold alex main empty");
    }

    @Test
    void theConfigScreenCyclesTheStyleRefusesBadNumbersAndSaves() throws Exception {
        assertTrue(server.run("config").contains("[screen] LeyConfigSection"));
        for (String style : List.of("Crackle", "Sparkles", "Glow", "River"))
            assertTrue(server.run("click defaultVisionStyle").contains("[screen]   [" + style + "]"), style);
        // A non-number keeps the screen open, and escape puts focus on the bad field.
        server.run("type rechargeTicksOverride abc");
        assertTrue(server.run("press escape").contains("focused: Recharge time override"));
        server.run("type rechargeTicksOverride 1200");
        server.run("type nexusCapacityMultiplier 0.00015");
        // 0.00015 is refused just like the text was, and the section stays the open screen.
        assertTrue(server.run("press escape").contains("focused: Nexus capacity multiplier"));
        assertInstanceOf(LeyConfigSection.class, Minecraft.getInstance().screen);
        server.run("type nexusCapacityMultiplier 0.5");
        // One click after River gives crackle, which is then saved to the server file.
        server.run("click defaultVisionStyle");
        server.run("press escape");
        assertFalse(Minecraft.getInstance().screen instanceof LeyConfigSection);
        String file = Files.readString(game.resolve("world/serverconfig/skysleylines-server.toml"));
        assertTrue(file.contains("rechargeTicksOverride = 1200") && file.contains("nexusCapacityMultiplier = 0.5")
            && file.contains("defaultVisionStyle = \"crackle\""), file);
        // Puts back the defaults: recharge 0, multiplier 0.01, and three clicks from crackle back
        // to river.
        server.run("config");
        server.run("type rechargeTicksOverride 0");
        server.run("type nexusCapacityMultiplier 0.01");
        for (int click = 0; click < 3; click++) server.run("click defaultVisionStyle");
        server.run("press escape");
        // The first escape saves and leaves the section; the second closes the screen under it.
        server.run("press escape");
        assertNull(Minecraft.getInstance().screen);
    }
}
