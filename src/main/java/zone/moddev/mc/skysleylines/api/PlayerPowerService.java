/*
 * Contract for per-player, per-currency power pools. Snapshots read pool state. Configuration,
 * balance setting, adjustment and spending return a Result at once. Withdrawals, deposits,
 * transfers and nexus conversions take a Timing and return a Submission, which can name a Job that
 * job() looks up and cancel() stops by id. The nested records validate their own arguments in
 * compact constructors.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface PlayerPowerService {
    Snapshot inspect(UUID player);

    /**
     * The four methods from here return a Result directly and take a UUID, so they do not need the
     * player to be an online ServerPlayer.
     */
    Result configure(UUID player, ResourceLocation currency, Settings settings, PowerRequest.Consumer consumer);

    Result setBalance(UUID player, ResourceLocation currency, long target, PowerRequest.Consumer consumer);

    Result adjust(UUID player, ResourceLocation currency, long delta, PowerRequest.Consumer consumer);

    Result spend(UUID player, ResourceLocation currency, long amount, PowerRequest.Consumer consumer);

    /**
     * The timed operations return a Submission whose optional job id and receipt let a caller
     * follow work that does not finish at once.
     */
    Submission withdraw(ServerPlayer player, ResourceLocation currency, long amount, Timing timing, PowerRequest.Consumer consumer);

    Submission deposit(ServerPlayer player, ResourceLocation currency, long amount, Timing timing, PowerRequest.Consumer consumer);

    Submission transfer(ServerPlayer from, ServerPlayer to, ResourceLocation currency, long amount, Timing timing, PowerRequest.Consumer consumer);

    Submission convert(ServerLevel level, BlockPos nexus, ResourceLocation currency, MagicAmount amount, Timing timing, PowerRequest.Consumer consumer);

    Optional<Job> job(UUID id);
    boolean cancel(UUID id);

    enum Operation { WITHDRAW, DEPOSIT, TRANSFER, CONVERT, CONFIGURE, ADJUST, SPEND, DEATH, PICKUP }
    enum Status {
        SUCCESS, RUNNING, CANCELLED, CHECK_FAILED, REENTRANT, UNKNOWN_CURRENCY, DORMANT,
        INVALID_AMOUNT, NO_NEXUS, INSUFFICIENT_POWER, CAPACITY, OUT_OF_RANGE, UNAVAILABLE,
        POLICY, OVERFLOW, STORAGE_FAILED, EXPIRED, MOVED, DISCONNECTED, DIED, RELOADED
    }
    enum DeathMode { DROP, KEEP, LOSE }

    /**
     * Per-currency rules covering timing, rate limits, distance, dimension, death handling and the
     * lifetime of drops.
     */
    record CurrencyPolicy(boolean instant, MagicAmount transferRateLimit, MagicAmount conversionRateLimit,
                          boolean sameDimension, int maxDistance, DeathMode death,
                          boolean honorKeepInventory, boolean ownerOnly, int dropLifetime) {
        /**
         * Instant, no rate limits, no same-dimension or distance rule, drops on death, honours
         * keep-inventory and uses a drop lifetime of 6000.
         */
        public static final CurrencyPolicy DEFAULT = new CurrencyPolicy(true, null, null, false, 0, DeathMode.DROP, true, false, 6000);
        /**
         * A null rate limit passes but a zero one is rejected; maxDistance must lie in 0..60000000
         * and dropLifetime in 1..1728000, and death must be non-null.
         */
        public CurrencyPolicy {
            Objects.requireNonNull(death);
            if (transferRateLimit != null && transferRateLimit.isZero()
                    || conversionRateLimit != null && conversionRateLimit.isZero()
                    || maxDistance < 0
                    || maxDistance > 60000000
                    || dropLifetime < 1
                    || dropLifetime > 1728000)
                throw new IllegalArgumentException("Invalid currency policy");
        }
    }

    /**
     * Capacity must be non-negative; autoRate may be null but never zero.
     */
    record Settings(boolean enabled, long capacity, MagicAmount autoRate) {
        public Settings { if (capacity < 0 || autoRate != null && autoRate.isZero()) throw new IllegalArgumentException("Invalid pool settings"); }
    }

    record Pool(long balance, Settings settings, boolean active) {}
    record Snapshot(UUID player, Map<ResourceLocation, Pool> pools) {
        /**
         * Map.copyOf makes an immutable copy and rejects null keys or values, so a snapshot cannot
         * change after it is built.
         */
        public Snapshot { pools = Map.copyOf(pools); }
    }

    record Change(UUID player, Pool before, Pool after) {}
    record Receipt(Operation operation, ResourceLocation currency, MagicAmount amount, PowerRequest.Consumer consumer,
                   Optional<NexusId> nexus, Optional<UUID> drop, Map<UUID, Change> changes,
                   Optional<AccountSnapshot> nexusBefore, Optional<AccountSnapshot> nexusAfter,
                   Optional<GlobalPos> anchor) {
        /**
         * Copied the same way, so the per-player changes in a receipt are fixed once it is
         * created.
         */
        public Receipt { changes = Map.copyOf(changes); }
    }

    record Result(Status status, Optional<Receipt> receipt) {
        public boolean succeeded() { return status == Status.SUCCESS; }
        /**
         * Builds a result with an empty receipt; committed is the factory that pairs SUCCESS with
         * a receipt.
         */
        public static Result of(Status status) { return new Result(status, Optional.empty()); }
        public static Result committed(Receipt receipt) { return new Result(Status.SUCCESS, Optional.of(receipt)); }
    }

    /**
     * Three accepted shapes: instant (0, null), a duration (ticks > 0, null) or a rate (0,
     * non-zero perTick).
     */
    record Timing(int ticks, MagicAmount perTick) {
        /**
         * Any perTick combined with non-zero ticks fails, e.g. new Timing(20, x) throws, as do
         * negative ticks or a zero perTick.
         */
        public Timing { if (ticks < 0 || perTick != null && (ticks != 0 || perTick.isZero())) throw new IllegalArgumentException("Invalid energy timing"); }
        public static Timing instant() { return new Timing(0, null); }
        public static Timing duration(int ticks) { if (ticks <= 0) throw new IllegalArgumentException("Duration must be positive"); return new Timing(ticks, null); }
        public static Timing rate(MagicAmount perTick) { return new Timing(0, Objects.requireNonNull(perTick)); }
        /**
         * A rate timing also has ticks == 0 but is not instant, because its perTick is set.
         */
        public boolean isInstant() { return ticks == 0 && perTick == null; }
    }

    /**
     * Tracks progress as completed against total, with the current status.
     */
    record Job(UUID id, Operation operation, ResourceLocation currency, MagicAmount total,
               MagicAmount completed, Status status, PowerRequest.Consumer consumer) {}

    record Submission(Status status, Optional<UUID> jobId, Optional<Receipt> receipt) {}
}
