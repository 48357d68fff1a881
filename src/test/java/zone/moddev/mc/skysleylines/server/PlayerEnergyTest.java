/*
 * Integration tests that drive player energy through the KubeJS bindings on one example server
 * shared by every test, seeded 12345 so that a nexus sits at a fixed spot. Startup scripts
 * register mana and ember, and the server script defines the P and pool helpers and logs
 * pool-change, empty and job-finished events; tests match those log lines in command output. alex
 * and bob join once for the whole class, so moves and pool changes made in one test carry into
 * later ones; each test first clears the three policy files and reloads. Commands such as join,
 * tick, kill and dim change the world between script calls.
 */
package zone.moddev.mc.skysleylines.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import host.ExampleServer;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.TestServers;
import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;

/** Player energy driven through the KubeJS bindings and the players of the example server (seed 12345). */
class PlayerEnergyTest {
    /**
     * NEXUS is a block on the nexus for seed 12345, as the successful conversions there show;
     * AT_NEXUS gives the same place as level and coordinates for calls that take a position.
     */
    static final String NEXUS = "-550 65 193", AT_NEXUS = "server.overworld(), -550, 65, 193";
    static final ResourceLocation EMBER = ResourceLocation.parse("kubejs:ember");
    /**
     * Registered for ember in start, so ember is lost on death in every test here; the policy
     * files written below only name mana.
     */
    static final PlayerPowerService.CurrencyPolicy LOSE = new PlayerPowerService.CurrencyPolicy(true, null, null, false, 0,
        PlayerPowerService.DeathMode.LOSE, true, false, 6000);
    /**
     * Static so the directory and server outlive single tests; poolsAndDropsAreSavedWithTheWorld
     * replaces server with one restarted over the same directory.
     */
    @TempDir
    static Path game;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        // As an addon would, before loading completes.
        LeyLinesApi.registerPlayerEnergyDefaults(EMBER, LOSE);
        // The log lines read back are: changed with currency, units before, units after and
        // operation; empty with currency and operation; finished with job status and completed
        // units.
        server = TestServers.start(game, Map.of("server.properties", "level-seed=12345\n",
            "kubejs/startup_scripts/currencies.js", "LeyLines.registerCurrency('kubejs:mana', '4')\nLeyLines.registerCurrency('kubejs:ember', '1')\n",
            "kubejs/server_scripts/energy.js", """
                const P = name => server.getPlayerList().getPlayerByName(name)
                const pool = (name, currency, capacity, auto) => LeyLines.configurePool(P(name), currency, true, capacity, auto, 'kubejs:test').status
                LeyLinesEvents.playerPoolChanged(e => console.log('changed', e.currency, e.before.units, e.after.units, e.receipt.operation))
                LeyLinesEvents.playerPoolEmpty(e => console.log('empty', e.currency, e.receipt.operation))
                LeyLinesEvents.energyJobFinished(e => console.log('finished', e.job.status, e.job.completed))
                """));
        // alex stands on the nexus and bob five blocks away in x, and 15 mana is converted at the
        // nexus once before any test.
        server.run("join alex " + NEXUS);
        server.run("join bob -545 65 193");
        server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '15', 'kubejs:test')");
    }

    @BeforeEach
    void noPolicyFiles() throws Exception {
        // Deleting all three policy files and reloading keeps layers written by one test from
        // reaching the next.
        policy(null, null, null);
    }

    static String js(String code) {
        return server.run("js " + code);
    }

    static void expect(String code, String part) {
        // Passing the output as the message shows the whole script result when the expected part
        // is missing.
        String out = js(code);
        assertTrue(out.contains(part), out);
    }

    static void policy(String datapack, String config, String world) throws Exception {
        // The paths line up with the texts: datapack, config, world. A null text only deletes that
        // layer, and the one reload at the end applies all three together.
        Path[] files = {game.resolve("world/datapacks/test/data/kubejs/player_energy/mana.json"),
            game.resolve("config/skysleylines-player-energy.json"), game.resolve("world/serverconfig/skysleylines-player-energy.json")};
        String[] texts = {datapack, config, world};
        for (int index = 0; index < 3; index++) {
            Files.deleteIfExists(files[index]);
            if (texts[index] == null) continue;
            Files.createDirectories(files[index].getParent());
            Files.writeString(files[index], texts[index]);
        }
        server.run("reload");
    }

    /** Energy orbs within ten blocks of the column. */
    static int orbsNear(int x, int z) {
        // Only orbs between y 60 and 70 count, around the y 65 where the tests place players.
        return server.server().overworld().getEntitiesOfClass(EnergyOrb.class,
            new net.minecraft.world.phys.AABB(x - 10, 60, z - 10, x + 10, 70, z + 10), orb -> true).size();
    }

    static String units(String name, String currency) {
        // Pulls one currency's units out of inspectPlayer's printed map, or returns none when that
        // currency has no pool entry.
        var match = java.util.regex.Pattern.compile(currency + "=\\{units=([0-9]+)").matcher(js("LeyLines.inspectPlayer(P('" + name + "'))"));
        return match.find() ? match.group(1) : "none";
    }

    /**
     * cara, far from the nexus, walks one pool through each refusal. She gets DORMANT before
     * configuring and UNKNOWN_CURRENCY for gold. She gets CAPACITY for 101 against 100,
     * INVALID_AMOUNT for -60 against 50 and for spending 0, and INSUFFICIENT_POWER for 41 against
     * 40.
     */
    @Test
    void poolOperationsCommitOrSayWhyNot() {
        server.run("join cara 0 65 0");
        expect("LeyLines.setPoolBalance(P('cara'), 'kubejs:mana', '5', 'kubejs:test').status", "DORMANT");
        String configured = js("LeyLines.configurePool(P('cara'), 'kubejs:mana', true, '100', null, 'kubejs:test')");
        assertTrue(configured.contains("status=SUCCESS, receipt={operation=CONFIGURE") && configured.contains("[kubejs] server: changed kubejs:mana 0 0 CONFIGURE"), configured);
        expect("pool('cara', 'kubejs:gold', '100', null)", "UNKNOWN_CURRENCY");
        expect("LeyLines.setPoolBalance(P('cara'), 'kubejs:mana', '101', 'kubejs:test').status", "CAPACITY");
        // Setting a balance is receipted as ADJUST, with amount 50 counted from empty.
        expect("LeyLines.setPoolBalance(P('cara'), 'kubejs:mana', '50', 'kubejs:test')", "operation=ADJUST, currency=kubejs:mana, amount=50");
        expect("LeyLines.adjustPool(P('cara'), 'kubejs:mana', '-60', 'kubejs:test').status", "INVALID_AMOUNT");
        // A -10 adjustment is receipted as amount 10, leaving 40.
        expect("LeyLines.adjustPool(P('cara'), 'kubejs:mana', '-10', 'kubejs:test')", "amount=10");
        expect("LeyLines.spendPool(P('cara'), 'kubejs:mana', '41', 'kubejs:test').status", "INSUFFICIENT_POWER");
        expect("LeyLines.spendPool(P('cara'), 'kubejs:mana', '0', 'kubejs:test').status", "INVALID_AMOUNT");
        String spent = js("LeyLines.spendPool(P('cara'), 'kubejs:mana', '40', 'kubejs:test')");
        // Spending the last 40 fires the empty event tagged SPEND.
        assertTrue(spent.contains("operation=SPEND") && spent.contains("[kubejs] server: empty kubejs:mana SPEND"), spent);
        // Once disabled, the pool answers DORMANT again and reads 0 units.
        js("LeyLines.configurePool(P('cara'), 'kubejs:mana', false, '100', null, 'kubejs:test')");
        expect("LeyLines.adjustPool(P('cara'), 'kubejs:mana', '1', 'kubejs:test').status", "DORMANT");
        assertEquals("0", units("cara", "kubejs:mana"));
        server.run("leave cara");
    }

    @Test
    void instantAndTimedTransfersMoveEnergyBetweenNexusAndPlayers() {
        server.run("tp alex " + NEXUS);
        js("pool('alex', 'kubejs:mana', '1000', null)");
        long before = Long.parseLong(units("alex", "kubejs:mana"));
        // Withdrawing 20 then depositing 10 leaves alex 10 units above before.
        expect("LeyLines.withdrawToPlayer(P('alex'), 'kubejs:mana', '20', 'instant', 'kubejs:test')", "operation=WITHDRAW");
        expect("LeyLines.depositFromPlayer(P('alex'), 'kubejs:mana', '10', 'instant', 'kubejs:test')", "operation=DEPOSIT");
        assertEquals(before + 10, Long.parseLong(units("alex", "kubejs:mana")));
        // A duration:40 job for 6 has completed 3 after 20 ticks, half its time, and finishes
        // SUCCESS 6 after the next 20, bringing the gain to 16.
        expect("var job = LeyLines.withdrawToPlayer(P('alex'), 'kubejs:mana', '6', 'duration:40', 'kubejs:test'); job.status", "RUNNING");
        server.run("tick 20");
        expect("LeyLines.energyJob(server, job.jobId)", "completed=3");
        assertTrue(server.run("tick 20").contains("[kubejs] server: finished SUCCESS 6"));
        expect("LeyLines.energyJob(server, job.jobId).status", "SUCCESS");
        assertEquals(before + 16, Long.parseLong(units("alex", "kubejs:mana")));
        // At 3/2 per tick, 2 ticks move 3 of the 9. Cancelling reports those 3, and cancelling the
        // ended job again returns false.
        js("var rated = LeyLines.depositFromPlayer(P('alex'), 'kubejs:mana', '9', 'rate:3/2', 'kubejs:test')");
        server.run("tick 2");
        expect("LeyLines.cancelEnergyJob(server, rated.jobId)", "[kubejs] server: finished CANCELLED 3");
        expect("LeyLines.energyJob(server, rated.jobId)", "completed=3");
        expect("LeyLines.cancelEnergyJob(server, rated.jobId)", "[js] false");
        expect("LeyLines.scheduleConversion(" + AT_NEXUS + ", 'kubejs:mana', '2', 'instant', 'kubejs:test')", "operation=CONVERT");
        // The same conversion at 0 65 0 finds no nexus.
        expect("LeyLines.scheduleConversion(server.overworld(), 0, 65, 0, 'kubejs:mana', '2', 'instant', 'kubejs:test').status", "NO_NEXUS");
    }

    /**
     * With alex and bob 5 blocks apart, the config default instant true beats the datapack's
     * false. A 3/2 rate breaks the datapack limit of 1 and gives POLICY, and at 50 blocks apart
     * the datapack's maxDistance 20 gives OUT_OF_RANGE.
     */
    @Test
    void policyLayersOverrideKeyByKeyAndReloadEndsRunningJobs() throws Exception {
        server.run("tp alex " + NEXUS);
        server.run("tp bob -545 65 193");
        js("pool('alex', 'kubejs:mana', '1000', null)");
        js("pool('bob', 'kubejs:mana', '1000', null)");
        js("LeyLines.withdrawToPlayer(P('alex'), 'kubejs:mana', '4', 'instant', 'kubejs:test')");
        policy("{\"maxDistance\": 20, \"instant\": false, \"transferRateLimit\": \"1\"}", "{\"defaults\": {\"instant\": true}}", null);
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '1', 'instant', 'kubejs:test').status", "SUCCESS");
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '2', 'rate:3/2', 'kubejs:test').status", "POLICY");
        server.run("tp bob -500 65 193");
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '1', 'instant', 'kubejs:test').status", "OUT_OF_RANGE");
        policy("{\"maxDistance\": 20, \"instant\": false}", "{\"defaults\": {\"instant\": true}}",
            "{\"currencies\": {\"kubejs:mana\": {\"maxDistance\": 0, \"sameDimension\": true}}}");
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '1', 'instant', 'kubejs:test').status", "SUCCESS");
        server.run("dim bob the_nether");
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '1', 'instant', 'kubejs:test').status", "OUT_OF_RANGE");
        server.run("dim bob overworld");
        js("var job = LeyLines.withdrawToPlayer(P('alex'), 'kubejs:mana', '4', 'duration:100', 'kubejs:test')");
        // After the world layer is rewritten with maxDistance -1 and reloaded, the job is still
        // RUNNING and the 50-block transfer still succeeds.
        Files.writeString(game.resolve("world/serverconfig/skysleylines-player-energy.json"), "{\"currencies\": {\"kubejs:mana\": {\"maxDistance\": -1}}}");
        server.run("reload");
        expect("LeyLines.energyJob(server, job.jobId).status", "RUNNING");
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '1', 'instant', 'kubejs:test').status", "SUCCESS");
        Files.delete(game.resolve("world/serverconfig/skysleylines-player-energy.json"));
        // Deleting the world layer brings back the datapack's maxDistance 20; this reload ends the
        // job with RELOADED, and the transfer is OUT_OF_RANGE again.
        assertTrue(server.run("reload").contains("[kubejs] server: finished RELOADED"));
        expect("LeyLines.transferPlayers(P('alex'), P('bob'), 'kubejs:mana', '1', 'instant', 'kubejs:test').status", "OUT_OF_RANGE");
    }

    /**
     * dana's pool of 6 with auto rate 1 is full after 40 ticks on the nexus.
     */
    @Test
    void autoRechargeFillsAPoolFromTheNexusUnderThePlayerEachSecond() {
        server.run("join dana " + NEXUS);
        js("pool('dana', 'kubejs:mana', '6', '1')");
        server.run("tick 40");
        assertEquals("6", units("dana", "kubejs:mana"));
        server.run("leave dana");
    }

    @Test
    void deathsDropKeepOrLoseEnergy() throws Exception {
        server.run("join erin 100 65 100");
        server.run("join finn 200 65 200");
        js("pool('erin', 'kubejs:mana', '100', null)");
        js("LeyLines.setPoolBalance(P('erin'), 'kubejs:mana', '30', 'kubejs:test')");
        js("pool('erin', 'kubejs:ember', '100', null)");
        js("LeyLines.setPoolBalance(P('erin'), 'kubejs:ember', '7', 'kubejs:test')");
        js("pool('finn', 'kubejs:mana', '20', null)");
        // The mana policy lets anyone collect drops and gives them a 200-tick lifetime; ember
        // keeps the LOSE default.
        policy("{\"ownerOnly\": false, \"dropLifetime\": 200}", null, null);
        server.run("kill erin");
        // One tick after death both of erin's pools read 0, and exactly one orb lies at the death
        // spot.
        assertTrue(server.run("tick").contains("[kubejs] server: empty kubejs:mana DEATH"));
        assertEquals("0", units("erin", "kubejs:mana"));
        assertEquals("0", units("erin", "kubejs:ember"));
        assertEquals(1, orbsNear(100, 100));
        server.run("tp finn 101 65 100");
        // finn, with room for 20, takes 20 of erin's 30, and the orb stays with the rest.
        server.run("tick 6");
        assertEquals("20", units("finn", "kubejs:mana"));
        assertEquals(1, orbsNear(100, 100));
        server.run("respawn erin");
        // 200 ticks later the orb has expired.
        server.run("tick 200");
        assertEquals(0, orbsNear(100, 100));
        // erin keeps her 5 across death twice: first under death KEEP, then with no policy but
        // keepInventory on.
        policy("{\"death\": \"KEEP\"}", null, null);
        js("LeyLines.setPoolBalance(P('erin'), 'kubejs:mana', '5', 'kubejs:test')");
        server.run("kill erin");
        server.run("tick");
        assertEquals("5", units("erin", "kubejs:mana"));
        server.run("respawn erin");
        policy(null, null, null);
        server.run("gamerule keepInventory true");
        server.run("kill erin");
        server.run("tick");
        assertEquals("5", units("erin", "kubejs:mana"));
        server.run("respawn erin");
        server.run("gamerule keepInventory false");
        // Under ownerOnly, finn at the orb with an empty pool gains nothing in 6 ticks, while erin
        // collects her 5 once she returns to the spot.
        policy("{\"ownerOnly\": true}", null, null);
        server.run("tp erin 100 65 100");
        server.run("kill erin");
        server.run("respawn erin");
        assertEquals("0", units("erin", "kubejs:mana"));
        server.run("tick");
        server.run("tp finn 100 65 100");
        js("LeyLines.setPoolBalance(P('finn'), 'kubejs:mana', '0', 'kubejs:test')");
        server.run("tick 6");
        assertEquals("0", units("finn", "kubejs:mana"));
        server.run("tp erin 100 65 100");
        server.run("tick 6");
        assertEquals("5", units("erin", "kubejs:mana"));
        server.run("leave erin");
        server.run("leave finn");
    }

    /**
     * At rate 2, a job for 8 into a pool of 3 finishes with CAPACITY after 3 completed, and the
     * pool holds 3.
     */
    @Test
    void aTimedJobDeliversWhatFitsThenStops() {
        server.run("join jade " + NEXUS);
        js("pool('jade', 'kubejs:mana', '3', null)");
        js("var job = LeyLines.withdrawToPlayer(P('jade'), 'kubejs:mana', '8', 'rate:2', 'kubejs:test')");
        assertTrue(server.run("tick 3").contains("[kubejs] server: finished CAPACITY 3"));
        assertEquals("3", units("jade", "kubejs:mana"));
        server.run("leave jade");
    }

    /**
     * Changing dimension ends a running job with MOVED, and leaving ends one with DISCONNECTED.
     * The ended job still answers energyJob after its player is gone.
     */
    @Test
    void leavingOrChangingDimensionEndsThatPlayersJobs() {
        server.run("join gail " + NEXUS);
        js("pool('gail', 'kubejs:mana', '100', null)");
        js("var moving = LeyLines.withdrawToPlayer(P('gail'), 'kubejs:mana', '2', 'duration:100', 'kubejs:test')");
        assertTrue(server.run("dim gail the_nether").contains("finished MOVED"));
        server.run("dim gail overworld");
        js("var leaving = LeyLines.withdrawToPlayer(P('gail'), 'kubejs:mana', '2', 'duration:100', 'kubejs:test')");
        assertTrue(server.run("leave gail").contains("finished DISCONNECTED"));
        expect("LeyLines.energyJob(server, leaving.jobId).status", "DISCONNECTED");
    }

    /**
     * Registering defaults after load completes throws IllegalStateException. hana's ember, under
     * the LOSE default from start, is gone on death and leaves no orb.
     */
    @Test
    void addonDefaultsApplyAndCloseAtLoadComplete() {
        assertThrows(IllegalStateException.class, () -> LeyLinesApi.registerPlayerEnergyDefaults(ResourceLocation.parse("kubejs:late"), LOSE));
        server.run("join hana 300 65 300");
        js("pool('hana', 'kubejs:ember', '10', null)");
        js("LeyLines.setPoolBalance(P('hana'), 'kubejs:ember', '10', 'kubejs:test')");
        server.run("kill hana");
        server.run("tick");
        assertEquals("0", units("hana", "kubejs:ember"));
        assertEquals(0, orbsNear(300, 300));
        server.run("respawn hana");
        server.run("leave hana");
    }

    /**
     * ivan dies at 400 400 with 12 mana, and alex's inspected state is recorded before the server
     * stops and restarts over the same directory with no new files.
     */
    @Test
    void poolsAndDropsAreSavedWithTheWorld() throws Exception {
        server.run("join ivan 400 65 400");
        js("pool('ivan', 'kubejs:mana', '100', '1/2')");
        js("LeyLines.setPoolBalance(P('ivan'), 'kubejs:mana', '12', 'kubejs:test')");
        server.run("kill ivan");
        server.run("tick");
        js("LeyLines.setPoolBalance(P('alex'), 'kubejs:mana', '3', 'kubejs:test')");
        String alex = js("LeyLines.inspectPlayer(P('alex'))");
        server.run("stop");
        server = TestServers.start(game, Map.of());
        server.run("join alex " + NEXUS);
        server.run("join bob -545 65 193");
        assertEquals(alex, js("LeyLines.inspectPlayer(P('alex'))"));
        server.run("join ivan 0 65 0");
        // ivan rejoins at 0 65 0, where there is no nexus, and his pool comes back with 0 units,
        // capacity 100 and the 1/2 auto rate.
        expect("LeyLines.inspectPlayer(P('ivan'))", "kubejs:mana={units=0, capacity=100, enabled=true, active=true, autoRate=1/2}");
        server.run("tick 5");
        // The drop survived the restart, and walking to it returns all 12.
        assertEquals(1, orbsNear(400, 400));
        server.run("tp ivan 400 65 400");
        server.run("tick 6");
        assertEquals("12", units("ivan", "kubejs:mana"));
    }
}
