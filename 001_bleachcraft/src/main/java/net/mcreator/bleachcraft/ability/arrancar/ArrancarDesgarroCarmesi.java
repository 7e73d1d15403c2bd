package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Desgarro Carmesi — Arrancar kendo skill: three rakes, each releasing a rip that travels forward
 * along the clip's authored path and strikes every enemy in its corridor once.
 */
public final class ArrancarDesgarroCarmesi {

	static final String MOVE = "desgarro_carmesi";
	static final double REI_COST = 18.0;
	static final float DAMAGE = 12.0F;

	static final String CLIP = "arrancar_kendo_desgarro_carmesi";
	static final int CLIP_TICKS = 23;

	/**
	 * Per swing: {cue time, release time, rip roll}.
	 */
	static final double[][] SWINGS = { { 0.08, 0.14, 45.0 }, { 0.28, 0.34, 90.0 }, { 0.50, 0.57, 0.0 } };
	static final ArrancarKendoPart[] RAKES = { ArrancarKendoPart.DESGARRO_CARMESI_RAKE1,
			ArrancarKendoPart.DESGARRO_CARMESI_RAKE2, ArrancarKendoPart.DESGARRO_CARMESI_RAKE3 };
	static final float[] RIBBON_ROLL = { 40.0F, -8.0F, 90.0F };
	static final boolean[] RIBBON_MIRROR = { false, true, false };
	/** Distance travelled by the rip at each clip key, in pixels. */
	static final double[] RIP_TRAVEL_PX = { 0.0, 30.66639, 60.38714, 89.0621, 116.56213, 142.71323, 167.2656,
			189.82312, 209.63039, 224.0 };
	static final double RIP_KEY_STEP = 0.05;
	static final double RIP_START = 0.875;
	static final double CUE_HEIGHT = 1.23046875;
	static final double RIP_HEIGHT = 1.23046875;
	static final double HALF_WIDTH = 1.5;
	static final double AIM_HALF_ANGLE = 30.0;
	static final double HALF_HEIGHT = 1.5;

	private ArrancarDesgarroCarmesi() {
	}

	public static boolean tryUse(ServerPlayer player) {
		if (!(player == null) && player.level() instanceof ServerLevel level) {
			return !ArrancarKendoKit.spendRei(player, REI_COST) ? false : cast(player, level);
		}
		return false;
	}

	public static boolean useNpc(LivingEntity caster) {
		if (!(caster == null) && !(caster instanceof ServerPlayer)) {
			return caster.level() instanceof ServerLevel level ? cast(caster, level) : false;
		}
		return false;
	}

	private static boolean cast(LivingEntity player, ServerLevel level) {
		final long cast = ArrancarKendoKit.begin(player, MOVE);
		// Tick of the final release; the busy time, the root and the guard all end one tick after
		// it.
		int lastRip = ArrancarKendoKit.tick(SWINGS[SWINGS.length - 1][1]);
		ArrancarKendoKit.busy(player, lastRip + 1);
		ArrancarKendoKit.playClip(player, CLIP, CLIP_TICKS);
		// Rooted until the last rip has been released.
		ArrancarKendoKit.root(player, lastRip + 1, MOVE);

		ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
		// Follow the look until just before the last rip.
		ArrancarKendoKit.trackLook(timeline, player, 0, lastRip - 1);
		for (int i = 0; i < SWINGS.length; i++) {
			ArrancarKendoPart rake = RAKES[i];
			double release = SWINGS[i][1];
			float roll = (float) SWINGS[i][2];
			float ribbonRoll = RIBBON_ROLL[i];
			boolean ribbonMirror = RIBBON_MIRROR[i];
			boolean finalRip = i == SWINGS.length - 1;
			timeline.at(SWINGS[i][0], delay -> ArrancarKendoCues.mark(player, rake).at(player.position())
					.yaw(ArrancarKendoKit.aimYaw(player)).delay(delay).send());
			timeline.at(release - 0.03, delay -> ArrancarFiloDelCero.onCut(player, player.position(),
					ArrancarKendoKit.aimYaw(player), ribbonRoll, ribbonMirror, delay));

			// Each rip captures its origin and direction at release; the per-tick sweeps read them.
			final Vec3[] from = { null };
			final Vec3[] line = { null };
			// A new set is made for each rip, so one target can be struck once by each of the
			// three rips.
			final Set<Integer> struck = new HashSet<>(); // targets already hit by this rip
			timeline.at(release, delay -> {
				float locked = ArrancarKendoKit.aimYaw(player);
				from[0] = player.position();
				line[0] = aim(player, level, from[0], ArrancarKendoKit.forward(locked));
				// The last rip keeps the caster facing its yaw for the rest of the clip.
				if (finalRip) {
					// Facing covers the remaining ticks of the clip after the last release.
					ArrancarKendoKit.face(player, locked, CLIP_TICKS - lastRip);
				}
				ArrancarKendoCues.mark(player, ArrancarKendoPart.DESGARRO_CARMESI_RIP)
						.at(from[0].add(0.0, RIP_HEIGHT, 0.0)).yaw(ArrancarKendoKit.yawOf(line[0]))
						.roll(roll).delay(delay).send();
			});
			// Sweep the advancing front on every tick of its flight; each tick's corridor starts where
			// the previous tick's ended.
			int first = ArrancarKendoKit.tick(release);
			// One extra tick past the end of the flight, so the final stretch of the front is
			// still swept.
			int last = ArrancarKendoKit.tick(release + flightSeconds()) + 1;
			for (int tick = first; tick <= last; tick++) {
				double before = Math.max(0.0, (tick - 1) / 20.0 - release);
				double after = tick / 20.0 - release;
				if (after < 0.0) {
					after = 0.0;
				}
				// The first tick's corridor starts at the caster rather than at RIP_START,
				// covering the space between them.
				double near = tick == first ? 0.0 : front(before);
				double far = front(after);
				// Zero unless the tick falls before the release time.
				float delay = (float) Math.max(0.0, release - tick / 20.0);
				timeline.on(tick, () -> {
					// Skipped if the release step never ran, for instance when the cast was
					// cancelled.
					if (!(from[0] == null)) {
						sweep(player, level, from[0], line[0], roll, near, far, struck, delay);
					}
				});
			}
		}
		timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
		return true;
	}

	/**
	 * Direction of a rip: toward the nearest enemy within reach and within 30° of {@code ahead}, otherwise
	 * straight ahead.
	 */
	static Vec3 aim(LivingEntity player, ServerLevel level, Vec3 from, Vec3 ahead) {
		double reach = front(flightSeconds());
		double cos = Math.cos(Math.toRadians(AIM_HALF_ANGLE));
		LivingEntity best = null;
		double bestDist = Double.MAX_VALUE;
		for (LivingEntity target : ArrancarKendoKit.candidates(level, player,
				ArrancarKendoKit.searchBox(from, ahead, reach, reach * Math.sin(Math.toRadians(AIM_HALF_ANGLE)) + 1.0,
						from.y - 1.0, from.y + 3.0))) {
			Vec3 to = target.position().subtract(from);
			Vec3 flat = new Vec3(to.x, 0.0, to.z);
			double d = flat.length();
			// Kept only if horizontally non-zero, within reach, inside the 30° cone and closer
			// than the best found so far.
			if (!(d < 0.001) && !(d > reach) && !(flat.scale(1.0 / d).dot(ahead) < cos) && !(d >= bestDist)) {
				best = target;
				bestDist = d;
			}
		}
		if (best == null) {
			return ahead;
		} else {
			Vec3 to = best.position().subtract(from);
			return new Vec3(to.x, 0.0, to.z).normalize();
		}
	}

	/**
	 * Seconds it takes the leading edge to cross the whole flight, read off the clip's authored keys.
	 */
	static double flightSeconds() {
		// Nine intervals between ten keys at 0.05 s each: 0.45 s.
		return (RIP_TRAVEL_PX.length - 1) * RIP_KEY_STEP;
	}

	/**
	 * Horizontal distance the blade front has covered after {@code t} seconds.
	 *
	 * The front moves piecewise-linearly between the clip's keys.
	 */
	static double front(double t) {
		if (t <= 0.0) {
			return RIP_START; // the front starts RIP_START ahead of the caster
		}
		double k = t / RIP_KEY_STEP;
		int i = (int) Math.floor(k);
		if (i >= RIP_TRAVEL_PX.length - 1) {
			// Past the last key the front stays at 0.875 + 224/16 = 14.875 blocks.
			return RIP_START + RIP_TRAVEL_PX[RIP_TRAVEL_PX.length - 1] / 16.0; // holds at the last key
		}
		double u = k - i;
		// Pixels are divided by 16 to get blocks. Example: t = 0.075 gives i = 1, u = 0.5, so
		// 0.875 + (30.666 + 14.860)/16 ≈ 3.72.
		return RIP_START + (RIP_TRAVEL_PX[i] + (RIP_TRAVEL_PX[i + 1] - RIP_TRAVEL_PX[i]) * u) / 16.0;
	}

	/**
	 * Judge what one rip cut during the tick its front covered {@code near..far}. The ticks of the same rip
	 * share the {@code struck} ids, so each body is damaged by that rip once.
	 */
	private static void sweep(LivingEntity player, ServerLevel level, Vec3 from, Vec3 line, float roll, double near, double far, Set<Integer> struck, float delay) {
		// A tick in which the front did not advance sweeps nothing.
		if (far - near < 1.0E-6) {
			return;
		}
		double minY = from.y + RIP_HEIGHT - HALF_HEIGHT;
		double maxY = from.y + RIP_HEIGHT + HALF_HEIGHT;
		for (LivingEntity target : ArrancarKendoKit.within(level, player,
				ArrancarKendoKit.searchBox(from, line, far, HALF_WIDTH, minY, maxY),
				boxes -> inRip(boxes, from, line, near, far))) {
			// The id is recorded before the strike, so a strike that fails to land still counts as
			// this rip's one hit on that target.
			if (!struck.add(target.getId())) {
				continue;
			}
			if (ArrancarKendoKit.strike(player, target, level, DAMAGE, from, delay).landed()) {
				ArrancarKendoCues.mark(player, ArrancarKendoPart.DESGARRO_CARMESI_HIT).at(target.position())
						.facing(target, player).roll(-roll).delay(delay).send();
			}
		}
	}

	/**
	 * Whether the boxes reach the rip's corridor between {@code near} and {@code far}, within its width and
	 * height band.
	 */
	static boolean inRip(List<BawaBox> boxes, Vec3 from, Vec3 line, double near, double far) {
		return ArrancarKendoKit.corridor(boxes, from, line, near, far, HALF_WIDTH,
				from.y + RIP_HEIGHT - HALF_HEIGHT, from.y + RIP_HEIGHT + HALF_HEIGHT);
	}

	public static void clearRuntimeState(LivingEntity player) {
		if (player != null) {
			ArrancarKendoKit.cancel(player, MOVE);
		}
	}

	/**
	 * Guard lasts until one tick after the last rip is released.
	 */
	public static int getGuardTicks() {
		return ArrancarKendoKit.tick(SWINGS[SWINGS.length - 1][1]) + 1;
	}
}
