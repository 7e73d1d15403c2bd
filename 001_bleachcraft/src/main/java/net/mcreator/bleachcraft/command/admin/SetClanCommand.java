/*
 * Registers an admin-only /setclan command that assigns a clan by name to the sender or to a named
 * player, tab-completing from the clan system's names. Both routes end in applyClan, which asks
 * the clan system to set the clan. It reports an unknown name as an error and otherwise echoes the
 * canonical spelling. Because the clan argument is greedy, the sender-only branch can also receive
 * "player clan" text. applyToTargetOrSelf splits off a leading player before falling back to the
 * sender.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetClanCommand extends BleachCommand {
    private SetClanCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setclan").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("clan", StringArgumentType.greedyString()).suggests((context,
                        builder) -> SharedSuggestionProvider.suggest(ClanSystem.getAllClanNames(), builder))
                        .executes(context -> applyToTargetOrSelf(context,
                                StringArgumentType.getString(context, "clan"))))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("clan", StringArgumentType.greedyString()).suggests((context,
                                builder) -> SharedSuggestionProvider.suggest(ClanSystem.getAllClanNames(), builder))
                                .executes(context -> applyClan(context, EntityArgument.getPlayer(context, "player"),
                                        StringArgumentType.getString(context, "clan"))))));
    }

    private static int applyToTargetOrSelf(CommandContext<CommandSourceStack> context, String input)
            throws CommandSyntaxException {
        // The sender-only form also receives "<player> <clan>" text, so a leading player is resolved here.
        StringReader reader = new StringReader(input);
        try {
            // Only the first token is parsed. findSinglePlayer throws if it names nobody online or
            // matches more than one player, which drops to the sender path below.
            ServerPlayer target = EntityArgument.player().parse(reader).findSinglePlayer(context.getSource());
            // A player becomes the target only when more text follows. "Steve Kuchiki" sets
            // Steve's clan to "Kuchiki", while a lone "Steve" is treated as a clan name for the
            // sender.
            if (reader.canRead() && reader.peek() == ' ') {
                return applyClan(context, target, reader.getRemaining().trim());
            }
        } catch (CommandSyntaxException e) {
            // No player at the start; the whole text is the clan name.
        }
        // Falls back to the full original input, not the reader's remainder.
        return applyClan(context, context.getSource().getPlayerOrException(), input);
    }

    private static int applyClan(CommandContext<CommandSourceStack> context, ServerPlayer player, String inputClan) {
        // False means the name matched no clan; the error below then reports it unchanged.
        boolean changed = ClanSystem.setClanByName(player, inputClan);
        if (!changed) {
            return error(context.getSource(),
                    "Unknown clan: \"" + inputClan + "\". Try tab-complete for valid names.");
        }

        return success(context.getSource(), "Set " + player.getName().getString() + "'s clan to "
                + ClanSystem.getCanonicalClanName(inputClan));
    }
}
