package net.mcreator.bleachcraft.client.vfx;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;
import net.mcreator.bleachcraft.client.arrancar.ResurreccionReleaseClient;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tiburón release cutscene: a ribbed water cocoon split into strips that streak
 * upward and peel open, ground splashes around it, a central spray, a crown,
 * an outward-running surge ring, drips and a few lingering motes at the end.
 */
public final class TiburonReleaseCutsceneFx {
	private TiburonReleaseCutsceneFx() {
	}

	/** Timing (ticks) and size (blocks) of the cutscene phases. */
	private static final double HEIGHT = 60;
	private static final double RX = 28;
	private static final double RZ = 26;
	private static final int STRIPS = 9;
	private static final double SPLIT = 6, STREAK0 = 6, STREAK1 = 11;
	private static final double PEEL0 = 11, PEEL1 = 19;
	private static final double BREAK0 = 14, BREAK1 = 21;
	private static final int SPLASH_COUNT = 7;
	private static final double SPLASH_R0 = 32, SPLASH_R1 = 46;
	private static final double SPLASH_FIRST = -3, SPLASH_STEP = 1.4;
	private static final double SPLASH_GROW = 4, SPLASH_LIVE = 9;
	private static final double SPRAY_AT = 6, SPRAY_SPEED = 5, SPRAY_SPREAD = 2.6;
	private static final double SPRAY_LIFE = 15, SPRAY_SIZE = 1.1, SPRAY_GRAVITY = 0.18;
	private static final int SPRAY_COUNT = 220;
	private static final double CROWN_AT = 11, CROWN_R0 = 10, CROWN_R1 = 24, CROWN_HEIGHT = 13;
	private static final double CROWN_GROW = 4, CROWN_FALL0 = 15, CROWN_FALL1 = 25;
	private static final int CROWN_N = 18;
	private static final double SURF_AT = 21, SURF_FROM = 24, SURF_TO = 56, SURF_RUN = 16, SURF_HEIGHT = 5;
	private static final double SURF_FLAT0 = 25, SURF_FLAT1 = 37, SURF_GONE0 = 34, SURF_GONE1 = 41;
	private static final double DRIPS_AT = 19;
	private static final int DRIPS_COUNT = 14;
	/** Closing motes that hang in the air and fade out. */
	private static final double CLOSE_AT = 40;
	private static final double CLOSE_HEAD = 28;
	private static final int CLOSE_COUNT = 9;
	private static final double VIEW = 96;

	/** Queues every active Tiburón release cutscene within view distance for this frame. */
	static void queueFrame(Vec3 camera, Vector3f up) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Adding the partial tick keeps the cutscene moving smoothly between game ticks instead of
		// stepping once per tick.
		double now = mc.level.getGameTime() + partial;
		for (ResurreccionReleaseClient.Run run : ResurreccionReleaseClient.runs()) {
			if (!"tiburon".equals(run.release()))
				continue;
			double t = now - run.tick();
			// Skips runs that have not started, have finished, or are farther than VIEW blocks
			// from the camera, so only visible cutscenes cost a batch.
			if (t < 0 || t > run.ticks() || run.origin().distanceTo(camera) > VIEW)
				continue;
			TiburonVfxBatch.queue(TiburonWaterLook.release(t, 7), run.origin(), run.yaw(), 5634047, camera, up);
		}
	}

	/**
	 * One strip of the cocoon: an elliptical dome section that twists with
	 * height, streaks upward and later peels outward.
	 */
	private static double[] cocoonStrip(int i, int n, double u, double v, double t, int seed) {
		// Width of the dome at height v, so the strips close toward the top.
		double w = Math.sqrt(Math.max(0, 1 - Math.pow(TiburonWaterMotion.clamp(v, 0, 1), 2.2)))
				* (1 - 0.12 * v) + 0.02;
		double r0 = RX * w;
		double rz = RZ * w;
		double split = TiburonWaterMotion.smooth(SPLIT, STREAK1, t);
		double gap = 0.32 * split;
		// The gap grows with split, so each strip covers less of its 1/n slice of the circle and
		// seams open between strips; v * 2.1 twists the strips with height.
		double a = (i + gap / 2.0 + u * (1 - gap)) / n * 2.0 * Math.PI + v * 2.1 + t * 0.06 * (1 + split);
		double x = r0 * Math.cos(a);
		double z = rz * Math.sin(a);
		double y = v * HEIGHT;
		// Upward streak, stronger higher up.
		double streak = TiburonWaterMotion.easeOut(TiburonWaterMotion.clamp((t - STREAK0) / (STREAK1 - STREAK0), 0, 1));
		y += streak * (4 + 22 * v * v) * (0.8 + 0.4 * TiburonMoveMath.rand(seed, i, 31));
		// Peel: the strips swing outward and drop.
		double peel = TiburonWaterMotion.easeOut(TiburonWaterMotion.clamp((t - PEEL0) / (PEEL1 - PEEL0), 0, 1));
		if (peel > 0) {
			// Removing the height twist gives each strip's base angle, so it peels toward the side
			// it started on instead of along its twisted direction.
			double a0 = a - v * 2.1;
			// Strips on the negative X side swing to negative X; at exactly zero cosine the strip
			// counts as positive.
			double sx = Math.cos(a0) >= 0 ? 1 : -1;
			double ox = sx * (0.85 + 0.15 * Math.abs(Math.cos(a0)));
			double oz = 0.25 + 0.35 * Math.abs(Math.sin(a0));
			double swing = peel * (1.2 + 0.5 * TiburonMoveMath.rand(seed, i, 32)) * v;
			x += ox * (Math.sin(swing) * y * 0.9 + peel * 12);
			z += oz * (Math.sin(swing) * y * 0.9 + peel * 12);
			// Rotating height by the swing angle folds the top of the strip down as it opens; at v
			// = 0 the swing is zero, so the base stays put.
			y = y * Math.cos(swing) + peel * 6 * v;
		}
		return TiburonWaterMotion.v(x, y, z);
	}

	static TiburonMovesMotion.Frame build(double t, int seed) {
		TiburonMovesMotion.Frame fr = TiburonMovesMotion.Frame.empty();
		List<TiburonWaterMotion.Quad> quads = fr.quads();
		List<TiburonWaterMotion.Sprite> sprites = fr.sprites();
		// Negative time means the run has not started yet, so an empty frame is returned.
		if (t < 0)
			return fr;

		// 1) The cocoon strips, fading out as they break apart.
		if (t < BREAK1) {
			// Breaking runs from BREAK0 to BREAK1, while streaking runs from STREAK0 to STREAK1;
			// the two windows overlap, so strips start dissolving before the peel ends.
			double breakK = TiburonWaterMotion.smooth(BREAK0, BREAK1, t);
			double thin = TiburonWaterMotion.smooth(STREAK0, STREAK1, t);
			for (int i = 0; i < STRIPS; i++) {
				// Lambdas need an effectively final copy of the loop index.
				int strip = i;
				TiburonWaterMotion.surface(quads,
						(u, v) -> cocoonStrip(strip, STRIPS, u, v, t, seed),
						3, 14,
						TiburonWaterMotion.Opts.o().kind(i % 3 == 1 ? 1 : 0)
								.cell(5).wrap(false).edges(thin > 0.05 ? 15 : 0)
								.scroll(-t * (4 + 8 * thin))
								.r(TiburonMoveMath.rand(seed, i, 33)).g(0.3 + 0.3 * thin)
								// Dissolve from the base up, and from the strip edges as it thins.
								.k((u, v) -> TiburonWaterMotion.clamp(breakK * 1.5 - (1 - v) * 0.5 + thin * 0.6 * Math.abs(u - 0.5) * 2 * (0.4 + v), 0, 1)));
			}
			// Motes circling inside the cocoon before the streak ends.
			if (t < STREAK1) {
				for (int i = 0; i < 6; i++) {
					double a = t * 0.2 + i * 1.05;
					double y = 8 + 34 * TiburonMoveMath.rand(seed, i, 34) + t * 2;
					TiburonWaterMotion.sprite(sprites,
							TiburonWaterMotion.v(Math.cos(a) * 14, y, Math.sin(a) * 13),
							1, 5, TiburonWaterMotion.Opts.o().kind(5)
									.axis(TiburonWaterMotion.v(0, 1, 0)).r(0.5).g(1));
				}
			}
		}

		// 2) Ground ring around the base, widening and fading.
		if (t < 16) {
			TiburonWaterMotion.ring(quads, TiburonWaterMotion.v(0, 0, 0),
					4, 29 + 4 * TiburonWaterMotion.smooth(0, 12, t),
					TiburonWaterMotion.Opts.o().kind(0).cell(5).r(0.66).g(0.5).segments(48)
							.k(TiburonWaterMotion.smooth(10, 16, t)));
		}

		// 3) Staggered ground splashes on an arc around the cocoon, each with a small spray.
		for (int i = 0; i < SPLASH_COUNT; i++) {
			// SPLASH_FIRST is negative, so the first splashes are already under way at t = 0; with
			// a step of 1.4, splash 6 starts at -3 + 8.4 = 5.4.
			double at = SPLASH_FIRST + i * SPLASH_STEP;
			double age = t - at;
			// Each splash is drawn only for SPLASH_GROW + SPLASH_LIVE = 13 ticks after its own
			// start.
			if (age < 0 || age > SPLASH_GROW + SPLASH_LIVE)
				continue;
			// The splashes spread evenly over 3.9 radians from the start angle, plus a random
			// offset between -0.2 and +0.15.
			double a = -0.3792036732051034 + i / (double) (SPLASH_COUNT - 1) * 3.9
					+ TiburonMoveMath.rand(seed, i, 41) * 0.35 - 0.2;
			double r = TiburonWaterMotion.lerp(SPLASH_R0, SPLASH_R1, TiburonMoveMath.rand(seed, i, 42));
			double[] c = TiburonWaterMotion.v(Math.cos(a) * r, 0, Math.sin(a) * r);
			TiburonMovesMotion.splashStar(quads, seed + 100 + i, c, 6,
					9 + 5 * TiburonMoveMath.rand(seed, i, 43),
					3, TiburonWaterMotion.easeOut(age / SPLASH_GROW),
					TiburonWaterMotion.smooth(SPLASH_GROW, SPLASH_GROW + SPLASH_LIVE, age),
					TiburonWaterMotion.Opts.o().up(1.2));
			TiburonWaterMotion.spray(sprites, seed + 120 + i, c, TiburonWaterMotion.v(0, 1, 0), 6,
					age, TiburonWaterMotion.Opts.o().speed(2.2).spread(0.9).life(9).size(1.3).gravity(0.3));
		}
		// Central spray burst.
		TiburonWaterMotion.spray(sprites, seed + 7, TiburonWaterMotion.v(0, 26, 0),
				TiburonWaterMotion.v(0, 1, 0), SPRAY_COUNT, t - SPRAY_AT,
				TiburonWaterMotion.Opts.o().speed(SPRAY_SPEED).spread(SPRAY_SPREAD).life(SPRAY_LIFE)
						.size(SPRAY_SIZE).gravity(SPRAY_GRAVITY).drag(0.86).g(0.6));

		// 4) The crown rising from the center, then falling.
		if (t >= CROWN_AT) {
			TiburonMovesMotion.crown(quads, seed + 5, TiburonWaterMotion.v(0, 0, 0),
					CROWN_R0, CROWN_R1, CROWN_HEIGHT, CROWN_N,
					TiburonWaterMotion.easeOut((t - CROWN_AT) / CROWN_GROW),
					TiburonWaterMotion.smooth(CROWN_FALL0, CROWN_FALL1, t), TiburonWaterMotion.Opts.o().cell(5).sprites(sprites));
		}

		// 5) The surge: a low wall of water running outward, flattening and fading.
		if (t >= SURF_AT && t < SURF_GONE1) {
			// The surge front eases from SURF_FROM to SURF_TO over SURF_RUN = 16 ticks, then holds
			// at SURF_TO until it fades out at SURF_GONE1.
			double run = TiburonWaterMotion.easeOut((t - SURF_AT) / SURF_RUN);
			double rad = TiburonWaterMotion.lerp(SURF_FROM, SURF_TO, run);
			double flat = TiburonWaterMotion.smooth(SURF_FLAT0, SURF_FLAT1, t);
			double gone = TiburonWaterMotion.smooth(SURF_GONE0, SURF_GONE1, t);
			TiburonMovesMotion.crown(quads, seed + 9, TiburonWaterMotion.v(0, 0, 0), rad - 7,
					rad, SURF_HEIGHT * (1 - flat) + 1, 26, 1, Math.max(gone, 0.05), TiburonWaterMotion.Opts.o()
							.kind(1).cell(4).g(0.7));
			// The inner radius never drops below 2, even while rad - 12 is still small early in
			// the run.
			TiburonWaterMotion.ring(quads, TiburonWaterMotion.v(0, 0, 0), Math.max(2, rad - 12),
					rad - 4, TiburonWaterMotion.Opts.o()
							.kind(0).cell(5).r(0.4).g(0.55).segments(48)
							.k(gone));
			// Two ripples running ahead of the surge.
			for (int k = 0; k < 2; k++) {
				// Ripple k starts 3 + 4k ticks after the surge and runs for 14 ticks; it is
				// skipped at both ends, where its amplitude would be full or zero.
				double u = TiburonWaterMotion.clamp((t - SURF_AT - 3 - k * 4) / 14.0, 0, 1);
				if (u <= 0 || u >= 1)
					continue;
				TiburonMovesMotion.ripple(quads, seed + 50 + k, TiburonWaterMotion.v(0, 0, 0),
						rad + 6 + 18 * u, 2.5, 0.8 * (1 - u));
			}
		}

		// 6) Drips falling from above the center.
		TiburonWaterMotion.spray(sprites, seed + 3, TiburonWaterMotion.v(0, 30, 0),
				TiburonWaterMotion.v(0, 1, 0), DRIPS_COUNT, t - DRIPS_AT,
				TiburonWaterMotion.Opts.o().speed(1.4).spread(2.6).life(22).size(1.1).gravity(0.1).g(0.6));

		// 7) Closing motes: slowly drifting and bobbing as they fade in.
		if (t >= CLOSE_AT) {
			double fade = TiburonWaterMotion.smooth(CLOSE_AT, CLOSE_AT + 4, t);
			for (int i = 0; i < CLOSE_COUNT; i++) {
				// s counts ticks since the closing phase began; it drives the slow drift, the bob
				// and the sink of 0.03 blocks per tick.
				double s = t - CLOSE_AT;
				double a = TiburonMoveMath.rand(seed, i, 61) * 2 * Math.PI + s * 0.01;
				double r = 9 + 10 * TiburonMoveMath.rand(seed, i, 62);
				double[] p = TiburonWaterMotion.v(Math.cos(a) * r + 2 * Math.sin(s * 0.05 + i),
						CLOSE_HEAD - 6 + 14 * TiburonMoveMath.rand(seed, i, 63) + 1.5 * Math.sin(s * 0.07 + i * 2) - s * 0.03,
						Math.sin(a) * r * 0.7 - 6);
				TiburonWaterMotion.sprite(sprites, p, 0.6, 0.6,
						TiburonWaterMotion.Opts.o().kind(7)
								.r(TiburonMoveMath.rand(seed, i, 64)).g(0.9 * fade).a(fade));
			}
		}
		return fr;
	}
}
