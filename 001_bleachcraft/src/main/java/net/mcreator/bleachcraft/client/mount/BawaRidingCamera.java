/*
 * Places the third-person riding camera in two legs: first from the pivot along a rotated shoulder
 * offset, then back to the rear distance. Each leg is cut short where a visual-block raycast hits.
 * A depth progress blends from a native back distance to the full offsets. An optional Transition
 * supplies elapsed ticks to two Recovery instances, which let a shortened leg grow back only after
 * a hold. Ray wraps the world raycast, so the geometry runs against any tracer.
 */
package net.mcreator.bleachcraft.client.mount;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class BawaRidingCamera {
	/**
	 * Camera-space x, y and z of the fully extended offset, before rotation.
	 */
	public static final float BACK = 36.0F;
	public static final float RIGHT = 10.0F;
	public static final float UP = 12.0F;
	public static final double TRANSITION_TICKS = 10.0D;
	/**
	 * Half-size of the corner box around the pivot, and the gap kept from a hit surface, in world
	 * units.
	 */
	private static final double CORNER_RADIUS = 0.1D;
	private static final double WALL_PADDING = 0.15D;
	/**
	 * Ticks a shortened leg holds before regrowing, and the time scale of the exponential
	 * regrowth.
	 */
	private static final double CLEARANCE_HOLD_TICKS = 3.0D;
	private static final double RECOVERY_TICKS = 6.0D;

	private BawaRidingCamera() {}

	/**
	 * Shifts the native camera pivot by the offset between the rendered and the
	 * physical feet position of the rider.
	 */
	public static Vec3 riderPivot(Vec3 nativePivot, Vec3 physicalFeet, Vec3 renderedFeet) {
		// For example, rendered feet 0.2 above the physical feet raise the pivot by 0.2.
		return nativePivot.add(renderedFeet.subtract(physicalFeet));
	}

	public static Vec3 position(Level level, Entity cameraEntity, Vec3 pivot, Quaternionfc rotation) {
		return position(level, cameraEntity, pivot, rotation, 0.0F, 1.0F);
	}

	public static Vec3 position(Level level, Entity cameraEntity, Vec3 pivot, Quaternionfc rotation,
			float nativeBack, float nativeDepthProgress) {
		return position(level, cameraEntity, pivot, rotation, nativeBack, nativeDepthProgress, null);
	}

	public static Vec3 position(Level level, Entity cameraEntity, Vec3 pivot, Quaternionfc rotation,
			float nativeBack, float nativeDepthProgress, @Nullable Transition transition) {
		return position(pivot, rotation, nativeBack, nativeDepthProgress, transition, (from, to) -> {
			var hit = level.clip(new ClipContext(
					from, to,
					ClipContext.Block.VISUAL,
					ClipContext.Fluid.NONE,
					cameraEntity));
			// A miss becomes null, so the geometry treats that path as clear.
			return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
		});
	}

	/** Moves out along the shoulder offset first, then backwards, each clipped against the ray. */
	static Vec3 position(Vec3 pivot, Quaternionfc rotation, float nativeBack, float nativeDepthProgress,
			@Nullable Transition transition, Ray ray) {
		// Clamped so an out-of-range progress cannot over-extend the camera.
		float progress = Math.clamp(nativeDepthProgress, 0.0F, 1.0F);
		Vec3 shoulder = new Vec3(new Vector3f(RIGHT * progress, UP * progress, 0.0F).rotate(rotation));
		// rear is the full offset minus the shoulder, so with no hits the two legs together reach
		// exactly the full offset.
		Vec3 rear = offset(rotation, nativeBack, nativeDepthProgress).subtract(shoulder);
		double shoulderFraction = safeFraction(pivot, shoulder, ray);
		if (transition != null) {
			// The recovery never returns more than the current safe fraction; it only delays
			// regrowth.
			shoulderFraction = transition.shoulderRecovery.limit(shoulderFraction, transition.elapsed);
		}
		Vec3 guidedPivot = pivot.add(shoulder.scale(shoulderFraction));
		// Traced from where the shoulder leg actually ended, so a wall beside the rider also
		// limits the backward leg.
		double backFraction = safeFraction(guidedPivot, rear, ray);
		if (transition != null) {
			backFraction = transition.backwardRecovery.limit(backFraction, transition.elapsed);
		}
		return guidedPivot.add(rear.scale(backFraction));
	}

	private static double safeFraction(Vec3 origin, Vec3 offset, Ray ray) {
		// A zero-length leg counts as fully clear.
		if (offset.lengthSqr() < 1.0E-12D) return 1.0D;
		Vec3 actual = clip(origin, offset, ray);
		// This is the clear share of the leg: a 10-block leg clipped after 4 blocks gives 0.4.
		return Math.clamp(actual.distanceTo(origin) / offset.length(), 0.0D, 1.0D);
	}

	/** Fully extended camera offset, rotated by the camera rotation. */
	static Vec3 offset(Quaternionfc rotation) {
		return offset(rotation, 0.0F, 1.0F);
	}

	static Vec3 offset(Quaternionfc rotation, float nativeBack, float nativeDepthProgress) {
		float progress = Math.clamp(nativeDepthProgress, 0.0F, 1.0F);
		// z blends from nativeBack to BACK. With nativeBack 4 at progress 0.5, z = 4 + 32 × 0.5 =
		// 20, with x 5 and y 6.
		Vector3f direction = new Vector3f(
				RIGHT * progress, UP * progress, nativeBack + (BACK - nativeBack) * progress)
				.rotate(rotation);
		return new Vec3(direction.x, direction.y, direction.z);
	}

	/** Casts a ray from each of the eight corners of a small box around the pivot and keeps the nearest hit. */
	static Vec3 clip(Vec3 pivot, Vec3 offset, Ray ray) {
		double length2 = offset.lengthSqr();
		if (length2 < 1.0E-12D) return pivot;

		double fraction = 1.0D;
		// Turns the padding into a fraction of the offset: 0.15 over a 36-block offset is about
		// 0.0042.
		double padding = WALL_PADDING / Math.sqrt(length2);
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i choose −1 or +1 for x, y and z, giving the eight box corners.
			Vec3 start = pivot.add(
					((i & 1) * 2 - 1) * CORNER_RADIUS,
					(((i >> 1) & 1) * 2 - 1) * CORNER_RADIUS,
					(((i >> 2) & 1) * 2 - 1) * CORNER_RADIUS);
			Vec3 hit = ray.trace(start, start.add(offset));
			if (hit != null)
				fraction = Math.min(fraction, Math.clamp(
						hit.subtract(start).dot(offset) / length2 - padding,
						0.0D, 1.0D));
		}
		return pivot.add(offset.scale(fraction));
	}

	/** Returns the first hit between two points, or null when nothing is hit. */
	@FunctionalInterface
	interface Ray {
		@Nullable
		Vec3 trace(Vec3 from, Vec3 to);
	}

	/**
	 * Lets a clear fraction drop at once but grow back only after CLEARANCE_HOLD_TICKS, then eases
	 * it up exponentially.
	 */
	static final class Recovery {
		private double shown = 1.0D;
		private double lastSafe = 1.0D;
		private double lastTick = Double.NaN;
		private double clearAfter;

		double limit(double safe, double tick) {
			safe = Math.clamp(safe, 0.0D, 1.0D);
			// On the first call, or whenever the safe fraction falls below what is shown, shown
			// snaps down and the hold restarts.
			if (Double.isNaN(lastTick) || safe < shown) {
				shown = safe;
				clearAfter = tick + CLEARANCE_HOLD_TICKS;
			} else {
				// Restart the hold when the safe fraction shrinks or starts growing again,
				// then ease the shown fraction towards the safe one.
				if (safe < lastSafe - 1.0E-4D
						|| (safe > shown + 1.0E-5D
								&& lastSafe <= shown + 1.0E-5D)) {
					clearAfter = tick + CLEARANCE_HOLD_TICKS;
				}
				// Only time past both the previous call and the end of the hold counts. For dt = 2
				// ticks, 1 − e^(−3 × 2 / 6) ≈ 0.63 of the remaining gap closes.
				double dt = Math.max(0.0D, tick - Math.max(lastTick, clearAfter));
				shown += (safe - shown) * -Math.expm1(-CLEARANCE_HOLD_TICKS * dt / RECOVERY_TICKS);
				// Snaps to the target once within 1e-5, so the easing ends.
				if (safe - shown < 1.0E-5D) shown = safe;
			}
			lastSafe = safe;
			lastTick = tick;
			// Never above the current safe fraction.
			return Math.min(shown, safe);
		}

		void reset() {
			lastSafe = 1.0D;
			shown = 1.0D;
			lastTick = Double.NaN;
			clearAfter = 0.0D;
		}
	}

	/**
	 * Tracks elapsed render ticks for the current world, rider, mount, session and
	 * perspective, and eases the camera extension in over that time.
	 */
	public static final class Transition {
		private @Nullable Object world;
		private @Nullable Object rider;
		private @Nullable Object mount;
		private @Nullable Object perspective;
		private long session;
		private double elapsed;
		private double lastFrame = Double.NaN;
		private final Recovery shoulderRecovery = new Recovery();
		private final Recovery backwardRecovery = new Recovery();

		public float extension(Object world, Object rider, Object mount, long session,
				Object perspective, double frameTicks) {
			// Compared by identity: any change of world, rider, mount or perspective restarts the
			// ease-in and both recoveries. A session change counts only after a nonzero session
			// was stored.
			if (this.world != world || this.rider != rider
					|| this.mount != mount || this.perspective != perspective
					|| (this.session != 0L && this.session != session)) {
				elapsed = 0.0D;
				lastFrame = Double.NaN;
				shoulderRecovery.reset();
				backwardRecovery.reset();
			}
			this.world = world;
			this.rider = rider;
			this.mount = mount;
			this.session = session;
			this.perspective = perspective;
			// A non-finite frame time is ignored and time running backwards adds nothing. The
			// first finite frame only sets the baseline.
			if (Double.isFinite(frameTicks)) {
				if (Double.isFinite(lastFrame))
					elapsed += Math.max(0.0D, frameTicks - lastFrame);
				lastFrame = frameTicks;
			}
			double t = Math.clamp(elapsed / TRANSITION_TICKS, 0.0D, 1.0D);
			// Smoothstep over TRANSITION_TICKS: 5 elapsed ticks gives t = 0.5 and 0.5, and 2 ticks
			// gives t = 0.2 and 0.104.
			return (float) (t * t * (3.0D - 2.0D * t));
		}

		public void reset() {
			world = null;
			rider = null;
			mount = null;
			session = 0L;
			perspective = null;
			elapsed = 0.0D;
			lastFrame = Double.NaN;
			shoulderRecovery.reset();
			backwardRecovery.reset();
		}
	}
}
