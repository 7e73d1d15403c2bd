/*
 * Adds the command's "number" argument to the reiryoku value of every entity selected by its
 * "name" argument, then syncs each entity's variables. An entity without the capability reads a
 * default PlayerVariables, but nothing is written to it, because ifPresent does nothing. A
 * CommandSyntaxException from resolving the selector is printed, and no entity changes.
 */
package net.mcreator.bleachcraft.procedures;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class ReiryokuSETProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
		try {
			for (Entity entityiterator : EntityArgument.m_91461_(arguments, "name")) {
				// adds the given amount to the target's current reiryoku
				double _setval = (entityiterator.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku
						+ DoubleArgumentType.getDouble(arguments, "number");
				entityiterator.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.reiryoku = _setval;
					capability.syncPlayerVariables(entityiterator);
				});
			}
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
		}
	}
}
