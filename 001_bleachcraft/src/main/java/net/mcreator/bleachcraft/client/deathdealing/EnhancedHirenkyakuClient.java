package net.mcreator.bleachcraft.client.deathdealing;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.deathdealing.EnhancedHirenkyakuPayload;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client side of the enhanced Hirenkyaku: a disc at every stop of a run, a link along every
 * hop, glow, beams and motes in the caster's reiatsu colour, short afterimages of the body
 * where it left, and a screen shake on every landing.
 */
public final class EnhancedHirenkyakuClient {

	private static final Identifier STEP_TEXTURE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/vfx/deathdealing_hirenkyaku_step.png");
	private static final Identifier LINK_TEXTURE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/vfx/deathdealing_hirenkyaku_link.png");

	/** Seconds between two stops of a run. */
	private static final float HOP = 0.05f;

	private static final float AIR = 0.015f;

	/** How long the last card stays after the run before the fades begin. */
	private static final float LINGER = DeathdealingDraw.num("HIRENKYAKU", "linger", 1.3f);

	/** Delay between the fades of consecutive cards. */
	private static final float STAGGER = DeathdealingDraw.num("HIRENKYAKU", "fade_stagger", 0.07f);

	/** An after-image always fades out over the same span, regardless of hop rate. */
	private static final float AFTER_LEN = 0.32f;
	/** Scale of the afterimage body. */
	private static final float PLAYER_SCALE = 15f / 16f;

	private static final int MAX_RUNS = 8;
	private static final int MAX_AFTERIMAGES = 6;

	/** Length of the step clip, before the hold. */
	private static final float M_STEP = DeathdealingDraw.num("HIRENKYAKU_MODEL", "step", 0.3f);
	/** Length of one loop of the hold clip. */
	private static final float M_HOLD = DeathdealingDraw.num("HIRENKYAKU_MODEL", "hold", 1.0f);
	/** Length of the disc's fade clip. */
	private static final float M_FADE = DeathdealingDraw.num("HIRENKYAKU_MODEL", "fade", 0.35f);

	/** How long a link takes to grow out to the next stop. */
	private static final float M_EXTEND = DeathdealingDraw.num("HIRENKYAKU_MODEL", "link_extend", 0.05f);
	private static final float M_LINK_FADE = DeathdealingDraw.num("HIRENKYAKU_MODEL", "link_fade", 0.3f);

	private static final int MOTES = (int) DeathdealingDraw.num("HIRENKYAKU_MOTES", "per_disc", 6.0f);
	private static final float MOTE_LIFE = DeathdealingDraw.num("HIRENKYAKU_MOTES", "life", 1.4f);
	private static final float MOTE_RISE = DeathdealingDraw.num("HIRENKYAKU_MOTES", "rise", 0.5f);

	/**
	 * The points array and the reiatsu colour are shared with the camera and must not be changed
	 * after construction. startTick is a whole game tick.
	 */
	private record Run(int ownerId, long startTick, float yaw, Vec3[] points, float[] reiatsu) {
		int hops() {
			return points.length - 1;
		}
		/** When card {@code k} lands. Card 0 is the cast point, under the player. */
		float landAt(int k) {
			return k * HOP;
		}
		/** When the link leaving card {@code k} starts. */
		float leaveAt(int k) {
			// A link leaves 0.035 s after its card lands, which is inside the same 0.05 s hop.
			return k * HOP + 0.035f;
		}
		/** When card {@code k} starts to fade: after the run and the linger, in sequence. */
		float fadeAt(int k) {
			return hops() * HOP + LINGER + k * STAGGER;
		}
		/** When it has all gone. */
		float end() {
			// Ends when the last card's fade begins plus whichever fade clip is longer, plus a
			// small margin, so no disc or link is cut off early.
			return fadeAt(hops()) + Math.max(M_FADE, M_LINK_FADE) + 0.05f;
		}
	}

	private static final List<Run> RUNS = new ArrayList<>();
	/**
	 * Each entry is the landing tick followed by x, y, z, stored as raw double bits so one long
	 * array holds the whole shake.
	 */
	private static final List<long[]> TAPS = new ArrayList<>();


	private EnhancedHirenkyakuClient() {
	}

	/** Every payload is shown, the local player's own run or anyone else's. A colour of 0
	 *  means the caster's own reiatsu colour. */
	public static void accept(EnhancedHirenkyakuPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || payload.points().size() < 2)
			return;

		// A new run from the same caster replaces the old one. Beyond MAX_RUNS, the oldest is
		// evicted.
		RUNS.removeIf(r -> r.ownerId == payload.entityId());
		if (RUNS.size() >= MAX_RUNS)
			RUNS.remove(0);

		int c = payload.color();
		// Packed 0xRRGGBB is unpacked into 0..1 floats. For example, 0xFF8000 gives {1, 0.5, 0}.
		float[] rgb = c == 0
				? DeathdealingLook.reiatsu(mc.level.getEntity(payload.entityId()))
				: new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
		Run run = new Run(payload.entityId(), payload.startTick(), payload.yaw(), payload.points().toArray(new Vec3[0]), rgb);
		RUNS.add(run);
		// Only your own run moves your camera.
		if (mc.player != null && payload.entityId() == mc.player.getId())
			EnhancedHirenkyakuCamera.begin(run.points);

		// Queue a screen shake for the landing at every stop after the first.
		for (int k = 1; k < run.points.length; k++) {
			Vec3 p = run.points[k];
			// Landing times are rounded to whole ticks. Stop k lands k ticks after the start.
			long at = run.startTick + Math.round(run.landAt(k) * 20);
			TAPS.add(new long[]{at, Double.doubleToLongBits(p.x), Double.doubleToLongBits(p.y), Double.doubleToLongBits(p.z)});
		}
	}

	static void clear() {
		RUNS.clear();
		TAPS.clear();
	}

	/** Drop finished runs and fire due landing shakes. A shake more than a tick late is
	 *  skipped rather than played. */
	static void tick(ClientLevel level) {
		if (level == null) {
			clear();
			return;
		}
		long now = level.getGameTime();
		// Drops finished runs, and also runs whose start is more than two seconds in the future,
		// such as after a clock reset.
		RUNS.removeIf(r -> (now - r.startTick) / 20f > r.end() || now < r.startTick - 40);
		TAPS.removeIf(t -> {
			if (now < t[0])
				return false;
			// Only a shake that is due this tick or one tick late is played. Any later one is
			// removed without playing.
			if (now - t[0] < 2)
				DeathdealingShake.add(new Vec3(Double.longBitsToDouble(t[1]), Double.longBitsToDouble(t[2]), Double.longBitsToDouble(t[3])), 12f, 0.08f, 0.022f, 34f);
			return true;
		});
	}

	// =========================================================================
	//  Drawing
	// =========================================================================

	/** Draw every live run. */
	static void submit(SubmitCustomGeometryEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (RUNS.isEmpty() || mc.level == null)
			return;
		SubmitNodeCollector collector = event.getSubmitNodeCollector();

		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		if (camera == null)
			return;
		// Pending clips are baked here because this is where the collector and the camera are
		// available.
		if (DeathdealingBakedClips.hasPending())
			DeathdealingBakedClips.bakePending(collector, camera);
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + partial;
		float time = DeathdealingDraw.time(partial);
		float[][] axes = axes(camera);
		// One afterimage budget shared by all runs.
		int afterimages = 0;

		for (Run run : RUNS) {
			float t = (float) ((now - run.startTick) / 20.0);
			if (t < 0 || t > run.end())
				continue;
			// The budget left is taken from the shared total of 6, minus what earlier runs already
			// drew.
			afterimages += drawRun(collector, camera.pos, run, t, time, axes, MAX_AFTERIMAGES - afterimages);
		}
	}

	/** @param afterimageBudget how many body afterimages this run may add.
	 *  @return how many it drew. */
	private static int drawRun(SubmitNodeCollector collector, Vec3 cam, Run run, float t, float time,
							   float[][] axes, int afterimageBudget) {
		Vec3[] pts = run.points;
		int n = pts.length;
		float[] tint = run.reiatsu;

		DeathdealingDraw.Group discs = new DeathdealingDraw.Group();   // step disc at each stop
		DeathdealingDraw.Group links = new DeathdealingDraw.Group();   // the link stretched along a flight
		DeathdealingDraw.Batch glow = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, n);   // glow under each stop
		DeathdealingDraw.Batch beams = new DeathdealingDraw.Batch(DeathdealingDraw.FLAT, n);   // the reiatsu running along a flight
		DeathdealingDraw.Batch motes = new DeathdealingDraw.Batch(DeathdealingDraw.BILLBOARD, n * MOTES);

		// Squared distance to the nearest stop, the sort key for every batch of this run.
		double nearest = Double.MAX_VALUE;

		for (int k = 0; k < n; k++) {
			Vec3 p = pts[k];
			double px = p.x - cam.x, py = p.y - cam.y, pz = p.z - cam.z;
			// Every batch of this run is sorted by the nearest stop, so all its layers keep one
			// order against other geometry.
			nearest = Math.min(nearest, px * px + py * py + pz * pz);
			float land = run.landAt(k), fade = run.fadeAt(k);

			// Step clip, then the looping hold, then the fade clip.
			String clip = null;
			double clipT = 0, clipLen = 0;
			boolean loop = false;
			if (t >= land && t < fade) {
				// The hold clip's time starts after M_STEP, so its loop begins at zero rather than
				// partway through.
				if (t - land < M_STEP) {
					clip = "deathdealing_hirenkyaku_step";
					clipT = t - land;
					clipLen = M_STEP;
				} else {
					clip = "deathdealing_hirenkyaku_step_hold";
					clipT = t - land - M_STEP;
					clipLen = M_HOLD;
					loop = true;
				}
			} else if (t >= fade && t < fade + M_FADE) {
				clip = "deathdealing_hirenkyaku_step_fade";
				clipT = t - fade;
				clipLen = M_FADE;
			}
			if (clip != null) {
				DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(DeathdealingBakedClips.STEP, clip, clipLen);
				DeathdealingDraw.Mesh mesh = baked == null ? null : baked.sample(clipT, loop);
				if (mesh != null) {
					DeathdealingDraw.Batch b = new DeathdealingDraw.Batch(mesh, 1);
					b.put(px, py + 0.01, pz, 1, 1, 1, 0, 1, -1);
					discs.add(b);
				}

				// Full strength until the fade, then out over M_FADE; flares briefly on landing.
				float life = t < fade ? 1 : 1 - (t - fade) / M_FADE;
				// The landing flare decays with a 0.06 s time constant. q is 2.7 × 1.4 = 3.78 at
				// landing and about 2.7 after a few tenths of a second.
				float q = 2.7f * (1 + 0.4f * (float) Math.exp(-(t - land) / 0.06f));
				glow.put(px, py + 0.008, pz, q, 1f, q, 0, life, -1);

				if (t < fade) {
					float life2 = t - land;
					for (int m = 0; m < MOTES; m++) {
						// The double modulo keeps the phase in [0, 1) even when the sum is
						// negative. Each mote has its own hashed offset.
						float ph = ((life2 / MOTE_LIFE + DeathdealingDraw.hash(k, m, 1)) % 1 + 1) % 1;
						double a = DeathdealingDraw.hash(k, m, 2) * Math.PI * 2;
						double rr = 0.25 + 0.6 * DeathdealingDraw.hash(k, m, 3);
						// The sin term fades each mote in and out over one cycle, so it is zero
						// when the phase wraps.
						motes.billboard(px + Math.cos(a) * rr, py + 0.08 + ph * MOTE_RISE * MOTE_LIFE, pz + Math.sin(a) * rr, 0.18f, (float) Math.sin(Math.PI * ph) * 0.9f, axes[0], axes[1], axes[2]);
					}
				}
			}

			// The link leaving this stop, to the next one. The last stop has nothing after it.
			if (k < n - 1) {
				Vec3 q = pts[k + 1];
				double dx = q.x - p.x, dy = q.y - p.y, dz = q.z - p.z;
				double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
				float leave = run.leaveAt(k);

				// What the thread leaving this stop is doing now, and for how long to sample it.
				String lc = null; double lt = 0, ll = 0; boolean lloop = false;
				if (t >= leave && t < fade) {
					if (t - leave < M_EXTEND) {
						lc = "deathdealing_hirenkyaku_link_extend";
						lt = t - leave;
						ll = M_EXTEND;
					} else {
						lc = "deathdealing_hirenkyaku_link_hold";
						// Unlike the disc hold, this time is not offset by M_EXTEND. It is sampled
						// as a loop of length 1.
						lt = t - leave;
						ll = 1;
						lloop = true;
					}
				} else if (t >= fade && t < fade + M_LINK_FADE) {
					lc = "deathdealing_hirenkyaku_link_fade";
					lt = t - fade;
					ll = M_LINK_FADE;
				}

				// Stops that coincide have no direction, so nothing is drawn for that link.
				if (lc != null && len > 0.001) {
					float[] basis = basis(dx / len, dy / len, dz / len);
					DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(DeathdealingBakedClips.LINK, lc, ll);
					// The hold clip's X range gives the link's rest length.
					DeathdealingBakedClips.Baked held = DeathdealingBakedClips.get(DeathdealingBakedClips.LINK, "deathdealing_hirenkyaku_link_hold", 1);
					DeathdealingDraw.Mesh mesh = baked == null || held == null ? null : baked.sample(lt, lloop);
					if (mesh != null) {
						// Which way along X the mesh extends.
						float[] xr = held.xRange();
						// The mesh may be authored along +X or −X, and sign mirrors it to point
						// toward the next stop.
						float sign = Math.abs(xr[1]) >= Math.abs(xr[0]) ? 1f : -1f;
						// Clamped so an empty range cannot divide by zero.
						float extent = Math.max(0.001f, Math.max(Math.abs(xr[0]), Math.abs(xr[1])));
						DeathdealingDraw.Batch b = new DeathdealingDraw.Batch(mesh, 1);
						// Scaling by len/extent stretches the hold mesh's rest length exactly onto
						// the hop length.
						putBasis(b, px, py + 0.012, pz, basis, (float) (sign * len / extent), 1, 1, 1, -1);
						links.add(b);
					}

					// The same thread again as an unlit beam, growing out over M_EXTEND.
					float ext = Math.min(1, (t - leave) / Math.max(0.001f, M_EXTEND));
					float life = t < fade ? 1 : 1 - (t - fade) / M_LINK_FADE;
					// The beam is centred halfway along the grown part, so it extends outward from
					// this stop only.
					putBasis(beams, px + dx * ext / 2, py + 0.010 + dy * ext / 2, pz + dz * ext / 2, basis, (float) (len * ext), 1, 0.8f, life, -1);
				}
			}
		}

		float[] core = {1f, 1f, 1f};
		if (!discs.isEmpty()) {
			DeathdealingMaterial.Builder m = DeathdealingLook.galaxy(discs, STEP_TEXTURE, 3, time, 1.0f, 1f, 0, 0, 0, 0, new float[]{0, 0, 0}, 1, false, tint, new float[]{0, 0, 0}, 0).writesSceneDepth(true);
			DeathdealingDraw.submit(collector, m, discs, nearest, "hiren_discs", -1);
		}
		if (!links.isEmpty()) {
			DeathdealingMaterial.Builder m = DeathdealingLook.galaxy(links, LINK_TEXTURE, 3, time, 1.0f, 1f, 0, 0, 0, 0, new float[]{0, 0, 0}, 1, false, tint, new float[]{0, 0, 0}, 0).writesSceneDepth(true);
			DeathdealingDraw.submit(collector, m, links, nearest, "hiren_links", -1);
		}
		int fallback = DeathdealingDraw.argb(tint, 1.0f);
		DeathdealingDraw.submit(collector, DeathdealingDraw.poison(glow, 6, time, 1.0f, 0, 0, 0, 0, 1).rgb(3, tint, 1.0f).rgb(8, core, 1.0f).set(9, 0.51f, 0.2f, 1.0f, 0.7f), glow, nearest, "hiren_glow", fallback);
		DeathdealingDraw.submit(collector, DeathdealingDraw.poison(beams, 7, time, 1.0f, 0, 0, 0, 0, 1).rgb(3, tint, 1.0f).rgb(8, core, 1.0f).set(9, 0f, 0.3f, 0.9f, 0.5f), beams, nearest, "hiren_beam", fallback);
		DeathdealingDraw.submit(collector, DeathdealingDraw.poison(motes, 6, time, 1.0f, 0, 0, 0, 0, 1).rgb(3, DeathdealingLook.tint(new float[]{0.86f, 0.8f, 1f}, tint), 1.0f).rgb(8, core, 1.0f).set(9, 0.3f, 0.25f, 1.2f, 0.6f), motes, nearest, "hiren_motes", -1);

		// An afterimage of the body at each stop it leaves, at most three per run at once.
		int drawn = 0;
		if (afterimageBudget > 0) {
			DeathdealingBakedClips.Baked firstBaked = DeathdealingBakedClips.get(DeathdealingBakedClips.BODY, "deathdealing_hirenkyaku_first_teleport", 0.12);
			DeathdealingBakedClips.Baked arriveBaked = DeathdealingBakedClips.get(DeathdealingBakedClips.BODY, "deathdealing_hirenkyaku_arrive", 0.12);
			DeathdealingDraw.Mesh first = firstBaked == null ? null : firstBaked.sample(0, false);
			DeathdealingDraw.Mesh arrive = arriveBaked == null ? null : arriveBaked.sample(0, false);
			// The yaw is turned into the mesh's facing: 180° minus yaw, in radians.
			float facing = (float) Math.toRadians(180f - run.yaw);
			// At most three afterimages per run, and never more than the remaining shared budget.
			for (int k = 0; k < n - 1 && drawn < Math.min(3, afterimageBudget); k++) {
				float age = t - run.leaveAt(k);
				if (age < 0 || age > AFTER_LEN)
					continue;
				DeathdealingDraw.Mesh body = k == 0 ? first : arrive;
				if (body == null)
					continue;
				drawn++;
				afterimage(collector, pts[k], cam, body, DeathdealingDraw.inflated(body, 0.035f), facing, age / AFTER_LEN, time, tint, axes[0]);
			}
		}
		return drawn;
	}

	/**
	 * An afterimage of the caster where their body was, drawn in four passes: the body,
	 * two copies nudged to either side, and the inflated hull.
	 */
	public static void afterimage(SubmitNodeCollector collector, Vec3 feet, Vec3 cam, DeathdealingDraw.Mesh body, DeathdealingDraw.Mesh hull, float facing, float age, float time, float[] tint, float[] right) {
		afterimage(collector, feet, cam, body, hull, facing, age, time, tint, right, 1.0f);
	}

	/** The afterimage of a body {@code scale} times the player's size. */
	public static void afterimage(SubmitNodeCollector collector, Vec3 feet, Vec3 cam, DeathdealingDraw.Mesh body, DeathdealingDraw.Mesh hull, float facing, float age, float time, float[] tint, float[] right, float scale) {
		float size = PLAYER_SCALE * scale;
		double fx = feet.x - cam.x, fy = feet.y - cam.y, fz = feet.z - cam.z;
		double d2 = fx * fx + fy * fy + fz * fz;
		for (int pass = 0; pass < 4; pass++) {
			// Passes 1 and 2 drift apart sideways as the image ages.
			float nudge = pass == 1 ? 0.035f + age * 0.05f : pass == 2 ? -(0.035f + age * 0.05f) : 0;
			DeathdealingDraw.Batch b = new DeathdealingDraw.Batch(pass == 3 ? hull : body, 1);
			// Rises slightly with age.
			b.put(fx + right[0] * nudge, fy + age * 0.12f, fz + right[2] * nudge, size, size, size, facing, 1, -1);
			DeathdealingMaterial.Builder m = DeathdealingDraw.poison(b, 8, time, 1.0f, age, fx, fy, fz, 1).set(2, 0, 1, 0, pass).rgb(3, tint, 1.0f).rgb(8, new float[]{1f, 1f, 1f}, 1.0f);
			// Each pass has its own key name so that the four passes are submitted separately.
			DeathdealingDraw.submit(collector, m, b, d2, "hiren_afterimage_" + pass, pass == 0 ? DeathdealingDraw.argb(tint, 0.5f) : 0);
		}
	}

	/** Rows of x, y, z: forward, up, side. A vertical forward falls back to +Z as the side,
	 *  so it never yields NaN. */
	private static float[] basis(double dx, double dy, double dz) {
		// forward × up, flattened and normalised.
		double zx = -dz, zy = 0, zz = dx;
		double zl = Math.sqrt(zx * zx + zz * zz);
		if (zl < 1.0e-6) {
			zx = 0;
			zz = 1;
			zl = 1;
		}
		zx /= zl;
		zz /= zl;
		// up = side × forward. Both inputs are unit length and perpendicular, so up is unit length
		// too.
		double yx = zy * dz - zz * dy;
		double yy = zz * dx - zx * dz;
		double yz = zx * dy - zy * dx;
		return new float[]{(float) dx, (float) dy, (float) dz, (float) yx, (float) yy, (float) yz, (float) zx, (float) zy, (float) zz};
	}

	/** Put one instance at {@code (x, y, z)}, rotated by the basis {@code e} (rows
	 *  forward/up/side) and scaled by {@code sx, sy, sz}. */
	private static void putBasis(DeathdealingDraw.Batch b, double x, double y, double z, float[] e, float sx, float sy, float sz, float fade, int cell) {
		// The basis is passed column-wise: rows of the put matrix take x, y, z components across
		// forward, up and side.
		b.put(x, y, z, e[0], e[3], e[6], e[1], e[4], e[7], e[2], e[5], e[8], sx, sy, sz, fade, cell);
	}

	private static float[][] axes(CameraRenderState camera) {
		Vector3f r = camera.orientation.transform(new Vector3f(1f, 0f, 0f));
		Vector3f u = camera.orientation.transform(new Vector3f(0f, 1f, 0f));
		Vector3f b = camera.orientation.transform(new Vector3f(0f, 0f, 1f));
		return new float[][]{
				{r.x, r.y, r.z}, // right
				{u.x, u.y, u.z}, // up
				{b.x, b.y, b.z}, // toward camera
		};
	}
}
