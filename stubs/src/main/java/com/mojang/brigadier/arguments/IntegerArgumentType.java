// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Integer argument within bounds. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String bound = result < minimum ? "must not be less than " + minimum : "must not be more than " + maximum;
            // The exception type is null, where Brigadier raises its built-in integerTooLow or
            // integerTooHigh type.
            throw new CommandSyntaxException(null, new LiteralMessage("Integer " + bound + ", found " + result),
                    reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        // Both bounds are always printed here, whereas Brigadier prints integer(), integer(min) or
        // integer(min, max).
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
