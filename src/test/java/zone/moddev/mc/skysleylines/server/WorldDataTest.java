/*
 * Integration tests on one example server that is stopped and started again inside tests and
 * between them, always on the same temporary game directory. The first start writes a fixed seed
 * and a script that registers mana at 4 per raw. Later starts pass no files and reuse the
 * directory as it stands. setConfig edits the server TOML in place, backups looks for a backup
 * file by reason, and save builds older-schema saves, which WorldDataRulesTest also uses. After
 * each test, defaults restores the config and restarts the server when a player is still online or
 * the recharge override is still set, so every test starts from the same state.
 */
package zone.moddev.mc.skysleylines.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import host.ExampleServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.TestServers;

/** World data across restarts of the example server (seed 12345, one pack currency). */
class WorldDataTest {
    static final String NEXUS = "-550 65 193", AT_NEXUS = "server.overworld(), -550, 65, 193";
    /**
     * Written by the first start only; restarts pass an empty map.
     */
    static final Map<String, String> FILES = Map.of("server.properties", "level-seed=12345\n",
        "kubejs/startup_scripts/currencies.js", "LeyLines.registerCurrency('kubejs:mana', '4')\n");
    @TempDir
    static Path game;
    static ExampleServer server;
    static Path data, config;

    @BeforeAll
    static void start() throws Exception {
        server = TestServers.start(game, FILES);
        data = game.resolve("world/data");
        // This per-world server config exists once the first start has run.
        config = game.resolve("world/serverconfig/skysleylines-server.toml");
    }

    static void restart() throws Exception {
        // Stopping first releases the world before a new server opens the same directory.
        server.run("stop");
        server = TestServers.start(game, Map.of());
    }

    static void setConfig(String key, String value) throws Exception {
        // (?m) lets ^ and $ match each line, so a whole "key = value" line is replaced, for
        // example "rechargeTicksOverride = 0" becomes "rechargeTicksOverride = 1200". Values must
        // be TOML literals, so strings are passed with their quotes.
        Files.writeString(config, Files.readString(config).replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
    }

    static String backups(String reason) throws Exception {
        try (Stream<Path> files = Files.list(data)) {
            // A reason of "schema1" matches any name containing "-schema1-". When no file matches,
            // the empty result makes the callers' endsWith checks fail.
            return files.map(Path::getFileName).map(Path::toString).filter(name -> name.contains("-" + reason + "-")).findFirst().orElse("");
        }
    }

    @AfterEach
    void defaults() throws Exception {
        // Only the pin test leaves a player online, and only the override test leaves a recharge
        // of 1200, so other tests skip this restart.
        if (!server.server().getPlayerList().getPlayers().isEmpty() || Files.readString(config).contains("= 1200")) {
            setConfig("rechargeTicksOverride", "0");
            setConfig("nexusCapacityMultiplier", "0.01");
            setConfig("defaultVisionStyle", "\"river\"");
            restart();
        }
    }

    @Test
    void balancesSurviveARestartAndUnreadableDataStopsTheStart() throws Exception {
        server.run("js LeyLines.convertAt(" + AT_NEXUS + ", 'kubejs:mana', '10', 'kubejs:test')");
        server.run("js LeyLines.spendAt(" + AT_NEXUS + ", 'kubejs:mana', '4', 'kubejs:test')");
        server.run("tick 100");
        String before = server.run("/skysleylines account " + NEXUS);
        restart();
        // After the restart, 2400 ticks pass before the second reading, and only then does the
        // account show raw 60 at full capacity.
        server.run("tick 2400");
        String after = server.run("/skysleylines account " + NEXUS);
        var units = Pattern.compile("kubejs:mana: [0-9]+ units");
        var beforeUnits = units.matcher(before);
        var afterUnits = units.matcher(after);
        assertTrue(beforeUnits.find() && afterUnits.find());
        // The mana unit count is compared as text and must be the same before and after the
        // restart.
        assertEquals(beforeUnits.group(), afterUnits.group());
        assertTrue(after.contains("raw 60, total 69 of capacity 69") && !before.contains("raw 60,"), before + after);
        server.run("stop");
        Path file = data.resolve("skysleylines.dat");
        byte[] saved = Files.readAllBytes(file);
        Files.writeString(file, "not a save");
        var unreadable = assertThrows(IllegalStateException.class, () -> TestServers.start(game, Map.of()));
        // A file that is not NBT stops the start with this message.
        assertTrue(unreadable.getMessage().startsWith("Cannot safely read"));
        // The refused start does not overwrite the unreadable file.
        assertEquals("not a save", Files.readString(file));
        // Well-formed compressed NBT whose "data" compound claims schema 7. That is newer than
        // this code writes, so the start fails and the cause names the version.
        CompoundTag root = new CompoundTag(), future = new CompoundTag();
        future.putInt("schema", 7);
        future.putInt("layoutVersion", 1);
        root.put("data", future);
        NbtIo.writeCompressed(root, file);
        var unsupported = assertThrows(IllegalStateException.class, () -> TestServers.start(game, Map.of()));
        assertTrue(unsupported.getCause().getMessage().startsWith("Unsupported ley save or layout version"));
        // The original bytes are restored and the server started again, so later tests have a
        // working server.
        Files.write(file, saved);
        server = TestServers.start(game, Map.of());
    }

    @Test
    void serverConfigOverridesApplyAtWorldStart() throws Exception {
        setConfig("rechargeTicksOverride", "1200");
        setConfig("nexusCapacityMultiplier", "0.5");
        setConfig("defaultVisionStyle", "\"glow\"");
        restart();
        assertTrue(server.run("/skysleylines profile").contains("effective recharge 1200 ticks, capacity multiplier 0.5"));
        // 3455 is half of 6910, and at the default 0.01 the same nexus shows capacity 69, which is
        // consistent with a base of 6910.
        assertTrue(server.run("/skysleylines account " + NEXUS).contains("of capacity 3455, full recharge in 1200 ticks"));
        // Changing the capacity multiplier writes a backup first.
        assertTrue(backups("before-capacity").endsWith(".dat.bak"));
        server.run("join alex");
        server.run("op alex 2");
        server.run("as alex /skysleylines vision on");
        // With the default vision style set to glow, the player's vision output shows the GLOW
        // pattern.
        assertTrue(server.run("tick").contains("pattern=GLOW"));
        server.run("stop");
        // A decimal point makes the override fail validation, even though the value is whole.
        setConfig("rechargeTicksOverride", "1200.0");
        assertEquals("rechargeTicksOverride must be an integer from 0 through 1728000",
            assertThrows(IllegalArgumentException.class, () -> TestServers.start(game, Map.of())).getMessage());
        setConfig("rechargeTicksOverride", "1200");
        setConfig("nexusCapacityMultiplier", "0.00015");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TestServers.start(game, Map.of())).getMessage()
            .startsWith("nexusCapacityMultiplier must be a number from 0.0001 through 100"));
        setConfig("nexusCapacityMultiplier", "0.5");
        // The valid values stay in place; defaults sees "= 1200" after this test and restores the
        // config.
        server = TestServers.start(game, Map.of());
    }

    @Test
    void pinsAreStagedActivatedRetiredAndRecovered() throws Exception {
        assertTrue(server.run("/skysleylines nexus pin preview roost 100 80 100 0.8").contains("Use a namespaced pin ID"));
        // A height of 400 is refused as out of bounds.
        assertTrue(server.run("/skysleylines nexus pin preview pack:roost 100 400 100 0.8").contains("within build bounds over natural terrain"));
        String overlap = server.run("/skysleylines nexus pin preview pack:roost -550 80 193 0.8");
        // This block lies in the field of a grid nexus, so the preview names it.
        assertTrue(overlap.contains("Overlapping fields: [NexusId[dimension=minecraft:overworld, ax=-1") && overlap.contains("Join at"), overlap);
        String add = server.run("/skysleylines nexus pin add pack:roost 100 80 100 0.8");
        assertTrue(add.contains("Staged for next restart: pack:roost at 100, 80, 100, strength 0.8, capacity 80") && add.contains("Join at -105.46 64 -159.21"), add);
        assertTrue(backups("before-pins").endsWith(".dat.bak"));
        // A reserved id is refused at any block.
        assertTrue(server.run("/skysleylines nexus pin add pack:roost 200 80 100 0.8").contains("Pin ID is already reserved"));
        assertTrue(server.run("/skysleylines nexus pin add pack:other 100 80 100 0.8").contains("A pin already occupies that block"));
        // A pin 50 blocks from roost overlaps its field, but it is still staged.
        assertTrue(server.run("/skysleylines nexus pin add pack:near 150 80 100 0.5").contains("Overlapping fields: [NexusId[dimension=minecraft:overworld, pin=pack:roost]]"));
        server.run("/skysleylines nexus pin add pack:gone 900 80 900 0.5");
        // Removing a pin that is only staged for adding cancels it; after the restart it is listed
        // as RETIRED.
        assertTrue(server.run("/skysleylines nexus pin remove pack:gone").contains("Cancelled staged pin pack:gone"));
        server.run("join ops 0 65 0");
        server.run("op ops 4");
        server.run("dim ops the_nether");
        // The sender is in the Nether, and pins are accepted only from the Overworld.
        assertTrue(server.run("as ops /skysleylines nexus pin add pack:x 0 80 0 0.5").contains("Nexus pins belong to the Overworld"));
        // The player leaves so defaults does not restart the server because of an online player.
        server.run("leave ops");
        // The restart activates roost and near and retires gone.
        restart();
        String list = server.run("/skysleylines nexus pin list");
        assertTrue(list.contains("pack:gone RETIRED") && list.contains("pack:roost ACTIVE at 100, 80, 100"), list);
        String sample = server.run("/skysleylines sample 100 80 100");
        assertTrue(sample.contains("reserve 80/80"), sample);
        assertTrue(server.run("/skysleylines nearest").contains("Nearest nexus at 100.00 80 100.00 (authored anchor)"));
        // 10 raw at 4 per raw puts 40 mana units in roost, the amount listed once it is retired.
        server.run("js LeyLines.convertAt(server.overworld(), 100, 80, 100, 'kubejs:mana', '10', 'kubejs:test')");
        assertTrue(server.run("/skysleylines account 100 80 100").contains("pin=pack:roost"));
        assertTrue(server.run("/skysleylines nexus pin remove pack:roost").contains("Staged retirement for next restart: pack:roost"));
        assertTrue(server.run("/skysleylines nexus pin remove pack:roost").contains("already retired or staged for removal"));
        // Until the next restart, roost is still active, so recovering from it is refused.
        assertTrue(server.run("/skysleylines nexus pin recover pack:roost kubejs:mana 20 " + NEXUS).contains("Recover from a retired pin"));
        restart();
        assertTrue(server.run("/skysleylines nexus pin list").contains("pack:roost RETIRED at 100, 80, 100 holds {kubejs:mana=40}"));
        assertTrue(server.run("/skysleylines nexus pin recover pack:roost kubejs:mana 2000 " + NEXUS).contains("Pin recovery failed: INSUFFICIENT_CURRENCY"));
        assertTrue(server.run("/skysleylines nexus pin recover pack:roost kubejs:mana 20 0 65 0").contains("No active nexus at the destination"));
        // Near has no free capacity for 20 more units at this point.
        assertTrue(server.run("/skysleylines nexus pin recover pack:roost kubejs:mana 20 150 80 100").contains("Pin recovery failed: CAPACITY"));
        server.run("js LeyLines.convertAt(server.overworld(), 150, 80, 100, 'kubejs:mana', '10', 'kubejs:test')");
        // A conversion then a spend of 40 units at near leaves room for the recovered units.
        server.run("js LeyLines.spendAt(server.overworld(), 150, 80, 100, 'kubejs:mana', '40', 'kubejs:test')");
        assertTrue(server.run("/skysleylines nexus pin recover pack:roost kubejs:mana 20 150 80 100").contains("Recovered 20 kubejs:mana from pack:roost to NexusId[dimension=minecraft:overworld, pin=pack:near]"));
        // 40 minus the 20 recovered leaves 20.
        assertTrue(server.run("/skysleylines nexus pin list").contains("pack:roost RETIRED at 100, 80, 100 holds {kubejs:mana=20}"));
    }

    /**
     * Builds the "data" compound of an older save with one balance row at the nexus used here.
     * Schema 2 adds revision, the rates list and a row holding a raw fraction and mana units in
     * place of the integer available and remainder. Schema 3 adds effectiveRechargeTicks, and
     * schemas 4 and 5 add playerEnergy; only schema 5 adds pins. The tick argument is stored as
     * the row's tick.
     */
    static CompoundTag save(int schema, long tick) {
        CompoundTag saved = new CompoundTag(), profile = new CompoundTag();
        saved.putInt("schema", schema);
        saved.putInt("layoutVersion", 1);
        saved.putString("dimension", "minecraft:overworld");
        for (var entry : Map.of("spacing", 2048, "lineWidth", 32, "nexusRadius", 64, "verticalReach", 128, "capacity", 10_000,
                "rechargeTicks", 24_000).entrySet()) profile.putInt(entry.getKey(), entry.getValue());
        saved.put("profile", profile);
        if (schema >= 3) saved.putInt("effectiveRechargeTicks", 24_000);
        if (schema >= 2) {
            saved.putLong("revision", 5);
            ListTag rates = new ListTag();
            CompoundTag rate = new CompoundTag(), amount = new CompoundTag();
            rate.putString("id", "kubejs:mana");
            amount.putString("numerator", "4");
            amount.putString("denominator", "1");
            rate.put("rate", amount);
            rates.add(rate);
            saved.put("rates", rates);
        }
        CompoundTag row = new CompoundTag();
        row.putString("dimension", "minecraft:overworld");
        row.putInt("ax", -1);
        row.putInt("az", -1);
        row.putInt("bx", -1);
        row.putInt("bz", 0);
        row.putInt("capacity", 6910);
        row.putLong("tick", tick);
        // Schema 1 stores 30 available with a remainder of 12000 against 24000 recharge ticks.
        // That matches the raw 61/2 of the later rows: 30 plus 12000/24000 equals 30.5.
        if (schema == 1) {
            row.putInt("available", 30);
            row.putLong("remainder", 12_000);
        } else {
            CompoundTag raw = new CompoundTag(), units = new CompoundTag();
            raw.putString("numerator", "61");
            raw.putString("denominator", "2");
            row.put("raw", raw);
            units.putString("id", "kubejs:mana");
            units.putLong("units", 8);
            ListTag currencies = new ListTag();
            currencies.add(units);
            row.put("currencies", currencies);
        }
        ListTag balances = new ListTag();
        balances.add(row);
        saved.put("balances", balances);
        if (schema == 4 || schema == 5) {
            CompoundTag energy = new CompoundTag();
            energy.put("players", new ListTag());
            energy.put("drops", new ListTag());
            saved.put("playerEnergy", energy);
        }
        if (schema == 5) saved.put("pins", new ListTag());
        return saved;
    }

    @Test
    void olderSavesLoadAndAreRewrittenInTheCurrentSchema() throws Exception {
        // Each pass reads the game time before stopping, writes a save of that schema, and starts
        // the server, which must show the expected balances. The server is stopped again so the
        // file it rewrites can be read back, and then started for the next pass.
        for (int schema = 1; schema <= 5; schema++) {
            long now = server.server().overworld().getGameTime();
            server.run("stop");
            CompoundTag root = new CompoundTag();
            root.put("data", save(schema, now));
            NbtIo.writeCompressed(root, data.resolve("skysleylines.dat"));
            server = TestServers.start(game, Map.of());
            String account = server.run("/skysleylines account " + NEXUS);
            // Later schemas add 8 mana units at 4 per raw, which is 2 raw, so 61/2 plus 2 gives
            // 65/2. Schema 1 has no currencies, so its total equals its raw.
            assertTrue(account.contains("raw 61/2, total " + (schema == 1 ? "61/2" : "65/2")), schema + account);
            server.run("stop");
            CompoundTag written = NbtIo.readCompressed(data.resolve("skysleylines.dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
            assertEquals(LeyWorldData.SCHEMA, written.getInt("schema"), "schema " + schema);
            server = TestServers.start(game, Map.of());
        }
        // Upgrading from schema 1 leaves a backup whose name contains "-schema1-".
        assertTrue(backups("schema1").endsWith(".dat.bak"));
    }
}
