// Stand-in for the host (net.minecraft.server.commands): the dedicated server's /whitelist on|off; not the real library.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

/** /whitelist on|off: turns the enforced white list on (disconnecting the players it does not name) or off. */
public final class WhiteListCommand {
    private WhiteListCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only on and off are registered here; the game's /whitelist also has add, remove, list
        // and reload.
        dispatcher.register(Commands.literal("whitelist").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("on").executes(c -> enableWhitelist(c.getSource())))
                .then(Commands.literal("off").executes(c -> disableWhitelist(c.getSource()))));
    }

    private static int enableWhitelist(CommandSourceStack source) throws CommandSyntaxException {
        PlayerList players = source.getServer().getPlayerList();
        if (players.isUsingWhitelist()) {
            throw new SimpleCommandExceptionType(Component.translatable("commands.whitelist.alreadyOn")).create();
        }
        players.setUsingWhiteList(true);
        source.sendSuccess(() -> Component.translatable("commands.whitelist.enabled"), true);
        source.getServer().kickUnlistedPlayers();
        return 1;
    }

    private static int disableWhitelist(CommandSourceStack source) throws CommandSyntaxException {
        PlayerList players = source.getServer().getPlayerList();
        if (!players.isUsingWhitelist()) {
            throw new SimpleCommandExceptionType(Component.translatable("commands.whitelist.alreadyOff")).create();
        }
        players.setUsingWhiteList(false);
        source.sendSuccess(() -> Component.translatable("commands.whitelist.disabled"), true);
        return 1;
    }
}
