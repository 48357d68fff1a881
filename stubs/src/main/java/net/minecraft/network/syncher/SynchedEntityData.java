// Stand-in for the host's SynchedEntityData, written for this project.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

public final class SynchedEntityData {
    private SynchedEntityData() {}

    /** Collects an entity's synced fields; the stand-in syncs none. */
    public static final class Builder {
        public Builder(Entity entity) {}
    }
}
