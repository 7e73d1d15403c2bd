/*
 * Registers an admin command that sets the count of one reroll virtual item in a player's Bleach
 * inventory. The kind argument accepts any single word and only suggests the entries of KINDS, so
 * apply must check it itself; the count must be zero or more. apply builds the item key, asks the
 * inventory service to set the count, then reads the count back to choose between success and
 * error.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /setrerolls <kind> <count> [player]}: sets how many reroll tokens of one kind a player
 * holds in the Bleach inventory.
 */
public final class SetRerollsCommand extends BleachCommand {
    /** Each kind names the reroll item "item:<kind>_reroll". */
    private static final List<String> KINDS = List.of("clan", "character_customization", "element",
            "color", "zanpakuto_customization", "spirit_weapon");

    private SetRerollsCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setrerolls")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(KINDS, builder))
                        .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                .executes(context -> apply(context.getSource(), context.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(context, "kind"), IntegerArgumentType.getInteger(context, "count")))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> apply(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                StringArgumentType.getString(context, "kind"),
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int apply(CommandSourceStack source, ServerPlayer player, String kind, int count) {
        // Suggestions do not limit what can be typed, so an unlisted word such as "gold" is
        // rejected here, and the message lists every accepted kind.
        if (!KINDS.contains(kind))
            return error(source, "Unknown reroll kind: " + kind + ". Use one of " + String.join(", ", KINDS) + ".");
        // For kind "color" the key is "item:color_reroll".
        String key = "item:" + kind + "_reroll";
        BleachInventoryService.Result result = BleachInventoryService.setVirtualItemCount(player, key, count);
        // The outcome is decided by reading the stored count back, not by the Result. The command
        // succeeds only when the count now equals the request, and the Result's message is shown
        // in either case.
        if (BleachInventoryService.getVirtualItemCount(player, key) != count)
            return error(source, result.getMessage());
        return success(source, player.getName().getString() + ": " + result.getMessage());
    }
}
