/*
 * Implements the staff-only /bcquest command, a tree of sub-commands that each resolve a target
 * player and then hand the real work to QuestService, QuestRegistry, QuestRules or OrderService.
 * Results go back to the caller as chat lines. Each handler's int return is the command result: a
 * count for read-only queries, or 1/0 for actions. Actions that change a save send their success
 * line with logging on, so other operators see it. Read-only queries keep it off.
 */
package net.mcreator.bleachcraft.story.quest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /bcquest} — the staff side of the system. Every sub-command names
 * the player, so you can read, fix, and exercise any save without being them.
 */
public final class QuestCommand {

    /** Offers the loaded quest ids. */
    private static final SuggestionProvider<CommandSourceStack> QUESTS =
            (context, builder) -> SharedSuggestionProvider.suggest(QuestRegistry.ids(), builder);

    private QuestCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every branch sits under the gamemaster permission check. The reset branch can end at the
        // player, which passes a null id meaning every quest, or continue to an id. The sites
        // branch defaults to 20 checks, and Brigadier rejects a count outside 1 to 100 before the
        // handler runs. The validate branch is the only one that takes no player.
        dispatcher.register(Commands.literal("bcquest")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("list")
                        .then(Commands.argument("player", EntityArgument.player()).executes(QuestCommand::list)))
                .then(Commands.literal("available")
                        .then(Commands.argument("player", EntityArgument.player()).executes(QuestCommand::available)))
                .then(Commands.literal("start")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.string()).suggests(QUESTS)
                                        .executes(QuestCommand::start))))
                .then(Commands.literal("complete")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.string()).suggests(QUESTS)
                                        .executes(QuestCommand::complete))))
                .then(Commands.literal("turnin")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.string()).suggests(QUESTS)
                                        .executes(QuestCommand::turnIn))))
                .then(Commands.literal("reset")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> reset(context, null))
                                .then(Commands.argument("id", StringArgumentType.string()).suggests(QUESTS)
                                        .executes(context -> reset(context, StringArgumentType.getString(context, "id")))))
                )
                .then(Commands.literal("validate").executes(QuestCommand::validate))
                .then(Commands.literal("sites")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> sites(context, 20))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100))
                                        .executes(context -> sites(context,
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        QuestLog log = QuestService.log(player);
        CommandSourceStack source = context.getSource();
        // The header shows the tracked value as "none" when it is empty, rather than printing an
        // empty value.
        source.sendSuccess(() -> Component.literal(player.getGameProfile().name() + ": "
                + log.quests().size() + " quest(s), tracking "
                + (log.tracked().isEmpty() ? "none" : log.tracked())), false);
        for (Map.Entry<String, QuestLog.Progress> entry : log.quests().entrySet()) {
            // The registry lookup can come back null for a quest the save still remembers, so
            // stale entries still print, flagged at the end of the line.
            QuestDefinition quest = QuestRegistry.get(entry.getKey());
            QuestLog.Progress progress = entry.getValue();
            // Each row reads, for example, " intro ACTIVE stage 1 counts [3, 0]", with the state
            // computed from the definition and the saved progress together.
            String line = " " + entry.getKey() + " " + QuestRules.state(quest, progress)
                    + " stage " + progress.stage() + " counts " + Arrays.toString(progress.counts())
                    + (quest == null ? " (no longer loaded)" : "");
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // The number of quest entries in the log becomes the command result, so an empty log
        // yields 0.
        return log.quests().size();
    }

    private static int available(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        int n = 0;
        // Every loaded definition is asked through QuestService whether this player could take it
        // now, and only those that pass are listed and counted.
        for (QuestDefinition quest : QuestRegistry.all().values()) {
            if (!QuestService.available(player, quest.id())) {
                continue;
            }
            n++;
            // A blank giver prints as "-" so the line keeps its shape.
            String line = " " + quest.id() + " from " + (quest.giver().isEmpty() ? "-" : quest.giver());
            context.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        // The lambda below can only capture an effectively final variable, and n changes inside
        // the loop, so its final value is copied first.
        int count = n;
        context.getSource().sendSuccess(() -> Component.literal(count + " available"), false);
        return n;
    }

    private static int start(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        String id = StringArgumentType.getString(context, "id");
        QuestService.StartResult result = QuestService.start(player, id, true);
        // Any outcome other than STARTED is a failure, and its enum name is shown so staff can see
        // why.
        if (result != QuestService.StartResult.STARTED) {
            context.getSource().sendFailure(Component.literal("Not started (" + result + "): " + id));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Started " + id
                + " for " + player.getGameProfile().name()), true);
        return 1;
    }

    private static int complete(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        String id = StringArgumentType.getString(context, "id");
        // A false result covers both an unknown id and a quest that is already done and not
        // repeatable, as the failure text states.
        if (!QuestService.forceComplete(player, id)) {
            context.getSource().sendFailure(
                    Component.literal("Not completed (unknown, or done and not repeatable): " + id));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Completed " + id
                + " for " + player.getGameProfile().name()), true);
        return 1;
    }

    private static int turnIn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        String id = StringArgumentType.getString(context, "id");
        QuestService.TurnInResult result = QuestService.turnIn(player, id, null);
        // Only COMPLETED counts as success; any other result is reported by name and returns 0.
        if (result != QuestService.TurnInResult.COMPLETED) {
            context.getSource().sendFailure(Component.literal("Not turned in (" + result + "): " + id));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Turned in " + id), true);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> context, String id) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        boolean changed = QuestService.reset(player, id);
        // A reset that found nothing still answers through sendSuccess rather than sendFailure, so
        // only the return value of 1 or 0 tells the two cases apart.
        context.getSource().sendSuccess(() -> Component.literal((changed ? "Reset " : "Nothing to reset: ")
                + (id == null ? "every quest" : id) + " for " + player.getGameProfile().name()), true);
        return changed ? 1 : 0;
    }

    private static int validate(CommandContext<CommandSourceStack> context) {
        // The errors are not recomputed here; this reports whatever list the registry currently
        // holds.
        java.util.List<String> errors = QuestRegistry.lastErrors();
        context.getSource().sendSuccess(() -> Component.literal(QuestRegistry.all().size()
                + " quest(s) loaded, " + errors.size() + " error(s)"), false);
        for (String error : errors) {
            context.getSource().sendSuccess(() -> Component.literal(" " + error), false);
        }
        // The error count is the result, so 0 means the loaded quests had no recorded errors.
        return errors.size();
    }

    /**
     * A dry run of order site selection around the player. Returns how many of
     * the checked sites were neither too wet nor too steep.
     */
    private static int sites(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        var check = OrderService.siteCheck(player, count);
        context.getSource().sendSuccess(() -> Component.literal(check.summary()), false);
        // The result is the checked sites minus the wet ones and the steep ones. For example, 20
        // checked with 3 wet and 2 steep gives 15.
        return check.count() - check.wet() - check.steep();
    }
}
