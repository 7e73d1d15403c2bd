// Stand-in for the host (com.mojang.brigadier): the members the mods call; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Float argument within bounds. */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String bound = result < minimum ? "must not be less than " + minimum : "must not be more than " + maximum;
            // The exception type is null, where Brigadier raises its built-in floatTooLow or
            // floatTooHigh type.
            throw new CommandSyntaxException(null, new LiteralMessage("Float " + bound + ", found " + result),
                    reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        // Both bounds are always printed here, whereas Brigadier prints float(), float(min) or
        // float(min, max).
        return "floatArg(" + minimum + ", " + maximum + ")";
    }
}
