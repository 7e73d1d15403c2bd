package net.mcreator.bleachcraft.client.render.player;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Damped-spring pendulum for dangling pieces (gravity plus the knot's own motion), turned into
 *  {@link HairPhysics.Deformer}s for rendering. */
final class Dangle {

	/** One dangling piece. {@code standing} flips the pull and switches gravity and flutter off.
	 *  {@code followHead} is how much of the head's yaw the piece turns with. {@code direction} non-null
	 *  means the piece swings in its own frame given by that rotation; gravity is switched off for it too. */
	record Piece(Vector3f knot, float length, float forward, float back, float side, float restTilt, float bend,
			float shift, boolean standing, float followHead, boolean head, Quaternionf direction,
			float spring, float damping) {
		Piece(Vector3f knot, float length, float forward, float back, float side, float restTilt) {
			this(knot, length, forward, back, side, restTilt, 0f, 0f, false, 0f);
		}

		Piece(Vector3f knot, float length, float forward, float back, float side, float restTilt, float bend,
				float shift) {
			this(knot, length, forward, back, side, restTilt, bend, shift, false, 0f);
		}

		Piece(Vector3f knot, float length, float forward, float back, float side, float restTilt, float bend,
				float shift, boolean standing, float followHead) {
			this(knot, length, forward, back, side, restTilt, bend, shift, standing, followHead, false, null,
					SPRING, DAMPING);
		}

		/** True when the piece carries its own direction. */
		boolean pointed() {
			return direction != null;
		}
	}

	/** Largest head yaw relative to the body that a dangle follows (±90°). */
	private static final float MAX_HEAD_TURN = (float) Math.toRadians(90);
	/** Max seconds per physics substep, so swings stay stable even if a frame stalls. */
	private static final float SUBSTEP = 1f / 120f;
	/** Beyond this much time between calls (or a rewind) the dangle resyncs rather than stepping forward. */
	private static final double RESET_GAP_SECONDS = 0.25;

	/** Consecutive out-of-order calls before the dangle adopts the new time stream. */
	private static final int FOREIGN_CALLS_TO_ADOPT = 3;

	private static final float GRAVITY = 30f;
	/** Restoring stiffness: angular acceleration per radian of swing. */
	static final float SPRING = 25f;
	/** Damping: angular acceleration per rad/s of swing. */
	static final float DAMPING = 5f;

	/** Acceleration ceiling for the knot's reconstructed motion. */
	private static final float MAX_ACCELERATION = 120f;
	/** Drag against the knot's velocity once it moves faster than {@link #STILL_AIR}. */
	private static final float AIR_DRAG = 1.2f;
	/** Flutter amplitude per unit of speed above {@link #STILL_AIR}. */
	private static final float FLUTTER = 1.4f;
	private static final float FLUTTER_HZ = 2.3f;
	/** Below this speed the air is treated as still. */
	private static final float STILL_AIR = 1f;
	/** Per-update cap on how far the frame-carry correction moves the swing angles. */
	private static final float MAX_TURN = 0.35f;
	/** Below this total angle a plumb piece is left undeformed. */
	private static final float STILL_ANGLE = 0.004f;

	final Map<String, Piece> pieces;
	/** Piece id -> {swing, side, swing velocity, side velocity}. */
	private final Map<String, float[]> state = new HashMap<>();
	private final Map<String, Vector3f> lastKnot = new HashMap<>();
	/** Smoothed world velocity of the knot -- see {@link #advance}. */
	private final Map<String, Vector3f> knotVelocity = new HashMap<>();
	/** Smoothed world acceleration of the knot -- see {@link #advance}. */
	private final Map<String, Vector3f> knotAcceleration = new HashMap<>();
	private final Map<String, Quaternionf> lastFrame = new HashMap<>();
	/** Whether the torso is shown; when hidden, pieces hang without their rest tilt. */
	private boolean chestShown = true;

	private float headYaw;
	/** NaN until seeded by the first {@link #advance} call. */
	double lastSeconds = Double.NaN;
	/** Consecutive calls whose time went backwards or jumped too far (see {@link #advance}). */
	private int foreignCalls;

	Dangle(Map<String, Piece> pieces) {
		this.pieces = pieces;
		pieces.keySet().forEach(name -> {
			state.put(name, new float[4]);
			lastKnot.put(name, new Vector3f());
			knotVelocity.put(name, new Vector3f());
			knotAcceleration.put(name, new Vector3f());
			lastFrame.put(name, new Quaternionf());
		});
	}

	/** The piece's rest tilt, or none while the torso is hidden. */
	private float rest(Piece piece) {
		return chestShown ? piece.restTilt() : 0f;
	}

	/** The world rotation of the bone a piece hangs from. */
	private static Quaternionf frame(HairPhysics.Rig rig, Piece piece) {
		return new Quaternionf(rig.worldFromModel()).mul(rig.anchor(!piece.head()));
	}

	/** The knot in world space: turned about its bone's pivot by the rig anchor, offset, then placed
	 *  relative to the head pivot and the head's world position. */
	private static Vector3f knotInWorld(HairPhysics.Rig rig, Piece piece, float scale) {
		HairColliders.Frame bone = piece.head() ? HairColliders.Frame.HEAD : HairColliders.Frame.BODY;
		Vector3f pivot = bone.pivot;
		Vector3f knot = new Vector3f(piece.knot()).sub(pivot)
				.rotate(rig.anchor(!piece.head())).add(pivot).add(rig.offset(bone));
		return knot.sub(HairPhysics.HEAD_PIVOT)
				.mul(scale)
				.rotate(rig.worldFromModel())
				.add(rig.headWorld());
	}

	/** Advance to {@code seconds} with the torso shown. */
	void advance(double seconds, HairPhysics.Rig rig, float scale) {
		advance(seconds, rig, scale, true);
	}

	/** Advance to {@code seconds}. A rewind or a gap over {@link #RESET_GAP_SECONDS} is ignored until it
	 *  repeats {@link #FOREIGN_CALLS_TO_ADOPT} times in a row; then the dangle resyncs to the new time. */
	void advance(double seconds, HairPhysics.Rig rig, float scale, boolean chestShown) {
		this.chestShown = chestShown;
		Vector3f facing = new Vector3f(0, 0, -1).rotate(new Quaternionf(rig.body()).conjugate().mul(rig.head()));
		headYaw = Math.clamp((float) Math.atan2(-facing.x, -facing.z), -MAX_HEAD_TURN, MAX_HEAD_TURN);

		// While lastSeconds is NaN, dt is NaN too, so the first call takes the reseed path through
		// the NaN check rather than through either comparison.
		double dt = seconds - lastSeconds;
		boolean first = Double.isNaN(lastSeconds);
		boolean reseed = first || dt < 0 || dt > RESET_GAP_SECONDS;
		// A single rewind or stall is dropped without touching lastSeconds, so the old clock
		// continues; only the third such call in a row replaces it (FOREIGN_CALLS_TO_ADOPT = 3).
		if (reseed && !first && ++foreignCalls < FOREIGN_CALLS_TO_ADOPT)
			return;
		lastSeconds = seconds;
		// Any accepted call ends a run of foreign calls, so stray timestamps must be consecutive
		// to be adopted.
		foreignCalls = 0;
		if (reseed) {
			pieces.forEach((bone, piece) -> {
				lastFrame.get(bone).set(frame(rig, piece));
				// Knot velocity and acceleration are zeroed on every reseed, so the first step
				// afterwards sees no jerk from the stale knot position.
				if (first) // a first sight hangs straight; a resync keeps the swing
					Arrays.fill(state.get(bone), 0f);
				lastKnot.get(bone).set(knotInWorld(rig, piece, scale));
				knotVelocity.get(bone).zero();
				knotAcceleration.get(bone).zero();
			});
			return;
		}
		// A repeated timestamp would divide by zero when the knot velocity is rebuilt.
		if (dt == 0)
			return;
		float h = (float) dt;
		// Frame-rate independent smoothing: at 60 fps (h ≈ 0.0167) alpha ≈ 0.28, and at 120 fps
		// alpha ≈ 0.15.
		float alpha = 1f - (float) Math.exp(-h / 0.05f); // EMA tau=0.05s
		// World forces are divided by the render scale so a scaled-down model swings like the
		// full-size one; the 0.05 floor keeps a zero scale from producing infinity.
		float s = 1f / Math.max(scale, 0.05f);
		double waveTime = 2 * Math.PI * FLUTTER_HZ * seconds;

		for (var entry : pieces.entrySet()) {
			String bone = entry.getKey();
			Piece piece = entry.getValue();
			float[] s6 = state.get(bone);

			Quaternionf frame = frame(rig, piece);
			Quaternionf worldToPiece = new Quaternionf(frame).conjugate();
			// How the piece's own frame turned since the last update.
			Quaternionf carry = new Quaternionf(lastFrame.get(bone)).conjugate().mul(frame).conjugate();
			lastFrame.get(bone).set(frame);
			Quaternionf turned = piece.pointed() ? new Quaternionf(piece.direction()).conjugate() : null;
			Vector3f knot = knotInWorld(rig, piece, scale);
			Vector3f v = new Vector3f(knot).sub(lastKnot.get(bone)).div(h);
			Vector3f velocity = knotVelocity.get(bone);
			Vector3f acceleration = knotAcceleration.get(bone);
			// This is compared with the raw world distance, before h is divided out, so it does
			// not depend on the frame time.
			if (knot.distance(lastKnot.get(bone)) > 4f) {
				// A jump this large is a teleport, not motion.
				v.zero();
				velocity.zero();
				carry.identity();
			}
			Vector3f smoothed = new Vector3f(velocity).lerp(v, alpha);
			// Acceleration is taken from the change in smoothed velocity, not raw velocity, so
			// jitter in the knot position is filtered twice before it reaches the pendulum.
			acceleration.lerp(new Vector3f(smoothed).sub(velocity).div(h), alpha);
			if (acceleration.length() > MAX_ACCELERATION)
				acceleration.normalize(MAX_ACCELERATION);
			velocity.set(smoothed);
			lastKnot.get(bone).set(knot);
			float speed = velocity.length();
			// Standing and pointed pieces get no gravity, only the knot's own acceleration.
			Vector3f force = new Vector3f(0f, (piece.standing() || piece.pointed()) ? 0f : -GRAVITY, 0f).sub(acceleration);
			if (speed > STILL_AIR)
				force.sub(new Vector3f(velocity).mul(AIR_DRAG));
			// The force is expressed in the bone's frame, and then in the piece's own frame when
			// it has a direction, before the swing equations read its y and z.
			force.rotate(worldToPiece).mul(s);
			if (turned != null)
				force.rotate(turned);
			float aboveY = piece.standing()
					? 0f
					: Math.max(0f, speed - STILL_AIR) * FLUTTER * s;
			// A standing piece points up, so every force term acts on it with the opposite sign.
			float signX = piece.standing() ? -1f : 1f;
			// hashCode may be negative, so the phase lies in -6..6; any value is fine because it
			// only offsets the sine.
			float phase = bone.hashCode() % 7; // keeps pieces from fluttering in step
			float flutterSide = aboveY * (float) Math.sin(waveTime + phase);
			float flutterForward = 0.5f * aboveY * (float) Math.sin(1.7 * waveTime + phase);

			float rest = rest(piece);
			// Carry the current tip through the frame's turn since last update and read the angles back out.
			Vector3f tip = turned == null ? tip(rest + s6[0], s6[1]).rotate(carry)
					: tip(rest + s6[0], s6[1]).rotate(piece.direction()).rotate(carry).rotate(turned);
			// The swing is measured from (0,-1,0); atan2(-z,-y) returns the total tilt, and rest
			// is removed to get the state angle.
			float newSwing = (float) Math.atan2(-tip.z, -tip.y) - rest;
			float newSide = (float) Math.asin(Math.clamp(tip.x, -1f, 1f));
			// The change is capped so a fast body turn does not snap the hair across in one frame;
			// the rest of it is left to the spring.
			s6[0] += Math.clamp(newSwing - s6[0], -MAX_TURN, MAX_TURN);
			s6[1] += Math.clamp(newSide - s6[1], -MAX_TURN, MAX_TURN);

			// Semi-implicit Euler substeps of the damped spring.
			int sub = Math.max(1, (int) Math.ceil(h / SUBSTEP));
			float ss = h / sub;
			for (int i = 0; i < sub; i++) {
				float swingAngle = rest + s6[0];
				float a0 = signX * (force.y * (float) Math.sin(swingAngle) - force.z * (float) Math.cos(swingAngle))
						/ piece.length() + flutterForward / piece.length();
				float a1 = signX * (force.x * (float) Math.cos(s6[1]) + force.y * (float) Math.sin(s6[1]))
						/ piece.length() + flutterSide / piece.length();
				// Velocity is updated before position. That ordering is the semi-implicit Euler
				// step and keeps a stiff spring from gaining energy.
				s6[2] += (a0 - piece.spring() * s6[0] - piece.damping() * s6[2]) * ss;
				s6[3] += (a1 - piece.spring() * s6[1] - piece.damping() * s6[3]) * ss;
				s6[0] += s6[2] * ss;
				s6[1] += s6[3] * ss;
				clamp(piece, s6);
			}
			// Summing the four values detects NaN or infinity in any of them, and the piece then
			// resets to hanging straight.
			if (!Float.isFinite(s6[0] + s6[1] + s6[2] + s6[3]))
				Arrays.fill(s6, 0f);
		}
	}

	/**
	 * Limits are one-sided on velocity: at a stop only motion back into range is kept, so the
	 * piece rests against the limit instead of bouncing. Side velocity is simply zeroed.
	 */
	private static void clamp(Piece piece, float[] s6) {
		if (s6[0] < -piece.back()) {
			s6[0] = -piece.back();
			s6[2] = Math.max(0, s6[2]);
		} else if (s6[0] > piece.forward()) {
			s6[0] = piece.forward();
			s6[2] = Math.min(0, s6[2]);
		}
		if (Math.abs(s6[1]) > piece.side()) {
			s6[1] = Math.copySign(piece.side(), s6[1]);
			s6[3] = 0;
		}
	}

	/** Where a (tilt, side) swing puts the unit hang axis (0,-1,0). */
	private static Vector3f tip(float tilt, float side) {
		return new Vector3f(0, -1, 0).rotate(swing(tilt, side));
	}

	/** The swing rotation: tilt about X, then side about Z. */
	private static Quaternionf swing(float tilt, float side) {
		return new Quaternionf().rotationX(tilt).rotateZ(side);
	}

	/** Raw {tilt, side} swing for a piece; {0,0} for an untracked piece. */
	float[] swing(String piece) {
		float[] s6 = state.get(piece);
		return s6 == null ? new float[2] : new float[] { s6[0], s6[1] };
	}

	/** A deformer per piece that is tilted or swung noticeably. */
	Map<String, HairPhysics.Deformer> deformers() {
		Map<String, HairPhysics.Deformer> out = new HashMap<>();
		pieces.forEach((bone, piece) -> {
			float[] s6 = state.get(bone);
			float tilt = rest(piece);
			float swing = headYaw * piece.followHead();
			// A tilted piece always gets a deformer; an untilted one is skipped only when the
			// swing, side and head yaw together stay within STILL_ANGLE.
			if (tilt == 0f && Math.abs(s6[0]) + Math.abs(s6[1]) + Math.abs(swing) <= STILL_ANGLE)
				return;
			// The shift applies only to a tilted piece.
			Vector3f to = new Vector3f(piece.knot()).sub(0, 0, tilt == 0f ? 0f : piece.shift());
			out.put(bone, new Bend(piece.knot(), to, s6[0], s6[1], tilt, piece.bend(), piece.length(), swing,
					piece.direction()));
		});
		return out;
	}

	/** A piece bent from its knot: straight at the tilted angle down to {@code bend}, then easing out of the
	 *  rest tilt over {@link #ROUND}, then straight at the swing alone. */
	record Bend(Vector3f knot, Vector3f to, float swing, float side, float tilt, float bend, float length, float yaw,
			Quaternionf direction) implements HairPhysics.Deformer {
		Bend(Vector3f knot, Vector3f to, float swing, float side, float tilt, float bend, float length, float yaw) {
			this(knot, to, swing, side, tilt, bend, length, yaw, null);
		}

		private static final Vector3f DOWN = new Vector3f(0, -1, 0);

		/** Length along the piece over which the rest tilt eases out after {@code bend}. */
		static final float ROUND = 0.09375f;
		/** Integration steps across the {@link #ROUND} section. */
		private static final int ROUND_STEPS = 8;

		@Override public Vector3f axis() {
			return DOWN;
		}

		@Override public float slicesAlong() {
			// Only a tilted piece curves, so it needs slicing along its length; an untilted piece
			// moves rigidly.
			return tilt == 0f ? 0f : 40f;
		}

		/** Pitch at {@code along}: swing plus the full tilt down to {@code bend}, then the tilt eased out
		 *  by a smoothstep over {@link #ROUND}. */
		float angle(float along) {
			if (tilt == 0f || along <= bend)
				return swing + tilt;
			float t = Math.min(1f, (along - bend) / ROUND);
			// Smoothstep 3t² − 2t³: halfway through ROUND (t = 0.5) half the tilt remains, and the
			// slope is zero at both ends.
			return swing + tilt * (1f - t * t * (3f - 2f * t));
		}

		/** The rotation at {@code along}. */
		private Quaternionf turn(float along) {
			return new Quaternionf().rotationX(angle(along)).rotateZ(side);
		}

		/** The piece's spine at {@code along}, integrated from {@code to}. */
		Vector3f line(float along) {
			Vector3f at = new Vector3f(to);
			// Beyond bend the spine no longer runs straight at the starting angle, so the straight
			// segment stops at bend.
			float first = tilt == 0f ? along : Math.min(along, bend);
			at.add(new Vector3f(DOWN).rotate(turn(0)).mul(first));
			if (along > bend && tilt != 0f) {
				float round = Math.min(along, bend + ROUND) - bend;
				float arcStep = round / ROUND_STEPS;
				for (int i = 0; i < ROUND_STEPS; i++)
					at.add(new Vector3f(DOWN).rotate(turn(bend + (i + .5f) * arcStep)).mul(arcStep));
				if (along > bend + ROUND)
					at.add(new Vector3f(DOWN).rotate(turn(along)).mul(along - bend - ROUND));
			}
			return at;
		}

		@Override
		public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
			if (tilt == 0f) {
				// Rigid turn about the knot: head yaw, then the swing, expressed in the piece's own
				// frame when it has a direction.
				rotationOut.rotationY(yaw);
				if (direction == null)
					rotationOut.mul(turn(0));
				else
					rotationOut.mul(direction).mul(turn(0)).mul(new Quaternionf(direction).conjugate());
				return new Vector3f(point).sub(knot).rotate(rotationOut).add(to);
			}
			// Points above the knot are clamped to along = 0 and take the knot's rotation.
			float along = Math.max(0f, knot.y - point.y); // distance down from the knot
			Quaternionf turn = turn(along);
			rotationOut.set(turn);
			// The horizontal offset from the knot turns with the local rotation and rides on the spine.
			return new Vector3f(point.x - knot.x, 0f, point.z - knot.z).rotate(turn).add(line(along));
		}
	}
}
