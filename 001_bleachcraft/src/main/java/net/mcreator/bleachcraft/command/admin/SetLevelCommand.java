/*
 * Registers an admin-only command that writes a new level into a player's stored variables and
 * then passes on its effects. Brigadier rejects levels outside 1 to SoulsCurve.MAX_LEVEL before
 * apply runs. Without the player argument the source itself must be a player, because
 * getPlayerOrException throws for any other source. apply sets the level, lets the stat service
 * react, syncs the variables to the client and only then notifies race progression.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.souls.SoulsCurve;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** {@code /setlevel <level> [player]}: sets a player's level, up or down, and the stats it decides. */
public final class SetLevelCommand extends BleachCommand {
    private SetLevelCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both branches call the same apply with the parsed level; they differ only in the target
        // player.
        dispatcher.register(Commands.literal("setlevel")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("level", IntegerArgumentType.integer(1, SoulsCurve.MAX_LEVEL))
                        .executes(context -> apply(context.getSource(), context.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(context, "level")))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> apply(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                        IntegerArgumentType.getInteger(context, "level"))))));
    }

    /** Reikaku follows the level, the client is synced, then the race ladder takes the level's rank. */
    private static int apply(CommandSourceStack source, ServerPlayer player, int level) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // When the variables cannot be read, the command ends as an error and nothing is changed.
        if (vars == null)
            return error(source, "Unable to read player variables.");
        // The level is stored before onLevelSet receives vars, so the stat service works from the
        // new value, and the sync that follows sends both the level and the stats it set.
        vars.Level = level;
        BleachStatService.onLevelSet(vars);
        vars.syncPlayerVariables(player);
        RaceProgression.afterAdminLevelSet(player);
        return success(source, player.getName().getString() + " is now level " + level);
    }
}
