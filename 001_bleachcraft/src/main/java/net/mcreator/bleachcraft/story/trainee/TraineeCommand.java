/*
 * Registers a gamemaster-only /bctrainee command tree whose six subcommands each take a target
 * player and pass control to TraineeService to start, skip, restart, report on, cross or jump to a
 * scene of the trainee arc. Each handler resolves the player argument first, then calls the
 * service, then reports back to the command source. Every handler returns 1 when the action ran
 * and 0 when it was refused. Success messages are broadcast to other operators, except the status
 * lines. The scene subcommand turns a typed word back into a TraineeRules.Scene, and keeps PATROL
 * out of both the suggestions and direct entry.
 */
package net.mcreator.bleachcraft.story.trainee;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;

import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /bctrainee} — OP control over the Quincy trainee arc. */
public final class TraineeCommand {

    /**
     * The private constructor leaves the class with static members only.
     */
    private TraineeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The scene suggestions leave out PATROL, but a typed "patrol" still parses in scene and
        // is refused there.
        dispatcher.register(Commands.literal("bctrainee")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start").then(Commands.argument("player", EntityArgument.player())
                        .executes(TraineeCommand::start)))
                .then(Commands.literal("skip").then(Commands.argument("player", EntityArgument.player())
                        .executes(TraineeCommand::skip)))
                .then(Commands.literal("restart").then(Commands.argument("player", EntityArgument.player())
                        .executes(TraineeCommand::restart)))
                .then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
                        .executes(TraineeCommand::status)))
                .then(Commands.literal("cross").then(Commands.argument("player", EntityArgument.player())
                        .executes(TraineeCommand::cross)))
                .then(Commands.literal("scene").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("scene", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(TraineeRules.Scene.values())
                                                .filter(s -> s != TraineeRules.Scene.PATROL)
                                                .map(s -> s.name().toLowerCase(Locale.ROOT)), b))
                                .executes(TraineeCommand::scene))))
        );
    }

    private static int start(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The service reports false when the player had already begun the arc, and nothing is
        // changed in that case.
        boolean began = TraineeService.start(player);
        ctx.getSource().sendSuccess(() -> Component.literal(began
                ? "Trainee arc started for " + name(player)
                : name(player) + " already started the trainee arc (use restart)"), true);
        // A refused start still sends its message through sendSuccess, but returns 0 so the
        // command counts as failed.
        return began ? 1 : 0;
    }

    private static int skip(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        TraineeService.skip(player);
        ctx.getSource().sendSuccess(() -> Component.literal("Trainee arc skipped for " + name(player)), true);
        return 1;
    }

    private static int restart(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        TraineeService.restart(player);
        ctx.getSource().sendSuccess(() -> Component.literal("Trainee arc restarted for " + name(player)), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Status lines go out unbroadcast, so only the caller sees them. An empty list sends
        // nothing and still returns 1.
        for (String line : TraineeService.status(player)) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int cross(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // A null grounds is read as the arc not being started yet, so crossing is refused before
        // the service is reached.
        if (TraineeService.grounds(player) == null) {
            ctx.getSource().sendFailure(Component.literal("Start the arc first"));
            return 0;
        }
        TraineeService.cross(player);
        ctx.getSource().sendSuccess(() -> Component.literal("Schatten crossing for " + name(player)), true);
        return 1;
    }

    private static int scene(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Upper-casing with Locale.ROOT matches the lower-case suggestions, so "done" becomes DONE
        // whatever the server locale is.
        String raw = StringArgumentType.getString(ctx, "scene").toUpperCase(Locale.ROOT);
        TraineeRules.Scene scene;
        try {
            // A word that names no constant makes valueOf throw, and the catch reports it as an
            // unknown scene.
            scene = TraineeRules.Scene.valueOf(raw);
        } catch (IllegalArgumentException unknown) {
            ctx.getSource().sendFailure(Component.literal("No scene " + raw));
            return 0;
        }
        // The patrol can't be entered directly, and every other scene needs a started arc.
        if (scene == TraineeRules.Scene.PATROL || !StoryState.of(player)
                .flag("quincy_trainee.started")) {
            ctx.getSource().sendFailure(Component.literal(
                    "Start the arc first; the patrol begins from Quilge's briefing"));
            return 0;
        }
        // DONE runs the service's finish path instead of enterScene, so jumping to the end
        // completes the arc rather than staging a scene.
        if (scene == TraineeRules.Scene.DONE) {
            TraineeService.finish(player);
        } else {
            TraineeService.enterScene(player, scene);
        }
        // The scene prints by its enum name, for example "Trainee scene DONE for" followed by the
        // player name.
        ctx.getSource().sendSuccess(
                () -> Component.literal("Trainee scene " + scene + " for " + name(player)), true);
        return 1;
    }

    private static String name(ServerPlayer player) {
        // Messages use the profile name from the player's game profile.
        return player.getGameProfile().name();
    }
}
