/*
 * On use, the server samples the field at the player's block, shows a one-line action-bar message,
 * and starts a 20-tick cooldown. The message covers, in priority order: an inactive field; the
 * nexus reserve level where power can be drawn; the compass direction to the nearest nexus; a line
 * heading or direction; or quiet. strength and direction are public helpers that map a value or a
 * vector to translation keys.
 */
package zone.moddev.mc.skysleylines.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.api.LeySample;
import zone.moddev.mc.skysleylines.api.LineReading;
import zone.moddev.mc.skysleylines.api.Nexus;
import zone.moddev.mc.skysleylines.api.NexusSnapshot;

/** Dowsing rods that report the ley finding for the block underfoot. */
public final class DowsingRods extends Item {
    public DowsingRods(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.skysleylines.dowsing_hands")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.skysleylines.dowsing_motion")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.skysleylines.dowsing_reading")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server builds feedback; the client just returns success. A use during cooldown
        // does nothing and does not restart the cooldown.
        if (level instanceof ServerLevel server && !player.getCooldowns().isOnCooldown(this)) {
            LeyLinesApi.Context context = LeyLinesApi.forLevel(server);
            BlockPos pos = player.blockPosition();
            LeySample sample = context.field().sample(pos.getX(), pos.getY(), pos.getZ());
            Component feedback;
            if (!sample.active()) {
                feedback = Component.translatable("message.skysleylines.inactive");
            } else if (sample.canDrawPower()) {
                // Where canDrawPower holds, a quote is required; if quoteAt is empty, orElseThrow
                // raises NoSuchElementException.
                NexusSnapshot node = context.power().quoteAt(pos.getX(), pos.getY(), pos.getZ()).orElseThrow();
                // A fraction of exactly 0 is empty, below 0.25 is low, below 0.75 is recovering,
                // and anything else is full. For example, a total of 300 with a capacity of 1000
                // gives 0.3, which is recovering. A NaN or infinite fraction falls through to
                // full.
                double fraction = node.account().total().doubleValue() / node.capacity();
                String reserve = fraction == 0D ? "empty"
                        : fraction < 0.25D ? "low"
                        : fraction < 0.75D ? "recovering" : "full";
                feedback = Component.translatable("message.skysleylines.nexus",
                        strength(sample.naturalStrength()),
                        Component.translatable("reserve.skysleylines." + reserve));
            } else {
                // Both searches run before either is used, and a nexus found with the 512 argument
                // takes priority over any line.
                Optional<Nexus> nexus = context.field().nearestNexus(pos.getX(), pos.getZ(), 512);
                Optional<LineReading> line = context.field().nearestLine(pos.getX(), pos.getZ(), 256);
                if (nexus.isPresent()) {
                    Nexus n = nexus.get();
                    feedback = Component.translatable("message.skysleylines.nexus_direction",
                            direction(n.x() - player.getX(), n.z() - player.getZ()),
                            strength(sample.naturalStrength()));
                } else if (line.isPresent()) {
                    LineReading l = line.get();
                    // Inside the profile's line width, the message names both directions along the
                    // line; outside it, it names the direction from the player to the nearest line
                    // point.
                    feedback = l.distance() < context.profile().lineWidth()
                            ? Component.translatable("message.skysleylines.line_heading",
                            direction(l.headingX(), l.headingZ()),
                            direction(-l.headingX(), -l.headingZ()),
                            strength(sample.naturalStrength()))
                            : Component.translatable("message.skysleylines.line_direction",
                            direction(l.x() - player.getX(), l.z() - player.getZ()),
                            strength(sample.naturalStrength()));
                } else {
                    feedback = Component.translatable("message.skysleylines.quiet");
                }
            }
            player.displayClientMessage(feedback, true);
            // The cooldown is added for every server reading, including quiet and inactive ones,
            // so repeated clicks give at most one reading per 20 ticks.
            player.getCooldowns().addCooldown(this, 20);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Below 0.05 is faint, below 0.3 weak, below 0.65 moderate, and otherwise strong; for example,
     * 0.4 is moderate.
     */
    public static Component strength(double value) {
        return Component.translatable("strength.skysleylines." + (value < 0.05D ? "faint"
                : value < 0.3D ? "weak" : value < 0.65D ? "moderate" : "strong"));
    }

    public static Component direction(double dx, double dz) {
        // atan2(dx, -dz) measures the angle clockwise from north (-z). Scaling by 4/pi and
        // rounding picks one of eight 45-degree sectors, and floorMod folds -4..4 into 0..7. For
        // example, dx=1 and dz=0 give pi/2, which scales to 2, east; dx=0 and dz=1 give pi, which
        // scales to 4, south.
        int index = Math.floorMod((int) StrictMath.round(StrictMath.atan2(dx, -dz) * 4D / Math.PI), 8);
        return Component.translatable("direction.skysleylines." + new String[]{
                "north", "north_east", "east", "south_east",
                "south", "south_west", "west", "north_west"}[index]);
    }
}
