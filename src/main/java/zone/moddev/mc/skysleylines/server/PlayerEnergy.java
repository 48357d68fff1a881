/*
 * Keeps each player's energy pools, one per currency, in the world's saved player data. Every
 * balance change passes through one commit path: it builds a receipt, posts a cancellable Pre
 * event, prepares storage, writes the data, marks the world dirty and then posts a Post event.
 * Public operations must run on the server thread inside the ledger's exclusive section, and
 * nexus-backed requests are handed to EnergyJobs. Deaths are recorded when they happen and settled
 * later, either by zeroing pools or by turning them into timed drops. The tick spawns orb entities
 * for those drops, expires them, and players who reach an orb can pick it up.
 */
package zone.moddev.mc.skysleylines.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import zone.moddev.mc.skysleylines.api.AccountSnapshot;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;
import zone.moddev.mc.skysleylines.api.NexusTransactionEvent;
import zone.moddev.mc.skysleylines.api.PlayerPowerEvent;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;
import zone.moddev.mc.skysleylines.api.PowerRequest;
import zone.moddev.mc.skysleylines.api.PowerResult;
import zone.moddev.mc.skysleylines.core.LeySaveLimits;
import zone.moddev.mc.skysleylines.core.NexusLedger;

public final class PlayerEnergy implements PlayerPowerService {
    /**
     * System consumer names attached to receipts for death debits and drop pickups, which have no
     * outside requester.
     */
    private static final PowerRequest.Consumer DEATH = system("death");
    private static final PowerRequest.Consumer PICKUP = system("pickup");
    /**
     * Settings used when a player has no stored pool; pool() pairs them with a zero balance and an
     * inactive state.
     */
    static final Settings ABSENT = new Settings(false, 0, null);
    private final MinecraftServer server;
    private final LeyWorldData world;
    private final PlayerEnergyData data;
    private final NexusLedger ledger;
    private final EnergyJobs jobs;
    /**
     * Death events waiting to be settled, keyed by player; rememberDeath adds them and checkDeath
     * or logout removes them.
     */
    private final Map<UUID, LivingDeathEvent> deaths = new HashMap<>();
    /**
     * Live orb entities per drop id; the tick drops entries whose entity has been removed.
     */
    private final Map<UUID, EnergyOrb> orbs = new HashMap<>();
    /**
     * Drop ids ordered by expiry, so first() is the next drop to expire; the comparator reads
     * data.drops, so an id must be present there whenever it is added to or removed from this set.
     */
    private final NavigableSet<UUID> expirations;
    /**
     * Replaced only by reload, and only when the new rules differ.
     */
    private PlayerEnergyPolicy policy;
    /**
     * Cursor into the drop keys so orb spawning can resume across ticks instead of always starting
     * at the first drop.
     */
    private UUID lastProjection;
    PlayerEnergy(MinecraftServer server, LeyWorldData world) {
        this.server = server;
        this.world = world;
        data = world.playerEnergy;
        ledger = world.ledger();
        jobs = new EnergyJobs(this);
        // Ties on expiry fall back to UUID order so that two drops expiring on the same tick are
        // both kept in the set.
        expirations = new TreeSet<>(Comparator.comparingLong((UUID id) -> data.drops.get(id).expires())
                .thenComparing(Comparator.naturalOrder()));
        expirations.addAll(data.drops.keySet());
        // Startup fails hard when the policy cannot be read, whereas reload keeps the old policy.
        try { policy = PlayerEnergyPolicy.read(server); } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Cannot load player energy policy", failure); }
    }
    static PowerRequest.Consumer system(String path) { return new PowerRequest.Consumer(ResourceLocation.fromNamespaceAndPath("skysleylines", path)); }
    void checkThread() { if (!server.isSameThread()) throw new IllegalStateException("Player power requires the server thread"); }
    /**
     * All drop expiries and ledger timestamps use overworld game time, so they keep advancing even
     * when other dimensions are unloaded.
     */
    long now() { return server.overworld().getGameTime(); } boolean busy() { return ledger.mutationInProgress(); }
    boolean currencyActive(ResourceLocation currency) { return ledger.activeCurrencies().contains(currency); }
    MagicAmount rate(ResourceLocation currency) { return ledger.savedRate(currency); } ServerPlayer online(UUID id) { return server.getPlayerList().getPlayer(id); }
    ServerLevel level(ResourceLocation id) { return server.getLevel(ResourceKey.create(Registries.DIMENSION, id)); }
    void reload() {
        try {
            var updated = PlayerEnergyPolicy.read(server);
            // Jobs are notified only on a real rule change, so a reload with identical rules
            // leaves running jobs alone.
            if (!policy.sameRules(updated)) { policy = updated; jobs.policyChanged(); }
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().error("Keeping previous player energy policy after failed reload", failure);
        }
    }
    /**
     * A null player or a missing pool resolves the rule against ABSENT settings.
     */
    PlayerEnergyPolicy.Rule rule(UUID player, ResourceLocation currency) {
        var stored = player == null ? null : data.pool(player, currency);
        return policy.rule(currency, stored == null ? ABSENT : stored.settings());
    }
    /**
     * Stored settings are filtered through the current policy rule, so a policy change takes
     * effect without rewriting saved data; a pool is active only if the resolved settings are
     * enabled and the ledger still lists the currency.
     */
    private Pool pool(ResourceLocation currency, PlayerEnergyData.StoredPool stored) {
        if (stored == null) return new Pool(0, ABSENT, false);
        var settings = policy.rule(currency, stored.settings()).settings();
        return new Pool(stored.units(), settings, settings.enabled() && ledger.activeCurrencies().contains(currency));
    }
    Pool pool(UUID player, ResourceLocation currency) { return pool(currency, data.pool(player, currency)); }
    /**
     * Clamped at zero because a policy may lower capacity below a stored balance; for example
     * capacity 100 with balance 130 gives 0, not -30.
     */
    long room(UUID player, ResourceLocation currency) {
        var pool = pool(player, currency);
        return Math.max(0, pool.settings().capacity() - pool.balance());
    }
    /**
     * Lists only currencies the player has stored pools for, sorted by currency id, each resolved
     * through the current policy.
     */
    @Override public Snapshot inspect(UUID player) {
        checkThread(); Objects.requireNonNull(player);
        var result = new TreeMap<ResourceLocation, Pool>();
        data.players.getOrDefault(player, Map.of()).forEach((currency, stored) -> result.put(currency, pool(currency, stored)));
        return new Snapshot(player, result);
    }
    /**
     * Any ArithmeticException, such as one from an addExact overflow, becomes OVERFLOW. The
     * REENTRANT result is what the ledger supplies when it does not run the action inside its
     * exclusive section.
     */
    private Result guarded(Supplier<Result> action) {
        checkThread(); return ledger.exclusive(Result.of(Status.REENTRANT), () -> {
            try { return action.get(); } catch (ArithmeticException failure) { return Result.of(Status.OVERFLOW); }
        });
    }
    /**
     * Keeps the current stored balance (0 if there is no pool yet) and replaces only the settings;
     * a supplied auto rate must pass the save limits before anything is written.
     */
    @Override public Result configure(UUID player, ResourceLocation currency, Settings settings, PowerRequest.Consumer consumer) {
        return guarded(() -> {
            if (rate(currency) == null) return Result.of(Status.UNKNOWN_CURRENCY);
            if (settings.autoRate() != null) LeySaveLimits.checkAmount(settings.autoRate(),
                    "Player recharge rate");
            return update(player, currency, new PlayerEnergyData.StoredPool(settings, pool(player, currency).balance()),
                    Operation.CONFIGURE, MagicAmount.ZERO, consumer);
        });
    }
    @Override public Result setBalance(UUID player, ResourceLocation currency, long units, PowerRequest.Consumer consumer) {
        return guarded(() -> setBalanceLocked(player, currency, units, Operation.ADJUST, consumer));
    }
    /**
     * The new balance is computed exactly, so an overflowing delta reports OVERFLOW, and a result
     * below zero is rejected as INVALID_AMOUNT by setBalanceLocked.
     */
    @Override public Result adjust(UUID player, ResourceLocation currency, long delta, PowerRequest.Consumer consumer) {
        return guarded(() -> setBalanceLocked(player, currency,
                Math.addExact(pool(player, currency).balance(), delta), Operation.ADJUST, consumer));
    }
    /**
     * Checks run in a fixed order: a positive amount, a known currency, an active pool, then
     * enough balance.
     */
    @Override public Result spend(UUID player, ResourceLocation currency, long units, PowerRequest.Consumer consumer) {
        return guarded(() -> {
            if (units <= 0) return Result.of(Status.INVALID_AMOUNT);
            if (rate(currency) == null) return Result.of(Status.UNKNOWN_CURRENCY);
            var pool = pool(player, currency);
            if (!pool.active()) return Result.of(Status.DORMANT);
            if (units > pool.balance()) return Result.of(Status.INSUFFICIENT_POWER);
            return setBalanceLocked(player, currency, pool.balance() - units, Operation.SPEND, consumer);
        });
    }
    /**
     * Decreases are allowed on an inactive pool and on a pool above capacity, but increases are
     * not. For example, with capacity 100 and balance 150, setting 120 succeeds while setting 160
     * returns CAPACITY. A player with no stored pool always gets DORMANT.
     */
    private Result setBalanceLocked(UUID player, ResourceLocation currency, long units, Operation operation, PowerRequest.Consumer consumer) {
        if (units < 0) return Result.of(Status.INVALID_AMOUNT);
        if (rate(currency) == null) return Result.of(Status.UNKNOWN_CURRENCY);
        var before = pool(player, currency);
        if (data.pool(player, currency) == null || units > before.balance() && !before.active())
            return Result.of(Status.DORMANT);
        if (units > before.balance() && units > before.settings().capacity())
            return Result.of(Status.CAPACITY);
        // The raw stored settings are kept, not the policy-resolved ones, so later policy changes
        // still apply; the receipt amount is the absolute difference, 30 for a move from 50 to 20.
        return update(player, currency, new PlayerEnergyData.StoredPool(data.pool(player, currency).settings(), units),
                operation, MagicAmount.of(Math.abs(units - before.balance())), consumer);
    }
    private Result update(UUID player, ResourceLocation currency, PlayerEnergyData.StoredPool next, Operation operation,
                          MagicAmount amount, PowerRequest.Consumer consumer) {
        // The receipt is built even for a no-op so that callers always get the committed details
        // back.
        var changes = Map.of(player, change(player, currency, next));
        var receipt = receipt(operation, currency, amount, consumer, null, null, changes, null, null, null);
        // An unchanged pool returns success without firing events or touching storage.
        if (next.equals(data.pool(player, currency))) return Result.committed(receipt);
        return commit(receipt, () -> data.put(player, currency, next));
    }
    private Change change(UUID player, ResourceLocation currency, PlayerEnergyData.StoredPool next) {
        // Both sides are resolved through the policy, so listeners see effective settings and
        // active flags, not the raw saved values.
        return new Change(player, pool(player, currency), pool(currency, next));
    }
    /**
     * Copies the stored settings, so the player must already have a stored pool in this currency.
     */
    private PlayerEnergyData.StoredPool withBalance(UUID player, ResourceLocation currency, long units) {
        return new PlayerEnergyData.StoredPool(data.pool(player, currency).settings(), units);
    }
    private static Receipt receipt(Operation operation, ResourceLocation currency, MagicAmount amount,
                                   PowerRequest.Consumer consumer, NexusId nexus, UUID drop,
                                   Map<UUID, Change> changes, AccountSnapshot before,
                                   AccountSnapshot after, GlobalPos anchor) {
        // The consumer is mandatory; the nexus, drop, account snapshots and anchor are optional
        // because only some operations have them.
        return new Receipt(operation, currency, amount, Objects.requireNonNull(consumer),
                Optional.ofNullable(nexus), Optional.ofNullable(drop), changes,
                Optional.ofNullable(before), Optional.ofNullable(after), Optional.ofNullable(anchor));
    }
    /**
     * A throwing listener is treated as a denial (CHECK_FAILED), so a broken protection check
     * cannot let a change through.
     */
    private Status before(Receipt receipt) {
        try { return NeoForge.EVENT_BUS.post(new PlayerPowerEvent.Pre(server, receipt)).isCanceled()
                ? Status.CANCELLED : Status.SUCCESS; }
        catch (RuntimeException failure) { LogUtils.getLogger().error("Player power protection check failed", failure);
            return Status.CHECK_FAILED; }
    }
    /**
     * Runs after the data is written, so a listener failure is only logged and the change stays.
     */
    private void post(Receipt receipt) {
        try { NeoForge.EVENT_BUS.post(new PlayerPowerEvent.Post(server, receipt)); }
        catch (RuntimeException failure) { LogUtils.getLogger().error("Player power observer failed after commit", failure); }
    }
    private Status prepareSave() {
        try { world.preparePlayerSave(); return Status.SUCCESS; }
        catch (RuntimeException failure) { LogUtils.getLogger().error("Player power storage preparation failed", failure);
            return Status.STORAGE_FAILED; }
    }
    /**
     * The order matters: vetoes and storage preparation happen before any mutation, so a refusal
     * leaves the data untouched, and Post listeners only ever see committed state.
     */
    private Result commit(Receipt receipt, Runnable change) {
        var check = before(receipt);
        if (check != Status.SUCCESS) return Result.of(check);
        check = prepareSave(); if (check != Status.SUCCESS) return Result.of(check);
        change.run(); world.setDirty(); post(receipt); return Result.committed(receipt);
    }
    @Override public Submission withdraw(ServerPlayer player, ResourceLocation currency, long units, Timing timing, PowerRequest.Consumer consumer) {
        // The job is tied to the player's current level and block position at submission time.
        return jobs.submit(Operation.WITHDRAW, player, null, player.serverLevel(), player.blockPosition(),
                currency, units, timing, consumer);
    }
    @Override public Submission deposit(ServerPlayer player, ResourceLocation currency, long units, Timing timing, PowerRequest.Consumer consumer) {
        return jobs.submit(Operation.DEPOSIT, player, null, player.serverLevel(), player.blockPosition(),
                currency, units, timing, consumer);
    }
    @Override public Submission transfer(ServerPlayer from, ServerPlayer to, ResourceLocation currency, long units, Timing timing, PowerRequest.Consumer consumer) {
        // A transfer between players carries no level or position.
        return jobs.submit(Operation.TRANSFER, from, to, null, null, currency, units, timing, consumer);
    }
    @Override public Submission convert(ServerLevel level, BlockPos pos, ResourceLocation currency, MagicAmount raw, Timing timing, PowerRequest.Consumer consumer) {
        // A conversion has no player and acts only on the nexus at the given position.
        return jobs.submit(Operation.CONVERT, null, null, level, pos, currency, raw, timing, consumer);
    }
    @Override public Optional<Job> job(UUID id) { checkThread(); return jobs.read(id); }
    /**
     * Cancelling is refused while a ledger mutation is running, so a job cannot be pulled out from
     * under its own commit.
     */
    @Override public boolean cancel(UUID id) { checkThread(); return !busy() && jobs.cancel(id, Status.CANCELLED); }
    /**
     * Performs no balance, capacity or activity checks, and both players need stored pools. For
     * example, moving 30 from a balance of 100 to a balance of 10 writes 70 and 40 in a single
     * commit.
     */
    Result movePlayers(UUID from, UUID to, ResourceLocation currency, long units, PowerRequest.Consumer consumer) {
        return guarded(() -> {
            var debit = withBalance(from, currency, pool(from, currency).balance() - units);
            var credit = withBalance(to, currency, pool(to, currency).balance() + units);
            var receipt = receipt(Operation.TRANSFER, currency, MagicAmount.of(units), consumer, null, null,
                    Map.of(from, change(from, currency, debit), to, change(to, currency, credit)), null, null, null);
            return commit(receipt, () -> { data.put(from, currency, debit); data.put(to, currency, credit); });
        });
    }
    Result deposit(UUID player, GlobalPos anchor, NexusSnapshot node, ResourceLocation currency, long units, PowerRequest.Consumer consumer) {
        return guarded(() -> {
            var id = node.nexus().id();
            var debit = withBalance(player, currency, pool(player, currency).balance() - units);
            var current = node.account();
            // Builds the account the nexus is expected to hold afterwards: the currency amount
            // rises by units, using addExact, and the total rises by the amount divided by the
            // currency's rate.
            var amounts = new TreeMap<>(current.currencies());
            amounts.merge(currency, units, Math::addExact);
            var amount = MagicAmount.of(units);
            var next = new AccountSnapshot(current.capacity(), current.raw(), amounts,
                    current.total().add(amount.divide(rate(currency))), current.tick());
            // The ledger deposit is prepared up front but only run inside commit, after every
            // check has passed.
            var deposit = ledger.prepareDeposit(id, node.nexus().capacity(world.profile()), now(), currency, units);
            var receipt = receipt(Operation.DEPOSIT, currency, amount, consumer, id, null,
                    Map.of(player, change(player, currency, debit)), current, next, anchor);
            return commit(receipt, () -> { deposit.run(); data.put(player, currency, debit); });
        });
    }
    /**
     * A withdrawal credits the player with the whole amount and maps to a nexus SPEND; a
     * conversion maps to CONVERT and changes no player pool.
     */
    Result useNode(Operation operation, UUID player, ServerLevel level, BlockPos pos,
                   NexusSnapshot node, ResourceLocation currency, MagicAmount amount, PowerRequest.Consumer consumer) {
        boolean withdraw = operation == Operation.WITHDRAW;
        var request = new PowerRequest(pos.getX(), pos.getY(), pos.getZ(),
                withdraw ? PowerRequest.Operation.SPEND : PowerRequest.Operation.CONVERT, currency, amount, consumer);
        var credit = withdraw
                ? withBalance(player, currency, pool(player, currency).balance()
                + amount.wholeLongExact()) : null;
        var changes = withdraw ? Map.of(player, change(player, currency, credit)) : Map.<UUID, Change>of();
        // The ledger calls these hooks around its transaction. before builds the player receipt
        // from the proposed nexus receipt, then asks the nexus event, the player event and, for
        // withdrawals only, storage preparation, stopping at the first refusal. after applies the
        // credit and fires both Post events.
        class Checks implements NexusLedger.Hooks {
            Receipt receipt; Status denied = Status.SUCCESS;
            @Override public boolean before(PowerResult.Receipt proposed) {
                receipt = receipt(operation, currency, amount, consumer, proposed.nexus(), null, changes,
                        proposed.before(), proposed.after(), GlobalPos.of(level.dimension(), pos));
                // A nexus veto returns false while denied stays SUCCESS, so the ledger's own
                // status is what gets reported.
                if (NeoForge.EVENT_BUS.post(new NexusTransactionEvent.Pre(level, proposed)).isCanceled()) return false;
                denied = PlayerEnergy.this.before(receipt);
                if (denied == Status.SUCCESS && withdraw) denied = prepareSave();
                return denied == Status.SUCCESS;
            }
            @Override public void after(PowerResult.Receipt committed) {
                if (withdraw) data.put(player, currency, credit); world.setDirty(); post(receipt);
                NeoForge.EVENT_BUS.post(new NexusTransactionEvent.Post(level, committed));
            }
            @Override public void failure(RuntimeException failure) {
                LogUtils.getLogger().error("Nexus listener failed during player power operation", failure);
            }
        }
        var checks = new Checks();
        var result = ledger.transact(node.nexus().id(), node.nexus().capacity(world.profile()), now(), request, checks);
        if (result.succeeded()) return Result.committed(checks.receipt);
        // The player check or storage preparation refused, so its status is reported instead of
        // the ledger's.
        if (checks.denied != Status.SUCCESS) return Result.of(checks.denied);
        var status = switch (result.status()) {
            case INSUFFICIENT_RAW, INSUFFICIENT_CURRENCY -> Status.INSUFFICIENT_POWER;
            case INACTIVE_CURRENCY -> Status.DORMANT;
            case NON_INTEGRAL_OUTPUT, INVALID_AMOUNT -> Status.INVALID_AMOUNT;
            // Any other ledger status maps to the Status constant of the same name.
            default -> Status.valueOf(result.status().name());
        }; return Result.of(status);
    }
    /**
     * Observers are notified inside the ledger's exclusive section, and their failures are only
     * logged.
     */
    void jobFinished(Job job) { ledger.exclusive(false, () -> {
        try { NeoForge.EVENT_BUS.post(new PlayerPowerEvent.JobFinished(server, job)); }
        catch (RuntimeException failure) { LogUtils.getLogger().error("Energy job observer failed", failure); }
        return true;
    }); }
    /**
     * One currency's planned death debit; all debits are gathered first and then applied together
     * after the checks.
     */
    private record DeathDebit(ResourceLocation currency, PlayerEnergyData.StoredPool pool, PlayerEnergyData.Drop drop, Receipt receipt) {}
    void rememberDeath(LivingDeathEvent event, ServerPlayer player) { deaths.put(player.getUUID(), event); }
    /**
     * Settlement waits until the player is actually dying (deathTime above zero) unless
     * respawning. A cancelled death or a living player discards the record. Jobs are stopped
     * before any pool changes.
     */
    void checkDeath(ServerPlayer player, boolean respawn) {
        var owner = player.getUUID(); var event = deaths.get(owner); if (event == null) return;
        if (event.isCanceled() || player.isAlive()) { deaths.remove(owner); return; }
        if (!respawn && player.deathTime <= 0) return;
        deaths.remove(owner); jobs.stopFor(owner, Status.DIED);
        ledger.exclusive(false, () -> {
            var level = player.serverLevel();
            var anchor = GlobalPos.of(level.dimension(), player.blockPosition());
            var debits = new ArrayList<DeathDebit>();
            // Iterates a sorted copy so that the order of receipts and drops follows the currency
            // ids.
            for (var entry : new TreeMap<>(inspect(owner).pools()).entrySet()) {
                var currency = entry.getKey(); var pool = entry.getValue();
                if (!pool.active() || pool.balance() == 0) continue;
                var rule = rule(owner, currency);
                if (rule.death() == DeathMode.KEEP) continue;
                // The keepInventory game rule protects a pool only when the currency's rule
                // chooses to honour it.
                if (rule.honorKeepInventory() && level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) continue;
                // Only DROP mode creates a drop; the other non-KEEP modes zero the balance and
                // leave nothing behind.
                var dropId = rule.death() == DeathMode.DROP ? UUID.randomUUID() : null;
                var debit = withBalance(owner, currency, 0);
                var drop = dropId == null ? null : new PlayerEnergyData.Drop(owner, level.dimension().location(),
                        player.position(), now() + rule.lifetime(), rule.ownerOnly(), Map.of(currency, pool.balance()));
                var receipt = receipt(Operation.DEATH, currency, MagicAmount.of(pool.balance()), DEATH, null,
                        dropId, Map.of(owner, change(owner, currency, debit)), null, null, anchor);
                // Each currency can be vetoed separately; a vetoed currency simply keeps its
                // balance.
                if (before(receipt) == Status.SUCCESS) debits.add(new DeathDebit(currency, debit, drop, receipt));
            }
            // With no debits, or with storage preparation failing, nothing changes, and the death
            // record is already gone so it is not retried.
            if (debits.isEmpty() || prepareSave() != Status.SUCCESS) return false;
            for (var debit : debits) {
                if (debit.drop != null) { var id = debit.receipt.drop().orElseThrow();
                    // The drop must be in data.drops before its id enters expirations because the
                    // ordering reads it.
                    data.drops.put(id, debit.drop); expirations.add(id); }
                data.put(owner, debit.currency, debit.pool);
            }
            world.setDirty(); for (var debit : debits) post(debit.receipt); return true;
        });
    }
    void changedDimension(ServerPlayer player) { jobs.stopFor(player.getUUID(), Status.MOVED); }
    /**
     * A player who logs out while already dying is settled first, then the record is dropped so it
     * cannot linger.
     */
    void logout(ServerPlayer player) {
        checkDeath(player, false); deaths.remove(player.getUUID());
        jobs.stopFor(player.getUUID(), Status.DISCONNECTED);
    }
    void pickup(UUID id, ServerPlayer player) {
        var drop = data.drops.get(id);
        // Pickup needs a live, unexpired drop in the player's dimension within 1.5 blocks (2.25
        // squared), and the owner when the drop is owner-only.
        if (drop == null || drop.expires() <= now() || !player.isAlive()
                || !drop.dimension().equals(player.serverLevel().dimension().location())
                || player.distanceToSqr(drop.position()) > 2.25
                || drop.ownerOnly() && !drop.owner().equals(player.getUUID())) return;
        var receiver = player.getUUID();
        // Each currency is a separate guarded commit, so one refused currency does not block the
        // rest; results are not reported.
        for (var currency : new TreeSet<>(drop.balances().keySet())) guarded(() -> {
            // Re-read because a previous currency's commit replaced the drop record.
            var current = data.drops.get(id);
            var before = pool(receiver, currency);
            if (!before.active()) return Result.of(Status.DORMANT);
            var held = current.balances().get(currency);
            // Takes only what fits; for example, holding 50 with room for 20 moves 20 and leaves
            // 30 in the drop.
            var moved = Math.min(held, room(receiver, currency));
            if (moved <= 0) return Result.of(Status.CAPACITY);
            var credit = withBalance(receiver, currency, before.balance() + moved);
            var balances = new TreeMap<>(current.balances());
            if (moved == held) balances.remove(currency); else balances.put(currency, held - moved);
            var receipt = receipt(Operation.PICKUP, currency, MagicAmount.of(moved), PICKUP, null, id,
                    Map.of(receiver, change(receiver, currency, credit)), null, null,
                    GlobalPos.of(player.serverLevel().dimension(), BlockPos.containing(drop.position())));
            return commit(receipt, () -> {
                // The drop is deleted once its last currency is taken, otherwise it is rewritten
                // with the remainder.
                if (balances.isEmpty()) removeDrop(id); else data.drops.put(id, new PlayerEnergyData.Drop(current.owner(),
                        current.dimension(), current.position(), current.expires(), current.ownerOnly(), balances));
                data.put(receiver, currency, credit);
            });
        });
    }
    private void removeDrop(UUID id) {
        // The id leaves expirations before the drop leaves data.drops, since the ordering still
        // needs the drop to locate it.
        expirations.remove(id); data.drops.remove(id);
        var orb = orbs.remove(id); if (orb != null) orb.discard();
    }
    /**
     * An orb stays valid only while it is the registered orb for its drop, the drop has not
     * expired and its chunk is loaded.
     */
    boolean validProjection(UUID id, EnergyOrb orb) {
        if (orbs.get(id) != orb) return false;
        var drop = data.drops.get(id);
        return drop != null && drop.expires() > now() && orb.level().hasChunkAt(orb.blockPosition());
    }
    void tick() {
        for (var player : server.getPlayerList().getPlayers()) checkDeath(player, false);
        jobs.tick(server.getPlayerList().getPlayers());
        // At most 64 expired drops are removed per tick to bound the work; the rest are removed on
        // later ticks.
        for (int index = 0; index < 64 && !expirations.isEmpty() && data.drops.get(expirations.first()).expires() <= now(); index++) {
            removeDrop(expirations.first()); world.setDirty();
        }
        // At most 32 drops are visited per tick, continuing from the cursor in key order.
        for (int index = 0; index < Math.min(32, data.drops.size()); index++) {
            var id = lastProjection == null ? data.drops.firstKey() : data.drops.higherKey(lastProjection);
            // Reaching the end resets the cursor so the next tick starts from the first drop
            // again.
            if (id == null) { lastProjection = null; break; }
            lastProjection = id; var drop = data.drops.get(id); var existing = orbs.get(id);
            // Drops that already have a live orb are skipped, so each drop gets at most one
            // projected orb.
            if (drop == null || drop.expires() <= now() || existing != null && !existing.isRemoved()) continue;
            // Orbs are spawned only in loaded dimensions and chunks; unloaded drops are retried on
            // a later pass.
            var level = level(drop.dimension()); if (level == null || !level.hasChunkAt(BlockPos.containing(drop.position()))) continue;
            var orb = new EnergyOrb(level, id, drop.position());
            // An orb is registered only if the level accepts it.
            if (level.addFreshEntity(orb)) orbs.put(id, orb);
        }
        orbs.values().removeIf(Entity::isRemoved);
    }
}
