/*
 * Provides the ledger fixtures that LedgerChangesTest also uses, and checks quotes, regeneration,
 * failed transactions, capacity scaling and save limits. ledger() binds MANA at 4 per raw.
 * convert() runs a CONVERT for NEXUS with 200 as the capacity at the given tick. None of the
 * failures in failedTransactionsLeaveTheLedgerUnchanged advances the revision or creates an entry.
 */
package zone.moddev.mc.skysleylines.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.PowerResult;

/** Quotes, regeneration and transaction failures of the ledger, and the save limits it checks. */
class NexusLedgerTest {
    static final NexusId NEXUS = new NexusId("minecraft:overworld", 0, 0, 0, 1);
    static final ResourceLocation MANA = ResourceLocation.parse("kubejs:mana");
    static final PowerRequest.Consumer TEST = new PowerRequest.Consumer(ResourceLocation.parse("test:consumer"));

    /**
     * Per the comment in the first test, 200 capacity regenerates over the 100 passed here.
     */
    static NexusLedger ledger() {
        NexusLedger ledger = new NexusLedger(100);
        ledger.bindCurrencies(Map.of(MANA, MagicAmount.of(4)));
        return ledger;
    }

    static PowerResult convert(NexusLedger ledger, long tick, MagicAmount raw, NexusLedger.Hooks hooks) {
        return ledger.transact(NEXUS, 200, tick, new PowerRequest(0, 0, 0, PowerRequest.Operation.CONVERT, MANA, raw, TEST), hooks);
    }

    @Test
    void anUntouchedNexusIsFullAndSpentRawRegeneratesUpToCapacity() {
        NexusLedger ledger = ledger();
        // An account that has never been touched quotes as full, with raw equal to the 200
        // capacity.
        assertEquals(MagicAmount.of(200), ledger.quote(NEXUS, 200, 0).raw());
        long revision = ledger.revision();
        PowerResult result = convert(ledger, 0, MagicAmount.of(150), NexusLedger.NO_HOOKS);
        // 150 raw at 4 per raw gives 600 mana, and the commit advances the revision by exactly
        // one.
        assertEquals(600L, result.receipt().orElseThrow().after().currency(MANA));
        assertEquals(revision + 1, ledger.revision());
        // Spending 400 of the 600 mana leaves 200 mana, worth 50 raw. Raw itself stays at the 50
        // left after converting.
        ledger.transact(NEXUS, 200, 0, new PowerRequest(0, 0, 0, PowerRequest.Operation.SPEND, MANA, MagicAmount.of(400), TEST),
            NexusLedger.NO_HOOKS);
        // 200 capacity over 100 ticks regenerates 2 a tick, but only up to the room the held currency leaves.
        assertEquals(MagicAmount.of(70), ledger.quote(NEXUS, 200, 10).raw());
        // At tick 10 raw is 50 plus 20, which is 70. By tick 10000 it stops at 150, because the
        // 200 mana held take up 50 of the 200 capacity.
        assertEquals(MagicAmount.of(150), ledger.quote(NEXUS, 200, 10_000).raw());
        assertEquals(MagicAmount.of(200), ledger.quote(NEXUS, 200, 10_000).total());
    }

    @Test
    void failedTransactionsLeaveTheLedgerUnchanged() {
        NexusLedger ledger = ledger();
        long revision = ledger.revision();
        // 201 raw is more than the 200 on hand.
        assertEquals(PowerResult.Status.INSUFFICIENT_RAW, convert(ledger, 0, MagicAmount.of(201), NexusLedger.NO_HOOKS).status());
        // 1/8 raw at 4 per raw would give half a unit, which is refused.
        assertEquals(PowerResult.Status.NON_INTEGRAL_OUTPUT, convert(ledger, 0, MagicAmount.fraction(1, 8), NexusLedger.NO_HOOKS).status());
        // A false answer from before cancels the transaction. A thrown exception gives a check
        // failure instead.
        assertEquals(PowerResult.Status.CANCELLED, convert(ledger, 0, MagicAmount.ONE, new NexusLedger.Hooks() {
            @Override public boolean before(PowerResult.Receipt receipt) { return false; }
        }).status());
        assertEquals(PowerResult.Status.CHECK_FAILED, convert(ledger, 0, MagicAmount.ONE, new NexusLedger.Hooks() {
            @Override public boolean before(PowerResult.Receipt receipt) { throw new IllegalStateException("veto"); }
        }).status());
        // A transaction started from inside before is refused as reentrant. The array carries the
        // inner status out of the anonymous class.
        PowerResult.Status[] nested = new PowerResult.Status[1];
        convert(ledger, 0, MagicAmount.ONE, new NexusLedger.Hooks() {
            @Override public boolean before(PowerResult.Receipt receipt) {
                nested[0] = convert(ledger, 0, MagicAmount.ONE, NexusLedger.NO_HOOKS).status();
                return false;
            }
        });
        assertEquals(PowerResult.Status.REENTRANT, nested[0]);
        // Spending fails because no mana has been converted yet.
        assertEquals(PowerResult.Status.INSUFFICIENT_CURRENCY, ledger.transact(NEXUS, 200, 0,
            new PowerRequest(0, 0, 0, PowerRequest.Operation.SPEND, MANA, MagicAmount.ONE, TEST), NexusLedger.NO_HOOKS).status());
        assertEquals(PowerResult.Status.UNKNOWN_CURRENCY, ledger.transact(NEXUS, 200, 0, new PowerRequest(0, 0, 0,
            PowerRequest.Operation.CONVERT, ResourceLocation.parse("kubejs:none"), MagicAmount.ONE, TEST), NexusLedger.NO_HOOKS).status());
        // Binding an empty map makes MANA inactive rather than unknown.
        ledger.bindCurrencies(Map.of());
        assertEquals(PowerResult.Status.INACTIVE_CURRENCY, convert(ledger, 0, MagicAmount.ONE, NexusLedger.NO_HOOKS).status());
        assertEquals(revision, ledger.revision());
        assertEquals(Map.of(), ledger.entries());
    }

    @Test
    void restoredAccountsAreBoundedByTheScaledCapacity() {
        // Doubling the scale lets a capacity of 200 hold up to 400 raw, so 300 raw restores and
        // 401 is rejected.
        NexusLedger ledger = new NexusLedger(100, 2 * NexusLedger.CAPACITY_SCALE_ONE);
        ledger.bindCurrencies(Map.of(MANA, MagicAmount.of(4)));
        ledger.restore(NEXUS, new NexusLedger.Balance(200, MagicAmount.of(300), Map.of(), 0));
        assertEquals(MagicAmount.of(300), ledger.quote(NEXUS, 200, 0).raw());
        assertThrows(IllegalArgumentException.class, () -> ledger.restore(new NexusId("minecraft:overworld", 0, 0, 1, 1),
            new NexusLedger.Balance(200, MagicAmount.of(401), Map.of(), 0)));
    }

    @Test
    void saveLimitsBoundIdsRatesAndAmounts() {
        LeySaveLimits.checkCurrencyId(MANA);
        // A path of 65,535 characters makes the id too long.
        assertThrows(IllegalArgumentException.class,
            () -> LeySaveLimits.checkCurrencyId(ResourceLocation.fromNamespaceAndPath("kubejs", "a".repeat(65_535))));
        assertThrows(IllegalArgumentException.class, () -> LeySaveLimits.checkRate(MANA, MagicAmount.ZERO));
        // 10^65534 has 65,535 digits and passes. 10^65535 has 65,536 digits and throws.
        LeySaveLimits.checkAmount(new MagicAmount(BigInteger.TEN.pow(65_534), BigInteger.ONE), "largest");
        assertThrows(ArithmeticException.class,
            () -> LeySaveLimits.checkAmount(new MagicAmount(BigInteger.TEN.pow(65_535), BigInteger.ONE), "too long"));
    }
}
