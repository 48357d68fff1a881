/*
 * Two tests share one server whose saved data disagrees with its startup script. Before that
 * server starts, a separate run on the same game directory registers mana at 4 per raw and ember
 * at 1 per raw, converts some of each at one nexus, and must report the ley data saved. The script
 * is then rewritten to register only mana at 5. On the next start the saved mana rate is kept
 * until a previewed plan is applied, and ember stays only as an inactive balance. Stderr is
 * captured during that start, and listeners record each migration event in the shared events list.
 */
package zone.moddev.mc.skysleylines.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.ExampleServer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.TestServers;
import zone.moddev.mc.skysleylines.api.RateMigrationEvent;

/**
 * A world made where mana was 4 per raw and ember existed, started here where mana is 5 and ember is gone:
 * the saved mana rate needs a reviewed migration, and ember can only be recovered to raw.
 */
class RatesAndRecoveryTest {
    /**
     * The same block position, written as command arguments and as the level-and-coordinates
     * arguments of LeyLines script calls.
     */
    static final String NEXUS = "-550 65 193", AT_NEXUS = "server.overworld(), -550, 65, 193";
    static final ResourceLocation MANA = ResourceLocation.parse("kubejs:mana");
    /**
     * JUnit fills this static field with one temporary directory used by the whole class.
     */
    @TempDir
    static Path game;
    static ExampleServer server;
    /**
     * One line per migration event, in firing order; only listeners added after startup write
     * here.
     */
    static final List<String> events = new ArrayList<>();
    /**
     * Receives stderr only while the server under test starts.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(game.resolve("server.properties"), "level-seed=12345\n");
        Files.createDirectories(game.resolve("kubejs/startup_scripts"));
        Path script = game.resolve("kubejs/startup_scripts/currencies.js");
        // The amounts are raw: 3/4 raw of mana at 4 per raw gives the 3 units the preview later
        // lists, and 5 raw of ember at 1 per raw gives the 5 ember units seen in the recovery
        // test.
        Files.writeString(script, "LeyLines.registerCurrency('kubejs:mana', '4')\nLeyLines.registerCurrency('kubejs:ember', '1')\n");
        // The commands run in a separate server process on the same directory, and its output is
        // returned so the save can be checked before the script changes.
        String before = TestServers.runElsewhere(game, "js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '3/4', 'kubejs:test')",
            "js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:ember', '5', 'kubejs:test')");
        assertTrue(before.contains("[server] saved data/skysleylines.dat"), before);
        Files.writeString(script, "LeyLines.registerCurrency('kubejs:mana', '5')\n");
        // Stderr is swapped only around the start and restored in finally, so a failed start
        // cannot leave it redirected.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            server = TestServers.start(game, Map.of());
        } finally {
            System.setErr(err);
        }
        // Pre records the new mana rate in the plan, and Post records the plan's revision.
        NeoForge.EVENT_BUS.addListener((RateMigrationEvent.Pre event) -> events.add("pre " + event.plan().newRates().get(MANA)));
        NeoForge.EVENT_BUS.addListener((RateMigrationEvent.Post event) -> events.add("post " + event.plan().revision()));
    }

    @Test
    void aChangedRateIsKeptUntilAReviewedPlanIsApplied() throws Exception {
        assertTrue(log.toString().contains("Ley currency kubejs:mana retains saved rate 4; configured 5 requires explicit migration"), log.toString());
        assertTrue(server.run("/skysleylines rates").contains("kubejs:mana: 4 per raw, active true"));
        // Applying before any preview exists is refused.
        assertTrue(server.run("/skysleylines rates apply 1").contains("No matching preview"));
        String preview = server.run("/skysleylines rates preview");
        // The revision number is read from the preview text so later applies can name it exactly
        // or miss it on purpose.
        var revision = java.util.regex.Pattern.compile("plan at revision ([0-9]+) covering 1 accounts").matcher(preview);
        assertTrue(revision.find(), preview);
        assertTrue(preview.contains("kubejs:mana: 4 -> 5 per raw") && preview.contains("kubejs:mana=3"), preview);
        long planned = Long.parseLong(revision.group(1));
        // A revision that no preview produced is treated the same as having no preview.
        assertTrue(server.run("/skysleylines rates apply " + (planned + 1)).contains("No matching preview"));
        // Converting 1 more raw adds 4 units at the kept rate, for 7 in total, and moves the
        // ledger on, so the earlier plan no longer matches.
        server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '1', 'kubejs:test')");
        assertTrue(server.run("/skysleylines rates apply " + planned).contains("The preview is stale"));
        // Refused and stale applies fire no migration events.
        assertTrue(events.isEmpty());
        preview = server.run("/skysleylines rates preview");
        // The new preview's revision is one past the stale one.
        assertTrue(preview.contains("plan at revision " + (planned + 1)), preview);
        assertTrue(server.run("/skysleylines rates apply " + (planned + 1)).contains("Rate migration applied"));
        assertEquals(List.of("pre 5", "post " + (planned + 1)), events);
        assertTrue(server.run("/skysleylines rates").contains("kubejs:mana: 5 per raw, active true"));
        // 7 mana at 4 per raw is 7/4 raw: 8 whole units at 5 per raw, with 3/20 raw left over.
        assertTrue(server.run("/skysleylines account " + NEXUS).contains("kubejs:mana: 8 units (5 per raw)"));
        // Applying leaves a backup file in the world data folder, named with the before-rates
        // prefix.
        try (var files = Files.list(game.resolve("world/data"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("skysleylines-before-rates-")));
        }
    }

    @Test
    void onlyInactiveCurrenciesAreRecoveredToRaw() {
        // Mana is still registered, so it cannot be recovered.
        assertTrue(server.run("/skysleylines account recover kubejs:mana 1 " + NEXUS).contains("is not an inactive currency"));
        assertTrue(server.run("/skysleylines account " + NEXUS).contains("kubejs:ember (inactive): 5 units (1 per raw)"));
        // Asking for 9 units when only 5 are held fails with a reason code.
        assertTrue(server.run("/skysleylines account recover kubejs:ember 9 " + NEXUS).contains("Recovery failed: INSUFFICIENT_CURRENCY"));
        // No nexus covers that position.
        assertTrue(server.run("/skysleylines account recover kubejs:ember 2 0 65 0").contains("Recovery failed: NO_NEXUS"));
        String recovered = server.run("/skysleylines account recover kubejs:ember 2 " + NEXUS);
        assertTrue(recovered.contains("Returned 2 units of kubejs:ember to raw at NexusId[") && recovered.contains("creating 2 raw"), recovered);
        // 5 units minus the 2 recovered leaves 3.
        assertTrue(server.run("/skysleylines account " + NEXUS).contains("kubejs:ember (inactive): 3 units"));
        // New conversions into an inactive currency are refused.
        assertTrue(server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:ember', '1', 'kubejs:test')").contains("INACTIVE_CURRENCY"));
    }
}
