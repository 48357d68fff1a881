/*
 * Tests the ley save format, nexus pins and config limits directly, without running a server.
 * LeyWorldData is saved to NBT with an empty registry lookup, loaded back, and saved again;
 * altered copies of a good save must fail to load. NexusPins is driven through reservation checks
 * and staged state changes, then written and read back. LeyConfig's validators are probed at and
 * just past their limits.
 */
package zone.moddev.mc.skysleylines.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.LeyConfig;
import zone.moddev.mc.skysleylines.api.LeyProfile;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.core.NexusLedger;

/** LeyWorldData encoding and its refusals, NexusPins checks and states, LeyConfig validation. */
class WorldDataRulesTest {
    static final ResourceLocation MANA = ResourceLocation.parse("kubejs:mana");
    /**
     * The same ids as the balance row that WorldDataTest.save writes.
     */
    static final NexusId NEXUS = new NexusId("minecraft:overworld", -1, -1, -1, 0);

    static CompoundTag saved(LeyWorldData data) {
        return data.save(new CompoundTag(), HolderLookup.Provider.EMPTY);
    }

    @Test
    void savedDataLoadsBackAsItWasWritten() {
        LeyWorldData data = new LeyWorldData(LeyProfile.DEFAULT, () -> 40);
        data.configureCurrencies(Map.of(MANA, MagicAmount.fraction(3, 2)));
        data.applyPoolSettings(1200, 5000, () -> {});
        // One system conversion, so the ledger has an entry and a currency balance to carry
        // through the round trip.
        data.ledger().transact(NEXUS, 6910, 40, new PowerRequest(0, 0, 0, PowerRequest.Operation.CONVERT, MANA, MagicAmount.of(10),
            PlayerEnergy.system("test")), NexusLedger.NO_HOOKS);
        CompoundTag first = saved(data);
        // 6 is the schema the current code writes.
        assertEquals(6, first.getInt("schema"));
        LeyWorldData loaded = LeyWorldData.load(first, () -> 40);
        assertEquals(data.ledger().entries(), loaded.ledger().entries());
        assertEquals(data.ledger().rates(), loaded.ledger().rates());
        assertEquals(1200, loaded.ledger().rechargeTicks());
        // Saving the loaded data gives a tag equal to the first, so loading neither drops nor adds
        // fields.
        assertEquals(first, saved(loaded));
    }

    @Test
    void savesThatCannotBeTrustedAreRefused() {
        CompoundTag good = saved(new LeyWorldData(LeyProfile.DEFAULT, () -> 0));
        // Each entry makes one change: a newer schema, an unknown layout, another dimension, a
        // missing profile, or a rate numerator written with a leading zero. The last change takes
        // its rates list from the schema-2 fixture.
        for (var change : Map.<String, java.util.function.Consumer<CompoundTag>>of(
                "schema", tag -> tag.putInt("schema", 7), "layout", tag -> tag.putInt("layoutVersion", 2),
                "dimension", tag -> tag.putString("dimension", "minecraft:the_nether"), "profile", tag -> tag.remove("profile"),
                "rate", tag -> {
                    ListTag rates = (ListTag) WorldDataTest.save(2, 0).get("rates");
                    rates.getCompound(0).getCompound("rate").putString("numerator", "01");
                    tag.put("rates", rates);
                }).entrySet()) {
            // Each change gets a fresh copy made by a load and a save, so no change carries over
            // to the next.
            CompoundTag copy = LeyWorldData.load(good, () -> 0).save(new CompoundTag(), HolderLookup.Provider.EMPTY);
            change.getValue().accept(copy);
            // The key names the change in the failure message.
            assertThrows(RuntimeException.class, () -> LeyWorldData.load(copy, () -> 0), change.getKey());
        }
        // An identifier without a namespace is rejected.
        assertThrows(IllegalArgumentException.class, () -> LeyWorldData.identifier("mana"));
    }

    @Test
    void pinsReserveTheirIdsAndBlocksAndMoveThroughTheirStates() {
        NexusPins pins = new NexusPins();
        var roost = new NexusPins.Pin(ResourceLocation.parse("pack:roost"), new BlockPos(1, 80, 1), 0.8, NexusPins.State.STAGED_ADD);
        pins.checkAdd(roost);
        pins.put(roost);
        // An id stays reserved once put, even when the new pin has a different state.
        assertThrows(IllegalArgumentException.class, () -> pins.checkAdd(roost.state(NexusPins.State.ACTIVE)));
        var sameBlock = new NexusPins.Pin(ResourceLocation.parse("pack:other"), new BlockPos(1, 80, 1), 0.5, NexusPins.State.STAGED_ADD);
        assertThrows(IllegalArgumentException.class, () -> pins.checkAdd(sameBlock));
        // A pin with strength 0 is rejected when it is built.
        assertThrows(IllegalArgumentException.class, () -> new NexusPins.Pin(ResourceLocation.parse("pack:weak"), BlockPos.containing(0, 0, 0), 0, NexusPins.State.ACTIVE));
        // Staged pins are not active yet.
        assertTrue(pins.active().isEmpty());
        // The result is true when at least one staged pin changed state.
        assertTrue(pins.activateStaged());
        assertEquals(1, pins.active().size());
        // A pin staged for removal stays active until the next activation.
        pins.put(pins.get(roost.id()).state(NexusPins.State.STAGED_REMOVE));
        assertEquals(1, pins.active().size());
        assertTrue(pins.activateStaged());
        assertEquals(NexusPins.State.RETIRED, pins.get(roost.id()).state());
        // Nothing is staged now, so nothing changes.
        assertFalse(pins.activateStaged());
        // A retired pin no longer holds its block, so another pin may now take it.
        pins.checkAdd(sameBlock);
        CompoundTag tag = new CompoundTag();
        // Written under the "pins" key, the key that read expects in the tag.
        tag.put("pins", pins.write());
        NexusPins read = new NexusPins();
        read.read(tag);
        assertEquals(pins.list(), read.list());
    }

    @Test
    void serverConfigValuesAreCheckedExactly() {
        // Both ends of the recharge range are inclusive.
        assertTrue(LeyConfig.validRechargeOverride(0) && LeyConfig.validRechargeOverride(1_728_000));
        assertFalse(LeyConfig.validRechargeOverride(-1) || LeyConfig.validRechargeOverride(1_728_001));
        assertTrue(LeyConfig.validCapacityMultiplier(0.0001) && LeyConfig.validCapacityMultiplier(100) && LeyConfig.validCapacityMultiplier(0.01));
        // 0.00015 lies inside the numeric range yet is refused, so this check is stricter than the
        // two bounds alone. NaN and 0 are refused as well.
        assertFalse(LeyConfig.validCapacityMultiplier(0.00015) || LeyConfig.validCapacityMultiplier(100.0001)
            || LeyConfig.validCapacityMultiplier(Double.NaN) || LeyConfig.validCapacityMultiplier(0));
    }
}
