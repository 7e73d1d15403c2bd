// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A duration in ticks: a number with an optional unit (any other is refused), t (ticks), s (seconds, 20 ticks) or d (days, 24000 ticks). */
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
        int unitStart = reader.getCursor();
        int scale = switch (reader.readUnquotedString()) {
            case "", "t" -> 1;
            case "s" -> 20;
            case "d" -> 24000;
            default -> {
                reader.setCursor(unitStart);
                throw new SimpleCommandExceptionType(new LiteralMessage("Invalid unit")).createWithContext(reader);
            }
        };
        int ticks = Math.round(amount * scale);
        if (ticks < minimum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Tick count must not be less than " + minimum
                    + ", found " + ticks)).createWithContext(reader);
        }
        return ticks;
    }
}
