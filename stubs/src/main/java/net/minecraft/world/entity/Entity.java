// Stand-in for the host's Entity, written for this project.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private final int id = nextId++;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private boolean removed;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        defineSynchedData(new SynchedEntityData.Builder(this));
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void tick() { tickCount++; }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Vec3 position() { return position; }

    public void setPos(Vec3 position) { this.position = position; }

    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public int getBlockX() { return Mth.floor(position.x); }

    public int getBlockZ() { return Mth.floor(position.z); }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /**
     * The partial tick is ignored and the current yaw returned; Minecraft interpolates from the
     * previous tick's yaw unless the partial tick is 1.
     */
    public float getViewYRot(float partialTick) { return yRot; }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
            position.x + half, position.y + type.getHeight(), position.z + half);
    }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position); }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    public boolean isAlive() { return !removed; }

    public boolean isSpectator() { return false; }

    /**
     * Always false in this stub, while Minecraft reads the entity's invisible flag.
     */
    public boolean isInvisible() { return false; }
}
