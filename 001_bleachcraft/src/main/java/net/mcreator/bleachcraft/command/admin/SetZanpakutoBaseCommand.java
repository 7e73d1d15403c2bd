/*
 * Registers the admin command /setzanpakutobase, which sets a zanpakuto base on a player for one
 * tier or for all tiers. The base word is suggested from CustomZanpakutoData. An optional tier
 * literal (sealed, shikai, bankai or all) and an optional player may follow it. With no tier the
 * tier is sealed, and with no player the target is the player running the command. Each route ends
 * in a BleachInventoryService admin call, and the text of the returned message decides whether it
 * is shown as an error or as a success.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetZanpakutoBaseCommand extends BleachCommand {
    private static final String TIER_ALL = "all";
    /**
     * The option list is read again on every suggestion request, so suggestions follow whatever
     * getGreatswordBaseCommandOptions currently returns.
     */
    private static final SuggestionProvider<CommandSourceStack> BASE_SUGGESTIONS = (context, builder) -> {
        for (String option : CustomZanpakutoData.getGreatswordBaseCommandOptions()) {
            builder.suggest(option);
        }
        return builder.buildFuture();
    };

    private SetZanpakutoBaseCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setzanpakutobase")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(baseArgument()));
    }

    /**
     * Accepted forms are "<base>", "<base> <player>", "<base> <tier> [player]" and "<base> all
     * [player]", all hanging off this single base argument node.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> baseArgument() {
        return Commands.argument("base", StringArgumentType.word())
                .suggests(BASE_SUGGESTIONS)
                .executes(context -> execute(context.getSource(), context.getSource().getPlayerOrException(),
                        StringArgumentType.getString(context, "base"), "sealed"))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> execute(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                StringArgumentType.getString(context, "base"), "sealed")))
                .then(tierLiteral("sealed"))
                .then(tierLiteral("shikai"))
                .then(tierLiteral("bankai"))
                .then(allLiteral());
    }

    /**
     * The tier captured here is passed unchanged as the tier string to the service, so the
     * literal's spelling is what the service receives.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> tierLiteral(String tier) {
        return Commands.literal(tier)
                .executes(context -> execute(context.getSource(), context.getSource().getPlayerOrException(),
                        StringArgumentType.getString(context, "base"), tier))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> execute(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                StringArgumentType.getString(context, "base"), tier)));
    }

    /**
     * The all literal takes a separate service call, setAllZanpakutoBasesAdmin, instead of looping
     * over the tier literals.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> allLiteral() {
        return Commands.literal(TIER_ALL)
                .executes(context -> executeAll(context.getSource(), context.getSource().getPlayerOrException(),
                        StringArgumentType.getString(context, "base")))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> executeAll(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                StringArgumentType.getString(context, "base"))));
    }

    private static int execute(CommandSourceStack source, ServerPlayer player, String base, String tier) {
        BleachInventoryService.Result result = BleachInventoryService.setZanpakutoBaseAdmin(player, tier, base);
        return sendResult(source, player, result);
    }

    private static int executeAll(CommandSourceStack source, ServerPlayer player, String base) {
        BleachInventoryService.Result result = BleachInventoryService.setAllZanpakutoBasesAdmin(player, base);
        return sendResult(source, player, result);
    }

    private static int sendResult(CommandSourceStack source, ServerPlayer player, BleachInventoryService.Result result) {
        // A null message becomes empty, matches no error test and is reported as a success reading
        // "Name: ".
        String message = result.getMessage() == null ? "" : result.getMessage();
        // Failure is judged only from the message text: it must start with "Unknown", "No ", "That
        // " or "Sealed ", or contain " only available". For example, a message starting "No " is
        // sent as an error, and any other wording counts as success, so changing the service's
        // messages changes this outcome.
        if (message.startsWith("Unknown") || message.startsWith("No ") || message.startsWith("That ")
                || message.startsWith("Sealed ") || message.contains(" only available")) {
            return error(source, message);
        }

        // The success text is prefixed with the target's name, so an admin acting on another
        // player sees whose weapon changed.
        return success(source, player.getName().getString() + ": " + message);
    }
}
