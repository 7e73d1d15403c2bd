/*
 * Registers an operator-only command tree that spawns enemy NPCs from the merged kit tables,
 * reports the living enemies near the caller and discards them. The summon and squad branches each
 * build a list of kits and hand it to place, which lines the NPCs up in front of the caller. The
 * info and clear branches share one box search around the source position. The kit and squad maps
 * are rebuilt from the static tables on every call; only the kit-id suggestion list is captured
 * once, at registration.
 */
package net.mcreator.bleachcraft.story.npc.human;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /bcenemy ...} — operator command for enemy NPCs: summon any kit from {@link ShinigamiKits},
 * {@link QuincyKits}, {@link SternritterKits} or {@link ArrancarKits}, or a whole squad, see what is
 * around, and clear them out.
 *
 * <pre>
 *   /bcenemy list
 *   /bcenemy summon &lt;kit&gt; [count]      one or several of a kit, 1-8
 *   /bcenemy squad &lt;name&gt;
 *   /bcenemy info                     every enemy within 48 blocks
 *   /bcenemy clear [radius]           discard every enemy within radius (default 96)
 * </pre>
 */
public final class ShinigamiEnemyCommand {
	/**
	 * Distance in blocks from the caller to the centre of the summoned line.
	 */
	static final double AHEAD = 7D;
	/**
	 * Half-width of the box that info searches; the box is a cube, so an enemy near a corner can
	 * be farther away than this.
	 */
	static final double INFO_RADIUS = 48D;
	/**
	 * Half-width that clear uses when no radius argument is given.
	 */
	static final double CLEAR_RADIUS = 96D;

	/**
	 * Upper bound of the count argument; brigadier rejects larger values before summon runs.
	 */
	static final int MAX_COUNT = 8;

	private ShinigamiEnemyCommand() {
	}

	/**
	 * Merges every kit table into one insertion-ordered map. On a duplicate id the later table's
	 * kit replaces the value, but the key keeps its first position, so list output follows first
	 * appearance.
	 */
	static Map<String, ShinigamiKit> kits() {
		Map<String, ShinigamiKit> all = new LinkedHashMap<>(ShinigamiKits.ALL);
		all.putAll(QuincyKits.ALL);
		all.putAll(QuincyKits.NAMED);
		all.putAll(SternritterKits.ALL);
		all.putAll(ArrancarKits.ALL);
		return all;
	}

	/**
	 * Same merge for squads: shinigami squads come first, and a Quincy squad with an equal name
	 * replaces the value.
	 */
	static Map<String, List<ShinigamiKit>> squads() {
		Map<String, List<ShinigamiKit>> all = new LinkedHashMap<>(ShinigamiKits.SQUADS);
		all.putAll(QuincyKits.SQUADS);
		return all;
	}

	/**
	 * Kit suggestions come from a list taken once here, with the word random appended, while squad
	 * suggestions re-read squads() each time suggestions are requested. The short summon form
	 * passes count 1 and the short clear form passes CLEAR_RADIUS.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		List<String> kits = new java.util.ArrayList<>(kits().keySet());
		kits.add("random");
		dispatcher.register(
				Commands.literal("bcenemy")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.literal("list").executes(ShinigamiEnemyCommand::list))
						.then(Commands.literal("summon")
								.then(Commands.argument("kit", StringArgumentType.word())
										.suggests((context, builder) -> SharedSuggestionProvider.suggest(kits, builder))
										.executes(context -> summon(context, 1))
										.then(Commands.argument("count", IntegerArgumentType.integer(1, MAX_COUNT))
												.executes(context -> summon(context, IntegerArgumentType.getInteger(context, "count"))))))
						.then(Commands.literal("squad")
								.then(Commands.argument("name", StringArgumentType.word())
										.suggests((context, builder) -> SharedSuggestionProvider.suggest(squads().keySet(), builder))
										.executes(ShinigamiEnemyCommand::squad)))
						.then(Commands.literal("info").executes(ShinigamiEnemyCommand::info))
						.then(Commands.literal("clear")
								.executes(context -> clear(context, CLEAR_RADIUS))
								.then(Commands.argument("radius", DoubleArgumentType.doubleArg(1D, 512D))
										.executes(context -> clear(context, DoubleArgumentType.getDouble(context, "radius"))))));
	}

	/**
	 * Prints each kit on one line and returns the kit count as the command result.
	 */
	private static int list(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		Map<String, ShinigamiKit> all = kits();
		source.sendSuccess(() -> Component.literal(all.size() + " enemy kits (/bcenemy summon <kit>):").withStyle(ChatFormatting.GOLD), false);
		// Each header is printed once, just before the first kit of its kind, so the groups read
		// as sections only when the merged order keeps kinds together.
		boolean namedHeader = false;
		boolean quincyHeader = false;
		boolean espadaHeader = false;
		for (ShinigamiKit kit : all.values()) {
			if (kit.isNamed() && !namedHeader) {
				namedHeader = true;
				source.sendSuccess(() -> Component.literal("Named fighters:").withStyle(ChatFormatting.GOLD), false);
			}
			if (kit.isArrancar() && !espadaHeader) {
				espadaHeader = true;
				source.sendSuccess(() -> Component.literal("Espada (docs/story/ARRANCAR_BOSSES.md):").withStyle(ChatFormatting.GOLD), false);
			}
			if (kit.isQuincy() && !quincyHeader) {
				quincyHeader = true;
				source.sendSuccess(() -> Component.literal("Quincy enemies:").withStyle(ChatFormatting.GOLD), false);
			}
			// The first matching case wins: Quincy school, then Espada, then a named kit with
			// division 0 as Substitute, then any other division 0 as Kido Corps, else for example
			// Division 3.
			String division = kit.isQuincy() ? kit.quincy().school() + " school"
					: kit.isArrancar() ? "Espada"
					: kit.isNamed() && kit.division() == 0 ? "Substitute"
					: kit.division() == 0 ? "Kido Corps" : "Division " + kit.division();
			source.sendSuccess(() -> Component.literal(" " + kit.id()).withStyle(ChatFormatting.YELLOW)
					.append(Component.literal(" - " + kit.role() + " (" + division + ", " + kit.rank() + ", "
							+ Math.round(kit.health()) + " hp): ").withStyle(ChatFormatting.GRAY))
					.append(Component.literal(kit.summary()).withStyle(ChatFormatting.WHITE)), false);
		}
		source.sendSuccess(() -> Component.literal("Squads (/bcenemy squad <name>): "
				+ String.join(", ", squads().keySet())).withStyle(ChatFormatting.GOLD), false);
		return all.size();
	}

	private static int summon(CommandContext<CommandSourceStack> context, int count) {
		CommandSourceStack source = context.getSource();
		String id = StringArgumentType.getString(context, "kit");
		// Pool for random: every merged kit except named ones, so random never yields a named
		// fighter.
		List<ShinigamiKit> all = new java.util.ArrayList<>(kits().values());
		all.removeIf(ShinigamiKit::isNamed);
		// The id is resolved through ShinigamiKits.byId; a null result is refused unless the id is
		// the word random.
		ShinigamiKit kit = ShinigamiKits.byId(id);
		if (kit == null && !"random".equals(id)) {
			source.sendFailure(Component.literal("No enemy kit '" + id + "'. Known: "
					+ String.join(", ", kits().keySet()) + ", random"));
			return 0;
		}
		List<ShinigamiKit> group = new java.util.ArrayList<>();
		// With random, each of the count slots draws on its own, so repeats are possible; with a
		// fixed kit, every slot holds that kit.
		for (int i = 0; i < count; i++) {
			group.add(kit != null ? kit : all.get(source.getLevel().getRandom().nextInt(all.size())));
		}
		return place(source, group);
	}

	private static int squad(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		String name = StringArgumentType.getString(context, "name");
		List<ShinigamiKit> group = squads().get(name);
		if (group == null) {
			source.sendFailure(Component.literal("No squad '" + name + "'. Known: "
					+ String.join(", ", squads().keySet())));
			return 0;
		}
		return place(source, group);
	}

	/** Spawn the group in a loose line ~{@link #AHEAD} blocks in front of the command source, facing them. */
	private static int place(CommandSourceStack source, List<ShinigamiKit> group) {
		ServerLevel level = source.getLevel();
		Vec3 at = source.getPosition();
		// Default facing is +Z, kept when the source has no entity or looks almost straight up or
		// down, where the flattened look vector has near-zero length.
		Vec3 forward = new Vec3(0, 0, 1);
		Entity by = source.getEntity();
		if (by != null) {
			Vec3 look = by.getLookAngle();
			Vec3 flat = new Vec3(look.x, 0, look.z);
			if (flat.lengthSqr() > 1.0E-6D) {
				forward = flat.normalize();
			}
			// Height snaps down to the whole block the entity is in.
			at = new Vec3(at.x, Math.floor(by.getY()), at.z);
		}
		Vec3 centre = at.add(forward.scale(AHEAD));
		// Horizontal perpendicular of forward, used to spread the line sideways.
		Vec3 right = new Vec3(-forward.z, 0, forward.x);
		List<String> placed = new java.util.ArrayList<>();
		for (int i = 0; i < group.size(); i++) {
			// Offsets are centred on the middle slot and 2.2 blocks apart: for three NPCs side is
			// -2.2, 0 and 2.2, and the next line moves the outer two 0.55 blocks farther forward,
			// giving a shallow V.
			double side = (i - (group.size() - 1) / 2D) * 2.2D;
			Vec3 spot = centre.add(right.scale(side)).add(forward.scale(Math.abs(side) * 0.25D));
			// Yaw is taken from each spot back toward the caller's position, so every NPC faces
			// the caller.
			float yaw = HumanNpcEntity.yawFrom(spot, at);
			HumanNpcEntity npc = net.mcreator.bleachcraft.story.npc.human.RaceNpcs.spawnEnemy(
					level, group.get(i), spot, yaw, level.getRandom().nextLong());
			// A null spawn is skipped and left out of the count.
			if (npc != null) {
				placed.add(npc.getName().getString() + " [" + group.get(i).id() + "]");
			}
		}
		if (placed.isEmpty()) {
			source.sendFailure(Component.literal("No room to summon there."));
			return 0;
		}
		// Sent to other operators too; the suffix is added only when the caller is a player in
		// creative or spectator mode.
		source.sendSuccess(() -> Component.literal("Summoned " + String.join(", ", placed)
				+ (by instanceof Player p && (p.isCreative() || p.isSpectator())
				? " (they ignore creative/spectator players: switch to survival to fight)" : "")), true);
		// The result is how many NPCs actually spawned, which can be fewer than the group size.
		return placed.size();
	}

	private static int info(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		List<HumanNpcEntity> enemies = enemies(source, INFO_RADIUS);
		// Pluralised by hand: 1 gives enemy, and anything else, including 0, gives enemies.
		source.sendSuccess(() -> Component.literal(enemies.size() + " enem" + (enemies.size() == 1 ? "y" : "ies")
				+ " within " + Math.round(INFO_RADIUS) + " blocks"), false);
		for (HumanNpcEntity npc : enemies) {
			source.sendSuccess(() -> Component.literal(" " + npc.describe()), false);
		}
		return enemies.size();
	}

	private static int clear(CommandContext<CommandSourceStack> context, double radius) {
		CommandSourceStack source = context.getSource();
		List<HumanNpcEntity> enemies = enemies(source, radius);
		// Entities are discarded rather than killed, so no death handling runs for them.
		enemies.forEach(Entity::discard);
		source.sendSuccess(() -> Component.literal("Removed " + enemies.size() + " enem"
				+ (enemies.size() == 1 ? "y" : "ies")), true);
		return enemies.size();
	}

	/**
	 * Searches a cube of half-width radius around the source position and keeps living
	 * HumanNpcEntity instances whose enemy() is true. For radius r, a corner lies about 1.73 times
	 * r away.
	 */
	private static List<HumanNpcEntity> enemies(CommandSourceStack source, double radius) {
		Vec3 at = source.getPosition();
		return source.getLevel().getEntitiesOfClass(HumanNpcEntity.class, new AABB(at, at).inflate(radius),
				e -> e.isAlive() && e.enemy());
	}
}
