/*
 * Provides the gamemaster-only /bcinnerqa command for testing inner world arenas outside the inner
 * world dimension. place computes an origin, asks InnerWorldQaPlacer for a layout and starts
 * placing it, reporting progress lines back to the caller. Because busy() is checked first, a
 * placement still running when the command is used again blocks a new one. tp, list and forget
 * read or clear the arenas known for the current level through InnerWorldArenaLocator and
 * InnerWorldQaArenas. forget also pushes the changed arena list to every client.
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
 * {@code /bcinnerqa}: places and works with the inner world arenas placed in a world by
 * {@link InnerWorldQaPlacer}. Gamemaster command; {@code place} refuses to run in the inner world itself.
 */
public final class InnerWorldQaCommand {
	/**
	 * This list only feeds tab suggestions: tp accepts any word and matches it against the
	 * recorded or catalogued theme ids.
	 */
	private static final List<String> THEMES = List.of(
			"hyorinmaru", "kazeshini", "nozarashi", "katen_kyokotsu",
			"sogyo_no_kotowari", "zangetsu", "senbonzakura", "sakanade");

	private InnerWorldQaCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("bcinnerqa")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("place")
						.executes(context -> place(context.getSource(), null, null))
						.then(Commands.argument("x", IntegerArgumentType.integer())
								.then(Commands.argument("z", IntegerArgumentType.integer())
										.executes(context -> place(context.getSource(),
												IntegerArgumentType.getInteger(context, "x"),
												IntegerArgumentType.getInteger(context, "z"))))))
				.then(Commands.literal("tp")
						.then(Commands.argument("theme", StringArgumentType.word())
								.suggests((context, builder) -> SharedSuggestionProvider.suggest(THEMES, builder))
								.executes(context -> teleport(context.getSource(),
										StringArgumentType.getString(context, "theme"), false))
								.then(Commands.literal("spirit").executes(context -> teleport(context.getSource(),
										StringArgumentType.getString(context, "theme"), true)))))
				.then(Commands.literal("list").executes(context -> list(context.getSource())))
				.then(Commands.literal("forget").executes(context -> forget(context.getSource()))));
	}

	/**
	 * x and z are boxed so that null can mean "not given"; the command tree only allows both or
	 * neither.
	 */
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
		// Without explicit values the origin snaps down to the start of the caller's chunk. The
		// cast applies before the shifts, and the arithmetic right shift rounds toward negative
		// infinity. So x = 37.5 gives 32, while x = -37.5 floors to -38, shifts to -3 and returns
		// -48. Typed values are used exactly as given, without alignment.
		int ox = x != null ? x : (int) Math.floor(at.x) >> 4 << 4;
		int oz = z != null ? z : (int) Math.floor(at.z) >> 4 << 4;
		List<PlacedArena> arenas = InnerWorldQaPlacer.layout(ox, oz);
		// Progress lines go only to the command source (broadcast flag false), while the summary
		// below is also shown to other operators. The chunk count becomes the command's result.
		int chunks = InnerWorldQaPlacer.start(level, arenas,
				line -> source.sendSuccess(() -> Component.literal(line), false));
		StringBuilder where = new StringBuilder();
		for (PlacedArena a : arenas) {
			where.append(a.themeId()).append(" (").append(a.centerX()).append(", ").append(a.centerZ()).append(") ");
		}
		source.sendSuccess(() -> Component.literal("Inner world QA: placing " + arenas.size() + " arenas, "
				+ chunks + " chunks: " + where.toString().trim()), true);
		return chunks;
	}

	private static int teleport(CommandSourceStack source, String themeId, boolean spirit) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.level();
		// In the real inner world the fixed grid knows every theme; QA arenas are looked up by theme.
		PlacedArena arena = null;
		if (InnerWorldArenaLocator.isInnerWorld(level)) {
			InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
			if (theme != null) {
				arena = new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
			}
		} else {
			// Every recorded arena is scanned without stopping, so when two share a theme id the
			// last one in the list wins. The comparison is exact and case-sensitive.
			for (PlacedArena a : InnerWorldArenaLocator.qa(level)) {
				if (a.themeId().equals(themeId)) {
					arena = a;
				}
			}
		}
		if (arena == null) {
			source.sendFailure(Component.literal("No " + themeId + " arena in this world (place them with /bcinnerqa place)."));
			return 0;
		}
		InnerWorldArena world = arena.arena();
		// An arena with no InnerWorldArena, which list shows as legacy, falls back to the lab
		// point (0, 8, 0).
		double[] lab = world == null ? new double[]{0.0, 8.0, 0.0}
				: (spirit ? ArenaPlans.get(world).spiritSpawn() : ArenaPlans.get(world).playerSpawn());
		Vec3 to = arena.labToWorld(lab);
		// Face toward the arena centre along the z axis.
		float yaw = lab[2] < 0.0 ? 0.0F : 180.0F;
		InnerWorldArenaGuard.allowCrossing(player);
		// The empty relative-flag set makes every coordinate and angle absolute, and a pitch of 0
		// looks level.
		player.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, 0.0F, true);
		// arena is reassigned above and so is not effectively final; this copy lets the lambda
		// capture it.
		PlacedArena shown = arena;
		source.sendSuccess(() -> Component.literal("Inner world QA: " + shown.themeId()
				+ (spirit ? " spirit" : " player") + " spawn "
				+ String.format(Locale.ROOT, "%.1f %.1f %.1f", to.x, to.y, to.z)), false);
		return 1;
	}

	private static int list(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		List<PlacedArena> arenas = InnerWorldArenaLocator.all(level);
		// With no arenas the method reports that and returns 0; otherwise it returns the number of
		// arenas listed.
		if (arenas.isEmpty()) {
			source.sendSuccess(() -> Component.literal("Inner world QA: no arenas in this world."), false);
			return 0;
		}
		for (PlacedArena a : arenas) {
			InnerWorldArena world = a.arena();
			// A null arena has no ArenaPlan to measure, so only its theme and centre are shown
			// beside the word legacy.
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
		// Only the stored record is cleared, and placed blocks remain. The send that follows gives
		// clients the updated arena list.
		InnerWorldQaArenas.forget(level);
		InnerWorldPayloads.sendArenasToAll(level);
		source.sendSuccess(() -> Component.literal("Inner world QA: arenas forgotten (their blocks stay)."), true);
		return 1;
	}
}
