/*
 * These tests boot the example server once on a flat world with seed 12345 and share it across all
 * tests. Each test sends commands as text and checks the printed output against fixed strings or
 * regular expressions. The boot log is captured into an in-memory buffer, so the first test can
 * read what the mods logged while loading. The restart test stops the shared server and puts a new
 * one in its place, so any test that runs after it talks to the restarted server on the same game
 * directory.
 */
package zone.moddev.mc.skysleylines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ExampleServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build-and-start jobs: boot, the operator field commands, bad lines and a restart. */
class ExampleServerTest {
    /**
     * One temporary game directory for the whole class, because the server, its configs and its
     * saved world data all live in it across tests.
     */
    @TempDir
    static Path game;
    static ExampleServer server;
    /**
     * Holds only the first boot's output; the restart calls the two-argument start, which logs to
     * a fresh buffer, so this buffer stays the boot log.
     */
    static final ByteArrayOutputStream boot = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // Writes the flat server.properties into the game directory before booting, so every test
        // sees the same seeded flat terrain.
        server = TestServers.start(game, TestServers.flat(), boot);
    }

    @Test
    void bootConstructsBothModsWritesConfigsAndRegistersPayloads() throws Exception {
        String log = boot.toString();
        assertTrue(log.contains("constructed @Mod zone.moddev.mc.skysleylines.SkysLeyLines\n"), log);
        assertTrue(log.contains("constructed @Mod zone.moddev.mc.skysleylines.client.DowsingClient (client)"), log);
        // Exactly four payload registrations are expected; a fifth or a missing one changes the
        // count and fails the test.
        assertEquals(4, log.lines().filter(line -> line.startsWith("[boot] payload skysleylines:")).count(), log);
        assertTrue(log.contains("load complete; registries frozen"), log);
        // Default configs are written at boot: the common file goes under config/ and the server
        // file goes under the world's serverconfig folder.
        assertTrue(Files.readString(game.resolve("config/skysleylines-common.toml")).contains("spacingBlocks = 2048"));
        assertTrue(Files.readString(game.resolve("world/serverconfig/skysleylines-server.toml")).contains("defaultVisionStyle = \"river\""));
    }

    @Test
    void sampleReportsTheFieldAndReturnsStrengthTimesAThousand() throws Exception {
        // Without coordinates the sample is taken at the command source, which this output reports
        // as 0, 65, 0; that spot has no reserve.
        String here = server.run("/skysleylines sample");
        assertTrue(here.contains("Ley sample at 0, 65, 0: active true") && here.contains("reserve unavailable"), here);
        // nearestNexus returns block coordinates one above the reported y, so a nexus reported at
        // 64 is sampled at 65.
        String nexus = TestServers.nearestNexus(server, "");
        String there = server.run("/skysleylines sample " + nexus);
        // Captures the strength, the reserve written as a fraction, and the command's numeric
        // result from the line that follows.
        Matcher match = Pattern.compile("strength ([0-9.]+) .*reserve ([0-9/]+)\n\\[result\\] ([0-9]+)").matcher(there);
        assertTrue(match.find(), there);
        // The result is strength times 1000, rounded; for example, strength 0.8123 gives
        // Math.round(812.3) = 812.
        assertEquals(Math.round(Double.parseDouble(match.group(1)) * 1000), Long.parseLong(match.group(3)));
        assertTrue(match.group(2).matches("[0-9]+/[0-9]+"), there);
    }

    @Test
    void nearestAndLocateNexusAgree() {
        String nearest = server.run("/skysleylines nearest");
        // (?s) lets .* cross the newline before the result line; a result of 1 follows the
        // feedback.
        assertTrue(nearest.matches("(?s)\\[feedback\\] Nearest nexus at -?[0-9.]+ 64 -?[0-9.]+ \\(natural surface\\), [0-9]+ blocks away, "
            + "strength [0-9.]+, id NexusId\\[dimension=minecraft:overworld.*\\[result\\] 1\n"), nearest);
        // The two commands must print identical text, id and result included.
        assertEquals(nearest, server.run("/skysleylines locate nexus"));
    }

    @Test
    void accountShowsTheNexusUnderThePositionOnly() throws Exception {
        String account = server.run("/skysleylines account " + TestServers.nearestNexus(server, ""));
        assertTrue(account.contains("Nexus account NexusId[") && account.contains("full recharge in 24000 ticks"), account);
        // At the command source (0, 65, 0) no nexus lies under the position, so no account is
        // shown.
        assertTrue(server.run("/skysleylines account").contains("No nexus account here"));
    }

    @Test
    void profileShowsGeometryRechargeAndMultiplier() {
        String profile = server.run("/skysleylines profile");
        assertTrue(profile.contains("spacingBlocks=2048, lineWidth=32, nexusRadius=64, verticalReach=128, "
            + "fullStrengthCapacity=10000, rechargeTicks=24000]; effective recharge 24000 ticks, capacity multiplier 0.01"), profile);
    }

    @Test
    void badLinesFailAndTheServerKeepsRunning() {
        // "x" cannot be parsed where an integer is expected, so the command fails at parsing.
        assertTrue(server.run("/skysleylines sample x y").startsWith("[failure] Expected integer"));
        assertTrue(server.run("/nothing").startsWith("[failure] Unknown or incomplete command"));
        // A normal command still answers after the failures, which shows the bad lines did not
        // stop the server.
        assertTrue(server.run("/skysleylines profile").contains("[result] 1"));
    }

    @Test
    void restartReadsTheWorldDataBack() throws Exception {
        String nexus = TestServers.nearestNexus(server, "");
        String before = server.run("/skysleylines account " + nexus);
        // Stopping the server saves the mod's data file, which the restart below reads back.
        assertTrue(server.run("stop").contains("saved data/skysleylines.dat"));
        server = TestServers.start(game, TestServers.flat());
        // The account text for the same nexus must match byte for byte, so nothing in it may
        // change across the save and reload.
        assertEquals(before, server.run("/skysleylines account " + nexus));
    }
}
