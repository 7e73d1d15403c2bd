/*
 * Registers the operator-only /bcacademy command and maps each subcommand onto AcademyService.
 * Every branch first resolves the target player from the "player" argument. Simple actions go
 * through run(), which applies an Action and reports success; start, status, spawn and scene have
 * their own handlers because they check preconditions or produce several lines. A handler returns
 * 1 when it acted and 0 when it refused.
 */
package net.mcreator.bleachcraft.story.academy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;

import net.mcreator.bleachcraft.story.academy.AcademyRules.Scene;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /bcacademy} — OP control over the Shinigami academy arc, as {@code /bctrainee} is over the Quincy one. */
public final class AcademyCommand {
	private AcademyCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The whole tree needs gamemaster permission, and every subcommand takes a target player
		// before anything else.
		dispatcher.register(Commands.literal("bcacademy")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("start").then(Commands.argument("player", EntityArgument.player())
						.executes(AcademyCommand::start)))
				.then(Commands.literal("skip").then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> run(ctx, AcademyService::skip, "skipped"))))
				.then(Commands.literal("restart").then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> run(ctx, AcademyService::restart, "restarted"))))
				.then(Commands.literal("reset").then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> run(ctx, AcademyService::reset, "reset"))))
				.then(Commands.literal("kido").then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> run(ctx, AcademyService::teachKido, "taught Shakkaho and Sai"))))
				.then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
						.executes(AcademyCommand::status)))
				.then(Commands.literal("spawn").then(Commands.argument("player", EntityArgument.player())
						.then(Commands.argument("what", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(
										new String[] {"district", "child", "hunt", "exam_hollow"}, b))
								.executes(AcademyCommand::spawn))))
				.then(Commands.literal("scene").then(Commands.argument("player", EntityArgument.player())
						.then(Commands.argument("scene", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(Scene.values())
										.map(s -> s.name().toLowerCase(Locale.ROOT)), b))
								.executes(AcademyCommand::scene)))));
	}

	/**
	 * Lets skip, restart, reset and kido share run() by passing the service method as a reference.
	 */
	private interface Action {
		void apply(ServerPlayer player);
	}

	private static int run(CommandContext<CommandSourceStack> ctx, Action action, String done)
			throws CommandSyntaxException {
		ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
		action.apply(player);
		// The final true also shows the message to other operators; done supplies the verb, for
		// example "Academy reset for Name".
		ctx.getSource().sendSuccess(() -> Component.literal("Academy " + done + " for " + name(player)), true);
		return 1;
	}

	/** Starting does not reset a running arc; the reply points to restart instead. */
	private static int start(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
		// start reports whether it began; when the arc was already running the command still
		// replies as success text but returns 0.
		boolean began = AcademyService.start(player);
		ctx.getSource().sendSuccess(() -> Component.literal(began
				? "Academy started for " + name(player)
				: name(player) + " already started the academy (use restart)"), true);
		return began ? 1 : 0;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
		for (String line : AcademyService.status(player)) {
			// Each status line is sent to the caller only, with no copy to other operators.
			ctx.getSource().sendSuccess(() -> Component.literal(line), false);
		}
		return 1;
	}

	private static int spawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
		// A null grounds is taken to mean the academy has not begun, and spawning is refused.
		if (AcademyService.grounds(player) == null) {
			ctx.getSource().sendFailure(Component.literal("Start the academy first"));
			return 0;
		}
		String what = StringArgumentType.getString(ctx, "what");
		AcademyService.spawn(player, what);
		ctx.getSource().sendSuccess(() -> Component.literal("Academy " + what + " spawned for " + name(player)), true);
		return 1;
	}

	private static int scene(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
		// Upper-casing with Locale.ROOT lets "intro"-style lower-case input match the enum
		// constant names whatever the server locale.
		String raw = StringArgumentType.getString(ctx, "scene").toUpperCase(Locale.ROOT);
		Scene scene;
		try {
			// Scene.valueOf throws IllegalArgumentException for an unknown name, which is turned
			// into a failure reply.
			scene = Scene.valueOf(raw);
		} catch (IllegalArgumentException unknown) {
			ctx.getSource().sendFailure(Component.literal("No scene " + raw));
			return 0;
		}
		// The scene name is parsed before this check, so an unknown scene is reported even for a
		// player who has not started.
		if (!StoryState.of(player).flag("academy.started")) {
			ctx.getSource().sendFailure(Component.literal("Start the academy first"));
			return 0;
		}
		AcademyService.enterScene(player, scene);
		ctx.getSource().sendSuccess(() -> Component.literal("Academy scene " + scene + " for " + name(player)), true);
		return 1;
	}

	private static String name(ServerPlayer player) {
		// Replies name the player by their game profile name.
		return player.getGameProfile().name();
	}
}
