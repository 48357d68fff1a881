// Stand-in for the host's EntityType, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F)
        .clientTrackingRange(32).build("minecraft:player");
    private final float width, height;
    private final String id;

    private EntityType(Builder<T> builder, String id) {
        width = builder.width;
        height = builder.height;
        this.id = id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    @Override
    public String toString() { return id; }

    public static final class Builder<T extends Entity> {
        private float width = 0.6F, height = 1.8F;

        /** Entities are made by their own constructors here; the factory is not kept. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>();
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Tracking, summoning and saving are not modelled: every entity is seen, none is summoned or saved. */
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public Builder<T> noSummon() { return this; }

        public Builder<T> noSave() { return this; }

        public EntityType<T> build(String id) { return new EntityType<>(this, id); }
    }
}
