package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.client.arrancar.ResurreccionReleaseClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Per-frame VFX for the pantera release cutscene: eye sparkles, the hand trail
 * to the scalp and the lightning bolts, built as {@link PanteraReishi} sprites
 * and bands and queued into {@link PanteraVfxBatch}.
 */
public final class PanteraReleaseCutsceneFx {
	/** Eye anchors on the face. */
	private static final double[] EYES_HEAD = {0.5, 25.4, -5.0};
	/** End of the eye sparkle. */
	private static final double EYES_TO = 6;
	/** Hand travel window; the trail fades out over two ticks after TOUCH_TO. */
	private static final double TOUCH_AT = 6, TOUCH_TO = 20;
	private static final double[] TOUCH_FROM = {2.8, 15.1, -8.2}; // right hand rest
	private static final double[] TOUCH_END = {-2.2, 16.4, -11.6}; // resting on the scalp
	/** Lightning window in cutscene ticks. */
	private static final double LIGHTNING_AT = 76, LIGHTNING_TO = 116;
	private static final double LIGHTNING_REACH = 22;
	private static final int LIGHTNING_BOLTS = 3, LIGHTNING_LIFE = 2;
	private static final double VIEW = 96;

	private PanteraReleaseCutsceneFx() {
	}

	/** Queues this frame's cutscene FX for every pantera release near the camera. */
	static void queueFrame(Vec3 cam, Vector3f camUp) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + (double) pt;
		for (ResurreccionReleaseClient.Run run : ResurreccionReleaseClient.runs()) {
			if (!"pantera".equals(run.release())) {
				continue;
			}
			// Cutscene time in ticks since the run started, including the partial tick, so effects
			// move smoothly between game ticks.
			double t = now - run.tick();
			// Runs not yet started, already finished or more than VIEW blocks from the camera
			// queue nothing.
			if (t < 0 || t > run.ticks() || run.origin().distanceTo(cam) > VIEW) {
				continue;
			}
			// A fixed seed keeps the burst and bolt randomness identical on every frame and every
			// run.
			PanteraReishi.Frame vfx = build(t, 11);
			// Between effect windows the frame is empty, so the caster lookup and the batch call
			// are skipped.
			if (vfx.sprites.isEmpty() && vfx.bands.isEmpty()) {
				continue;
			}
			int accent = accent(mc.level.getEntity(run.casterId()));
			PanteraVfxBatch.queue(vfx, run.origin(), run.yaw(), accent, cam, camUp, 1f);
		}
	}

	/** The caster's primary reiatsu colour, or a light blue fallback. */
	private static int accent(Entity caster) {
		if (caster != null) {
			// Resolves the entity through HumanoidNpcPuppets before reading its appearance data.
			caster = HumanoidNpcPuppets.resolve(caster, caster.getId());
		}
		// Any runtime failure reading the appearance profile falls back to the default colour, so
		// one caster cannot break the frame.
		try {
			if (!(caster instanceof LivingEntity le)) {
				return 0x48C8FF;
			}
			return AppearanceVariables.get(le).getReiatsuVisualProfile()
					.primaryColor().rgb() & 0xFFFFFF;
		} catch (RuntimeException ex) {
			return 0x48C8FF;
		}
	}

	/** Build this frame's cutscene FX for cutscene time t (client ticks). */
	static PanteraReishi.Frame build(double t, int seed) {
		PanteraReishi.Frame f = new PanteraReishi.Frame();
		if (t < 0) {
			return f;
		}
		// 1. Fading eye sparkle at the start.
		if (t < EYES_TO) {
			// Full size until two ticks before EYES_TO, then shrinks to zero by EYES_TO.
			double fade = 1 - PanteraReishi.smooth(EYES_TO - 2, EYES_TO, t);
			for (double ex : new double[]{-1.6, 1.6}) {
				PanteraReishi.sprite(f.sprites, v(EYES_HEAD[0] + ex, EYES_HEAD[1],
						EYES_HEAD[2] - 0.6), 1.4 * fade, 1.4 * fade, 5,
						null, 0.3, 1);
			}
		}
		// 2. The hand moving to the scalp: a trail behind it, a glow at the hand
		//    and a repeating five-tick burst of particles.
		if (t >= TOUCH_AT && t < TOUCH_TO + 2) {
			// Progress goes 0 to 1 over TOUCH_AT..TOUCH_TO; past TOUCH_TO it exceeds 1 while the
			// fade runs out.
			double eased = PanteraReishi.easeOut((t - TOUCH_AT) / (TOUCH_TO - TOUCH_AT));
			double fade = 1 - PanteraReishi.smooth(TOUCH_TO, TOUCH_TO + 2, t);
			double[] hand = PanteraReishi.lerp3(TOUCH_FROM, TOUCH_END, eased);
			// trail from the resting hand once it has moved far enough
			if (PanteraReishi.len(PanteraReishi.sub(hand, TOUCH_FROM)) > 0.5) {
				int n = 8;
				List<double[]> trail = new ArrayList<>();
				double[] widths = new double[n + 1];
				for (int i = 0; i <= n; i++) {
					trail.add(PanteraReishi.lerp3(TOUCH_FROM, hand, i / (double) n));
					// Widens from 0.6 at the rest end to 1.5 at the hand, all scaled by the fade.
					widths[i] = (0.6 + 0.9 * i / (double) n) * fade;
				}
				PanteraReishi.Band b = PanteraReishi.band(f.bands, trail, widths, ups(n + 1));
				b.kind = 1;
				b.g = 0.9;
				b.edges = 0;
			}
			// glow at the hand + particle burst
			PanteraReishi.sprite(f.sprites, hand, 3 * fade, 3 * fade,
					5, null, 0.6, 1);
			// Phase (t - TOUCH_AT) % 5 restarts the burst every five ticks, e.g. t = 13 gives
			// phase 2.
			PanteraReishi.burst(seed + 3, hand, PanteraReishi.norm(v(0.2, 0.6, -1)), 10,
					(t - TOUCH_AT) % 5, 1.6, 1, 5.0, 0.05, 0.88,
					(p, vel, op, i) -> PanteraReishi.sprite(f.sprites, p, 0.6, 2.2 * op,
							11, vel,
							PanteraReishi.rand(seed, i, 9), 0.9));
		}
		// 3. Lightning bolts around the body, regenerated every LIGHTNING_LIFE ticks.
		if (t >= LIGHTNING_AT && t < LIGHTNING_TO) {
			// Fades in over the first two ticks and out over the last ten, reaching zero at
			// LIGHTNING_TO.
			double fade = PanteraReishi.smooth(LIGHTNING_AT, LIGHTNING_AT + 2, t)
					* (1 - PanteraReishi.smooth(LIGHTNING_TO - 10, LIGHTNING_TO, t));
			// Bolts keep their shape within a generation, e.g. t = 77 to 78.9 all give gen 38,
			// then change together.
			int gen = (int) Math.floor(t / (double) LIGHTNING_LIFE);
			for (int b = 0; b < LIGHTNING_BOLTS; b++) {
				// Seed per bolt per generation, so each bolt changes independently when gen
				// advances.
				int s = seed * 131 + gen * 7 + b;
				if (PanteraReishi.rand(s, b, 61) > 0.85) {
					continue; // some bolts are skipped
				}
				double ang = PanteraReishi.rand(s, b, 62) * Math.PI * 2;
				double[] ptA = v(Math.cos(ang) * 5, 3 + 14 * PanteraReishi.rand(s, b, 63),
						Math.sin(ang) * 4 - 2);
				double[] dir = PanteraReishi.norm(v(
						Math.cos(ang + PanteraReishi.rand(s, b, 64) - 0.5),
						PanteraReishi.rand(s, b, 65) - 0.3,
						Math.sin(ang + PanteraReishi.rand(s, b, 66) - 0.5)));
				// Length falls between half and all of LIGHTNING_REACH.
				double reach = LIGHTNING_REACH * (0.5 + 0.5 * PanteraReishi.rand(s, b, 67));
				double[] ptB = PanteraReishi.add(ptA, PanteraReishi.mul(dir, reach));
				List<double[]> bolt = bolt(ptA, ptB, 6, 3, s);
				double[] widths = new double[bolt.size()];
				for (int i = 0; i < widths.length; i++) {
					// Tapers by 0.12 per point; with 6 segments the tip is 0.68 against 1.4 at the
					// base.
					widths[i] = (1.4 - 0.12 * i) * fade;
				}
				PanteraReishi.Band band = PanteraReishi.band(f.bands, bolt, widths,
						ups(bolt.size()));
				band.kind = 1;
				band.g = 1;
				band.edges = 0;
				if (PanteraReishi.rand(s, b, 68) > 0.5) {
					PanteraReishi.sprite(f.sprites, bolt.get(bolt.size() - 1),
							2 * fade, 2 * fade, 5, null, 0.5, 1);
				}
			}
		}
		return f;
	}

	private static double[] v(double x, double y, double z) {
		return new double[]{x, y, z};
	}

	/** Jagged bolt between two endpoints. */
	private static List<double[]> bolt(double[] a, double[] b, int segs, double twitch, int s) {
		List<double[]> pts = new ArrayList<>();
		for (int i = 0; i <= segs; i++) {
			double t = i / (double) segs;
			// Endpoints get no jitter so the bolt starts and ends exactly at a and b.
			double taper = (i == 0 || i == segs) ? 0 : 1; // pinned ends
			pts.add(PanteraReishi.add(PanteraReishi.lerp3(a, b, t),
					PanteraReishi.mul(v(PanteraReishi.rand(s, i, 1) - 0.5,
							PanteraReishi.rand(s, i, 2) - 0.5,
							PanteraReishi.rand(s, i, 3) - 0.5), 2 * twitch * taper)));
		}
		return pts;
	}

	private static double[][] ups(int n) {
		double[][] u = new double[n][];
		for (int i = 0; i < n; i++) {
			u[i] = v(0, 1, 0);
		}
		return u;
	}
}
