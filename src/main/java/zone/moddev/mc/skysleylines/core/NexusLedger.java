package zone.moddev.mc.skysleylines.core;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.NexusRecoveryEvent;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.PowerResult;
import zone.moddev.mc.skysleylines.api.RateMigration;

/// Pure state machine for all nexus accounts that share one capacity profile.
public final class NexusLedger {
/// Fixed-point capacity scale equal to a 1.00× multiplier.
public static final int CAPACITY_SCALE_ONE = 10_000;

private static final int MAX_CAPACITY = 1_000_000;

private int rechargeTicks;
private int capacityScale;
private Map<NexusId, Balance> balances;
private Map<ResourceLocation, MagicAmount> rates;
private Set<ResourceLocation> active;
private long revision;
private boolean transaction;

/// Creates an empty ledger with a normal-scale capacity.
/// @param rechargeTicks ticks for one full nexus to recover
public NexusLedger(int rechargeTicks) {
this(rechargeTicks, CAPACITY_SCALE_ONE);
}

/// Creates an empty ledger.
/// @param rechargeTicks ticks for one full nexus to recover
/// @param capacityScale fixed-point multiplier applied to nexus capacities
public NexusLedger(int rechargeTicks, int capacityScale) {
this.balances = new TreeMap<>();
this.rates = new TreeMap<>();
this.active = Set.of();
checkRechargeTicks(rechargeTicks);
checkCapacityScale(capacityScale);
this.rechargeTicks = rechargeTicks;
this.capacityScale = capacityScale;
}

private static void checkRechargeTicks(int value) {
if (value <= 0 || value > 1_728_000)
    throw new IllegalArgumentException("Invalid recovery time");
}

private static void checkCapacityScale(int value) {
if (value <= 0 || value > 1_000_000)
    throw new IllegalArgumentException("Invalid nexus capacity multiplier");
}

/// @return raw ticks for a blank nexus to fully recover
public int rechargeTicks() {
return rechargeTicks;
}

/// @return exact nexus-capacity multiplier in 1/10000 units
public int capacityScale() {
return capacityScale;
}

/// @return configured nexus-capacity multiplier as a decimal value
public double capacityMultiplier() {
return capacityScale / (double) CAPACITY_SCALE_ONE;
}

/// Scales one immutable base capacity by the configured multiplier.
///
/// @param capacity base integer capacity, between 1 and 1,000,000
/// @return whole nexus capacity clamped to the same bounds
public int scaledCapacity(int capacity) {
return scaledCapacity(capacity, capacityScale);
}

private static int scaledCapacity(int base, int scale) {
// Adding half the scale rounds to nearest: base 3 at scale 5000 gives (15000 + 5000) / 10000 = 2.
long scaled = ((long) base * scale + CAPACITY_SCALE_ONE / 2L)
    / CAPACITY_SCALE_ONE;
// The result never drops below 1, so even a tiny multiplier leaves every nexus some capacity.
return Math.clamp(scaled, 1, MAX_CAPACITY);
}

/// @return immutable snapshots of every remembered nexus account
public Map<NexusId, Balance> entries() {
return Collections.unmodifiableMap(new TreeMap<>(balances));
}

/// @return immutable current rate by currency
public Map<ResourceLocation, MagicAmount> rates() {
return Collections.unmodifiableMap(new TreeMap<>(rates));
}

/// @return immutable set of currencies still allowed to charge dormant accounts
public Set<ResourceLocation> activeCurrencies() {
// Already an immutable Set.copyOf result, so it is returned without copying.
return active;
}

/// @return monotonic commit counter used by persistence and migrations
public long revision() {
return revision;
}

/// Restores the last committed account revision before account recovery.
///
/// @param revision commit counter from trusted save data
public void restoreRevision(long revision) {
if (transaction || revision < 0L) throw new IllegalArgumentException(
    "Invalid ledger revision");
this.revision = revision;
}

/// Restores an immutable currency before nexus accounts are parsed.
///
/// @param currency unique currency identifier
/// @param rate positive exact rate
public void restoreRate(ResourceLocation currency, MagicAmount rate) {
if (transaction) throw new IllegalStateException("Nested ledger mutation");
LeySaveLimits.checkRate(currency, rate);
if (rates.putIfAbsent(currency, rate) != null)
    throw new IllegalArgumentException("Duplicate currency rate: " + currency);
}

/// Binds or validates the saved currency configuration.
///
/// @param configured currently configured currency rates
/// @return true when newly seen currencies were adopted
public boolean bindCurrencies(Map<ResourceLocation, MagicAmount> configured) {
if (transaction) throw new IllegalStateException("Nested ledger mutation");
configured.forEach(LeySaveLimits::checkRate);
// Only unseen IDs count as a change; rates of existing currencies are kept by putIfAbsent and are
// changed only by migration.
boolean changed = configured.keySet().stream().anyMatch(id -> !rates.containsKey(id));
// Compute the only arithmetic operation that can fail before publishing
// either new currency bindings or the active set. A saturated revision is
// then rejected without mutating the ledger.
long nextRevision = changed ? Math.incrementExact(revision) : revision;
configured.forEach(rates::putIfAbsent);
// The active set is replaced wholesale, so currencies left out of the configuration stop minting
// but stay known for returns.
active = Set.copyOf(configured.keySet());
revision = nextRevision;
return changed;
}

/// Restores one saved account after bindCurrencies has accepted the config.
/// @param id saved nexus position
/// @param balance validated immutable account snapshot
public void restore(NexusId id, Balance balance) {
restore(id, balance, false);
}

/// Restores a saved account after currencies are bound, optionally allowing
/// retained charge above its own capacity.
///
/// @param id saved source position
/// @param balance validated immutable account snapshot
/// @param retainedCharge whether the account may hold up to the maximum capacity
public void restore(NexusId id, Balance balance, boolean retainedCharge) {
if (transaction) throw new IllegalStateException("Nested ledger mutation");
LeySaveLimits.checkAmount(balance.raw, "Raw balance for " + id);
// Retained charge lets an account keep value above its own scaled capacity, up to MAX_CAPACITY.
validate(balance, rates, retainedCharge ? MAX_CAPACITY : scaledCapacity(balance.capacity));
if (balances.putIfAbsent(id, balance) != null)
    throw new IllegalArgumentException("Duplicate nexus balance");
}

private static MagicAmount converted(Balance balance, Map<ResourceLocation, MagicAmount> rates) {
MagicAmount total = MagicAmount.ZERO;
for (var entry : balance.currencies.entrySet()) {
    var rate = rates.get(entry.getKey());
    if (rate == null) throw new IllegalArgumentException(
        "Balance references unknown currency: " + entry.getKey());
    // Whole units are divided by the rate to express them as raw magic, so a rate of 4 makes 8
    // units worth 2 raw.
    total = total.add(MagicAmount.of(entry.getValue()).divide(rate));
}
return total;
}

private static void validate(Balance balance,
                             Map<ResourceLocation, MagicAmount> rates,
                             int limit) {
var total = balance.raw.add(converted(balance, rates));
if (total.compareTo(MagicAmount.of(limit)) > 0)
    throw new IllegalArgumentException("Account exceeds shared capacity");
}

private AccountSnapshot snapshot(Balance balance,
                                 Map<ResourceLocation, MagicAmount> rates) {
return new AccountSnapshot(
    scaledCapacity(balance.capacity),
    balance.raw,
    balance.currencies,
    balance.raw.add(converted(balance, rates)), balance.tick);
}

private MagicAmount rawLimit(int capacity, Balance balance) {
var limit = MagicAmount.of(capacity);
var converted = converted(balance, rates);
// Raw room is capped at zero when currency value already meets or exceeds capacity, so
// regeneration never goes negative.
return limit.compareTo(converted) > 0
    ? limit.subtract(converted)
    : MagicAmount.ZERO;
}

private Balance projected(NexusId id, int capacity, long tick) {
if (capacity <= 0 || capacity > MAX_CAPACITY || tick < 0L)
    throw new IllegalArgumentException("Invalid quote");
int effectiveCapacity = scaledCapacity(capacity);
var balance = balances.get(id);
// An unknown nexus is treated as full, so accounts need not be stored until first used.
if (balance == null) return new Balance(capacity,
    MagicAmount.of(effectiveCapacity), Map.of(), tick);
if (balance.capacity != capacity) throw new IllegalStateException(
    "Saved capacity differs from immutable world profile");
// An earlier tick never moves an account back in time; the stored tick wins.
long current = Math.max(tick, balance.tick);
if (current == balance.tick) return balance;
// Elapsed time is capped at one full recharge, which also keeps elapsed * capacity within a long.
long elapsed = Math.min(current - balance.tick, rechargeTicks);
var limit = rawLimit(effectiveCapacity, balance);
var raw = balance.raw;
// Regeneration adds capacity * elapsed / rechargeTicks: capacity 100, 30 of 60 ticks, adds 50,
// stopped at the limit.
if (raw.compareTo(limit) < 0) raw = raw.add(MagicAmount.fraction(
    elapsed * (long) effectiveCapacity, rechargeTicks)).min(limit);
return new Balance(capacity, raw, balance.currencies, current);
}

/// Returns a lazily regenerated account without committing it.
/// @param id nexus position
/// @param capacity immutable integer capacity from world data
/// @param tick monotonic game tick used to project recovery
/// @return current account snapshot
public AccountSnapshot quote(NexusId id, int capacity, long tick) {
return snapshot(projected(id, capacity, tick), rates);
}

/// Atomically updates one nexus after validating every invariant without
/// mutating live balances. Reentrant attempts return REENTRANT before any check.
///
/// @param id pending commit position
/// @param capacity current immutable integer capacity for the position
/// @param tick monotonic game tick used to lazily regenerate first
/// @param request complete player-supplied operation
/// @param hooks cancellable pre-commit and observational post-commit hooks
/// @return committed receipt or an atomic failure result
public PowerResult transact(NexusId id, int capacity, long tick,
                            PowerRequest request, Hooks hooks) {
// Returns before setting the flag, so a hook calling back in cannot clear the outer transaction's
// guard.
if (transaction) return PowerResult.failed(PowerResult.Status.REENTRANT);
transaction = true;
try {
if (request.amount().isZero()) return PowerResult.failed(PowerResult.Status.INVALID_AMOUNT);
// Only CONVERT may take a fractional amount, since it consumes raw magic; SPEND and RETURN_TO_RAW
// act on whole units.
boolean validAmount = request.operation() == PowerRequest.Operation.CONVERT
    || request.amount().isWhole();
if (!validAmount) return PowerResult.failed(PowerResult.Status.INVALID_AMOUNT);
var rate = rates.get(request.currency());
if (rate == null) return PowerResult.failed(PowerResult.Status.UNKNOWN_CURRENCY);
// Inactive currencies may still be returned to raw so holders can always cash them out.
if (!active.contains(request.currency())
    && request.operation() != PowerRequest.Operation.RETURN_TO_RAW)
    return PowerResult.failed(PowerResult.Status.INACTIVE_CURRENCY);
var before = projected(id, capacity, tick);
var raw = before.raw;
var currencies = new TreeMap<>(before.currencies);
long units = currencies.getOrDefault(request.currency(), 0L);
try {
    switch (request.operation()) {
    case CONVERT -> {
        var output = request.amount().multiply(rate);
        // Converting 3 raw at rate 1/2 yields 1.5 units and is refused rather than rounded.
        if (!output.isWhole()) return PowerResult.failed(PowerResult.Status.NON_INTEGRAL_OUTPUT);
        if (raw.compareTo(request.amount()) < 0)
            return PowerResult.failed(PowerResult.Status.INSUFFICIENT_RAW);
        long minted = output.wholeLongExact();
        currencies.put(request.currency(), Math.addExact(units, minted));
        raw = raw.subtract(request.amount());
    }
    case SPEND, RETURN_TO_RAW -> {
        long spent = request.amount().wholeLongExact();
        if (units < spent) return PowerResult.failed(PowerResult.Status.INSUFFICIENT_CURRENCY);
        currencies.put(request.currency(), units - spent);
        if (request.operation() == PowerRequest.Operation.RETURN_TO_RAW)
            raw = raw.add(request.amount().divide(rate));
    }
    }
    var after = new Balance(capacity, raw, currencies, before.tick);
    LeySaveLimits.checkAmount(after.raw, "Raw balance for " + id);
    var previous = snapshot(before, rates);
    var current = snapshot(after, rates);
    // A return to raw above the remaining room could raise the total; this guard aborts such a
    // transaction, and the exception escapes rather than becoming a result.
    if (current.total().compareTo(previous.total()) > 0)
        throw new IllegalStateException("Transaction increased total nexus charge");
    var receipt = new PowerResult.Receipt(
        Math.incrementExact(revision), id, request, previous, current);
    try {
        if (!hooks.before(receipt))
            return PowerResult.failed(PowerResult.Status.CANCELLED);
    } catch (RuntimeException failure) {
        report(hooks, failure);
        return PowerResult.failed(PowerResult.Status.CHECK_FAILED);
    }
    // Balances and revision publish only after the before hook agrees, so a cancel or hook failure
    // leaves the ledger untouched.
    balances.put(id, after);
    revision = receipt.revision();
    try {
        hooks.after(receipt);
    } catch (RuntimeException failure) {
        report(hooks, failure);
    }
    return PowerResult.committed(receipt);
} catch (ArithmeticException error) {
    return PowerResult.failed(PowerResult.Status.OVERFLOW);
}
} finally {
transaction = false;
}
}

/// Runs an operation under the ledger's reentrancy guard, returning the
/// given value instead when a mutation is already in progress.
public <T> T exclusive(T reentrant, Supplier<T> operation) {
if (transaction) return reentrant;
transaction = true;
try {
return operation.get();
} finally {
transaction = false;
}
}

/// @return true while one ledger transaction is committing
public boolean mutationInProgress() {
return transaction;
}

/// @return saved rate for a currency, or null when absent
public MagicAmount savedRate(ResourceLocation currency) {
return rates.get(currency);
}

/// Prepares one external deposit without mutating ledger state.
///
/// @param id existing target nexus position
/// @param capacity current immutable capacity decoded from the world
/// @param tick monotonic tick used to settle the destination first
/// @param currency currency to deposit
/// @param units exact integer deposit amount
/// @return publication callback containing the validated projected value
public Runnable prepareDeposit(NexusId id, int capacity, long tick,
                               ResourceLocation currency, long units) {
// Requires the caller to hold the guard, typically via exclusive, so no transaction runs between
// prepare and publish.
if (!transaction) throw new IllegalStateException(
    "Deposit requires a coordinated mutation");
var before = projected(id, capacity, tick);
var currencies = new TreeMap<>(before.currencies);
currencies.put(currency, Math.addExact(
    currencies.getOrDefault(currency, 0L), units));
var after = new Balance(capacity, before.raw, currencies, before.tick);
LeySaveLimits.checkAmount(after.raw, "Raw balance for " + id);
validate(after, rates, scaledCapacity(capacity));
long next = Math.incrementExact(revision);
// The callback captures the revision now; running it after another commit would reuse that
// revision.
return () -> {
    balances.put(id, after);
    revision = next;
};
}

/// Categorized failure or success returned by account-level recovery.
public enum RecoveryStatus {
SUCCESS, REENTRANT, UNKNOWN_CURRENCY, INVALID_AMOUNT,
INSUFFICIENT_CURRENCY, CAPACITY, OVERFLOW, CANCELLED, CHECK_FAILED
}

/// Observes an atomic account recovery between two nexus accounts.
/// Returning false cancels before account balances publish.
public interface RecoveryHooks {
boolean before(NexusRecoveryEvent.Receipt receipt);
void after(NexusRecoveryEvent.Receipt receipt);
void failure(RuntimeException failure);
}

/// Observes a rate migration; returning false from before cancels it, and
/// backup runs before the migrated accounts publish.
public interface MigrationHooks {
boolean before(RateMigration plan);
void backup();
void after(RateMigration plan);
void failure(RuntimeException failure);
}

/// Moves rate-adjusted account value from one nexus to another account.
///
/// @param from source nexus position
/// @param fromPos source block position
/// @param to destination account nexus
/// @param toPos destination block position
/// @param capacity destination immutable capacity
/// @param tick monotonic tick used to project the destination account
/// @param currency currency being drained
/// @param units exact integral amount requested
/// @param consumer consumer receiving the recovered value
/// @param hooks pre-publication cancellation and post-publication observation
/// @return categorized atomic result
public RecoveryStatus recover(
    NexusId from, BlockPos fromPos, NexusId to, BlockPos toPos,
    int capacity, long tick, ResourceLocation currency, long units,
    PowerRequest.Consumer consumer, RecoveryHooks hooks) {
return exclusive(RecoveryStatus.REENTRANT, () -> {
    if (units <= 0L || from.equals(to)) return RecoveryStatus.INVALID_AMOUNT;
    var rate = rates.get(currency);
    if (rate == null) return RecoveryStatus.UNKNOWN_CURRENCY;
    var sourceBefore = balances.get(from);
    // The source is read without projection, as only its currency units move and its raw part is
    // unchanged.
    if (sourceBefore == null || sourceBefore.currencies.getOrDefault(currency, 0L) < units)
        return RecoveryStatus.INSUFFICIENT_CURRENCY;
    var destinationBefore = projected(to, capacity, tick);
    var destinationSnapshot = snapshot(destinationBefore, rates);
    // The destination must hold the moved value within its scaled capacity; the source loses the
    // same value, so total value is conserved.
    if (destinationSnapshot.total().add(MagicAmount.of(units).divide(rate))
        .compareTo(MagicAmount.of(destinationSnapshot.capacity())) > 0)
        return RecoveryStatus.CAPACITY;
    try {
        var sourceCurrencies = new TreeMap<>(sourceBefore.currencies);
        sourceCurrencies.compute(currency, (id, value) -> value - units);
        var destinationCurrencies = new TreeMap<>(destinationBefore.currencies);
        destinationCurrencies.merge(currency, units, Math::addExact);
        var sourceAfter = new Balance(sourceBefore.capacity, sourceBefore.raw,
            sourceCurrencies, sourceBefore.tick);
        var destinationAfter = new Balance(capacity, destinationBefore.raw,
            destinationCurrencies, destinationBefore.tick);
        LeySaveLimits.checkAmount(destinationAfter.raw, "Raw balance for " + to);
        var receipt = new NexusRecoveryEvent.Receipt(Math.incrementExact(revision), currency,
            units, consumer,
            new NexusRecoveryEvent.Account(from, fromPos, snapshot(sourceBefore, rates), snapshot(sourceAfter, rates)),
            new NexusRecoveryEvent.Account(to, toPos, destinationSnapshot, snapshot(destinationAfter, rates)));
        try {
            if (!hooks.before(receipt)) return RecoveryStatus.CANCELLED;
        } catch (RuntimeException failure) {
            hooks.failure(failure);
            return RecoveryStatus.CHECK_FAILED;
        }
        balances.put(from, sourceAfter);
        balances.put(to, destinationAfter);
        revision = receipt.revision();
        try { hooks.after(receipt); } catch (RuntimeException failure) { hooks.failure(failure); }
        return RecoveryStatus.SUCCESS;
    } catch (ArithmeticException overflow) {
        return RecoveryStatus.OVERFLOW;
    }
});
}

/// Forwards a hook failure, ignoring any exception thrown by the failure hook
/// itself so it cannot escape an already decided transaction.
private static void report(Hooks hooks, RuntimeException failure) {
try { hooks.failure(failure); } catch (RuntimeException ignored) {}
}

/// Removes empty accounts only after the same lazy regeneration used by gameplay.
///
/// @param tick monotonic tick used to settle every remembered account
public void pruneRecovered(long tick) {
if (transaction) throw new IllegalStateException("Nested ledger mutation");
// Only accounts with no currency that have regenerated to exactly full capacity are dropped;
// projected treats a missing account the same way.
balances.entrySet().removeIf(entry -> entry.getValue().currencies.isEmpty()
    && projected(entry.getKey(), entry.getValue().capacity, tick).raw
    .equals(MagicAmount.of(scaledCapacity(entry.getValue().capacity))));
}

/// Atomically changes recovery time and republishes settled accounts.
///
/// @param value new positive game-tick duration
/// @param tick monotonic tick used to settle preserved accounts
/// @param backup recovery copy written before accounts publish
/// @return whether the persisted recharge time changed
public boolean changeRechargeTicks(int value, long tick, Runnable backup) {
return changeLimits(value, capacityScale, tick, backup);
}

/// Atomically changes recovery and capacity settings. Raw balances of accounts
/// whose scaled capacity shrinks are clamped to the new room.
///
/// @param ticks new raw full-recovery duration
/// @param scale new capacity multiplier in 1/10,000 units
/// @param tick monotonic tick used to settle preserved accounts
/// @param backup recovery copy written after candidates validate and before publish
/// @return whether either persisted setting changed
public boolean changeLimits(int ticks, int scale, long tick, Runnable backup) {
if (transaction) throw new IllegalStateException("Nested ledger mutation");
checkRechargeTicks(ticks);
checkCapacityScale(scale);
if (ticks == rechargeTicks && scale == capacityScale) return false;
transaction = true;
try {
    long next = Math.incrementExact(revision);
    var candidate = new TreeMap<NexusId, Balance>();
    balances.forEach((id, before) -> {
        var after = projected(id, before.capacity, tick);
        int oldCapacity = scaledCapacity(before.capacity);
        int newCapacity = scaledCapacity(before.capacity, scale);
        // Growing capacity leaves raw untouched, and it then regenerates toward the new limit.
        if (newCapacity < oldCapacity) {
            after = new Balance(after.capacity,
                after.raw.min(rawLimit(newCapacity, after)),
                after.currencies, after.tick);
        }
        LeySaveLimits.checkAmount(after.raw, "Raw balance for " + id);
        candidate.put(id, after);
    });
    // Every candidate is validated before backup runs, so a failure above leaves settings and
    // balances unchanged.
    backup.run();
    balances = candidate;
    rechargeTicks = ticks;
    capacityScale = scale;
    revision = next;
    return true;
} finally {
    transaction = false;
}
}

/// Projects the exact rate-adjusted account state that a proposed change would produce.
///
/// @param configured target rates for reviewed currencies
/// @param tick        monotonic tick used to settle every account first
/// @return old and new snapshots whose total energy is identical
public RateMigration previewMigration(Map<ResourceLocation, MagicAmount> configured,
                                      long tick) {
var target = new TreeMap<>(rates);
configured.forEach((id, rate) -> {
    if (!active.contains(id)) throw new IllegalArgumentException(
        "Inactive migration currency: " + id);
    LeySaveLimits.checkRate(id, rate);
    target.put(id, rate);
});
var result = new TreeMap<NexusId, AccountSnapshot>();
migrated(target, tick).forEach((id, balance) ->
    result.put(id, snapshot(balance, target)));
return new RateMigration(
    revision, rates, target, result);
}

private Map<NexusId, Balance> migrated(
    Map<ResourceLocation, MagicAmount> target, long tick) {
var result = new TreeMap<NexusId, Balance>();
for (var entry : balances.entrySet()) {
    var before = projected(entry.getKey(), entry.getValue().capacity, tick);
    var raw = before.raw;
    var currencies = new TreeMap<ResourceLocation, Long>();
    for (var stored : before.currencies.entrySet()) {
        var oldValue = MagicAmount.of(stored.getValue()).divide(rates.get(stored.getKey()));
        // Each holding is rounded down to whole units at the new rate and the remainder goes back
        // to raw, so total value is exact.
        long whole = oldValue.multiply(target.get(stored.getKey())).floorLongExact();
        raw = raw.add(oldValue.subtract(
            MagicAmount.of(whole).divide(target.get(stored.getKey()))));
        // Holdings that round down to zero are dropped, their value moving entirely to raw.
        if (whole > 0L) currencies.put(stored.getKey(), whole);
    }
    var after = new Balance(
        before.capacity, raw, currencies, before.tick);
    LeySaveLimits.checkAmount(after.raw, "Migrated raw balance for " + entry.getKey());
    if (!snapshot(before, rates).total().equals(snapshot(after, target).total()))
        throw new IllegalStateException("Migration changed energy");
    result.put(entry.getKey(), after);
}
return result;
}

/// Atomically republishes every account under a reviewed rate plan.
///
/// @param plan     output of previewMigration
/// @param tick     same monotonic tick used for the preview
/// @param hooks    backup and listener callbacks
/// @return false when the ledger changed since the preview, or a hook cancelled
public boolean applyMigration(RateMigration plan, long tick,
                              MigrationHooks hooks) {
if (transaction) return false;
transaction = true;
try {
// A mismatched revision or rate map means the ledger changed since preview; the new plan must also
// cover exactly the known currencies.
if (plan.revision() != revision || !plan.oldRates().equals(rates)
    || !plan.newRates().keySet().equals(rates.keySet())) return false;
plan.newRates().forEach(LeySaveLimits::checkRate);
// Accounts are recomputed rather than taken from the plan, so hooks see what is actually
// published.
var candidate = migrated(plan.newRates(), tick);
long next = Math.incrementExact(revision);
var effectivePlan = new RateMigration(revision, rates,
    plan.newRates(), candidate.entrySet().stream().collect(TreeMap::new,
        (map, entry) -> map.put(entry.getKey(), snapshot(entry.getValue(), plan.newRates())),
        Map::putAll));
// Exceptions from before or backup propagate and leave state unchanged, unlike in transact.
if (!hooks.before(effectivePlan)) return false;
hooks.backup();
rates = new TreeMap<>(plan.newRates());
balances = candidate;
revision = next;
try { hooks.after(effectivePlan); } catch (RuntimeException failure) {
    try { hooks.failure(failure); } catch (RuntimeException ignored) {}
}
return true;
} finally {
transaction = false;
}
}

/// Immutable persisted account for one ley nexus.
///
/// @param capacity immutable integer capacity denominated in raw magic units
/// @param raw accumulated untyped magic, including fractional regeneration
/// @param currencies typed currency amounts keyed by currency identifier
/// @param tick last game tick when this account was calculated
public record Balance(int capacity, MagicAmount raw,
                      Map<ResourceLocation, Long> currencies, long tick) {
/// Copies and validates an account, dropping zero currency amounts.
public Balance {
if (capacity <= 0 || capacity > MAX_CAPACITY || tick < 0L || raw == null)
    throw new IllegalArgumentException("Invalid nexus balance");
var copy = new TreeMap<ResourceLocation, Long>();
currencies.forEach((id, units) -> {
    Objects.requireNonNull(id);
    if (units == null || units < 0L)
        throw new IllegalArgumentException("Invalid currency balance");
    // Zero entries are dropped so an emptied currency does not stop pruning.
    if (units > 0L) copy.put(id, units);
});
currencies = Collections.unmodifiableMap(copy);
}
}

/// Observes a transaction after validation and before balances are replaced.
/// A before hook may cancel; an after hook is best-effort and cannot roll back.
public interface Hooks {
default boolean before(PowerResult.Receipt receipt) { return true; }
default void after(PowerResult.Receipt receipt) {}
default void failure(RuntimeException failure) {}
}

/// Hooks that allow every transaction and observe nothing.
public static final Hooks NO_HOOKS = new Hooks() {};
}
