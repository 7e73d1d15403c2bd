package net.mcreator.bleachcraft.client.render.player;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Limb sway: a small planar spring per limb, driven by gravity and the
 * acceleration of the limb's end in the world, shown as a sideways shear of
 * the limb's lower part.
 */
final class LimbSway {
	/** Longest fixed step the spring integrates in one go. */
	private static final float SUBSTEP = 0.008333334f;
	/** A gap longer than this (or a backwards clock) re-anchors the limbs instead of springing through it. */
	private static final double RESET_GAP_SECONDS = 0.250;
	/** Out-of-line calls in a row before their clock is adopted. */
	private static final int FOREIGN_CALLS_TO_ADOPT = 3;

	/**
	 * The spring's natural frequency is sqrt(90) ≈ 9.5 rad/s, and damping 9 gives a ratio of about
	 * 0.47, so a limb overshoots a little and then settles. A steady sideways pull of g settles at
	 * g / 90, so full gravity across the limb holds it at 30 / 90 ≈ 0.33.
	 */
	private static final float GRAVITY = 30.0f;
	private static final float SPRING = 90.0f;
	private static final float DAMPING = 9.0f;
	/** How strongly the limb end's acceleration pushes the spring. */
	private static final float INERTIA = 0.35f;
	/** Clamp on the smoothed limb-end acceleration. */
	private static final float MAX_ACCELERATION = 150.0f;
	/** Shifts no longer than this produce no deformer. */
	private static final float STILL_SHIFT = 0.000625f;

	enum Limb {
		// Top and bottom of the swinging span, in pixels.
		RIGHT_ARM(HairColliders.Frame.RIGHT_ARM, 20f, 12f), LEFT_ARM(HairColliders.Frame.LEFT_ARM, 20f, 12f),
		RIGHT_LEG(HairColliders.Frame.RIGHT_LEG, 10f, 0f), LEFT_LEG(HairColliders.Frame.LEFT_LEG, 10f, 0f);

		final HairColliders.Frame frame;
		final float top;
		final float bottom;

		Limb(HairColliders.Frame frame, float top, float bottom) {
			this.frame = frame;
			// Spans are given in pixels and kept in model units, so 20 px becomes 1.25.
			this.top = top / 16f;
			this.bottom = bottom / 16f;
		}

		static Limb named(String n) {
			return switch (n) {
				case "right_arm" -> RIGHT_ARM;
				case "left_arm" -> LEFT_ARM;
				case "right_leg" -> RIGHT_LEG;
				case "left_leg" -> LEFT_LEG;
				// An unknown name throws rather than falling back to some limb.
				default -> throw new IllegalArgumentException("no limb " + n);
			};
		}
	}

	/**
	 * Which limb each bone belongs to, which cubes of each bone stay rigid,
	 * how far each limb may sway, whether the arms are the slim ones, and
	 * per-bone spans overriding the limb's own.
	 */
	record Spec(Map<String, Limb> bones, Map<String, Set<Integer>> fitted, Map<Limb, Float> room, boolean female,
			Map<String, float[]> span) {}

	final Spec spec;
	/**
	 * Only limbs with a room entry get state, and the other maps here share those keys. A limb
	 * without a room entry never sways.
	 */
	private final Map<Limb, float[]> state = new EnumMap<>(Limb.class);
	private final Map<Limb, Vector3f> lastEnd = new EnumMap<>(Limb.class);
	private final Map<Limb, Vector3f> endVelocity = new EnumMap<>(Limb.class);
	private final Map<Limb, Vector3f> endAcceleration = new EnumMap<>(Limb.class);

	/**
	 * NaN means the limbs have not been anchored yet. The first advance only records positions.
	 */
	double lastSeconds = Double.NaN;
	private int foreignCalls;

	LimbSway(Spec spec) {
		this.spec = spec;
		for (Limb limb : spec.room().keySet()) {
			state.put(limb, new float[4]); // {ox, oz, vx, vz}
			lastEnd.put(limb, new Vector3f());
			endVelocity.put(limb, new Vector3f());
			endAcceleration.put(limb, new Vector3f());
		}
	}

	/** The limb's pose as one turn from its bone frame into the world frame. */
	private static Quaternionf worldTurn(HairPhysics.Rig rig, Limb limb) {
		// The model-to-world turn is copied before multiplying, so the rig's own quaternion is not
		// changed. The bone turn applies first.
		return new Quaternionf(rig.worldFromModel()).mul(rig.bone(limb.frame));
	}

	/** Where this limb's end is right now, in the world, at shape scale. */
	private static Vector3f endInWorld(HairPhysics.Rig rig, Limb limb, float scale) {
		// The end sits at the pivot's x and the span's bottom height. It is turned about the pivot
		// by the bone pose and then moved by the bone offset, all in model units.
		Vector3f tip = new Vector3f(limb.frame.pivot.x, limb.bottom, 0f).sub(limb.frame.pivot)
				.rotate(rig.bone(limb.frame)).add(limb.frame.pivot).add(rig.offset(limb.frame));
		// The end is then measured from the head pivot, scaled, turned into the world and placed
		// at the head's world position.
		return tip.sub(HairPhysics.HEAD_PIVOT).mul(scale).rotate(rig.worldFromModel()).add(rig.headWorld());
	}

	/**
	 * @param seconds clock time of this frame; only time elapsed since the
	 *        last call steps the spring
	 * @param rig the frame's limb poses
	 * @param scale shape render scale
	 */
	void advance(double seconds, HairPhysics.Rig rig, float scale) {
		double dt = seconds - lastSeconds;
		boolean first = Double.isNaN(lastSeconds);
		// Only a forward step no longer than the reset gap drives the spring. The first call, a
		// backwards clock and long gaps go to the re-anchor path below.
		if (!first && !(dt < 0.0) && !(dt > RESET_GAP_SECONDS)) {
			foreignCalls = 0;
			// A repeated time stamp changes nothing and would divide by zero below.
			if (dt == 0.0) {
				return;
			}
			lastSeconds = seconds;
			float step = (float) dt;
			// This smooths with a 0.05 s time constant. At 60 fps a step of 0.0167 gives a blend
			// of about 0.28.
			float blend = 1f - (float) Math.exp(-step / 0.05f);
			// The force is divided by the scale, so the spring works in unscaled units. Scales
			// below 0.05 count as 0.05.
			float perScale = 1f / Math.max(scale, 0.05f);
			for (Map.Entry<Limb, float[]> entry : state.entrySet()) {
				Limb limb = entry.getKey();
				float[] s = entry.getValue();
				Vector3f end = endInWorld(rig, limb, scale);
				Vector3f velocity = new Vector3f(end).sub(lastEnd.get(limb)).div(step);
				// A large jump is a teleport, not motion.
				if (end.distance(lastEnd.get(limb)) > 4f) {
					velocity.zero();
					endVelocity.get(limb).zero();
				}
				Vector3f smoothed = new Vector3f(endVelocity.get(limb)).lerp(velocity, blend);
				// Acceleration comes from the change in the smoothed velocity and is smoothed
				// again, so one noisy frame does not kick the spring.
				endAcceleration.get(limb).lerp(new Vector3f(smoothed).sub(endVelocity.get(limb)).div(step), blend);
				if (endAcceleration.get(limb).length() > MAX_ACCELERATION) {
					endAcceleration.get(limb).normalize(MAX_ACCELERATION);
				}
				endVelocity.get(limb).set(smoothed);
				lastEnd.get(limb).set(end);
				// The conjugate of a unit turn is its inverse, so this maps world vectors into the
				// limb frame.
				Quaternionf toLimb = worldTurn(rig, limb).conjugate();
				// In the limb's accelerating frame the end feels gravity minus its acceleration.
				// Only the x and z parts drive the planar spring.
				Vector3f felt = new Vector3f(0f, -GRAVITY, 0f).sub(new Vector3f(endAcceleration.get(limb)).mul(INERTIA))
						.rotate(toLimb).mul(perScale);
				// Substeps of at most about 1/120 s keep the stiff spring stable. A 60 fps frame
				// runs in about two of them.
				int substeps = Math.max(1, (int) Math.ceil(step / SUBSTEP));
				float h = step / substeps;
				for (int i = 0; i < substeps; i++) {
					// Velocity is updated before position, so each position step uses the new
					// velocity.
					s[2] += (felt.x - SPRING * s[0] - DAMPING * s[2]) * h;
					s[3] += (felt.z - SPRING * s[1] - DAMPING * s[3]) * h;
					s[0] += s[2] * h;
					s[1] += s[3] * h;
				}
				// A non-finite state is reset to rest so it does not carry into later frames.
				if (!Float.isFinite(s[0] + s[1] + s[2] + s[3])) {
					Arrays.fill(s, 0f);
				}
			}
			return;
		}
		// Out-of-line clock: ignore it until it has persisted for a few calls.
		if (!first && ++foreignCalls < FOREIGN_CALLS_TO_ADOPT) {
			return;
		}
		lastSeconds = seconds;
		foreignCalls = 0;
		for (Limb limb : state.keySet()) {
			// Offsets are cleared only on the very first call. On an adopted jump they are kept
			// and only the end tracking restarts, so the jump causes no velocity spike.
			if (first) {
				Arrays.fill(state.get(limb), 0f);
			}
			lastEnd.get(limb).set(endInWorld(rig, limb, scale));
			endVelocity.get(limb).zero();
			endAcceleration.get(limb).zero();
		}
	}

	/** The limb's displayed offset, softly limited to its room. */
	Vector3f shift(Limb limb) {
		float[] s = state.get(limb);
		float room = spec.room().getOrDefault(limb, 0f);
		if (s != null && !(room <= 0f)) {
			float length = (float) Math.sqrt(s[0] * s[0] + s[1] * s[1]);
			if (length < 1e-7f) {
				return new Vector3f();
			}
			// tanh limits the offset softly. Small offsets pass almost unchanged, an offset equal
			// to the room shows at 0.76 of it, and no offset ever reaches the room.
			float shown = room * (float) Math.tanh(length / room);
			return new Vector3f(s[0] / length * shown, 0f, s[1] / length * shown);
		}
		return new Vector3f();
	}

	/**
	 * Bones whose limb barely moves, or has no state, get no deformer. A bone with its own span
	 * gets a new shear with the same shift.
	 */
	Map<String, HairPhysics.Deformer> deformers() {
		Map<Limb, Shear> shears = new EnumMap<>(Limb.class);
		for (Limb limb : state.keySet()) {
			Vector3f shift = shift(limb);
			if (shift.length() > STILL_SHIFT) {
				shears.put(limb, new Shear(limb, shift, spec));
			}
		}
		Map<String, HairPhysics.Deformer> out = new HashMap<>();
		spec.bones().forEach((bone, limb) -> {
			Shear shear = shears.get(limb);
			if (shear != null) {
				float[] span = spec.span().get(bone);
				out.put(bone, span == null ? shear : new Shear(limb, shear.shift(), spec, span[0], span[1]));
			}
		});
		return out;
	}

	/**
	 * Shifts the limb's points by {@code shift}, weighted by a smoothstep from
	 * nothing at {@code top} to all of it at {@code bottom}. Points outside the
	 * limb's box move only until they would reach it.
	 */
	record Shear(Limb limb, Vector3f shift, Spec spec, float top, float bottom) implements HairPhysics.Deformer {
		private static final Vector3f DOWN = new Vector3f(0, -1, 0);
		/** Slack around the limb box. */
		private static final float MARGIN = 0.05f / 16f;

		Shear(Limb limb, Vector3f shift, Spec spec) {
			this(limb, shift, spec, limb.top, limb.bottom);
		}

		@Override public Vector3f axis() { return DOWN; }
		/**
		 * Everything at or above the span top stays in place.
		 */
		@Override public boolean rigidAt(Vector3f p) { return p.y >= top; }
		@Override public float slicesAlong() { return 4; }

		/** Cubes listed as fitted for the bone stay rigid. */
		@Override public boolean rigidCube(String bone, int cube) {
			Set<Integer> rigid = spec.fitted().get(bone);
			return rigid != null && rigid.contains(cube);
		}

		@Override public Vector3f deform(Vector3f v, org.joml.Quaternionf out) {
			out.identity();
			// t runs from 0 at the top to 1 at the bottom. The smoothstep maps t = 0.5 to w = 0.5
			// and t = 0.25 to w ≈ 0.156.
			float t = Math.clamp((top - v.y) / (top - bottom), 0f, 1f);
			float w = t * t * (3f - 2f * t);
			Vector3f d = new Vector3f(shift).mul(w);
			float[] lo = new float[3], hi = new float[3];
			limbBox(limb, spec.female(), lo, hi);
			float[] p = { v.x, v.y, v.z }, dd = { d.x, d.y, d.z };
			// Points inside the margin-widened box always take the full shift.
			boolean outside = false;
			for (int a = 0; a < 3; a++) {
				lo[a] -= MARGIN;
				hi[a] += MARGIN;
				outside |= p[a] <= lo[a] || p[a] >= hi[a];
			}
			if (outside) {
				// Slab test: how far along the move the point enters the box.
				float enter = 0, exit = 1;
				// The loop stops once enter passes exit, which means the move never meets the box.
				for (int a = 0; a < 3 && enter <= exit; a++) {
					if (Math.abs(dd[a]) < 1e-9f) {
						if (p[a] <= lo[a] || p[a] >= hi[a]) exit = -1;
					} else {
						float ta = (lo[a] - p[a]) / dd[a], tb = (hi[a] - p[a]) / dd[a];
						enter = Math.max(enter, Math.min(ta, tb));
						exit = Math.min(exit, Math.max(ta, tb));
					}
				}
				// The shift is cut back to where the move first touches the box. A move that
				// misses the box, or would reach it only past its end, is kept whole.
				if (enter <= exit && enter < 1) d.mul(Math.max(0f, enter));
			}
			return d.add(v);
		}

		/** The same map as {@link #deform}, with the box and scratch arrays prepared once. */
		@Override public HairPhysics.Emission prepareEmission() {
			// These boxes must match limbBox. The returned emission reuses these scratch arrays,
			// so it must not run in two calls at once.
			float[] lo = new float[3], hi = new float[3], p = new float[3], dd = new float[3];
			float arm = spec.female() ? 3f : 4f;
			switch (limb) {
				case RIGHT_ARM -> { lo[0] = 4f; lo[1] = 12f; lo[2] = -2f; hi[0] = 4f + arm; hi[1] = 24f; hi[2] = 2f; }
				case LEFT_ARM -> { lo[0] = -4f - arm; lo[1] = 12f; lo[2] = -2f; hi[0] = -4f; hi[1] = 24f; hi[2] = 2f; }
				case RIGHT_LEG -> { lo[0] = -0.1f; lo[1] = 0f; lo[2] = -2f; hi[0] = 3.9f; hi[1] = 12f; hi[2] = 2f; }
				case LEFT_LEG -> { lo[0] = -3.9f; lo[1] = 0f; lo[2] = -2f; hi[0] = 0.1f; hi[1] = 12f; hi[2] = 2f; }
			}
			for (int a = 0; a < 3; a++) { lo[a] = lo[a] / 16f - MARGIN; hi[a] = hi[a] / 16f + MARGIN; }
			return (v, out, dc) -> {
				out.identity();
				float t = Math.clamp((top - v.y) / (top - bottom), 0f, 1f);
				float w = t * t * (3f - 2f * t);
				dc.set(shift).mul(w);
				p[0] = v.x; p[1] = v.y; p[2] = v.z;
				dd[0] = dc.x; dd[1] = dc.y; dd[2] = dc.z;
				boolean outside = false;
				for (int a = 0; a < 3; a++) outside |= p[a] <= lo[a] || p[a] >= hi[a];
				if (outside) {
					float enter = 0, exit = 1;
					for (int a = 0; a < 3 && enter <= exit; a++) {
						if (Math.abs(dd[a]) < 1e-9f) {
							if (p[a] <= lo[a] || p[a] >= hi[a]) exit = -1;
						} else {
							float ta = (lo[a] - p[a]) / dd[a], tb = (hi[a] - p[a]) / dd[a];
							enter = Math.max(enter, Math.min(ta, tb));
							exit = Math.min(exit, Math.max(ta, tb));
						}
					}
					if (enter <= exit && enter < 1) dc.mul(Math.max(0f, enter));
				}
				dc.add(v);
			};
		}

		/** The limb's box in model units; slim arms are 3 px wide, others 4. */
		static void limbBox(Limb limb, boolean female, float[] lo, float[] hi) {
			float arm = female ? 3f : 4f;
			float[][] b = switch (limb) {
				case RIGHT_ARM -> new float[][] { { 4, 12, -2 }, { 4 + arm, 24, 2 } };
				case LEFT_ARM -> new float[][] { { -4 - arm, 12, -2 }, { -4, 24, 2 } };
				case RIGHT_LEG -> new float[][] { { -0.1f, 0, -2 }, { 3.9f, 12, 2 } };
				case LEFT_LEG -> new float[][] { { -3.9f, 0, -2 }, { 0.1f, 12, 2 } };
			};
			for (int i = 0; i < 3; i++) { lo[i] = b[0][i] / 16f; hi[i] = b[1][i] / 16f; }
		}

	}
}
