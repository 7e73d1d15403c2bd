package net.mcreator.bleachcraft.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Base class for slash commands in the Bleach Mod.
 *
 * <p>Provides common utility methods for player resolution and success/error
 * feedback.</p>
 */
public abstract class BleachCommand {

    /** Resolve a player from a command argument, falling back to the executor. */
    protected static ServerPlayer resolvePlayer(CommandContext<CommandSourceStack> ctx, String argName)
            throws CommandSyntaxException {
        // Brigadier throws IllegalArgumentException when the node has no argument with this name,
        // so a branch without the player argument resolves to the command source instead.
        try {
            return EntityArgument.getPlayer(ctx, argName);
        } catch (IllegalArgumentException e) {
            // Throws CommandSyntaxException when the source is not a player, such as the console
            // or a command block.
            return ctx.getSource().getPlayerOrException();
        }
    }

    /** Send a success message to the command source. */
    protected static int success(CommandSourceStack src, String msg) {
        // The message is built lazily by the supplier, and passing true also broadcasts it to
        // operators watching the admin log.
        src.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    /** Send an error message to the command source and return 0. */
    protected static int error(CommandSourceStack src, String msg) {
        // Returning 0 reports the command as failed to Brigadier and to callers such as command
        // blocks.
        src.sendFailure(Component.literal(msg));
        return 0;
    }
}
