/*
 * Nexus power operations for a level, with every request going through transact. The default
 * helpers build a PowerRequest for the matching operation and wrap whole unit counts with
 * MagicAmount.of.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface NexusPowerService {

    Optional<NexusSnapshot> quoteAt(int x, int y, int z);

    Map<ResourceLocation, MagicAmount> rates();

    PowerResult transact(PowerRequest request);

    default PowerResult convertAt(int x, int y, int z, ResourceLocation currency,
                                  MagicAmount raw, PowerRequest.Consumer consumer) {
        // The raw amount is passed on unchecked, so transact must handle any validation.
        return transact(new PowerRequest(x, y, z,
                PowerRequest.Operation.CONVERT, currency, raw, consumer));
    }

    default PowerResult spendAt(int x, int y, int z, ResourceLocation currency,
                                long units, PowerRequest.Consumer consumer) {
        // A zero or negative count fails with INVALID_AMOUNT before transact is called, so no
        // request is built.
        if (units <= 0L)
            return PowerResult.failed(PowerResult.Status.INVALID_AMOUNT);
        return transact(new PowerRequest(x, y, z,
                PowerRequest.Operation.SPEND, currency, MagicAmount.of(units), consumer));
    }

    default PowerResult returnToRawAt(int x, int y, int z, ResourceLocation currency,
                                      long units, PowerRequest.Consumer consumer) {
        // Rejects the count the same way spendAt does.
        if (units <= 0L)
            return PowerResult.failed(PowerResult.Status.INVALID_AMOUNT);
        return transact(new PowerRequest(x, y, z,
                PowerRequest.Operation.RETURN_TO_RAW, currency,
                MagicAmount.of(units), consumer));
    }
}
