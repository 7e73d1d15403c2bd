// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A duration in ticks: a number with an optional unit, t (ticks), s (seconds, 20 ticks) or d (days, 24000 ticks). */
public class TimeArgument implements ArgumentType<Integer> {
    private final int minimum;

    private TimeArgument(int minimum) {
        this.minimum = minimum;
    }

    public static TimeArgument time(int minimum) {
        return new TimeArgument(minimum);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float amount = reader.readFloat();
        int scale = 1;
        if (reader.canRead()) {
            switch (reader.peek()) {
                case 't' -> reader.skip();
                case 's' -> {
                    scale = 20;
                    reader.skip();
                }
                case 'd' -> {
                    scale = 24000;
                    reader.skip();
                }
                default -> {
                }
            }
        }
        int ticks = Math.round(amount * scale);
        if (ticks < minimum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Tick count must not be less than " + minimum
                    + ", found " + ticks)).createWithContext(reader);
        }
        return ticks;
    }
}
