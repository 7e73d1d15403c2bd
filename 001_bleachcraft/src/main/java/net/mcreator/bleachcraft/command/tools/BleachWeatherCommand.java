/*
 * Registers a gamemaster-only "weather" command with clear, rain and thunder branches. Each branch
 * takes an optional duration in ticks and defaults to 6000. Each branch sets the weather
 * parameters once through the server, then sends a success message with a built-in translation
 * key. Its return value comes from set, not from whether the weather changed.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.TimeArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class BleachWeatherCommand extends BleachCommand {
	private static final int DEFAULT_CLEAR_TICKS = 6_000;
	private static final int DEFAULT_RAIN_TICKS = 6_000;
	private static final int DEFAULT_THUNDER_TICKS = 6_000;

	private BleachWeatherCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// TimeArgument accepts a unit suffix and yields ticks, so "10s" becomes 200. A minimum of
		// 1 rejects zero.
		dispatcher.register(Commands.literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("clear").executes(context -> setClear(context.getSource(), DEFAULT_CLEAR_TICKS))
						.then(Commands.argument("duration", TimeArgument.time(1))
								.executes(context -> setClear(context.getSource(), IntegerArgumentType.getInteger(context, "duration")))))
				.then(Commands.literal("rain").executes(context -> setRain(context.getSource(), DEFAULT_RAIN_TICKS))
						.then(Commands.argument("duration", TimeArgument.time(1))
								.executes(context -> setRain(context.getSource(), IntegerArgumentType.getInteger(context, "duration")))))
				.then(Commands.literal("thunder").executes(context -> setThunder(context.getSource(), DEFAULT_THUNDER_TICKS))
						.then(Commands.argument("duration", TimeArgument.time(1))
								.executes(context -> setThunder(context.getSource(), IntegerArgumentType.getInteger(context, "duration"))))));
	}

	private static int setClear(CommandSourceStack source, int durationTicks) {
		// Clear puts the duration in the clear timer, sets the weather timer to 0 and turns off
		// both rain and thunder.
		int result = set(source, durationTicks, 0, false, false);
		// The true flag also shares the feedback with other admins.
		source.sendSuccess(() -> Component.translatable("commands.weather.set.clear"), true);
		return result;
	}

	private static int setRain(CommandSourceStack source, int durationTicks) {
		// Rain puts the duration in the weather timer and sets the clear timer to 0.
		int result = set(source, 0, durationTicks, true, false);
		source.sendSuccess(() -> Component.translatable("commands.weather.set.rain"), true);
		return result;
	}

	private static int setThunder(CommandSourceStack source, int durationTicks) {
		// Thunder needs raining set to true as well.
		int result = set(source, 0, durationTicks, true, true);
		source.sendSuccess(() -> Component.translatable("commands.weather.set.thunder"), true);
		return result;
	}

	// Sets the server-wide weather; returns the number of loaded levels, at least 1.
	private static int set(CommandSourceStack source, int clearTicks, int weatherTicks, boolean raining, boolean thundering) {
		// Counting non-null levels only shapes the return value. The weather itself is set by the
		// single call below.
		int changed = 0;
		for (ServerLevel level : source.getServer().getAllLevels()) {
			if (level != null)
				changed++;
		}
		source.getServer().setWeatherParameters(clearTicks, weatherTicks, raining, thundering);
		if (changed <= 0)
			return 1;
		return changed;
	}
}
