// Stand-in for the host's Item, written for this project.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public Item(Properties properties) {}

    @Override
    public Item asItem() { return this; }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public static class Properties {
        /**
         * The size is dropped; in Minecraft it sets the item's maximum stack size.
         */
        public Properties stacksTo(int size) { return this; }
    }

    /** What a tooltip may consult; the stand-in offers nothing. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
