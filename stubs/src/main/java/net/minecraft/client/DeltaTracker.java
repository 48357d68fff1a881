// Stand-in for the host's DeltaTracker, written for this project.
package net.minecraft.client;

public record DeltaTracker(float partialTick) {
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }
}
