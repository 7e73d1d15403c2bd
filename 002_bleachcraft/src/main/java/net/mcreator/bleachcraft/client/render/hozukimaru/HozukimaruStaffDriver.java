package net.mcreator.bleachcraft.client.render.hozukimaru;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruFrame;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruLayout;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMath;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruStaffPose;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruStaffSim;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruWeaponTracks;

import org.jspecify.annotations.Nullable;

/**
 * Per-hand staff pose drivers. The jointed solve (HozukimaruStaffSim) drives
 * the staff normally; weapon animation tracks drive it while a clip with staff
 * tracks is active. Entering a clip blends from the live solve or the pose on
 * screen; leaving it re-seeds the solve from the last track pose and blends
 * out. Drivers unused for FORGET_NANOS are swept.
 */
public final class HozukimaruStaffDriver {

	/** Blend window in seconds into and out of track poses. */
	static final double BLEND = 0.1;
	/** Seconds after a clip ends during which the solve keeps the clip's final stance. */
	static final double END_FORM_GRACE = 0.75;
	/** Drivers unused for this long are dropped by the sweep. */
	static final long FORGET_NANOS = 10_000_000_000L;

	/** One driver per holder entity, hand and perspective. */
	record Key(int holder, boolean leftHand, boolean firstPerson) {}

	/**
	 * One driver per Key; Key is a record, so equal id, hand and perspective share a driver.
	 */
	private static final Map<Key, HozukimaruStaffDriver> DRIVERS = new HashMap<>();
	/**
	 * Starts at 0, so the first driver() call sweeps immediately.
	 */
	private static long lastSweep;

	/**
	 * Each driver owns its own solver, so hands and perspectives never share simulation state.
	 */
	private final HozukimaruStaffSim sim = new HozukimaruStaffSim(HozukimaruLayout.spear());
	/** Time of the last advance, or NaN before the first. */
	private double lastTime = Double.NaN;
	/** Last lookup time (nanoTime), for the sweep. */
	private long used;
	/** The clip whose tracks currently drive the staff, or null. */
	private String trackClip;
	/** Driver time at which that clip started. */
	private double trackStart;
	/** The pose on screen when the clip started. */
	private HozukimaruStaffPose trackFrom;
	/** Whether the clip started straight from a running solve, blending from the live sim. */
	private boolean blendFromLive;
	/** Last track pose, used to seed the solve when the clip ends. */
	private HozukimaruStaffPose trackLast;
	/** Driver time the last clip ended, or NaN. */
	private double releasedAt = Double.NaN;
	/** Stance of the last track pose, held for END_FORM_GRACE. */
	private boolean endSplit;
	/** The pose this driver last handed out. */
	private HozukimaruStaffPose shown;

	private HozukimaruStaffDriver() {}

	/** Advances this hand's driver to the given time and returns its pose. */
	static HozukimaruStaffPose step(Key key, HozukimaruFrame frame, double time,
									HozukimaruClipClock.@Nullable Active clip, boolean stateSplit, double floor) {
		HozukimaruStaffDriver driver = driver(key);
		return driver.advance(frame, time, clip, stateSplit, floor);
	}

	/** The pose this hand last produced, without stepping the solver. */
	static HozukimaruStaffPose last(Key key) {
		HozukimaruStaffDriver driver = DRIVERS.get(key);
		return driver == null ? null : driver.shown;
	}

	private static HozukimaruStaffDriver driver(Key key) {
		long now = System.nanoTime();
		// Sweep idle drivers at most once per second.
		if (now - lastSweep > 1_000_000_000L) {
			lastSweep = now;
			Iterator<HozukimaruStaffDriver> it = DRIVERS.values().iterator();
			while (it.hasNext()) if (now - it.next().used > FORGET_NANOS) it.remove();
		}
		HozukimaruStaffDriver driver = DRIVERS.computeIfAbsent(key, k -> new HozukimaruStaffDriver());
		driver.used = now;
		return driver;
	}

	/** Drops all driver state. */
	public static void clear() {
		DRIVERS.clear();
	}

	private HozukimaruStaffPose advance(HozukimaruFrame frame, double time,
										HozukimaruClipClock.@Nullable Active clip, boolean stateSplit, double floor) {
		// The first frame passes dt = infinity.
		double dt = Double.isNaN(lastTime) ? Double.POSITIVE_INFINITY : time - lastTime;
		// Same timestamp: reuse the last pose.
		if (dt == 0.0 && shown != null) return shown;
		// Updated before branching, so both the track and solve paths measure from this frame.
		lastTime = time;

		HozukimaruWeaponTracks.Clip tracks = clip == null ? null : HozukimaruWeaponTracks.clip(clip.clip());
		HozukimaruStaffPose pose;
		if (tracks != null && tracks.hasStaff()) {
			// The clip's staff tracks drive the pose.
			HozukimaruStaffPose row = tracks.staffAt(clip.seconds());
			// Clips are told apart by name only; the same name continuing does not restart the
			// blend.
			if (!clip.clip().equals(trackClip)) {
				// A new clip blends in from the live solve when no clip preceded
				// it, else from the pose on screen.
				blendFromLive = trackClip == null && sim.started();
				trackClip = clip.clip();
				trackStart = time;
				trackFrom = shown;
			}
			// Blend progress over BLEND seconds, e.g. 0.05 s in feeds 0.5 to smooth.
			double u = HozukimaruMath.smooth((time - trackStart) / BLEND);
			if (u < 1.0 && blendFromLive) {
				// The step is capped at 0.25 s, so an infinite first dt or a long gap advances the
				// solve by at most that.
				sim.advance(frame, Math.min(dt, 0.25), input(stateSplit, time), floor);
				pose = HozukimaruStaffPose.blend(sim.pose(frame), row, u);
			} else {
				// With no earlier pose on screen there is nothing to blend from, so the row is
				// used as is.
				pose = u >= 1.0 || trackFrom == null ? row : HozukimaruStaffPose.blend(trackFrom, row, u);
			}
			trackLast = row;
			// Cancels the blend-out and stance grace left by any earlier clip.
			releasedAt = Double.NaN;
		} else {
			// The clip just ended: seed the solve from its last pose and skip
			// this frame's time step.
			if (trackClip != null) {
				trackClip = null;
				if (trackLast != null) {
					sim.seed(frame, trackLast, floor);
					releasedAt = time;
					endSplit = trackLast.split();
				}
				dt = 0.0;
			}
			sim.advance(frame, dt, input(stateSplit, time), floor);
			pose = sim.pose(frame);
			// Blend out of the last track pose.
			if (!Double.isNaN(releasedAt) && trackLast != null && time - releasedAt < BLEND) {
				pose = HozukimaruStaffPose.blend(trackLast, pose,
						HozukimaruMath.smooth((time - releasedAt) / BLEND));
			}
		}
		shown = pose;
		return pose;
	}

	private HozukimaruStaffSim.Input input(boolean stateSplit, double time) {
		boolean split = stateSplit;
		if (!Double.isNaN(releasedAt)) {
			// For END_FORM_GRACE (0.75 s) after a clip ends, the clip's final stance overrides the
			// state's split flag.
			if (time - releasedAt < END_FORM_GRACE) split = endSplit;
		}
		return split ? HozukimaruStaffSim.Input.SPLIT_STANCE : HozukimaruStaffSim.Input.JOINED;
	}

}
