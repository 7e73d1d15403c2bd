/*
 * Registers /bcinnerqa at gamemaster permission with four branches. Place refuses to run inside
 * the inner world or while InnerWorldQaPlacer reports a placement in progress. Otherwise it lays
 * out arenas from an origin and starts placement, streaming progress lines back to the source. Tp
 * finds an arena by theme id, from the theme catalog inside the inner world or from the level's QA
 * arena list elsewhere, and moves the player to that arena's player or spirit spawn. List reports
 * every arena the locator finds, with its plan size. Forget drops the QA arena records and resends
 * arena data to all players, while the placed blocks stay in the world.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
import net.mcreator.bleachcraft.world.inner.InnerWorldQaArenas;
import net.mcreator.bleachcraft.world.inner.InnerWorldQaPlacer;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlan;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Dev/QA hooks for the inner world arenas:
 * {@code /bcinnerqa (place [x z]|tp <theme> [spirit]|list|forget)}, op only. Arenas can be placed
 * in a QA world outside the inner world itself and walked there.
 */
public final class InnerWorldQaCommand {

	/**
	 * Feeds only the tab suggestions for tp. StringArgumentType.word still accepts any word, so an
	 * unlisted id simply finds no arena and gets the "No ... arena" failure.
	 */
	private static final List<String> THEMES = List.of("hyorinmaru", "kazeshini", "katen_kyokotsu", "sogyo_no_kotowari", "zangetsu", "senbonzakura", "arrancar_dunes", "arrancar_menos", "arrancar_las_noches", "shinso", "hozukimaru", "halloween_graveyard", "halloween_pumpkin_patch", "sakanade", "moonlit_necropolis");

	private InnerWorldQaCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("bcinnerqa").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("place")
						.executes(ctx -> place(ctx.getSource(), null, null))
						.then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("z", IntegerArgumentType.integer()).executes(ctx -> place(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"))))))
				.then(Commands.literal("tp").then(Commands.argument("theme", StringArgumentType.word()).suggests((ctx, b) -> SharedSuggestionProvider.suggest(THEMES, b))
						.executes(ctx -> teleport(ctx.getSource(), StringArgumentType.getString(ctx, "theme"), false))
						.then(Commands.literal("spirit").executes(ctx -> teleport(ctx.getSource(), StringArgumentType.getString(ctx, "theme"), true)))))
				.then(Commands.literal("list").executes(ctx -> list(ctx.getSource())))
				.then(Commands.literal("forget").executes(ctx -> forget(ctx.getSource()))));
	}

	private static int place(CommandSourceStack source, Integer x, Integer z) {
		ServerLevel level = source.getLevel();
		if (InnerWorldArenaLocator.isInnerWorld(level)) {
			source.sendFailure(Component.literal("Not in the inner world itself: use a marked void QA world."));
			return 0;
		}
		if (InnerWorldQaPlacer.busy()) {
			source.sendFailure(Component.literal("Inner world QA: a placement is still running."));
			return 0;
		}
		Vec3 at = source.getPosition();
		// Default origin: the chunk corner under the source.
		int ox = x != null ? x : (int) Math.floor(at.x) >> 4 << 4;
		int oz = z != null ? z : (int) Math.floor(at.z) >> 4 << 4;
		List<PlacedArena> arenas = InnerWorldQaPlacer.layout(ox, oz);
		// Each progress line is sent as a non-broadcast success message. The chunk count that
		// start returns becomes both the summary figure and the command result.
		int chunks = InnerWorldQaPlacer.start(level, arenas, line -> source.sendSuccess(() -> Component.literal(line), false));
		StringBuilder where = new StringBuilder();
		for (PlacedArena a : arenas) where.append(a.themeId()).append(" (").append(a.centerX()).append(", ").append(a.centerZ()).append(") ");
		// The final argument is true, so the summary is broadcast to other ops, unlike the
		// progress lines.
		source.sendSuccess(() -> Component.literal("Inner world QA: placing " + arenas.size() + " arenas, " + chunks + " chunks: " + where.toString().trim()), true);
		return chunks;
	}

	private static int teleport(CommandSourceStack source, String themeId, boolean spirit) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.level();
		PlacedArena arena = null;
		if (InnerWorldArenaLocator.isInnerWorld(level)) {
			// In the inner world itself, use the theme's island centre.
			InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
			// An unknown theme id leaves arena null, which falls through to the failure below.
			if (theme != null) arena = new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
		} else {
			// The loop has no break, so when several QA arenas share a theme, the last match in
			// the list wins.
			for (PlacedArena a : InnerWorldArenaLocator.qa(level)) if (a.themeId().equals(themeId)) arena = a;
		}
		if (arena == null) {
			source.sendFailure(Component.literal("No " + themeId + " arena in this world (place them with /bcinnerqa place)."));
			return 0;
		}
		InnerWorldArena world = arena.arena();
		// An arena with no InnerWorldArena (the ones list calls "legacy") falls back to the lab
		// position {0, 8.0, 0}. Otherwise the spawn comes from its ArenaPlan, with the spirit
		// spawn used only when the spirit literal was given.
		double[] lab = world == null ? new double[]{0, 8.0, 0} : spirit ? ArenaPlans.get(world).spiritSpawn() : ArenaPlans.get(world).playerSpawn();
		Vec3 to = arena.labToWorld(lab);
		// A negative third lab component gives yaw 0, which faces +Z in Minecraft, and anything
		// else gives 180, facing -Z. The fallback position has 0 there, so it faces -Z.
		float yaw = lab[2] < 0 ? 0 : 180;
		// The arena guard is told about the player before the teleport call moves them.
		InnerWorldArenaGuard.allowCrossing(player);
		// The empty relative set makes all coordinates absolute, and pitch is levelled to 0.
		player.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, 0, true);
		// Arena is reassigned above, so the lambda needs this effectively final copy.
		PlacedArena shown = arena;
		source.sendSuccess(() -> Component.literal("Inner world QA: " + shown.themeId() + (spirit ? " spirit" : " player") + " spawn " + String.format(Locale.ROOT, "%.1f %.1f %.1f", to.x, to.y, to.z)), false);
		return 1;
	}

	private static int list(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		// This branch uses InnerWorldArenaLocator.all rather than the qa list that tp searches.
		// The result is the number of arenas, or 0 when none are found.
		List<PlacedArena> arenas = InnerWorldArenaLocator.all(level);
		if (arenas.isEmpty()) {
			source.sendSuccess(() -> Component.literal("Inner world QA: no arenas in this world."), false);
			return 0;
		}
		for (PlacedArena a : arenas) {
			InnerWorldArena world = a.arena();
			String plan = "legacy";
			if (world != null) {
				ArenaPlan p = ArenaPlans.get(world);
				plan = p.blockCount() + " blocks, " + p.setPieces().size() + " set pieces";
			}
			String line = a.themeId() + " at (" + a.centerX() + ", " + a.centerZ() + "): " + plan;
			source.sendSuccess(() -> Component.literal(line), false);
		}
		return arenas.size();
	}

	private static int forget(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		// Forget removes only the records. Resending the arena data to every player afterward
		// makes clients receive the reduced set.
		InnerWorldQaArenas.forget(level);
		InnerWorldPayloads.sendArenasToAll(level);
		source.sendSuccess(() -> Component.literal("Inner world QA: arenas forgotten (their blocks stay)."), true);
		return 1;
	}
}
