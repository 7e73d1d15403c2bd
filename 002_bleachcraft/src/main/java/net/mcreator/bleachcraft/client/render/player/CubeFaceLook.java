package net.mcreator.bleachcraft.client.render.player;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * The iris offset for the cube heads: follows the head-relative look angle and leads it by a
 * smoothed estimate of the head's turning speed, tracked per entity id in seconds.
 */
final class CubeFaceLook {
	/** Largest iris offset, in face pixels. */
	static final float RANGE = 0.5f;

	/** Head-relative yaw at which the angle share is full. */
	private static final float YAW_FULL = 60f;
	/** Pitch at which the angle share is full. */
	private static final float PITCH_FULL = 60f;

	/**
	 * The angle share and the lead share add up to 1.1, so the sum can pass 1 before offset()
	 * clamps it.
	 */
	private static final float ANGLE_SHARE = 0.5f;

	/** Turning speed (deg/s) at which the speed share is full. */
	private static final float SPEED_FULL = 240f;

	private static final float LEAD_SHARE = 0.6f;

	/** Time constant of the speed smoothing, in seconds. */
	private static final float LEAD_SECONDS = 0.12f;

	/** A gap between observations longer than this resets the speed estimate. */
	private static final double GAP_SECONDS = 0.25;

	/** Tracks not observed for this long are dropped. */
	private static final double FORGET_SECONDS = 10.0;

	record Offset(float x, float y) {
		static final Offset ZERO = new Offset(0f, 0f);
	}

	/** Last observation and the smoothed turning speeds of one entity. */
	private static final class Track {
		float yaw, pitch;
		double seconds;
		float yawSpeed, pitchSpeed;
	}

	private static final Map<Integer, Track> TRACKS = new HashMap<>();
	private static double lastSweep;

	private CubeFaceLook() {
	}

	/** The eye offset for one observation; the speeds are smoothed exponentially over the real gap
	 * between observations, and reset after a long gap or a backwards clock. */
	static Offset sample(int id, float headYaw, float relYaw, float pitch, double seconds) {
		Track t = TRACKS.get(id);
		// A new track starts at dt = 0, so its speeds stay zero until a later observation.
		if (t == null) {
			t = new Track();
			t.yaw = headYaw; t.pitch = pitch; t.seconds = seconds;
			TRACKS.put(id, t);
		}
		double dt = seconds - t.seconds;
		if (dt > GAP_SECONDS || dt < 0) {
			t.yawSpeed = 0; t.pitchSpeed = 0;
		} else if (dt > 1e-4) {
			// Smoothing that depends on the real gap, e.g. dt 0.05 s gives 1 - exp(-0.05 / 0.12) ≈
			// 0.34 of the way to the new speed.
			float factor = 1f - (float) Math.exp(-dt / LEAD_SECONDS);
			// wrapDegrees makes a turn across ±180 count as short: 179 to -179 is +2 degrees, not
			// -358.
			t.yawSpeed += (Mth.wrapDegrees(headYaw - t.yaw) / (float) dt - t.yawSpeed) * factor;
			t.pitchSpeed += ((pitch - t.pitch) / (float) dt - t.pitchSpeed) * factor;
		}
		// Re-seat on every real step and on a backwards clock.
		if (dt > 1e-4 || dt < 0) {
			t.yaw = headYaw; t.pitch = pitch; t.seconds = seconds;
		}
		sweep(seconds);
		return offset(relYaw, pitch, t.yawSpeed, t.pitchSpeed);
	}

	/** The pure formula: look angle plus turning-speed lead, clamped to the {@link #RANGE}. */
	static Offset offset(float relYaw, float pitch, float yawSpeed, float pitchSpeed) {
		float x = share(relYaw, YAW_FULL) * ANGLE_SHARE + share(yawSpeed, SPEED_FULL) * LEAD_SHARE;
		// Negated, so a positive pitch yields a negative y offset.
		float y = -(share(pitch, PITCH_FULL) * ANGLE_SHARE + share(pitchSpeed, SPEED_FULL) * LEAD_SHARE);
		return new Offset(Mth.clamp(x, -1f, 1f) * RANGE, Mth.clamp(y, -1f, 1f) * RANGE);
	}

	/** A value as a fraction of its full scale, clamped; non-finite values count as zero. */
	private static float share(float value, float full) {
		return Float.isFinite(value) ? Mth.clamp(value / full, -1f, 1f) : 0f;
	}

	/** Drops tracks of entities that have not been observed for a while. */
	private static void sweep(double seconds) {
		// Sweeps at most once per FORGET_SECONDS of clock; the abs() also triggers a sweep after
		// the clock jumps backwards.
		if (Math.abs(seconds - lastSweep) < FORGET_SECONDS) {
			return;
		}
		lastSweep = seconds;
		Iterator<Track> it = TRACKS.values().iterator();
		while (it.hasNext()) {
			if (Math.abs(seconds - it.next().seconds) > FORGET_SECONDS) {
				it.remove();
			}
		}
	}
}
