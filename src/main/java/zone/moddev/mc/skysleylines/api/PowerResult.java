/*
 * Outcome of a PowerRequest: a status plus a receipt. The failed and committed factories keep the
 * rule that a receipt comes with SUCCESS and with no other status. A receipt stores the request
 * together with the nexus account snapshots from before and after it.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Optional;

public record PowerResult(PowerResult.Status status, Optional<PowerResult.Receipt> receipt) {
    public boolean succeeded() { return status == Status.SUCCESS; }

    public static PowerResult failed(Status status) {
        // Refuses SUCCESS so that a success is always built through committed with its receipt.
        if (status == Status.SUCCESS) throw new IllegalArgumentException("Missing success receipt");
        return new PowerResult(status, Optional.empty());
    }

    public static PowerResult committed(Receipt receipt) {
        return new PowerResult(Status.SUCCESS, Optional.of(receipt));
    }

    public enum Status {
        SUCCESS,
        NO_NEXUS,
        INVALID_AMOUNT,
        UNKNOWN_CURRENCY,
        INACTIVE_CURRENCY,
        INSUFFICIENT_RAW,
        INSUFFICIENT_CURRENCY,
        NON_INTEGRAL_OUTPUT,
        OVERFLOW,
        CANCELLED,
        REENTRANT,
        CHECK_FAILED
    }

    /**
     * The revision and the before and after snapshots let a caller compare the nexus account
     * across the change.
     */
    public record Receipt(long revision, NexusId nexus, PowerRequest request,
                          AccountSnapshot before, AccountSnapshot after) {}
}
