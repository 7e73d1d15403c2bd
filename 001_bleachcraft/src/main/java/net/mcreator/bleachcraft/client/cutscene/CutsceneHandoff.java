package net.mcreator.bleachcraft.client.cutscene;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The camera hand-off at the open of a choreographed cutscene: the live camera
 * blends into the sampled camera over EASE_IN.
 *
 * The out side blends back to the free camera: clear() drops the recording
 * when the scene ends and out() eases from the last sampled shot back to the
 * player's live pose over EASE_OUT.
 */
public final class CutsceneHandoff {
	public static final double EASE_IN = 0.6;
	public static final double EASE_OUT = 0.8;
	/**
	 * 250 ms without an in() call counts as a break, so the next in() restarts the blend instead
	 * of continuing it.
	 */
	private static final long GAP_NANOS = 250_000_000L;
	/**
	 * Beyond this many blocks, such as after a teleport, out() snaps instead of sweeping the
	 * camera across the world.
	 */
	private static final double MAX_OUT_DISTANCE = 96.0;

	private static String owner;        // the scene the blend was timed for
	private static long inStart;        // when that blend began (System.nanoTime)
	private static long lastFrame;      // the last in() call, to spot the gap
	private static double[] from;       // the freefly pose the blend starts at
	private static double[] last;       // the last shot handed out (the out blend's start)
	private static long outStart = -1;  // when the out blend began, -1 = not fading
	private static double[] shown;      // the last pose out() returned while fading
	private static boolean firstPersonAfter; // the switch out() made (undone on clear/in)
	private static double[] lastLive;   // freefly pose of the last non-fading out() frame
	private static long lastLiveAt;

	private CutsceneHandoff() {
	}

	/** Blend the camera FROM the freefly pose TO the sampled shot over EASE_IN
	 *  (smoothstep). Restarts on scene start, scene switch or after a gap —
	 *  a continuing scene carries straight on. */
	public static double[] in(String id, double[] shot, Vec3 livePos, float liveYaw, float livePitch) {
		long now = System.nanoTime();
		// Restart conditions: no scene, a different scene, or a paused stream.
		if (owner == null || !owner.equals(id) || now - lastFrame > GAP_NANOS) {
			inStart = now;
			// an in-flight out blend: start this in() from the pose it last showed, so nothing pops
			if (last != null && outStart >= 0) {
				// Cloned because shown is replaced each frame.
				from = (shown != null ? shown : last).clone();
			} else if (lastLive != null && now - lastLiveAt <= GAP_NANOS) {
				// a recently recorded freefly pose is still fresh: start there
				from = lastLive.clone();
			} else {
				from = new double[] { livePos.x, livePos.y, livePos.z, liveYaw, livePitch };
			}
			// the new blend owns the camera, so hand first-person back
			restoreFirstPerson();
		}
		owner = id;
		lastFrame = now;
		// Streaming again cancels any out blend, so later out() calls see owner set and start a
		// fresh one.
		outStart = -1; // a recording is streaming again
		double k = smooth((now - inStart) / 1_000_000_000.0 / EASE_IN);
		double[] pose = k >= 1 ? shot : blend(from, shot, k);
		// Stored as the out blend's starting point should the stream stop after this frame.
		last = pose.clone();
		return pose;
	}

	/** Scene over: drop the recording so the next scene eases in fresh from freefly. */
	public static void clear() {
		owner = null;
		last = null;
		outStart = -1;
		lastLive = null;
		// Clearing last means the next out() only records the live pose and does not blend.
		restoreFirstPerson();
	}

	/**
	 * Ease back to freefly from the last cutscene frame. Returns null when there
	 * is nothing to blend: no recording, the blend has finished, or the player
	 * is more than MAX_OUT_DISTANCE blocks from the last shot.
	 */
	public static double[] out(Entity entity, float partial, Vec3 livePos, float liveYaw, float livePitch) {
		long now = System.nanoTime();
		if (last == null) {
			// only non-fading frames record the freefly pose
			lastLive = new double[] { livePos.x, livePos.y, livePos.z, liveYaw, livePitch };
			lastLiveAt = now;
			return null; // no recording: the camera is already free
		}
		Minecraft mc = Minecraft.getInstance();
		// owner is still set only on the first out() after in() frames stop; that call starts the
		// timer.
		if (owner != null) {
			owner = null; // the scene just ended: start the out blend
			outStart = now;
			if (livePos.distanceTo(new Vec3(last[0], last[1], last[2])) > MAX_OUT_DISTANCE) {
				// Set to null before the perspective switch, so a snap never leaves third person
				// forced.
				last = null; // too far from the shot to blend: snap
				return null;
			}
			// hold third person while the camera eases out
			if (mc.options.getCameraType().isFirstPerson()) {
				firstPersonAfter = true;
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
		}
		double u = (now - outStart) / 1_000_000_000.0 / EASE_OUT;
		if (u >= 1) {
			last = null;
			restoreFirstPerson();
			return null; // blended home
		}
		// When first person is held in third person, livePos follows the third-person camera, so
		// the blend aims at the entity's eye instead.
		double[] to = firstPersonAfter ? eye(entity, partial)
				: new double[] { livePos.x, livePos.y, livePos.z, liveYaw, livePitch };
		// Weight 1 at u = 0 returns the last shot exactly, so the hand-off starts without a jump.
		shown = blend(to, last, 1.0 - smooth(u)); // from cutscene to freefly
		return shown;
	}

	/** The player's eye pose (what the blend converges to when leaving from first person). */
	private static double[] eye(Entity entity, float partial) {
		Vec3 eye = entity.getEyePosition(partial);
		return new double[] { eye.x, eye.y, eye.z, entity.getViewYRot(partial), entity.getViewXRot(partial) };
	}

	/** Undo the hand-off's hold on the perspective: back to first person. */
	private static void restoreFirstPerson() {
		if (!firstPersonAfter) {
			return;
		}
		firstPersonAfter = false;
		Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
	}

	private static double[] blend(double[] a, double[] b, double k) {
		return new double[] {
				Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2]),
				Mth.rotLerp((float) k, (float) a[3], (float) b[3]), Mth.lerp(k, a[4], b[4]) };
	}

	private static double smooth(double x) {
		double t = Mth.clamp(x, 0.0, 1.0);
		return t * t * (3 - 2 * t);
	}
}
