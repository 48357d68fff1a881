/*
 * Checks the ledger operations that move value between settings or between accounts: changing
 * limits, migrating currency rates, and recovering currency from one nexus into another. Each test
 * starts from withMana, where NEXUS has converted 50 of its 200 raw into 200 mana at 4 per raw,
 * leaving 150 raw. The quoted total is raw plus held currency valued back in raw at its rate, and
 * each change is checked against it.
 */
package zone.moddev.mc.skysleylines.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.NexusRecoveryEvent;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.RateMigration;

/** Limit changes, rate migrations and recovery between accounts. */
class LedgerChangesTest {
    /**
     * A second account in the same dimension, used as the recovery target.
     */
    static final NexusId OTHER = new NexusId("minecraft:overworld", 0, 0, 1, 1);
    static final ResourceLocation MANA = NexusLedgerTest.MANA;

    static NexusLedger withMana() {
        NexusLedger ledger = NexusLedgerTest.ledger();
        NexusLedgerTest.convert(ledger, 0, MagicAmount.of(50), NexusLedger.NO_HOOKS);
        return ledger;
    }

    @Test
    void shrinkingCapacityClampsRawAfterTheBackup() {
        NexusLedger ledger = withMana();
        List<String> order = new ArrayList<>();
        // Unchanged limits return false and never call the backup. A real change calls the backup
        // first.
        assertFalse(ledger.changeLimits(100, NexusLedger.CAPACITY_SCALE_ONE, 0, () -> order.add("backup")));
        assertTrue(ledger.changeLimits(100, 5000, 0, () -> order.add("backup")));
        assertEquals(List.of("backup"), order);
        var account = ledger.quote(NexusLedgerTest.NEXUS, 200, 0);
        // A scale of 5000 turns the 200 passed to quote into 100. The 200 mana, worth 50 raw,
        // leave room for only 50 more, so raw drops from 150 to 50 while the currency is kept.
        assertEquals(100, account.capacity());
        assertEquals(MagicAmount.of(50), account.raw());
        assertEquals(200L, account.currency(MANA));
    }

    @Test
    void migrationsKeepTotalsAndRefuseStalePlans() {
        NexusLedger ledger = withMana();
        RateMigration plan = ledger.previewMigration(Map.of(MANA, MagicAmount.of(3)), 0);
        // Lowering the rate to 3 keeps the total. The 200 mana are worth 50 raw, which becomes 150
        // mana at the new rate.
        assertEquals(plan.accounts().get(NexusLedgerTest.NEXUS).total(), ledger.quote(NexusLedgerTest.NEXUS, 200, 0).total());
        assertEquals(150L, plan.accounts().get(NexusLedgerTest.NEXUS).currency(MANA));
        // Records each hook call in order. The allow field decides what before returns.
        var hooks = new NexusLedger.MigrationHooks() {
            final List<String> calls = new ArrayList<>();
            boolean allow = true;
            @Override public boolean before(RateMigration migration) { calls.add("before"); return allow; }
            @Override public void backup() { calls.add("backup"); }
            @Override public void after(RateMigration migration) { calls.add("after"); }
            @Override public void failure(RuntimeException failure) {}
        };
        hooks.allow = false;
        // The vetoed attempt calls before, and the rate stays at 4.
        assertFalse(ledger.applyMigration(plan, 0, hooks));
        assertEquals(MagicAmount.of(4), ledger.rates().get(MANA));
        // Converting one more raw changes the account after the plan was made, so the plan is now
        // stale.
        NexusLedgerTest.convert(ledger, 0, MagicAmount.ONE, NexusLedger.NO_HOOKS);
        hooks.allow = true;
        // The stale plan is refused before any hook runs, so the call list gets no second before
        // here.
        assertFalse(ledger.applyMigration(plan, 0, hooks));
        assertTrue(ledger.applyMigration(ledger.previewMigration(Map.of(MANA, MagicAmount.of(3)), 0), 0, hooks));
        assertEquals(List.of("before", "before", "backup", "after"), hooks.calls);
        // After the extra conversion the account holds 204 mana, worth 51 raw, which is 153 at
        // rate 3.
        assertEquals(153L, ledger.quote(NexusLedgerTest.NEXUS, 200, 0).currency(MANA));
    }

    @Test
    void recoveryMovesUnitsOnlyIntoRoom() {
        NexusLedger ledger = withMana();
        var hooks = new NexusLedger.RecoveryHooks() {
            @Override public boolean before(NexusRecoveryEvent.Receipt receipt) { return true; }
            @Override public void after(NexusRecoveryEvent.Receipt receipt) {}
            @Override public void failure(RuntimeException failure) {}
        };
        BlockPos at = BlockPos.containing(0, 0, 0);
        // OTHER has never been touched, so it is full and has no room even for 4 mana's worth.
        assertEquals(NexusLedger.RecoveryStatus.CAPACITY,
            ledger.recover(NexusLedgerTest.NEXUS, at, OTHER, at, 200, 0, MANA, 4, NexusLedgerTest.TEST, hooks));
        // Converting 10 raw and then spending the 40 mana it gave leaves OTHER exactly 10 raw
        // below capacity.
        ledger.transact(OTHER, 200, 0, new PowerRequest(0, 0, 0,
            PowerRequest.Operation.CONVERT, MANA, MagicAmount.of(10), NexusLedgerTest.TEST), NexusLedger.NO_HOOKS);
        ledger.transact(OTHER, 200, 0, new PowerRequest(0, 0, 0,
            PowerRequest.Operation.SPEND, MANA, MagicAmount.of(40), NexusLedgerTest.TEST), NexusLedger.NO_HOOKS);
        // NEXUS holds only 200 mana, so a request for 201 fails.
        assertEquals(NexusLedger.RecoveryStatus.INSUFFICIENT_CURRENCY,
            ledger.recover(NexusLedgerTest.NEXUS, at, OTHER, at, 200, 0, MANA, 201, NexusLedgerTest.TEST, hooks));
        // 40 mana at rate 4 is 10 raw, exactly OTHER's room, so all of it moves: NEXUS goes from
        // 200 to 160 and OTHER from 0 to 40.
        assertEquals(NexusLedger.RecoveryStatus.SUCCESS,
            ledger.recover(NexusLedgerTest.NEXUS, at, OTHER, at, 200, 0, MANA, 40, NexusLedgerTest.TEST, hooks));
        assertEquals(160L, ledger.quote(NexusLedgerTest.NEXUS, 200, 0).currency(MANA));
        assertEquals(40L, ledger.quote(OTHER, 200, 0).currency(MANA));
        // An account cannot recover from itself.
        assertEquals(NexusLedger.RecoveryStatus.INVALID_AMOUNT,
            ledger.recover(OTHER, at, OTHER, at, 200, 0, MANA, 1, NexusLedgerTest.TEST, hooks));
    }
}
