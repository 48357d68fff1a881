// Stand-in for Brigadier's LongArgumentType, written for this project.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum, maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long minimum) { return new LongArgumentType(minimum, Long.MAX_VALUE); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        long value = reader.readLong();
        // Brigadier puts the cursor back at the number's start before throwing; here it stays
        // after it.
        if (value < minimum) throw new CommandSyntaxException("Long must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw new CommandSyntaxException("Long must not be more than " + maximum + ", found " + value);
        return value;
    }
}
