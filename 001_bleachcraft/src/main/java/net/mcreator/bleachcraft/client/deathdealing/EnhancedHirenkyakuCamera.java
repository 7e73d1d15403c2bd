package net.mcreator.bleachcraft.client.deathdealing;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The enhanced Hirenkyaku's chase camera. The eye glides from the first point of a run to
 * the last, easing back onto the body at the end, and the field of view widens on the cast.
 * Only the local player's own runs move the camera.
 */
public final class EnhancedHirenkyakuCamera {

	/** Shortest glide, used when the run itself is shorter. */
	public static final double GLIDE_SECONDS = 0.25;

	/** How far the glide trails behind the run, and how long it stays active past it. */
	private static final double TRAIL_SECONDS = 0.05;

	/** Field-of-view widening on the cast, and how quickly it rises. */
	private static final double FOV_PUNCH = 9.0;
	private static final double FOV_RISE = 0.04;

	private static Vec3 from;
	private static Vec3 to;
	/** Fractional game time at which this run began. */
	private static double startTick = Double.NaN;
	private static double length;

	private EnhancedHirenkyakuCamera() {
	}

	static void begin(Vec3[] points) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || points == null || points.length < 2)
			return;
		from = points[0];
		to = points[points.length - 1];
		// Partial tick is added so the glide starts from the exact frame the payload arrived, not
		// the last whole tick.
		startTick = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Each hop takes one tick, 0.05 s, matching HOP in the client. Five points give 4 hops,
		// 0.2 s, so the 0.25 s floor applies.
		double run = (points.length - 1) * 0.05f;
		length = Math.max(GLIDE_SECONDS, run);
	}

	static void clear() {
		from = to = null;
		startTick = Double.NaN;
	}

	/** Seconds since this run began, or a negative value when no run is active. */
	private static double seconds(float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || Double.isNaN(startTick))
			return -1;
		// Game ticks run at 20 per second, so the tick difference divided by 20 is seconds.
		return (mc.level.getGameTime() + partialTick - startTick) / 20.0;
	}

	public static boolean active() {
		double s = seconds(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
		// Stays active for TRAIL_SECONDS past the glide so the trailing eye can finish easing onto
		// the body.
		return s >= 0 && s <= length + TRAIL_SECONDS;
	}

	/** Smoothstep, so the eye starts and stops without a jolt. */
	private static double smooth(double u) {
		u = Math.clamp(u, 0, 1);
		return u * u * (3 - 2 * u);
	}

	/** How far to move the eye of the local player for this frame. */
	public static Vec3 offset(Entity entity, float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		// Other entities and a cleared camera get no offset, so only the local player's eye ever
		// moves.
		if (from == null || entity == null || entity != mc.player)
			return Vec3.ZERO;
		double s = seconds(partialTick);
		if (s < 0 || s > length + TRAIL_SECONDS) {
			// A run more than a second past its end is dropped here too, so a stale run cannot
			// come back if the clock jumps.
			if (s > length + TRAIL_SECONDS + 1)
				clear();
			return Vec3.ZERO;
		}
		// Delaying u by TRAIL_SECONDS keeps the eye just behind the run. With length 0.25, u
		// reaches 1 at s = 0.30, the end of the active window.
		double u = (s - TRAIL_SECONDS) / length;
		Vec3 glide = from.add(to.subtract(from).scale(smooth(u)));
		Vec3 body = entity.getPosition(partialTick);
		// Ease the offset back to zero over the last third, so the eye lands on the body.
		double w = 1 - smooth((u - 0.67) / 0.33);
		return glide.subtract(body).scale(w);
	}

	/** Widen the field on the cast, easing back down as the run goes on. */
	static void fov(ViewportEvent.ComputeFov event) {
		if (from == null)
			return;
		double s = seconds((float) event.getPartialTick());
		if (s < 0 || s > length)
			return;
		// The first factor rises linearly over FOV_RISE seconds, the second eases to zero at the
		// end of the run. At s = 0.02 with length 0.25, k is about 0.5 × 0.98.
		double k = Math.min(1, s / FOV_RISE) * (1 - smooth(s / length));
		double scale = Minecraft.getInstance().options.fovEffectScale().get();
		// Skipped when the player's FOV effect scale is zero or the punch has already faded to
		// nothing.
		if (k * scale <= 1.0e-4)
			return;
		event.setFOV((float) (event.getFOV() + FOV_PUNCH * scale * k));
	}

	/** Drop a camera that outlived its run, so the eye is never left off the player. */
	static void tick() {
		// Covers runs that end while offset is no longer being called, for example when the eye is
		// not the player's.
		if (from != null && !active() && seconds(0) > length + TRAIL_SECONDS + 1)
			clear();
	}
}
