/*
 * Runs player power jobs that withdraw from a nexus, deposit into one, transfer between players or
 * convert a nexus account's raw power into a currency, either at once or spread over ticks. submit
 * validates the request through resolve, moves everything in one tranche for instant timing, and
 * otherwise queues the job in both active and due. tick pops due jobs, resolves them again, moves
 * what the schedule has earned since the last tranche and then requeues or finishes each one;
 * every 20 ticks it also starts auto-recharge withdrawals. finish clears a timed job from every
 * index, keeps a bounded history for read and reports it to PlayerEnergy.
 */
package zone.moddev.mc.skysleylines.server;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.MagicAmount;
import zone.moddev.mc.skysleylines.api.NexusId;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;
import zone.moddev.mc.skysleylines.api.PlayerPowerService;
import zone.moddev.mc.skysleylines.api.PowerRequest;

final class EnergyJobs {
    /**
     * Cap on queued timed jobs; submit refuses more with UNAVAILABLE, and instant jobs never count
     * against it.
     */
    private static final int MAX_ACTIVE = 4_096;
    /**
     * At most this many due jobs are handled per tick; the rest stay at the head of the queue for
     * a later tick.
     */
    private static final int TICK_BUDGET = 256;
    /**
     * Size of the finished-report history used by read; once full, each new report evicts the
     * oldest inserted one.
     */
    private static final int FINISHED_HISTORY = 1_024;
    /**
     * Consumer charged for the auto-recharge withdrawals started by tryAuto.
     */
    private static final PowerRequest.Consumer AUTO = PlayerEnergy.system("auto_recharge");

    private final PlayerEnergy power;
    /**
     * Running timed jobs by id; read, cancel, stopFor and policyChanged look here.
     */
    private final Map<UUID, Work> active = new LinkedHashMap<>();
    private final Map<UUID, PlayerPowerService.Job> finished = new LinkedHashMap<>();
    /**
     * Orders jobs by due tick, then by submission order, so ties run first come first served. The
     * TreeSet treats equal comparisons as one element, and the unique order value keeps distinct
     * jobs apart. nextTick must only change while a job is out of the set, which is why tick polls
     * before editing it and re-adds afterwards.
     */
    private final NavigableSet<Work> due = new TreeSet<>(Comparator.comparingLong((Work job) -> job.nextTick)
            .thenComparingLong(job -> job.order));
    /**
     * At most one running auto-recharge job per player and currency; tryAuto skips keys present
     * here and finish removes them.
     */
    private final Map<AutoKey, UUID> auto = new HashMap<>();
    /**
     * Incremented for every Work built in submit, including jobs that are then rejected.
     */
    private long order;

    private record AutoKey(UUID player, ResourceLocation currency) {
    }

    /**
     * Records who an endpoint is and which dimension they stood in at submission, so a later
     * dimension change resolves as MOVED.
     */
    private record Endpoint(UUID player, ResourceLocation dimension) {
        Endpoint(final ServerPlayer player) {
            this(player.getUUID(), player.serverLevel().dimension().location());
        }
    }

    private static final class Work {
        final UUID id = UUID.randomUUID();
        final PlayerPowerService.Operation operation;
        final ResourceLocation currency;
        final MagicAmount total;
        final MagicAmount speed;
        final PowerRequest.Consumer consumer;
        final Endpoint first;
        final Endpoint second;
        final ResourceLocation dimension;
        final BlockPos position;
        final long order;
        final AutoKey automatic;
        /**
         * Amount already moved, in the job's unconverted measure; tick subtracts it from the
         * earned total to find what to send next.
         */
        MagicAmount completed = MagicAmount.ZERO;
        /**
         * Set for CONVERT jobs at submission; if the currency's rate later differs, resolve fails
         * with POLICY.
         */
        MagicAmount conversionRate;
        /**
         * Nexus found at submission; a later quote that finds a different nexus, or none, resolves
         * as MOVED.
         */
        NexusId nexus;
        /**
         * Chunk probe for the pinned nexus: the nexus x and z with the submission position's y.
         */
        BlockPos nexusChunk;
        long nextTick;
        /**
         * Counts the ticks on which this job was actually processed, not game ticks since
         * submission, so a tick held back by the budget earns nothing.
         */
        long elapsed;

        Work(
                final PlayerPowerService.Operation operation,
                final ResourceLocation currency,
                final MagicAmount total,
                final MagicAmount speed,
                final PowerRequest.Consumer consumer,
                final Endpoint first,
                final Endpoint second,
                final ResourceLocation dimension,
                final BlockPos position,
                final long order,
                final AutoKey automatic) {
            this.operation = operation;
            this.currency = Objects.requireNonNull(currency);
            this.total = Objects.requireNonNull(total);
            this.speed = speed;
            this.consumer = Objects.requireNonNull(consumer);
            this.first = first;
            this.second = second;
            this.dimension = dimension;
            this.position = position;
            this.order = order;
            this.automatic = automatic;
        }

        /**
         * Work keeps no status of its own, so the caller supplies the one to report.
         */
        PlayerPowerService.Job view(final PlayerPowerService.Status status) {
            return new PlayerPowerService.Job(id, operation, currency, total, completed, status, consumer);
        }
    }

    EnergyJobs(final PlayerEnergy power) {
        this.power = power;
    }

    PlayerPowerService.Submission submit(
            final PlayerPowerService.Operation operation,
            final ServerPlayer from,
            final ServerPlayer to,
            final ServerLevel level,
            final BlockPos pos,
            final ResourceLocation currency,
            final long units,
            final PlayerPowerService.Timing timing,
            final PowerRequest.Consumer consumer) {
        power.checkThread();
        // Zero or negative unit counts are rejected before they become a MagicAmount.
        if (units <= 0) {
            return submission(PlayerPowerService.Status.INVALID_AMOUNT);
        }
        return submit(operation, from, to, level, pos, currency, MagicAmount.of(units), timing, consumer);
    }

    PlayerPowerService.Submission submit(
            final PlayerPowerService.Operation operation,
            final ServerPlayer from,
            final ServerPlayer to,
            final ServerLevel level,
            final BlockPos pos,
            final ResourceLocation currency,
            final MagicAmount amount,
            final PlayerPowerService.Timing timing,
            final PowerRequest.Consumer consumer) {
        // Manual jobs carry a null auto key, so finish and tryAuto never treat them as
        // auto-recharge.
        return submit(operation, from, to, level, pos, currency, amount, timing, consumer, null);
    }

    private PlayerPowerService.Submission submit(
            final PlayerPowerService.Operation operation,
            final ServerPlayer from,
            final ServerPlayer to,
            final ServerLevel level,
            final BlockPos pos,
            final ResourceLocation currency,
            final MagicAmount amount,
            final PlayerPowerService.Timing timing,
            final PowerRequest.Consumer consumer,
            final AutoKey automatic) {
        power.checkThread();
        // A submission made while PlayerEnergy reports itself busy is refused as REENTRANT rather
        // than nested into the running operation.
        if (power.busy()) {
            return submission(PlayerPowerService.Status.REENTRANT);
        }
        if (amount.isZero() || from != null && from == to) {
            return submission(PlayerPowerService.Status.INVALID_AMOUNT);
        }
        // Each given player must be the exact instance currently online, and the level must be the
        // exact instance PlayerEnergy holds for that dimension, so stale references are refused.
        if (from != null && power.online(from.getUUID()) != from
                || to != null && power.online(to.getUUID()) != to
                || level != null && power.level(level.dimension().location()) != level) {
            return submission(PlayerPowerService.Status.UNAVAILABLE);
        }
        // Instant timing has no speed. Otherwise an explicit per-tick rate wins, and a duration
        // spreads the amount evenly: 100 units over 40 ticks gives a speed of 5/2 per tick.
        final var speed = timing.isInstant()
                ? null
                : timing.perTick() == null ? amount.divide(MagicAmount.of(timing.ticks()))
                : timing.perTick();
        final var job = new Work(operation, currency, amount, speed, consumer,
                from == null ? null : new Endpoint(from), to == null ? null : new Endpoint(to),
                level == null ? null : level.dimension().location(), pos == null ? null : pos.immutable(),
                order++, automatic);
        // This first resolve runs before conversionRate is set, so it skips the rate pin and
        // checks only currency, endpoints, policy and nexus.
        final var check = resolve(job);
        if (check.status != PlayerPowerService.Status.SUCCESS) {
            return submission(check.status);
        }
        if (operation == PlayerPowerService.Operation.CONVERT) {
            // Pins the accepted rate. A converted total below one unit is refused, and an instant
            // conversion must produce whole units because it moves in a single tranche.
            job.conversionRate = power.rate(currency);
            final var output = amount.multiply(job.conversionRate);
            if (output.compareTo(MagicAmount.ONE) < 0 || timing.isInstant() && !output.isWhole()) {
                return submission(PlayerPowerService.Status.INVALID_AMOUNT);
            }
        }
        // Pins the nexus found now, so later resolves of a timed job must find the same one.
        if (check.node != null) {
            job.nexus = check.node.nexus().id();
            job.nexusChunk = BlockPos.containing(
                    check.node.nexus().x(), check.pos.getY(), check.node.nexus().z());
        }
        // Instant jobs move the full amount in one tranche that allows no partial fill, and are
        // never queued.
        if (timing.isInstant()) {
            final var tranche = tranche(job, check, amount, false);
            return new PlayerPowerService.Submission(
                    tranche.status, Optional.empty(), tranche.receipt);
        }
        if (active.size() >= MAX_ACTIVE) {
            return submission(PlayerPowerService.Status.UNAVAILABLE);
        }
        // The first tranche runs on the next tick, when elapsed becomes 1 and one tick's worth is
        // earned.
        job.nextTick = power.now() + 1;
        active.put(job.id, job);
        due.add(job);
        // The auto key is registered only once queueing succeeds, so a refused auto job leaves
        // tryAuto free to retry.
        if (automatic != null) {
            auto.put(automatic, job.id);
        }
        return new PlayerPowerService.Submission(
                PlayerPowerService.Status.RUNNING, Optional.of(job.id), Optional.empty());
    }

    private static PlayerPowerService.Submission submission(final PlayerPowerService.Status status) {
        return new PlayerPowerService.Submission(status, Optional.empty(), Optional.empty());
    }

    private record Resolved(
            PlayerPowerService.Status status,
            ServerLevel level,
            BlockPos pos,
            NexusSnapshot node) {
        Resolved(final PlayerPowerService.Status status) {
            this(status, null, null, null);
        }
    }

    /**
     * Absent endpoints pass. Otherwise the checks run in order: a missing player gives
     * DISCONNECTED, a dead one DIED, one outside the submission dimension MOVED, and an inactive
     * pool for the currency DORMANT.
     */
    private PlayerPowerService.Status validateEndpoint(
            final Endpoint endpoint, final ServerPlayer player, final ResourceLocation currency) {
        if (endpoint == null) {
            return PlayerPowerService.Status.SUCCESS;
        }
        if (player == null) {
            return PlayerPowerService.Status.DISCONNECTED;
        }
        if (!player.isAlive()) {
            return PlayerPowerService.Status.DIED;
        }
        if (!player.serverLevel().dimension().location().equals(endpoint.dimension())) {
            return PlayerPowerService.Status.MOVED;
        }
        return power.pool(endpoint.player(), currency).active()
                ? PlayerPowerService.Status.SUCCESS
                : PlayerPowerService.Status.DORMANT;
    }

    /**
     * Validates a job against the current world and policy, at submission and before every tick's
     * tranche; the first failing check decides the status. TRANSFER ends after the player and
     * distance checks, while the other operations also need loaded chunks and a nexus quote, which
     * are returned for tranche.
     */
    private Resolved resolve(final Work job) {
        final var rate = power.rate(job.currency);
        // A null rate means the currency is not registered.
        if (rate == null) {
            return new Resolved(PlayerPowerService.Status.UNKNOWN_CURRENCY);
        }
        if (!power.currencyActive(job.currency)) {
            return new Resolved(PlayerPowerService.Status.DORMANT);
        }
        if (job.conversionRate != null && !job.conversionRate.equals(rate)) {
            return new Resolved(PlayerPowerService.Status.POLICY);
        }
        final var first = job.first == null ? null : power.online(job.first.player());
        final var second = job.second == null ? null : power.online(job.second.player());
        var status = validateEndpoint(job.first, first, job.currency);
        if (status != PlayerPowerService.Status.SUCCESS) {
            return new Resolved(status);
        }
        status = validateEndpoint(job.second, second, job.currency);
        if (status != PlayerPowerService.Status.SUCCESS) {
            return new Resolved(status);
        }
        // Policy comes from the source player's rule, or from the rule for a null player when
        // there is no source.
        final var rule = power.rule(job.first == null ? null : job.first.player(), job.currency);
        final var limit = job.operation == PlayerPowerService.Operation.CONVERT
                ? rule.conversionLimit()
                : rule.transferLimit();
        // Instant jobs need a rule that allows instant moves; timed jobs must not exceed the
        // operation's limit, and a null limit means no cap.
        if (job.speed == null ? !rule.instant() : limit != null && job.speed.compareTo(limit) > 0) {
            return new Resolved(PlayerPowerService.Status.POLICY);
        }
        if (job.operation == PlayerPowerService.Operation.TRANSFER) {
            // Compares the level instances the two players are in now.
            final var sameDimension = first.serverLevel() == second.serverLevel();
            if ((rule.sameDimension() || rule.maxDistance() > 0) && !sameDimension) {
                return new Resolved(PlayerPowerService.Status.OUT_OF_RANGE);
            }
            // Compares squared distances, with the product taken in double; a limit of 16 passes
            // players up to 256 in squared distance.
            if (rule.maxDistance() > 0
                    && first.distanceToSqr(second) > (double) rule.maxDistance() * rule.maxDistance()) {
                return new Resolved(PlayerPowerService.Status.OUT_OF_RANGE);
            }
            return new Resolved(PlayerPowerService.Status.SUCCESS);
        }
        final var level = power.level(job.dimension);
        // A player source is measured where they stand now; without one, the fixed submission
        // position is used.
        final var pos = first == null ? job.position : first.blockPosition();
        // No quote is taken unless the position's chunk is loaded and, once a nexus is pinned, the
        // nexus chunk too.
        if (level == null || !level.hasChunkAt(pos) || job.nexusChunk != null
                && !level.hasChunkAt(job.nexusChunk)) {
            return new Resolved(PlayerPowerService.Status.UNAVAILABLE);
        }
        final var node = LeyLinesApi.forLevel(level).power().quoteAt(pos.getX(), pos.getY(), pos.getZ())
                .orElse(null);
        // No quote at first means no nexus in reach; once a nexus was pinned, it means the job
        // moved away from it.
        if (node == null) {
            return new Resolved(job.nexus == null
                    ? PlayerPowerService.Status.NO_NEXUS
                    : PlayerPowerService.Status.MOVED);
        }
        if (job.nexus != null && !job.nexus.equals(node.nexus().id())) {
            return new Resolved(PlayerPowerService.Status.MOVED);
        }
        return new Resolved(PlayerPowerService.Status.SUCCESS, level, pos, node);
    }

    /**
     * moved is in the job's unconverted measure and feeds Work.completed.
     */
    private record Tranche(
            PlayerPowerService.Status status,
            MagicAmount moved,
            Optional<PlayerPowerService.Receipt> receipt) {
        Tranche(final PlayerPowerService.Status status) {
            this(status, MagicAmount.ZERO, Optional.empty());
        }
    }

    /**
     * Moves up to amount for one job. funds is what the source can give and room what the target
     * can take, both in whole units, and the smaller one caps the move. With allowPartial, a
     * capped tranche still moves the available units but reports why it was capped, which makes
     * tick finish the job; without it, a capped tranche moves nothing.
     */
    private Tranche tranche(
            final Work job,
            final Resolved resolved,
            MagicAmount amount,
            final boolean allowPartial) {
        final var node = resolved.node;
        final var account = node == null ? null : node.account();
        final var currency = job.currency;
        final var rate = power.rate(currency);
        final UUID source = job.first == null ? null : job.first.player();
        final long funds;
        final long room;
        switch (job.operation) {
            case WITHDRAW -> {
                // Withdraw weighs the account's holding of this currency against the player's free
                // room.
                funds = account.currency(currency);
                room = power.room(source, currency);
            }
            case DEPOSIT -> {
                // Deposit weighs the player's balance against the account's free capacity
                // converted at the rate, bounded by what the account's currency count can still
                // hold as a long. Capacity 100, total 90 and rate 2 give a room of 20, and a full
                // account gives 0.
                funds = power.pool(source, currency).balance();
                final var capacity = MagicAmount.of(account.capacity());
                room = capacity.compareTo(account.total()) <= 0
                        ? 0
                        : floor(capacity.subtract(account.total()).multiply(rate),
                        Long.MAX_VALUE - account.currency(currency));
            }
            case TRANSFER -> {
                // Transfer weighs the source balance against the recipient's room.
                funds = power.pool(source, currency).balance();
                room = power.room(job.second.player(), currency);
            }
            case CONVERT -> {
                // Convert weighs raw account power at the current rate, saturated at
                // Long.MAX_VALUE, against how far the account's currency count can still grow.
                funds = floor(account.raw().multiply(rate), Long.MAX_VALUE);
                room = Long.MAX_VALUE - account.currency(currency);
                // From here on the amount is measured in converted units.
                amount = amount.multiply(rate);
            }
            default -> throw new IllegalStateException("Unexpected energy operation " + job.operation);
        }
        final long available = Math.min(funds, room);
        // amount may be fractional here; it counts as capped only when it exceeds the whole units
        // available.
        final boolean capped = amount.compareTo(MagicAmount.of(available)) > 0;
        // When capped, the status is INSUFFICIENT_POWER if funds were the limit (funds not above
        // room), otherwise CAPACITY.
        var status = capped
                ? funds <= room
                ? PlayerPowerService.Status.INSUFFICIENT_POWER
                : PlayerPowerService.Status.CAPACITY
                : PlayerPowerService.Status.SUCCESS;
        // A conversion whose funds sit at the saturation value while room is smaller is limited by
        // the long range of the currency count, and is reported as OVERFLOW instead of CAPACITY.
        if (job.operation == PlayerPowerService.Operation.CONVERT && capped
                && funds == Long.MAX_VALUE
                && room < Long.MAX_VALUE) {
            status = PlayerPowerService.Status.OVERFLOW;
        }
        if (capped && (!allowPartial || available == 0)) {
            return new Tranche(status);
        }
        // Uncapped, the amount is taken as an exact long; for timed jobs, earned keeps its
        // converted value whole.
        final long units = capped ? available : amount.wholeLongExact();
        // For conversions the units are converted units, so the raw power spent is units divided
        // by the rate: 9 units at rate 2 spend 9/2.
        final var actual = job.operation == PlayerPowerService.Operation.CONVERT
                ? MagicAmount.of(units).divide(rate)
                : MagicAmount.of(units);
        // Deposit and transfer move whole units, while withdraw and convert pass the amount in job
        // measure to useNode.
        final var outcome = switch (job.operation) {
            case WITHDRAW, CONVERT -> power.useNode(job.operation, source, resolved.level, resolved.pos,
                    node, currency, actual, job.consumer);
            case DEPOSIT -> power.deposit(source,
                    GlobalPos.of(resolved.level.dimension(), resolved.pos), node, currency, units,
                    job.consumer);
            case TRANSFER -> power.movePlayers(source, job.second.player(), currency, units,
                    job.consumer);
            default -> throw new IllegalStateException("Unexpected energy operation " + job.operation);
        };
        // A failed move reports its own status and counts nothing as moved.
        if (!outcome.succeeded()) {
            return new Tranche(outcome.status());
        }
        return new Tranche(status, actual, outcome.receipt());
    }

    /**
     * Caps at limit, then rounds down: 7/2 with limit 10 gives 3, and anything above the limit
     * gives the limit.
     */
    static long floor(final MagicAmount amount, final long limit) {
        return amount.min(MagicAmount.of(limit)).floorLongExact();
    }

    /**
     * Gives the cumulative amount a timed job may have moved after elapsed processed ticks,
     * rounded down so its value in units is whole. Speed times elapsed, capped at total, is scaled
     * to units, cut to an integer and scaled back. With speed 3/2, elapsed 3 and total 10 the raw
     * value is 9/2: rate 1 yields 4, and rate 2 gives 9 units and so 9/2.
     */
    static MagicAmount earned(
            final MagicAmount total, final MagicAmount speed, final long elapsed,
            final MagicAmount unitsPerAmount) {
        final var output = speed.multiply(MagicAmount.of(elapsed)).min(total).multiply(unitsPerAmount);
        return new MagicAmount(output.numerator().divide(output.denominator()), BigInteger.ONE)
                .divide(unitsPerAmount);
    }

    void tick(final List<ServerPlayer> online) {
        final var now = power.now();
        // Handles at most TICK_BUDGET jobs whose due tick has come, earliest first; jobs requeued
        // in this pass are due at now + 1, so the loop does not pick them up again.
        for (var budget = 0; budget < TICK_BUDGET && !due.isEmpty() && due.first().nextTick <= now; budget++) {
            final var job = due.pollFirst();
            final var result = resolve(job);
            if (result.status != PlayerPowerService.Status.SUCCESS) {
                finish(job, result.status);
                continue;
            }
            // Non-conversions count one unit per unit of amount.
            final var rate = job.conversionRate == null ? MagicAmount.ONE : job.conversionRate;
            final var elapsed = ++job.elapsed;
            final var entitled = earned(job.total, job.speed, elapsed, rate);
            // Sends only the gap between what the schedule allows by now and what was already
            // moved, so a fraction rounded away on one tick is sent on a later tick.
            final var remaining = entitled.subtract(job.completed);
            if (!remaining.isZero()) {
                final var moved = tranche(job, result, remaining, true);
                job.completed = job.completed.add(moved.moved);
                // A partial fill or a failure ends the job, after the partial amount has been
                // recorded.
                if (moved.status != PlayerPowerService.Status.SUCCESS) {
                    finish(job, moved.status);
                    continue;
                }
            }
            // Completion follows the schedule: once speed times elapsed reaches total, the job
            // ends as SUCCESS.
            if (job.speed.multiply(MagicAmount.of(elapsed)).compareTo(job.total) >= 0) {
                finish(job, PlayerPowerService.Status.SUCCESS);
            } else {
                job.nextTick = now + 1;
                due.add(job);
            }
        }
        // The auto-recharge scan runs on game ticks divisible by 20, whatever the job budget did.
        if (now % 20 == 0) {
            for (final var player : online) {
                tryAuto(player);
            }
        }
    }

    /**
     * Starts one timed withdrawal for each currency whose pool is active, has an auto rate and has
     * free room, unless an auto job for that player and currency is already running. The TreeMap
     * visits currencies in sorted order. The amount is the room at this moment, drawn from the
     * nexus at the player's position, and refused submissions are simply retried on a later scan.
     */
    private void tryAuto(final ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        final var snapshot = power.inspect(player.getUUID());
        for (var entry : new TreeMap<>(snapshot.pools()).entrySet()) {
            final var currency = entry.getKey();
            final var pool = entry.getValue();
            final var speed = pool.settings().autoRate();
            final var room = power.room(player.getUUID(), currency);
            final var key = new AutoKey(player.getUUID(), currency);
            if (pool.active() && speed != null && room > 0 && !auto.containsKey(key)) {
                submit(PlayerPowerService.Operation.WITHDRAW, player, null, player.serverLevel(),
                        player.blockPosition(), currency, MagicAmount.of(room),
                        PlayerPowerService.Timing.rate(speed), AUTO, key);
            }
        }
    }

    /**
     * Running jobs report RUNNING; otherwise the finished history answers, and reports evicted
     * past FINISHED_HISTORY are gone.
     */
    Optional<PlayerPowerService.Job> read(final UUID id) {
        final var running = active.get(id);
        return Optional.ofNullable(running == null
                ? finished.get(id)
                : running.view(PlayerPowerService.Status.RUNNING));
    }

    /**
     * Only running jobs can be cancelled; finished or unknown ids return false.
     */
    boolean cancel(final UUID id, final PlayerPowerService.Status status) {
        final var job = active.get(id);
        if (job == null) {
            return false;
        }
        finish(job, status);
        return true;
    }

    void stopFor(final UUID player, final PlayerPowerService.Status status) {
        // Iterates a copy because finish removes entries from active.
        for (var job : List.copyOf(active.values())) {
            if (job.first != null && job.first.player().equals(player)
                    || job.second != null && job.second.player().equals(player)) {
                finish(job, status);
            }
        }
    }

    /**
     * Ends every running job as RELOADED, so no job keeps running under the limits it was admitted
     * with.
     */
    void policyChanged() {
        for (var job : List.copyOf(active.values())) {
            finish(job, PlayerPowerService.Status.RELOADED);
        }
    }

    /**
     * Drops the job from active, due and the auto index, records its report and notifies
     * PlayerEnergy; cancel, stopFor, policyChanged and tick all end jobs through here.
     */
    private void finish(final Work job, final PlayerPowerService.Status status) {
        active.remove(job.id);
        due.remove(job);
        if (job.automatic != null) {
            auto.remove(job.automatic);
        }
        final var report = job.view(status);
        // The history is insertion-ordered, so the first key is the oldest report.
        if (finished.size() == FINISHED_HISTORY) {
            finished.remove(finished.keySet().iterator().next());
        }
        finished.put(job.id, report);
        power.jobFinished(report);
    }
}
