// Stand-in for the host's BlockPosArgument, written for this project.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Three block coordinates, each a whole number or ~ with an optional offset from the source. */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public record Coordinates(double[] values, boolean[] relative) {
        BlockPos resolve(Vec3 origin) {
            double[] base = {origin.x, origin.y, origin.z};
            int[] result = new int[3];
            for (int axis = 0; axis < 3; axis++)
                result[axis] = relative[axis] ? Mth.floor(base[axis] + values[axis]) : (int) values[axis];
            return new BlockPos(result[0], result[1], result[2]);
        }
    }

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ')
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates) at position " + reader.getCursor());
                reader.skip();
            }
            int start = reader.getCursor();
            String word = reader.readWord();
            try {
                relative[axis] = word.startsWith("~");
                // Local ^ coordinates, which the real argument accepts, fail here as non-numbers.
                values[axis] = relative[axis] ? word.length() == 1 ? 0 : Double.parseDouble(word.substring(1)) : Integer.parseInt(word);
            } catch (NumberFormatException invalid) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Expected integer at position " + start + ": " + reader.getString());
            }
        }
        return new Coordinates(values, relative);
    }
}
