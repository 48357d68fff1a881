/*
 * Plan for moving from one set of currency rates to another at a given revision, holding the
 * affected nexus accounts by id. Each map is copied with Map.copyOf, so the plan is immutable,
 * rejects null keys and values, and later changes to the caller's maps do not reach it.
 */
package zone.moddev.mc.skysleylines.api;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record RateMigration(long revision, Map<ResourceLocation, MagicAmount> oldRates,
                            Map<ResourceLocation, MagicAmount> newRates,
                            Map<NexusId, AccountSnapshot> accounts) {
    public RateMigration {
        oldRates = Map.copyOf(oldRates);
        newRates = Map.copyOf(newRates);
        accounts = Map.copyOf(accounts);
    }
}
