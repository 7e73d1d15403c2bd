/*
 * Works out where Shinso's blade is at a moment of a cast, for both the server's hits and the
 * client's drawing. remap turns shown time into a Clock in clip time. atClip samples the clip's
 * track at that clock, and atSample then sets the extension and glow from the clip's shots and the
 * live window shot. The blade frame is then turned about the grip by facing() toward the aim.
 * toWorld, dirToWorld and toFrame move points between the cast frame and the world using the cast
 * yaw.
 */
package net.mcreator.bleachcraft.ability.shinso;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Where Shinso's blade is during a cast, shared by the server's hits and the client's drawing.
 *
 * <p>The cast frame is in blocks: +x right, +y up, -z forward from the cast origin, turned by the
 * cast yaw. A clip plays on a clock that stops for {@link ShinsoMoves#HIT_STOP} at every window
 * shot: the blade shoots out to the shot's distance and back while the clip stands still, so
 * shown time runs ahead of clip time by that much per shot already fired.</p>
 */
public final class ShinsoCastBlade {
	private ShinsoCastBlade() {
	}

	/** A window shot fired {@code t} seconds into its clip, reaching {@code dist} blocks. */
	public record WindowShot(double t, double dist) {
	}

	/** What a live cast adds to its clip: the aim point (cast frame), the target's chest, the shots. */
	public record Live(double[] aimPoint, double[] chest, List<WindowShot> shots) {
		public static final Live NONE = new Live(null, null, List.of());
	}

	/** Clip time {@code c}; {@code shot} the window shot being shown (-1 for none) and {@code k} the
	 *  seconds into it. */
	public record Clock(double c, int shot, double k) {
	}

	/** The blade now: its frame, extension (blocks), bend, line, clip time and glow (0..1). */
	public record Now(ShinsoBlade.Frame frame, double ext, ShinsoBlade.Arc arc, ShinsoBlade.Line line, double c,
			double glow) {
		public double[] top() {
			return line.top;
		}

		public double[] tip() {
			return line.tip;
		}

		public double unit() {
			return frame.unit();
		}
	}

	/** The turn a cast makes to face its aim, in radians (pitch up is positive). */
	public record Facing(double yaw, double pitch) {
	}

	// ── clocks ─────────────────────────────────────────────────────────

	/** Clip time at shown time {@code shown}: each earlier shot held the clip for HIT_STOP. */
	public static Clock remap(double shown, List<WindowShot> shots) {
		// Shots must be in increasing t, because the loop stops at the first shot not yet reached.
		// With HIT_STOP h and a shot at 0.5: shown values in [0.5, 0.5+h) give Clock(0.5, 0, shown
		// − 0.5), and shown 0.6+h gives clip time 0.6.
		double held = 0;
		for (int i = 0; i < shots.size(); i++) {
			WindowShot shot = shots.get(i);
			double start = shot.t() + held;
			if (shown < start) break;
			if (shown < start + ShinsoMoves.HIT_STOP) return new Clock(shot.t(), i, shown - start);
			held += ShinsoMoves.HIT_STOP;
		}
		// Past every fired hold, or before the first one, the clip runs at shown time minus the
		// holds already spent.
		return new Clock(shown - held, -1, 0);
	}

	/** Shown time of clip time {@code c}: the inverse of {@link #remap} outside the holds. */
	public static double shownAt(double c, List<WindowShot> shots) {
		double held = 0;
		for (WindowShot shot : shots)
			if (shot.t() < c - 1e-6) held += ShinsoMoves.HIT_STOP;
		return c + held;
	}

	// ── the blade ──────────────────────────────────────────────────────

	/** The blade of a clip on its track at a clock; null without a clip or track. */
	public static Now atClip(ShinsoMoves.Clip clip, ShinsoTracks.Track track, Clock clock, Live live) {
		if (clip == null || track == null) return null;
		return atSample(clip, track.sample(clock.c()), clock, live);
	}

	/** The blade for an already sampled pose: the clip's extension and shots, turned to the aim. */
	public static Now atSample(ShinsoMoves.Clip clip, ShinsoTracks.Sample sample, Clock clock, Live live) {
		if (sample == null) return null;
		Live lv = live == null ? Live.NONE : live;
		ShinsoBlade.Shape shape = ShinsoTracks.shape();
		double c = clock.c();
		// The extension is the largest of the track's own, the clip's scheduled extension and any
		// active shot's reach. Glow follows the strongest active shot.
		double ext = Math.max(sample.ext(), ShinsoMoves.extAt(clip, c));
		double glow = 0;
		if (clip != null) {
			for (ShinsoMoves.Shot shot : clip.shots()) {
				double k = ShinsoMoves.shotK(shot, c);
				if (k > 0) {
					ext = Math.max(ext, k * shot.len());
					glow = Math.max(glow, k);
				}
			}
		}
		// An index outside the live shot list is ignored, so a clock ahead of the known shots adds
		// no reach.
		if (clock.shot() >= 0 && clock.shot() < lv.shots().size()) {
			double k = ShinsoMoves.windowShotK(clock.k());
			ext = Math.max(ext, k * lv.shots().get(clock.shot()).dist());
			glow = Math.max(glow, k);
		}
		ShinsoBlade.Frame frame = sample.turnedFrame(shape);
		ShinsoBlade.Arc arc = sample.arc(shape);
		// facing samples the clip's own track at its strike, not this sample, so every moment of a
		// cast uses the same turn.
		Facing facing = clip == null ? null : facing(clip, ShinsoTracks.track(clip.name()), lv.aimPoint());
		if (facing != null) {
			// The turn pivots on the grip so the hand stays put while the blade swings onto the
			// aim.
			double[] grip = frame.at(0, shape.gripY(), 0);
			frame = turned(frame, grip, facing);
			// The bend direction is turned with the frame, so the curve keeps its place relative
			// to the blade.
			if (arc != null) arc = new ShinsoBlade.Arc(turnedDir(arc.n(), facing), arc.k());
		}
		return new Now(frame, ext, arc, ShinsoBlade.line(shape, frame, ext, arc), c, glow);
	}

	/**
	 * The turn that brings the clip's blade, as it stands at its strike, onto the aim: yaw about the
	 * vertical and pitch, each held within the clip's aim cone. Null without an aim, an aim spec or
	 * a track.
	 */
	public static Facing facing(ShinsoMoves.Clip clip, ShinsoTracks.Track track, double[] aimPoint) {
		if (clip == null || track == null || aimPoint == null || clip.aim() == null) return null;
		// The strike time is the first of hits, else hit if it is finite, else 0.
		double at = clip.hits().length > 0 ? clip.hits()[0] : Double.isFinite(clip.hit()) ? clip.hit() : 0;
		ShinsoTracks.Sample sample = track.sample(at);
		ShinsoBlade.Shape shape = ShinsoTracks.shape();
		ShinsoBlade.Frame frame = sample.turnedFrame(shape);
		double[] grip = frame.at(0, shape.gripY(), 0);
		double[] blade = ShinsoBlade.sub(frame.at(0, shape.tipY(), 0), grip);
		double[] aim = ShinsoBlade.sub(aimPoint, grip);
		// A zero-length aim or blade has no direction to compare, so no turn is made.
		if (ShinsoBlade.len(aim) < 1e-6 || ShinsoBlade.len(blade) < 1e-6) return null;
		double cone = Math.toRadians(clip.aim().cone());
		// The difference is wrapped into (-π, π] before clamping. For example, an aim yaw of 170°
		// and a blade yaw of -170° differ by 340°, which wraps to -20°.
		double yaw = clampAngle(yawOf(aim) - yawOf(blade), cone);
		double pitch = clampAngle(pitchOf(aim) - pitchOf(blade), cone);
		return new Facing(yaw, pitch);
	}

	/** Whether a clip turns to face the crosshair. */
	public static boolean facesCrosshair(ShinsoMoves.Clip clip) {
		return clip != null && clip.aim() != null;
	}

	/** How far a clip looks for its aim, in blocks (0 without an aim spec). */
	public static double aimRange(ShinsoMoves.Clip clip) {
		return clip == null || clip.aim() == null ? 0 : clip.aim().range();
	}

	private static double yawOf(double[] d) {
		// Yaw about +y, 0 facing -z (forward), positive toward -x (left).
		return Math.atan2(-d[0], -d[2]);
	}

	private static double pitchOf(double[] d) {
		// Elevation above the horizontal plane: positive up, ±90° straight up or down.
		return Math.atan2(d[1], Math.sqrt(d[0] * d[0] + d[2] * d[2]));
	}

	private static double clampAngle(double a, double limit) {
		double wrapped = Math.atan2(Math.sin(a), Math.cos(a));
		return Math.max(-limit, Math.min(limit, wrapped));
	}

	private static double[] turnedDir(double[] d, Facing f) {
		// Pitch about the horizontal axis across the direction, then yaw about +y.
		double h = Math.sqrt(d[0] * d[0] + d[2] * d[2]);
		double yaw0 = Math.atan2(-d[0], -d[2]), pitch0 = Math.atan2(d[1], h);
		double len = ShinsoBlade.len(d);
		// The facing is added to the direction's own yaw and pitch, and the vector is rebuilt from
		// the sums. This turns it about the vertical axis and across its own horizontal axis.
		double yaw = yaw0 + f.yaw(), pitch = pitch0 + f.pitch();
		double[] out = {-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), -Math.cos(yaw) * Math.cos(pitch)};
		// The rebuilt vector has unit length, so the original length is restored.
		return ShinsoBlade.mul(out, len);
	}

	private static double[] turnedPoint(double[] p, double[] pivot, Facing f) {
		double[] rel = ShinsoBlade.sub(p, pivot);
		// A point on the pivot has no direction to turn and is returned as a copy.
		return ShinsoBlade.len(rel) < 1e-12 ? p.clone() : ShinsoBlade.add(pivot, turnedDir(rel, f));
	}

	private static ShinsoBlade.Frame turned(ShinsoBlade.Frame frame, double[] pivot, Facing f) {
		// Each axis is turned as the point origin+axis and then made relative to the turned origin
		// again, so the axis lengths are kept.
		double[] o = turnedPoint(frame.origin(), pivot, f);
		return new ShinsoBlade.Frame(o,
				ShinsoBlade.sub(turnedPoint(ShinsoBlade.add(frame.origin(), frame.x()), pivot, f), o),
				ShinsoBlade.sub(turnedPoint(ShinsoBlade.add(frame.origin(), frame.y()), pivot, f), o),
				ShinsoBlade.sub(turnedPoint(ShinsoBlade.add(frame.origin(), frame.z()), pivot, f), o));
	}

	// ── frames ─────────────────────────────────────────────────────────

	/** A cast-frame point (blocks) to the world. */
	public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
		Vec3 d = dirToWorld(p, yawDeg);
		return origin.add(d);
	}

	/** A cast-frame direction (or offset) to the world. */
	public static Vec3 dirToWorld(double[] d, float yawDeg) {
		double yaw = Math.toRadians(yawDeg);
		// At yaw 0, forward is world +z and right is world -x. The cast frame's -z is forward, so
		// a = -d[2]; for example (0, 0, -1) at yaw 0 becomes (0, 0, 1).
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
		double r = d[0], u = d[1], a = -d[2];
		return new Vec3(rx * r + fx * a, u, rz * r + fz * a);
	}

	/** Where a world position sits in the cast frame (inverse of {@link #toWorld}). */
	public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
		double yaw = Math.toRadians(yawDeg);
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
		double dx = w.x - origin.x, dz = w.z - origin.z;
		// Projects the horizontal offset onto the right and forward axes and negates forward back
		// to -z. Height passes through unchanged.
		return new double[] {dx * rx + dz * rz, w.y - origin.y, -(dx * fx + dz * fz)};
	}
}
