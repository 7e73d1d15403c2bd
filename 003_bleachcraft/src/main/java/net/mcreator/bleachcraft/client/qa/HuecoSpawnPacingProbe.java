/*
 * Runs a timed test in the Hueco Mundo dimension and records which Hollows reach the player and
 * when. The player first stands still for one phase and is then moved forward once per second for
 * a second phase, while every tenth server tick the Hollows around them are scanned and logged.
 * start installs a single tick listener and a Probe that holds all shared state, and the listener
 * advances the probe only while the player is online and in that dimension. A Hollow that comes
 * within ENGAGE is treated as fighting the player and is killed after a random delay, and the
 * quiet time before each fight is stored per phase. Callers poll done and then call stop for the
 * summary lines.
 */
package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Stands on the Hueco Mundo, walks, and records what reaches the player and when. */
public final class HuecoSpawnPacingProbe {
	// A Hollow within ENGAGE counts as on the player, SEEN is the search radius, NEARBY the range
	// counted for the average.
	static final double ENGAGE = 16.0;
	static final double SEEN = 128.0;
	static final double NEARBY = 96.0;

	/** Walking speed in blocks per second. */
	static final double WALK_PER_SECOND = 4.3;

	/**
	 * Set on the first start so the tick listener is added only once; later runs just replace
	 * active.
	 */
	private static boolean registered;
	/**
	 * The one running probe, or null; start overwrites it and stop clears it.
	 */
	private static volatile Probe active;

	private HuecoSpawnPacingProbe() {}

	private static final class Seen {
		final long first;
		/**
		 * Tick at which the Hollow first came within ENGAGE, or -1 while it has not.
		 */
		long engaged = -1;
		long fightTicks;

		Seen(long first) {
			this.first = first;
		}
	}

	private static final class Probe {
		final UUID player;
		final int standTicks;
		final int walkTicks;
		final Consumer<String> log;
		/**
		 * Keyed by entity UUID, so each Hollow is counted as appearing only once per run.
		 */
		final Map<UUID, Seen> seen = new HashMap<>();
		final List<String> lines = new ArrayList<>();

		// Indexed by phase, 0 stand and 1 walk. waits are how long the player stayed quiet before a
		// Hollow came on, measured from the moment the last fight ended.
		final List<List<Integer>> waits = List.of(new ArrayList<>(), new ArrayList<>());
		final int[] spawns = new int[2];
		final int[] kills = new int[2];
		final int[] maxOn = new int[2];
		final long[] nearbySum = new long[2];
		final long[] samples = new long[2];

		long tick;
		/**
		 * Probe tick at which the current quiet stretch began, either the start of a phase or the
		 * end of the last fight.
		 */
		long quietSince;
		boolean fighting;
		boolean done;
		/**
		 * -1 before the first tick, then 0 while standing, 1 while walking and 2 once finished.
		 */
		int phase = -1;
		float walkYaw;

		Probe(UUID player, int standSeconds, int walkSeconds, Consumer<String> log) {
			this.player = player;
			// Seconds become ticks at 20 per second, so 60 seconds of standing is 1200 ticks.
			this.standTicks = standSeconds * 20;
			this.walkTicks = walkSeconds * 20;
			this.log = log;
		}

		void line(String text) {
			// The stamp uses the probe's own tick count, which only advances while the player is
			// in Hueco Mundo, so it is not wall time.
			String stamped = String.format(Locale.ROOT, "[%5.1fs] %s", tick / 20.0, text);
			lines.add(stamped);
			log.accept("hueco_spawns " + stamped);
		}
	}

	/** Starts the run. The server then performs the movement; call {@link #stop} when done() reports true. */
	public static void start(ServerPlayer player, int standSeconds, int walkSeconds, Consumer<String> log) {
		if (!registered) {
			registered = true;
			NeoForge.EVENT_BUS.addListener(HuecoSpawnPacingProbe::onServerTick);
		}
		Probe probe = new Probe(player.getUUID(), standSeconds, walkSeconds, log);
		// The walk heading starts at a random angle, and walk later nudges it.
		probe.walkYaw = player.getRandom().nextFloat() * 360F;
		active = probe;
	}

	public static boolean done() {
		Probe probe = active;
		return probe == null || probe.done;
	}

	/** Ends the run and returns summary lines; writes nothing to the player. */
	public static List<String> stop(int[] longestStandingWait) {
		// longestStandingWait must have at least one slot; its first entry receives the longest
		// standing wait in seconds, or -1 if there was none.
		Probe probe = active;
		active = null;
		if (probe == null)
			return List.of("no probe ran");
		// Records the wait still open when the run is stopped early; once phase 2 is reached this
		// does nothing.
		closeWait(probe);
		List<String> out = new ArrayList<>();
		String[] names = {"standing", "walking"};
		for (int p = 0; p < 2; p++) {
			List<Integer> w = new ArrayList<>(probe.waits.get(p));
			w.sort(Integer::compareTo);
			// For an even count this takes the upper middle value, so sorted waits 2, 5, 9 and 14
			// give index 2 and a median of 9.
			String median = w.isEmpty() ? "-" : String.valueOf(w.get(w.size() / 2));
			String longest = w.isEmpty() ? "-" : String.valueOf(w.get(w.size() - 1));
			if (p == 0)
				longestStandingWait[0] = w.isEmpty() ? -1 : w.get(w.size() - 1);
			// The average is the sum of Hollows within NEARBY over all samples divided by the
			// sample count, or 0 when no sample was taken.
			out.add(String.format(Locale.ROOT,
					"SUMMARY %s: %d waits %s s (median %s, longest %s), %d Hollows appeared, %d killed, most on the player at once %d, %.1f Hollows within 96 on average", names[p],
					w.size(), probe.waits.get(p), median, longest, probe.spawns[p], probe.kills[p], probe.maxOn[p], probe.samples[p] == 0 ? 0 : (double) probe.nearbySum[p] / probe.samples[p]));
		}
		return out;
	}

	private static void closeWait(Probe probe) {
		if (!probe.fighting && probe.phase >= 0 && probe.phase < 2) {
			// Whole seconds come from integer division, so 250 ticks of quiet report as 12 s.
			int seconds = (int) ((probe.tick - probe.quietSince) / 20);
			probe.waits.get(probe.phase).add(seconds);
			probe.line("wait " + seconds + " s (cut off by the phase's end)");
		}
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		Probe probe = active;
		if (probe == null || probe.done)
			return;
		ServerPlayer player = event.getServer().getPlayerList().getPlayer(probe.player);
		// Ticks with the player offline or in another dimension are skipped entirely, so they do
		// not advance the probe's clock.
		if (player == null || !(player.level() instanceof ServerLevel level) || !BleachDimensions.HUECO_MUNDO.equals(level.dimension()))
			return;

		// Keep the player alive and fed so the run is not cut short.
		player.setHealth(player.getMaxHealth());
		player.getFoodData().setFoodLevel(20);

		// t is the tick being processed, while probe.tick already points past it.
		long t = probe.tick++;
		// With standTicks 1200 and walkTicks 600, ticks 0 to 1199 are phase 0, 1200 to 1799 are
		// phase 1, and 1800 onward is phase 2.
		int phase = t < probe.standTicks ? 0 : t < probe.standTicks + probe.walkTicks ? 1 : 2;
		// On a phase change the open wait is closed into the old phase and a fresh quiet stretch
		// starts, so no fight carries over into the new phase.
		if (phase != probe.phase) {
			if (probe.phase >= 0)
				closeWait(probe);
			probe.phase = phase;
			probe.fighting = false;
			probe.quietSince = t;
			if (phase == 2) {
				probe.done = true;
				probe.line("done");
				return;
			}
			probe.line((phase == 0 ? "standing" : "walking") + " at " + player.blockPosition().toShortString());
		}

		// One step per second, so each step moves the player WALK_PER_SECOND blocks.
		if (phase == 1 && t % 20 == 0)
			walk(probe, player, level);
		// The scan runs only on every tenth tick, so samples are half a second apart.
		if (t % 10 != 0)
			return;

		List<Entity> hollows = level.getEntities((Entity) null, player.getBoundingBox().inflate(SEEN),
				e -> e.isAlive() && BleachServerConfig.isHollowMob(e));
		int on = 0;
		int nearby = 0;
		for (Entity hollow : hollows) {
			double distance = hollow.distanceTo(player);
			if (distance <= NEARBY)
				nearby++;
			Seen seen = probe.seen.get(hollow.getUUID());
			if (seen == null) {
				seen = new Seen(t);
				probe.seen.put(hollow.getUUID(), seen);
				probe.spawns[phase]++;
				probe.line(String.format(Locale.ROOT, "appeared %s %.0f blocks off (dy %d)", name(hollow), distance, hollow.getBlockY() - player.getBlockY()));
			}
			boolean engaged = distance <= ENGAGE;
			// The fight timer starts only on the first approach, and leaving ENGAGE later does not
			// reset it.
			if (engaged && seen.engaged < 0) {
				seen.engaged = t;
				// The fight lasts 3 to 6 seconds before the Hollow is killed.
				seen.fightTicks = 60 + player.getRandom().nextInt(61);
				probe.line(String.format(Locale.ROOT, "%s on the player (%.0f blocks, %.1f s after it appeared)", name(hollow), distance, (t - seen.first) / 20.0));
			}
			// Once engaged, a Hollow counts as on the player at every later scan until it is
			// killed, however far it moves away.
			if (seen.engaged >= 0) {
				on++;
				if (t - seen.engaged >= seen.fightTicks) {
					// The very large damage is meant to finish the Hollow, and kill follows if it
					// survives anyway. on is lowered so the kill frees the player within this same
					// scan.
					hollow.hurtServer(level, player.damageSources().playerAttack(player), 1_000_000f);
					if (hollow.isAlive())
						hollow.kill(level);
					probe.kills[phase]++;
					probe.line("killed " + name(hollow));
					on--;
				}
			}
		}
		probe.maxOn[phase] = Math.max(probe.maxOn[phase], on);
		probe.nearbySum[phase] += nearby;
		probe.samples[phase]++;

		// A fight begins when the first Hollow is on the player, and its wait is the quiet time
		// since quietSince. When the last one is gone, the quiet clock restarts.
		if (on > 0 && !probe.fighting) {
			int seconds = (int) ((t - probe.quietSince) / 20);
			probe.waits.get(phase).add(seconds);
			probe.line("fight after a wait of " + seconds + " s");
			probe.fighting = true;
		} else if (on == 0 && probe.fighting) {
			probe.fighting = false;
			probe.quietSince = t;
		} else if (on == 0 && t > probe.quietSince && (t - probe.quietSince) % 200 == 0) {
			StringBuilder around = new StringBuilder();
			for (Entity hollow : hollows)
				around.append(String.format(Locale.ROOT, " %s@%.0f%s", name(hollow), hollow.distanceTo(player),
						hollow instanceof Mob mob && mob.getTarget() == player ? "(after)" : ""));
			probe.line("quiet " + (t - probe.quietSince) / 20 + " s in " + level.getBiome(player.blockPosition()).getRegisteredName() + ", around:" + (around.length() == 0 ? " nothing" : around));
		}
	}

	/** Walk a straight line at a fixed speed; when the step ahead is a big drop or fluid, turn. */
	private static void walk(Probe probe, ServerPlayer player, ServerLevel level) {
		// Up to eight tries, turning 45 degrees after each rejected step, so a full circle is
		// checked before giving up for this second.
		for (int turn = 0; turn < 8; turn++) {
			double rad = Math.toRadians(probe.walkYaw);
			// With Minecraft yaw, 0 faces +Z and 90 faces -X, so yaw 0 moves z by +4.3 and yaw 90
			// moves x by -4.3.
			double x = player.getX() - Math.sin(rad) * WALK_PER_SECOND;
			double z = player.getZ() + Math.cos(rad) * WALK_PER_SECOND;
			// The target height is the top motion-blocking surface of the destination column,
			// ignoring leaves.
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
			// Not a big drop, and not water, so the player does not fall or drown.
			if (Math.abs(y - player.getY()) <= 3 && level.getFluidState(BlockPos.containing(x, y - 1, z)).isEmpty()) {
				player.teleportTo(level, x, y, z, Set.of(), probe.walkYaw, 10F, false);
				// After each step the heading drifts by up to 10 degrees either way.
				probe.walkYaw += player.getRandom().nextFloat() * 20F - 10F;
				return;
			}
			probe.walkYaw += 45F;
		}
	}

	private static String name(Entity e) {
		// Returns the entity type's registry path, without the namespace.
		return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
	}
}
