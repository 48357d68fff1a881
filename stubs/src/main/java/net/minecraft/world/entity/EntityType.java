// Stand-in for the host's EntityType, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F)
        .clientTrackingRange(32).build("minecraft:player");
    private final EntityFactory<T> factory;
    private final float width, height;
    private final int trackingRange;
    private final boolean summon, save;
    private final String id;

    private EntityType(Builder<T> builder, String id) {
        factory = builder.factory;
        width = builder.width;
        height = builder.height;
        trackingRange = builder.trackingRange;
        summon = builder.summon;
        save = builder.save;
        this.id = id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public T create(Level level) { return factory.create(this, level); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    /** In chunks. */
    public int clientTrackingRange() { return trackingRange; }

    public boolean canSummon() { return summon; }

    public boolean canSerialize() { return save; }

    @Override
    public String toString() { return id; }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;
        private int trackingRange = 5;
        private boolean summon = true, save = true;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            trackingRange = chunks;
            return this;
        }

        public Builder<T> noSummon() {
            summon = false;
            return this;
        }

        public Builder<T> noSave() {
            save = false;
            return this;
        }

        public EntityType<T> build(String id) { return new EntityType<>(this, id); }
    }
}
