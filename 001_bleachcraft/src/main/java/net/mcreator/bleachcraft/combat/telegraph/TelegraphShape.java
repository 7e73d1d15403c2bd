package net.mcreator.bleachcraft.combat.telegraph;

import java.util.List;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The pure geometry of an attack telegraph — the one model a move's warning circle, the area move's
 * hit and target acquisition are generated against.
 *
 * <p>Coordinate model:
 * <ul>
 *   <li>CIRCLE — filled disc of {@code radius} about {@code origin}.</li>
 *   <li>RING — annulus between {@code inner} and {@code radius}; {@code inner == 0} degenerates to
 *       a filled disc, so one shape serves both.</li>
 *   <li>LANE — oriented rectangle: {@code length} of forward reach starting {@code start} blocks
 *       ahead (negative reaches behind), {@code halfWidth} to either side.</li>
 *   <li>CONE — sector of {@code radius} within {@code ±halfAngleDeg} of the facing.</li>
 * </ul>
 *
 * <p>Facing follows the game's yaw convention: 0 = south (+Z), 90 = west (-X). The forward vector is
 * {@code (-sin yaw, 0, cos yaw)}.
 */
public record TelegraphShape(
		Kind kind,
		Vec3 origin,
		float yaw,
		double radius,
		double inner,
		double halfWidth,
		double start,
		double length,
		double halfAngleDeg) {

	/** Largest size any telegraph dimension is clamped to. */
	public static final double MAX_SIZE = 64.0;
	/** Height above the centre from which the terrain is sampled. */
	public static final double SAMPLE_ABOVE = 1.5;
	/** Corridor above the sampled floor in which an entity still counts as covered. */
	public static final double ABOVE = 3.0;
	/** Corridor below the sampled floor in which an entity still counts as covered. */
	public static final double BELOW = 0.5;

	/**
	 * The same shape moved down or up onto the ground under its centre, or this shape unchanged when
	 * there is no level or the ground is already at the centre's height.
	 */
	public TelegraphShape grounded(Level level) {
		// With no level there is no terrain to sample, so the shape stays where it was built.
		if (level == null) {
			return this;
		}
		Vec3 at = KidoAim.ground(level, null, origin, origin.y);
		// A drop or rise below a millionth of a block keeps this instance instead of allocating an
		// equal copy.
		return Math.abs(at.y - origin.y) < 1.0e-6 ? this : at(new Vec3(origin.x, at.y, origin.z));
	}

	public enum Kind { CIRCLE, RING, LANE, CONE }

	/**
	 * Every field is forced finite and bounded here, so all geometry below can skip its own
	 * validation; a null kind becomes a circle and a null or non-finite origin becomes the world
	 * origin.
	 */
	public TelegraphShape {
		kind = kind == null ? Kind.CIRCLE : kind;
		origin = origin == null || !origin.isFinite() ? Vec3.ZERO : origin;
		yaw = Float.isFinite(yaw) ? yaw : 0f;
		radius = size(radius, 0.25);
		// Inner is capped a quarter block under the outer radius, so a ring always keeps at least
		// that much width; radius 0.25 gives inner 0.
		inner = Math.min(size(inner, 0.0), Math.max(0.0, radius - 0.25));
		halfWidth = size(halfWidth, 0.25);
		start = Double.isFinite(start) ? Math.clamp(start, -MAX_SIZE, MAX_SIZE) : 0.0;
		length = size(length, 0.25);
		// Half-angles run from 1 to 180 degrees, so a cone is never empty and at 180 is a full
		// disc; non-finite input falls back to 45.
		halfAngleDeg = Double.isFinite(halfAngleDeg) ? Math.clamp(halfAngleDeg, 1.0, 180.0) : 45.0;
	}

	/**
	 * Non-finite values fall to the floor, not to the maximum, so a bad size yields the smallest
	 * shape.
	 */
	private static double size(double value, double floor) {
		return Double.isFinite(value) ? Math.clamp(value, floor, MAX_SIZE) : floor;
	}

	/** A filled disc. */
	public static TelegraphShape circle(Vec3 origin, double radius) {
		return new TelegraphShape(Kind.CIRCLE, origin, 0f, radius, 0.0, 0.0, 0.0, 0.0, 0.0);
	}

	/** An annulus. {@code inner == 0} is a disc. */
	public static TelegraphShape ring(Vec3 origin, double inner, double outer) {
		return new TelegraphShape(Kind.RING, origin, 0f, outer, inner, 0.0, 0.0, 0.0, 0.0);
	}

	/** An oriented rectangle. */
	public static TelegraphShape lane(Vec3 origin, float yaw, double halfWidth, double start, double length) {
		return new TelegraphShape(Kind.LANE, origin, yaw, 0.0, 0.0, halfWidth, start, length, 0.0);
	}

	/** A facing sector. */
	public static TelegraphShape cone(Vec3 origin, float yaw, double range, double halfAngleDeg) {
		return new TelegraphShape(Kind.CONE, origin, yaw, range, 0.0, 0.0, 0.0, 0.0, halfAngleDeg);
	}

	/** Same shape, re-centred. */
	public TelegraphShape at(Vec3 centre) {
		return new TelegraphShape(kind, centre, yaw, radius, inner, halfWidth, start, length, halfAngleDeg);
	}

	/** Unit forward on the horizontal plane. */
	public Vec3 forward() {
		double rad = Math.toRadians(yaw);
		return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
	}

	/**
	 * Horizontal radius about the centre that contains the whole shape — the bounding seed for the
	 * entity scan in {@link #targets}.
	 */
	public double extent() {
		return switch (kind) {
			case CIRCLE, RING, CONE -> radius;
			// The farthest lane corner from the centre; for example half width 1, start -2 and
			// length 6 give hypot(1, 4), about 4.12.
			case LANE -> Math.hypot(halfWidth, Math.max(Math.abs(start), Math.abs(start + length)));
		};
	}

	/**
	 * Horizontal bounds {@code {minAcross, maxAcross, minAlong, maxAlong}} relative to the centre,
	 * in the shape's own frame.
	 */
	public double[] localBounds() {
		return switch (kind) {
			case CIRCLE, RING -> new double[]{ -radius, radius, -radius, radius };
			case LANE -> new double[]{ -halfWidth, halfWidth, start, start + length };
			case CONE -> {
				double half = Math.toRadians(halfAngleDeg);
				// Past ninety degrees the sector reaches behind the centre.
				double back = half > Math.PI / 2 ? radius * Math.cos(half) : 0.0;
				// From ninety degrees on, the widest sideways point is the full radius, not the
				// arc's end.
				double side = half >= Math.PI / 2 ? radius : radius * Math.sin(half);
				yield new double[]{ -side, side, back, radius };
			}
		};
	}

	/**
	 * Signed distance in blocks to the shape for a point expressed in the shape's own frame:
	 * {@code right} across the facing and {@code forward} along it. Negative inside.
	 */
	public double localDistance(double right, double forward) {
		double planar = Math.hypot(right, forward);
		return switch (kind) {
			case CIRCLE -> planar - radius;
			// Positive both outside the outer edge and inside the hole, so the hole counts as
			// outside.
			case RING -> Math.max(planar - radius, inner - planar);
			case LANE -> {
				double dx = Math.abs(right) - halfWidth;
				double halfLen = length * 0.5;
				double dy = Math.abs(forward - (start + halfLen)) - halfLen;
				double outside = Math.hypot(Math.max(dx, 0.0), Math.max(dy, 0.0));
				// Standard box distance: Euclidean outside the corners, and the larger (least
				// negative) axis gap inside.
				yield outside + Math.min(Math.max(dx, dy), 0.0);
			}
			case CONE -> {
				double half = Math.toRadians(halfAngleDeg);
				double sin = Math.sin(half);
				double cos = Math.cos(half);
				double x = Math.abs(right);
				double y = forward;
				// Distance past the arc, and signed distance to the nearest side edge.
				double front = planar - radius;
				// Projection onto the side edge, clamped to the edge's length from the apex to the
				// radius.
				double t = Math.clamp(x * sin + y * cos, 0.0, radius);
				// The sign is positive on the outer side of the edge line, so points within the
				// half-angle come out negative.
				double sideFar = Math.hypot(x - sin * t, y - cos * t) * Math.signum(cos * x - sin * y);
				yield Math.max(front, sideFar);
			}
		};
	}

	/** World {@link #localDistance} for {@code (x, z)}, projecting it into the yaw frame. */
	public double distance(double x, double z) {
		double rad = Math.toRadians(yaw);
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		double dx = x - origin.x;
		double dz = z - origin.z;
		// Right is the forward vector turned a quarter turn; at yaw 0 forward is +Z and right is
		// -X.
		return localDistance(dx * -fz + dz * fx, dx * fx + dz * fz);
	}

	/** Whether a world-space point lies inside the shape, ignoring height. */
	public boolean contains(Vec3 point) {
		return point != null && distance(point.x, point.z) <= 0.0;
	}

	/** {@link #contains} with {@code pad} added to the horizontal boundary. */
	public boolean contains(Vec3 point, double pad) {
		return point != null && distance(point.x, point.z) <= pad;
	}

	/** The ground height at {@code (x, z)}, sampled from just above the shape's centre. */
	public double groundAt(Level level, double x, double z) {
		double from = origin.y + SAMPLE_ABOVE;
		// Sampling starts above the centre's height, so ground under every point is searched from
		// one common level rather than from each entity.
		return KidoAim.ground(level, null, new Vec3(x, from, z), from).y;
	}

	/** Whether a single entity is covered by the shape grounded in the entity's level. */
	public boolean hits(LivingEntity entity) {
		return entity != null && grounded(entity.level()).covers(entity.level(), entity);
	}

	/**
	 * Living, filtered entities covered by the grounded shape. {@code filter} may be null to accept
	 * every living entity.
	 */
	public List<LivingEntity> targets(
			ServerLevel level,
			Predicate<LivingEntity> filter) {
		TelegraphShape s = this.grounded(level);
		// Two blocks of slack keep entities whose centre sits just past the edge but whose
		// footprint pad reaches inside.
		double reach = s.extent() + 2.0;
		// Coarse scan box reaching far below the centre; covers() does the exact check.
		AABB box = new AABB(
				s.origin.x - reach, s.origin.y + SAMPLE_ABOVE + BELOW - 24.0 - BELOW, s.origin.z - reach,
				s.origin.x + reach, s.origin.y + SAMPLE_ABOVE + BELOW + ABOVE, s.origin.z + reach);
		// The exact check runs inside the query predicate, so only covered entities are ever
		// collected.
		return level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e.isAlive() && (filter == null || filter.test(e)) && s.covers(level, e));
	}

	/** The entity's footprint against the terrain the shape rests on. */
	private boolean covers(Level level, LivingEntity e) {
		AABB bb = e.getBoundingBox();
		// The footprint centre must fall in the shape and the body must overlap the corridor above its ground.
		double cx = (bb.minX + bb.maxX) * 0.5, cz = (bb.minZ + bb.maxZ) * 0.5;
		// Pad is half the mean of the box's width and depth; a 0.6 by 0.6 body gets 0.3.
		double reach = (bb.getXsize() + bb.getZsize()) * 0.25;
		if (distance(cx, cz) > reach) {
			return false;
		}
		double ground = this.groundAt(level, cx, cz);
		// The body must overlap the band from half a block below the sampled ground to three
		// blocks above it.
		return bb.minY <= ground + ABOVE && bb.maxY >= ground - BELOW;
	}
}
