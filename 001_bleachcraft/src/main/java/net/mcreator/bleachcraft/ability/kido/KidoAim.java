package net.mcreator.bleachcraft.ability.kido;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Aim geometry for the held Kido spells: each spell's spec resolves an aim
 * point from the caster's view and a zone around it that targets are tested
 * against.
 */
public final class KidoAim {

	/**
	 * CIRCLE and AROUND give round zones; LINE, STRIP and SQUARE give rectangles turned to the
	 * yaw.
	 */
	public enum Shape { CIRCLE, AROUND, LINE, STRIP, SQUARE }

	/**
	 * One spell's aim geometry, in blocks; shift is in seconds.
	 */
	public record Spec(String id, Shape shape, double range, double radius,
			double width, double near, double far, double forward,
			double minDistance, double shift) {
		/** The same aim for a caster of {@code moveScale} times the usual size: every length scaled, the shift kept. */
		public Spec scaled(double moveScale) {
			double k = moveScale;
			return k == 1.0 ? this : new Spec(id, shape, range * k, radius * k, width * k, near * k, far * k,
					forward * k, minDistance * k, shift);
		}
	}

	/** A resolved aim: the caster's feet, view angles, the grounded aim
	 *  point and the normalized look direction. */
	public record Aim(Vec3 origin, float yaw, float pitch, Vec3 point, Vec3 look) {
		/** Horizontal unit vector of the aim's yaw. */
		public Vec3 forward() {
			// Minecraft yaw 0 faces +z and grows clockwise, so forward is (-sin, 0, cos); yaw 90
			// gives (-1, 0, 0).
			double r = Math.toRadians(yaw);
			return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
		}

		/** Horizontal distance from the origin to the aim point. */
		public double distance() {
			// Ignores height so a raised or sunken aim point does not change range checks.
			double dx = point.x - origin.x, dz = point.z - origin.z;
			return Math.sqrt(dx * dx + dz * dz);
		}
	}

	/**
	 * The resolved zone targets are tested against: a circle for round
	 * shapes, otherwise a rectangle turned to the yaw.
	 */
	public record Zone(Shape shape, Vec3 centre, double radius,
			double halfLength, double halfWidth, float yaw) {

		/**
		 * AROUND is treated as a circle for containment even though it is placed differently.
		 */
		public boolean round() { return shape == Shape.CIRCLE || shape == Shape.AROUND; }

		/** Whether the point lies inside the zone's footprint. */
		public boolean contains(Vec3 p, double pad) {
			// Only x and z are compared; the zone is a footprint with no height limit.
			double dx = p.x - centre.x, dz = p.z - centre.z;
			if (round()) {
				return dx * dx + dz * dz <= (radius + pad) * (radius + pad);
			}
			// Rotates the offset into the yaw frame: along is the forward component, across the
			// sideways one, then each is compared with its half-extent.
			double r = Math.toRadians(yaw);
			double fx = -Math.sin(r), fz = Math.cos(r);
			double along = dx * fx + dz * fz, across = dx * fz - dz * fx;
			return Math.abs(along) <= halfLength + pad
					&& Math.abs(across) <= halfWidth + pad;
		}
	}

	/**
	 * Positional arguments follow the Spec record order; a zero means the field is unused by that
	 * shape. Keys must be lowercase because spec() lowercases its input.
	 */
	private static final Map<String, Spec> SPECS = Map.of(
			"fushibi", new Spec("fushibi", Shape.AROUND, 0, 12, 0, 0, 0, 0, 0, 0.8),
			"shakkaho", new Spec("shakkaho", Shape.CIRCLE, 20, 2.5, 0, 0, 0, 0, 2, 0.6),
			"sokatsui", new Spec("sokatsui", Shape.LINE, 18, 0, 4.8, 0, 2, 0, 3, 1.7),
			"haien", new Spec("haien", Shape.CIRCLE, 16, 3, 0, 0, 0, 0, 2, 0.1),
			"zangerin", new Spec("zangerin", Shape.AROUND, 0, 12, 0, 0, 0, 2.5, 0, 0.1),
			"kurohitsugi", new Spec("kurohitsugi", Shape.SQUARE, 32, 0, 17, 0, 0, 0, 4, 9.4),
			"senju_koten_taiho", new Spec("senju_koten_taiho", Shape.CIRCLE, 32, 2.5, 0, 0, 0, 0, 3, 2.7),
			"itto_kaso", new Spec("itto_kaso", Shape.STRIP, 0, 0, 7.2, 6.6, 24.6, 0, 0, 0.1),
			"goryutenmetsu", new Spec("goryutenmetsu", Shape.CIRCLE, 32, 3, 0, 0, 0, 0, 4, 0.2));

	/** How far below its start point the ground search reaches. */
	private static final double GROUND_SEARCH = 24.0;

	private KidoAim() {}

	public static Spec spec(String id) {
		return id == null ? null : SPECS.get(id.trim().toLowerCase(Locale.ROOT));
	}

	/** Whether the spell has aim geometry. */
	public static boolean isHoldSpell(String id) { return spec(id) != null; }

	/**
	 * Map.of gives an immutable key set, so callers cannot alter the spell list.
	 */
	public static java.util.Set<String> holdSpells() { return SPECS.keySet(); }

	/** Seconds taken off a spell's shift before seekTicks converts it. */
	public static double exportShift(String id) {
		// Only kurohitsugi has an export shift, and it equals its spec shift, so its seekTicks is
		// 0.
		return "kurohitsugi".equals(id) ? 9.4 : 0.0;
	}

	/** The spec's shift minus its export shift, in ticks, never negative. */
	public static int seekTicks(Spec spec) {
		// Seconds become ticks at 20 per second; shakkaho's 0.6 s gives 12 ticks.
		return spec == null ? 0 : Math.max(0,
				(int) Math.round((spec.shift() - exportShift(spec.id())) * 20));
	}

	/** Ticks from the spec's shift to the given time in seconds, never negative. */
	public static int tick(Spec spec, double labSeconds) {
		// A time before the shift clamps to 0; with shift 0.6 and 1.0 s this gives 8 ticks.
		return Math.max(0, (int) Math.round(
				(labSeconds - (spec == null ? 0.0 : spec.shift())) * 20));
	}

	/**
	 * Resolve the aim for a spell from the caster's view. Around and strip
	 * shapes sit on the ground ahead of the feet; the rest go where the view
	 * ray meets a block or runs out of range, at least minDistance away.
	 */
	public static Aim resolve(Level level, Entity caster, Vec3 feet, Vec3 eye,
			Vec3 look, Spec spec) {
		// A missing or near-zero look falls back to +z so normalize never divides by zero.
		Vec3 unit = (look == null || look.lengthSqr() < 1.0e-8)
				? new Vec3(0, 0, 1) : look.normalize();
		// Takes the caster's own yaw when looking straight up or down, where atan2 would be
		// meaningless.
		float yaw = yawOf(unit, caster == null ? 0 : caster.getYRot());
		// Clamping keeps rounding error from pushing asin outside [-1, 1] and returning NaN;
		// looking down gives positive pitch, as Minecraft does.
		float pitch = (float) Math.toDegrees(
				-Math.asin(Math.clamp(unit.y, -1, 1)));
		Vec3 flat = flatForward(yaw);
		Vec3 point;
		switch (spec.shape()) {
			// Placed relative to the feet, not the view, so looking up or down does not move these
			// shapes.
			case AROUND -> point = ground(level, caster,
					feet.add(flat.scale(spec.forward())), feet.y);
			// The aim point is the strip's middle: near 6.6 and far 24.6 put it 15.6 blocks ahead.
			case STRIP -> point = ground(level, caster,
					feet.add(flat.scale((spec.near() + spec.far()) * 0.5)), feet.y);
			default -> {
				Vec3 end = eye.add(unit.scale(spec.range()));
				BlockHitResult hit = level.clip(new ClipContext(eye, end,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
						caster == null ? CollisionContext.empty() : CollisionContext.of(caster)));
				// Backing 0.3 off the hit face keeps the point out of the block before the ground
				// search.
				Vec3 at = hit.getType() == HitResult.Type.BLOCK
						? hit.getLocation().subtract(unit.scale(0.3)) : end;
				// Points closer than the minimum distance are pushed out
				// along the yaw to that distance.
				double dx = at.x - feet.x, dz = at.z - feet.z;
				double d = Math.sqrt(dx * dx + dz * dz);
				// A wall or floor hit right beside the caster would otherwise land the spell on
				// the caster.
				if (d < spec.minDistance()) {
					at = new Vec3(feet.x + flat.x * spec.minDistance(),
							at.y, feet.z + flat.z * spec.minDistance());
				}
				// Starting the search from the point's own height finds the floor beneath it
				// instead of passing over it from above.
				point = ground(level, caster, at, at.y);
			}
		}
		return new Aim(feet, yaw, pitch, point, unit);
	}

	/** Build the fitted zone around the resolved aim. */
	public static Zone zone(Spec spec, Aim aim) {
		return switch (spec.shape()) {
			case CIRCLE -> new Zone(Shape.CIRCLE, aim.point(), spec.radius(), 0, 0, aim.yaw());
			case AROUND -> new Zone(Shape.AROUND, aim.point(), spec.radius(), 0, 0, aim.yaw());
			case LINE -> {
				// Runs from the caster's feet to past the aim point by far,
				// at the aim point's height.
				double length = aim.distance() + spec.far();
				Vec3 f = aim.forward();
				Vec3 centre = new Vec3(aim.origin().x + f.x * length * 0.5,
						aim.point().y, aim.origin().z + f.z * length * 0.5);
				yield new Zone(Shape.LINE, centre, 0, length * 0.5, spec.width() * 0.5, aim.yaw());
			}
			// Half of far minus near is the half-length; itto_kaso spans 18 blocks, so 9 each way
			// from the aim point.
			case STRIP -> new Zone(Shape.STRIP, aim.point(), 0,
					(spec.far() - spec.near()) * 0.5, spec.width() * 0.5, aim.yaw());
			// Width sets both half-extents, so kurohitsugi is a 17 by 17 square.
			case SQUARE -> new Zone(Shape.SQUARE, aim.point(), 0,
					spec.width() * 0.5, spec.width() * 0.5, aim.yaw());
		};
	}

	/** Yaw in degrees of a direction, or the fallback when the direction
	 *  is nearly vertical. */
	public static float yawOf(Vec3 dir, float fallback) {
		// Below this horizontal length the direction is nearly vertical and its yaw is unstable.
		if (dir.x * dir.x + dir.z * dir.z < 1.0e-8) return fallback;
		return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
	}

	/** Horizontal unit vector of a yaw. */
	public static Vec3 flatForward(float yaw) {
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	/** Snap a point to the ground beneath it, searching down from just above
	 *  the higher of its y and fromY. Falls back to the given point when
	 *  there is no ground. */
	public static Vec3 ground(Level level, Entity caster, Vec3 at, double fromY) {
		// Starting 0.5 above lets the search find ground the point rests on exactly.
		Vec3 top = new Vec3(at.x, Math.max(at.y, fromY) + 0.5, at.z);
		Vec3 bottom = top.subtract(0, GROUND_SEARCH, 0);
		// Fluid.ANY stops on water and lava surfaces, so spells sit on top of liquids; with
		// nothing within 24 blocks the point is kept as is.
		BlockHitResult hit = level.clip(new ClipContext(top, bottom,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
				caster == null ? CollisionContext.empty() : CollisionContext.of(caster)));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : at;
	}
}
