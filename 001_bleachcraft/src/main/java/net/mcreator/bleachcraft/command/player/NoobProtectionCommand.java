/*
 * Registers the player-only /noobprotection command, which turns off new-player protection for the
 * caller as a one-way switch. The executor reads the caller's PlayerVariables and refuses when the
 * flag is already set or Reikaku is at or above 26.0. Otherwise it sets the flag and pushes it to
 * the client with syncPlayerVariables.
 */
package net.mcreator.bleachcraft.command.player;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /noobprotection} — disable new-player protection (self only). */
public final class NoobProtectionCommand extends BleachCommand {
    public static final String PROMPT_PENDING_KEY = "bc_noob_protection_prompt_pending";

    private NoobProtectionCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("noobprotection")
                .executes(context -> execute(context.getSource())));
    }

    private static int execute(CommandSourceStack source) throws CommandSyntaxException {
        // Throws CommandSyntaxException for non-player sources such as the console, so the command
        // can only act on its caller.
        ServerPlayer player = source.getPlayerOrException();
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return error(source, "Failed to access player variables.");
        }

        // Both refusals return 0 with the same plain message. For example, Reikaku 25.9 passes and
        // 26.0 is denied.
        if (variables.NoobProtectionDisabled || variables.Reikaku >= 26.0) {
            player.sendSystemMessage(Component.literal("DENIED!"));
            return 0;
        }

        variables.NoobProtectionDisabled = true;
        // The flag is stored first and then synced, so the client receives the updated value.
        variables.syncPlayerVariables(player);
        player.sendSystemMessage(Component.literal("Noob Protection disabled."));
        return 1;
    }
}
