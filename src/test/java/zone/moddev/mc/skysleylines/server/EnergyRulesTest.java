/*
 * Unit tests for the player-energy server rules without a running game. They cover EnergyJobs
 * arithmetic for what a timed job has earned, PlayerEnergyPolicy reading and layering its three
 * policy files, and PlayerEnergyData saving and reloading pools and drops. They also cover the
 * argument checks in the PlayerPowerService records. The policy test builds a bare MinecraftServer
 * over a temporary directory so that read finds the datapack, config and world files there. The
 * data test needs a NexusLedger with mana bound, because loading refuses a currency the ledger
 * lacks.
 */
package zone.moddev.mc.skysleylines.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.PlayerPowerService.CurrencyPolicy;
import zone.moddev.mc.skysleylines.api.PlayerPowerService.DeathMode;
import zone.moddev.mc.skysleylines.api.PlayerPowerService.Settings;
import zone.moddev.mc.skysleylines.api.PlayerPowerService.Timing;
import zone.moddev.mc.skysleylines.core.NexusLedger;

/** Job schedules, policy files, saved pools and drops, and the API's value checks. */
class EnergyRulesTest {
    static final ResourceLocation MANA = ResourceLocation.parse("kubejs:mana");

    @Test
    void jobsEarnWholeOutputUnitsOnSchedule() {
        // 3/20 per tick over 20 ticks earns exactly 3 of the total 6.
        assertEquals(MagicAmount.of(3), EnergyJobs.earned(MagicAmount.of(6), MagicAmount.fraction(3, 20), 20, MagicAmount.ONE));
        assertEquals(MagicAmount.fraction(9, 2), EnergyJobs.earned(MagicAmount.of(6), MagicAmount.fraction(3, 2), 3, MagicAmount.of(2)));
        // One tick at 3/2 earns 1.5, reported as the whole unit 1.
        assertEquals(MagicAmount.ONE, EnergyJobs.earned(MagicAmount.of(6), MagicAmount.fraction(3, 2), 1, MagicAmount.ONE));
        // 100 ticks at 3/2 would be 150, capped at the job total of 6.
        assertEquals(MagicAmount.of(6), EnergyJobs.earned(MagicAmount.of(6), MagicAmount.fraction(3, 2), 100, MagicAmount.ONE));
        // floor clamps to its limit, so an amount one above Long.MAX_VALUE returns Long.MAX_VALUE
        // instead of overflowing.
        assertEquals(Long.MAX_VALUE, EnergyJobs.floor(MagicAmount.of(Long.MAX_VALUE).add(MagicAmount.ONE), Long.MAX_VALUE));
        // 5/2 floors to 2, under the limit of 10.
        assertEquals(2, EnergyJobs.floor(MagicAmount.fraction(5, 2), 10));
    }

    @Test
    void policyFilesAreCheckedAndLayered(@TempDir Path game) throws Exception {
        FMLPaths.setup(game);
        MinecraftServer server = new MinecraftServer(game.resolve("world"), 1);
        // The datapack file is named for mana, the config file gives defaults for every currency,
        // and the world file overrides per currency.
        Path pack = game.resolve("world/datapacks/p/data/kubejs/player_energy/mana.json"),
            config = game.resolve("config/skysleylines-player-energy.json"),
            world = game.resolve("world/serverconfig/skysleylines-player-energy.json");
        for (Path file : new Path[] {pack, config, world}) Files.createDirectories(file.getParent());
        Files.writeString(pack, "{\"maxDistance\": 20, \"death\": \"LOSE\", \"transferRateLimit\": \"3/2\"}");
        Files.writeString(config, "{\"defaults\": {\"maxDistance\": 5, \"ownerOnly\": true}}");
        Files.writeString(world, "{\"currencies\": {\"kubejs:mana\": {\"ownerOnly\": false, \"autoRate\": null}}}");
        // The asserts below trace the layering. maxDistance 5 is the config default winning over
        // the datapack's 20. Death LOSE and the 3/2 limit come only from the datapack. The world's
        // ownerOnly false beats the config's true. The world's explicit null autoRate replaces the
        // ONE passed in Settings, while capacity 10 is kept.
        var rule = PlayerEnergyPolicy.read(server).rule(MANA, new Settings(true, 10, MagicAmount.ONE));
        assertEquals(5, rule.maxDistance());
        assertEquals(DeathMode.LOSE, rule.death());
        assertEquals(MagicAmount.fraction(3, 2), rule.transferLimit());
        assertFalse(rule.ownerOnly());
        assertEquals(null, rule.settings().autoRate());
        assertEquals(10, rule.settings().capacity());
        // Two separate reads of unchanged files compare as the same rules.
        assertTrue(PlayerEnergyPolicy.read(server).sameRules(PlayerEnergyPolicy.read(server)));
        // Each bad datapack text must make read fail with IOException. The texts are an unknown
        // key, a wrong value type, a distance above 60,000,000, an unknown death mode, a zero drop
        // lifetime, a negative capacity, a null rate limit and a decimal rate.
        for (String bad : new String[] {"{\"speed\": 1}", "{\"instant\": \"yes\"}", "{\"maxDistance\": 60000001}", "{\"death\": \"EXPLODE\"}",
                "{\"dropLifetime\": 0}", "{\"capacity\": -1}", "{\"transferRateLimit\": null}", "{\"conversionRateLimit\": \"1.5\"}"}) {
            Files.writeString(pack, bad);
            assertThrows(IOException.class, () -> PlayerEnergyPolicy.read(server), bad);
        }
        // With the datapack gone, a world file whose only key is rules is still refused.
        Files.delete(pack);
        Files.writeString(world, "{\"rules\": {}}");
        assertThrows(IOException.class, () -> PlayerEnergyPolicy.read(server));
        assertEquals(MagicAmount.fraction(3, 2), PlayerEnergyPolicy.exactRate("3/2"));
        // exactRate refuses zero, a decimal, a negative and a zero denominator, while 3/2 parses
        // to an exact fraction.
        for (String bad : new String[] {"0", "1.5", "-1", "1/0"}) assertThrows(IllegalArgumentException.class, () -> PlayerEnergyPolicy.exactRate(bad));
    }

    static NexusLedger ledger() {
        // Binding mana is what lets saved rows load; the same tag read with an unbound ledger is
        // refused below.
        NexusLedger ledger = new NexusLedger(100);
        ledger.bindCurrencies(Map.of(MANA, MagicAmount.of(4)));
        return ledger;
    }

    @Test
    void savedPoolsAndDropsLoadBackAndBadRowsAreRefused() {
        PlayerEnergyData data = new PlayerEnergyData();
        UUID player = UUID.randomUUID(), drop = UUID.randomUUID();
        data.put(player, MANA, new PlayerEnergyData.StoredPool(new Settings(true, 100, MagicAmount.fraction(1, 2)), 40));
        data.drops.put(drop, new PlayerEnergyData.Drop(player, ResourceLocation.withDefaultNamespace("overworld"),
            new Vec3(1.5, 64, -2.5), 600, true, Map.of(MANA, 12L)));
        // Writing and then reading into a new object must reproduce both the player map and the
        // drop map by equality.
        CompoundTag saved = data.write();
        PlayerEnergyData loaded = new PlayerEnergyData();
        loaded.read(saved, ledger());
        assertEquals(data.players, loaded.players);
        assertEquals(data.drops, loaded.drops);
        assertThrows(IllegalArgumentException.class, () -> new PlayerEnergyData().read(saved, new NexusLedger(100)));
        // Duplicating the first player row makes the load refuse the whole tag.
        CompoundTag twice = data.write();
        ((ListTag) twice.get("players")).add(((ListTag) twice.get("players")).get(0));
        assertThrows(IllegalArgumentException.class, () -> new PlayerEnergyData().read(twice, ledger()));
        // A NaN drop coordinate is likewise refused on load.
        CompoundTag nowhere = data.write();
        ((ListTag) nowhere.get("drops")).getCompound(0).putDouble("x", Double.NaN);
        assertThrows(IllegalArgumentException.class, () -> new PlayerEnergyData().read(nowhere, ledger()));
    }

    @Test
    void timingsSettingsAndPoliciesRejectImpossibleValues() {
        // A zero duration, a zero rate and the constructor given both 20 and a rate are refused,
        // and a null rate throws NullPointerException.
        assertTrue(Timing.instant().isInstant());
        assertFalse(Timing.duration(20).isInstant());
        assertThrows(IllegalArgumentException.class, () -> Timing.duration(0));
        assertThrows(IllegalArgumentException.class, () -> new Timing(20, MagicAmount.ONE));
        assertThrows(IllegalArgumentException.class, () -> Timing.rate(MagicAmount.ZERO));
        assertThrows(NullPointerException.class, () -> Timing.rate(null));
        // Settings refuses a negative capacity and a zero auto rate.
        assertThrows(IllegalArgumentException.class, () -> new Settings(true, -1, null));
        assertThrows(IllegalArgumentException.class, () -> new Settings(true, 1, MagicAmount.ZERO));
        // CurrencyPolicy refuses a zero in its second slot, a distance of 60,000,001 and a zero
        // final argument, and throws NullPointerException for a null death mode.
        assertThrows(IllegalArgumentException.class, () -> new CurrencyPolicy(true, MagicAmount.ZERO, null, false, 0, DeathMode.DROP, true, false, 10));
        assertThrows(IllegalArgumentException.class, () -> new CurrencyPolicy(true, null, null, false, 60_000_001, DeathMode.DROP, true, false, 10));
        assertThrows(IllegalArgumentException.class, () -> new CurrencyPolicy(true, null, null, false, 0, DeathMode.DROP, true, false, 0));
        assertThrows(NullPointerException.class, () -> new CurrencyPolicy(true, null, null, false, 0, null, true, false, 10));
    }
}
