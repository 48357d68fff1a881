// Stand-in for the host's LivingEntity, written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Two hands and a life; once dead, deathTime counts the ticks since death. */
public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    private float health = 20F;
    public int deathTime;
    public float yBodyRot, yBodyRotO;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yBodyRot = getYRot();
        if (health <= 0F) deathTime++;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffhandItem() { return offHand; }

    /**
     * Always false here; Minecraft reports whether an item is in use.
     */
    public boolean isUsingItem() { return false; }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public float getHealth() { return health; }

    /**
     * Stored as given; Minecraft clamps health between zero and the entity's maximum health.
     */
    public void setHealth(float health) { this.health = health; }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0F; }
}
