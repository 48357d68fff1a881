/*
 * Immutable request for a CONVERT, SPEND or RETURN_TO_RAW operation on one currency at block
 * coordinates x, y, z, naming the consumer that asks for it. Every reference component is
 * null-checked on construction. The coordinates are plain ints and are not checked.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record PowerRequest(int x, int y, int z, PowerRequest.Operation operation, ResourceLocation currency,
                           MagicAmount amount, PowerRequest.Consumer consumer) {
    public PowerRequest {
        Objects.requireNonNull(operation);
        Objects.requireNonNull(currency);
        Objects.requireNonNull(amount);
        Objects.requireNonNull(consumer);
    }

    public enum Operation {
        CONVERT,
        SPEND,
        RETURN_TO_RAW
    }

    /**
     * Identifies the requesting consumer by id, with an optional actor UUID that must be an
     * Optional, never null.
     */
    public record Consumer(ResourceLocation id, Optional<UUID> actor) {
        public Consumer {
            Objects.requireNonNull(id);
            Objects.requireNonNull(actor);
        }

        /**
         * Convenience form with no actor; passes Optional.empty() so the null check still holds.
         */
        public Consumer(ResourceLocation id) { this(id, Optional.empty()); }
    }
}
