// Stand-in for the host's ItemStack, written for this project.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR);
    private final Item item;

    public ItemStack(ItemLike item) {
        this.item = item.asItem();
    }

    public Item getItem() { return item; }

    /**
     * With no count kept, only air is empty, unlike Minecraft's zero-count stacks.
     */
    public boolean isEmpty() { return item == Items.AIR; }

    public boolean is(Item other) { return item == other; }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(item)); }
}
