/*
 * Server-side token for a dropped energy projection. On each server tick it asks PlayerEnergy
 * whether its drop id still matches this entity and discards itself if not. Every five game ticks
 * it offers the drop to live, non-spectating players touching it. Nothing is synced or saved, and
 * only orbs made through the package constructor have a drop id.
 */
package zone.moddev.mc.skysleylines.server;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import zone.moddev.mc.skysleylines.SkysLeyLines;

public final class EnergyOrb extends Entity {
    private UUID drop;
    private long nextPickup;

    public EnergyOrb(final EntityType<? extends EnergyOrb> type, final Level level) {
        super(type, level);
    }

    EnergyOrb(final ServerLevel level, final UUID drop, final Vec3 position) {
        this(SkysLeyLines.ENERGY_ORB.get(), level);
        this.drop = drop;
        setPos(position);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
    }

    @Override
    public void tick() {
        super.tick();
        // On the client only the base entity tick runs.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        final var energy = LeyServerContext.playerEnergy(level.getServer());
        if (!energy.validProjection(drop, this)) {
            discard();
            return;
        }
        // nextPickup starts at zero, so the first scan happens on the first tick that passes the
        // validity check.
        if (level.getGameTime() < nextPickup) {
            return;
        }
        nextPickup = level.getGameTime() + 5;
        // The orb's box is grown by one block on each side, and the loop stops as soon as a pickup
        // has removed the orb.
        for (var player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(1),
                candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            energy.pickup(drop, player);
            if (isRemoved()) {
                return;
            }
        }
    }
}
