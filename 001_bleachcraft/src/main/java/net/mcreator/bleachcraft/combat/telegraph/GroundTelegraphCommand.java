/*
 * Registers an operator-only /bctelegraph command that previews every shape kind in red or amber
 * and reports what each one would hit. Each kind gets a branch with optional size, windupTicks and
 * activeTicks arguments. show builds the shape in front of the player, grounds it and passes it to
 * GroundTelegraph.show. It then records a Probe due at the hit tick and remembers the player's
 * latest id. Each server tick, due probes are removed, and if the runner is online and the
 * telegraph is still live, the runner gets the names of the entities inside. /bctelegraph cancel
 * affects only the most recent telegraph the caller started.
 */
package net.mcreator.bleachcraft.combat.telegraph;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.Tier;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@SuppressWarnings("null")
@EventBusSubscriber(modid = "bleachcraft")
public final class GroundTelegraphCommand {
	/**
	 * Forward offset in blocks added to size when placing circle and ring centres.
	 */
	static final double AHEAD = 2.0;
	static final double LANE_HALF_WIDTH = 2.0;
	static final double CONE_HALF_ANGLE = 35.0;
	/**
	 * Inner radius as a fraction of size. A default ring of 7 gets an inner value of 3.85.
	 */
	static final double RING_INNER = 0.55;
	/**
	 * Default windup in ticks when windupTicks is omitted.
	 */
	static final int DEFAULT_WINDUP = 30;

	/**
	 * Pending hit report: who ran it, where, the grounded shape, the telegraph id and the game
	 * tick to report at.
	 */
	private record Probe(UUID runner, ServerLevel level, TelegraphShape shape, long id, long hitTick) {
	}

	private static final List<Probe> PROBES = new ArrayList<>();
	/**
	 * Keeps one id per player. A newer show overwrites it, so older telegraphs cannot be cancelled
	 * through the command.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();

	private GroundTelegraphCommand() {
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		var amber = Commands.literal("amber");
		// The permission check sits on the root, so the amber and cancel subcommands inherit it.
		var root = Commands.literal("bctelegraph").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		// Registers a red branch directly under the root and an amber branch under "amber" for
		// every Kind.
		for (TelegraphShape.Kind kind : TelegraphShape.Kind.values()) {
			root.then(branch(kind, Tier.RED));
			amber.then(branch(kind, Tier.AMBER));
		}
		dispatcher.register(root.then(amber).then(Commands.literal("cancel").executes(GroundTelegraphCommand::cancel)));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> branch(TelegraphShape.Kind kind, Tier tier) {
		// defaultSize is an exhaustive switch with no default. A new Kind constant will not
		// compile until it is given a size.
		double size = defaultSize(kind);
		return Commands.literal(kind.name().toLowerCase(Locale.ROOT))
				.executes(context -> show(context, kind, tier, size, DEFAULT_WINDUP, 0))
				.then(Commands.argument("size", DoubleArgumentType.doubleArg(0.5, 64.0))
						.executes(context -> show(context, kind, tier, DoubleArgumentType.getDouble(context, "size"), DEFAULT_WINDUP, 0))
						.then(Commands.argument("windupTicks", IntegerArgumentType.integer(0, GroundTelegraph.MAX_WINDUP))
								.executes(context -> show(context, kind, tier, DoubleArgumentType.getDouble(context, "size"), IntegerArgumentType.getInteger(context, "windupTicks"), 0))
								.then(Commands.argument("activeTicks", IntegerArgumentType.integer(0, GroundTelegraph.MAX_ACTIVE))
										.executes(context -> show(context, kind, tier, DoubleArgumentType.getDouble(context, "size"), IntegerArgumentType.getInteger(context, "windupTicks"), IntegerArgumentType.getInteger(context, "activeTicks"))))));
	}

	private static double defaultSize(TelegraphShape.Kind kind) {
		return switch (kind) {
			case CIRCLE -> 5.0;
			case RING -> 7.0;
			case LANE -> 16.0;
			case CONE -> 10.0;
		};
	}

	private static int show(CommandContext<CommandSourceStack> context, TelegraphShape.Kind kind, Tier tier, double size, int windup, int active) {
		CommandSourceStack source = context.getSource();
		ServerPlayer player = source.getPlayer();
		if (player == null) {
			source.sendFailure(Component.literal("Run /bctelegraph as a player."));
			return 0;
		}

		ServerLevel level = source.getLevel();
		float yaw = player.getYRot();
		Vec3 feet = player.position();
		double r = Math.toRadians(yaw);
		// Horizontal unit vector for the player's facing. Yaw 0 gives (0, 0, 1) and yaw 90 gives
		// about (-1, 0, 0).
		Vec3 forward = new Vec3(-Math.sin(r), 0.0, Math.cos(r));
		TelegraphShape shape = switch (kind) {
			// Circle and ring centres sit size + AHEAD blocks ahead. The default circle of 5 is
			// centred 7 blocks in front of the feet.
			case CIRCLE -> TelegraphShape.circle(feet.add(forward.scale(size + AHEAD)), size);
			case RING -> TelegraphShape.ring(feet.add(forward.scale(size + AHEAD)), size * RING_INNER, size);
			case LANE -> TelegraphShape.lane(feet, yaw, LANE_HALF_WIDTH, 1.0, size);
			case CONE -> TelegraphShape.cone(feet, yaw, size, CONE_HALF_ANGLE);
		};
		// The probe keeps this grounded shape for its later target check.
		shape = shape.grounded(level);

		long id = GroundTelegraph.show(level, player, shape, windup, active, tier);
		// GroundTelegraph.show returns 0 only when the level or shape is null.
		if (id == 0) {
			source.sendFailure(Component.literal("No telegraph shown."));
			return 0;
		}

		// Reports at now + windup. With windup 0, the probe fires on the next server tick.
		PROBES.add(new Probe(player.getUUID(), level, shape, id, level.getGameTime() + windup));
		LAST.put(player.getUUID(), id);
		// Rounds size to one decimal for the message. For example, 7.25 becomes 72.5, rounds to 73
		// and prints as 7.3.
		String what = kind.name().toLowerCase(Locale.ROOT) + " " + Math.round(size * 10.0) / 10.0;
		source.sendSuccess(() -> Component.literal("Telegraph #" + id + ": " + what + ", "
				+ tier.name().toLowerCase(Locale.ROOT) + ", hit in " + windup + " ticks"
				+ (active > 0 ? ", held " + active : "") + ".").withStyle(ChatFormatting.GOLD), false);
		return 1;
	}

	private static int cancel(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		ServerPlayer player = source.getPlayer();
		// The entry is removed even if the cancel then fails, so a second cancel always reports
		// nothing showing.
		Long id = player == null ? null : LAST.remove(player.getUUID());
		if (id == null || !GroundTelegraph.isLive(id)) {
			source.sendFailure(Component.literal("No telegraph of yours is showing."));
			return 0;
		}
		GroundTelegraph.cancel(source.getLevel(), player, id);
		// Drops the pending probe as well, so a cancelled telegraph produces no hit report.
		PROBES.removeIf(p -> p.id() == id);
		source.sendSuccess(() -> Component.literal("Telegraph #" + id + " cancelled.").withStyle(ChatFormatting.GOLD), false);
		return 1;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (PROBES.isEmpty()) {
			return;
		}
		Iterator<Probe> it = PROBES.iterator();
		while (it.hasNext()) {
			Probe p = it.next();
			// Each probe is timed against its own level's game time.
			if (p.level().getGameTime() < p.hitTick()) {
				continue;
			}
			// Removed before the checks, so each probe reports at most once. The report is skipped
			// if the runner is offline or the telegraph was cancelled or dropped.
			it.remove();
			ServerPlayer runner = event.getServer().getPlayerList().getPlayer(p.runner());
			if (runner == null || !GroundTelegraph.isLive(p.id())) {
				continue;
			}
			List<String> names = new ArrayList<>();
			// Targets are gathered from the stored shape at report time, not when the command was
			// run.
			for (LivingEntity e : p.shape().targets(p.level(), null)) {
				names.add(e.getName().getString());
			}
			runner.sendSystemMessage(Component.literal("Telegraph #" + p.id() + " hit: "
					+ (names.isEmpty() ? "nothing" : String.join(", ", names)))
					.withStyle(ChatFormatting.YELLOW));
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clears pending reports and remembered ids together with the server's shutdown.
		PROBES.clear();
		LAST.clear();
	}
}
