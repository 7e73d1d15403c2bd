/*
 * Keeps a per-level list of Gift Bereich zone entities and uses it to correct entity movement, so
 * that a bounding box stays on the side of each zone's spherical wall where it starts. Zones join
 * and leave through register and unregister, which write to an IdentityOrderedBuckets, while
 * clamp, isEmpty and forOwner read its published lists. clamp checks each zone in registration
 * order and skips those whose walls are not active at the level's game time. Each correction feeds
 * into the movement seen by the next zone. Wall timing and radius come from GiftBereichTimeline
 * and DeathdealingLayout and are loaded once, on first use by any timing method.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-level index of Gift Bereich zones, used to keep entity movement on its side of the dome walls.
 */
public final class GiftBereichZones {
	// Zones per level, in registration order.
	private static final IdentityOrderedBuckets<Level, GiftBereichZoneEntity> ZONES = new IdentityOrderedBuckets<>();
	/**
	 * Set once the timing fields below are filled; being volatile, a thread that reads true also
	 * sees the three values written before it.
	 */
	private static volatile boolean timingLoaded;
	private static double radius;
	private static long wallsFromTicks;
	private static long deathWallTicks;

	private GiftBereichZones() {
	}

	/**
	 * Ignores null and already removed zones; registering a zone again in the same level changes
	 * nothing.
	 */
	public static void register(GiftBereichZoneEntity zone) {
		if (zone != null && !zone.isRemoved()) {
			ZONES.register(zone.level(), zone);
		}
	}

	public static void unregister(GiftBereichZoneEntity zone) {
		if (zone != null)
			ZONES.unregister(zone);
	}

	public static boolean isEmpty() {
		return ZONES.isEmpty();
	}

	public static boolean isEmpty(Level level) {
		return ZONES.in(level).isEmpty();
	}

	/**
	 * Returns the owner's zone with the greatest start time in this level, or null; level and
	 * removal are rechecked because the list is a published snapshot.
	 */
	public static GiftBereichZoneEntity forOwner(Level level, UUID ownerId) {
		if (level == null || ownerId == null)
			return null;
		GiftBereichZoneEntity found = null;
		for (GiftBereichZoneEntity zone : ZONES.in(level)) {
			if (zone.level() == level && !zone.isRemoved() && ownerId.equals(zone.getOwnerUUID())
					&& (found == null || zone.getStartTime() > found.getStartTime()))
				found = zone;
		}
		return found;
	}

	/**
	 * Walls stand from wallsFromTicks after the start until the end time, and after death for
	 * deathWallTicks more. With start 100, wallsFromTicks 40, end -1, death 500 and deathWallTicks
	 * 600, they are active for game times 140 to 1099. A start of 0 or less means the zone has not
	 * started.
	 */
	public static boolean wallsActive(GiftBereichZoneEntity zone, long gameTime) {
		loadTiming();
		long start = zone.getStartTime();
		if (start <= 0 || gameTime - start < wallsFromTicks)
			return false;
		long end = zone.getEndTime();
		if (end >= 0 && gameTime >= end)
			return false;
		long dead = zone.getDeathTime();
		return dead < 0 || gameTime < dead + deathWallTicks;
	}

	public static double wallRadius() {
		loadTiming();
		return radius;
	}

	/**
	 * Result of clamp: the corrected movement, and the unit direction from the entity toward the
	 * last wall that changed it.
	 */
	public record Clamp(Vec3 movement, Vec3 towardWall) {
	}

	/**
	 * Corrects the movement so the entity's bounding box does not cross the wall of any active zone.
	 * Returns null when no wall applied.
	 */
	public static Clamp clamp(Entity entity, Vec3 requested, Vec3 movement) {
		// Zone entities themselves are never clamped.
		if (entity == null || movement == null || entity instanceof GiftBereichZoneEntity)
			return null;
		Level level = entity.level();
		if (level == null)
			return null;
		List<GiftBereichZoneEntity> zones = ZONES.in(level);
		if (zones.isEmpty())
			return null;
		loadTiming();
		long now = level.getGameTime();
		AABB box = entity.getBoundingBox();
		// The box centre and half-extents stand for the entity in every distance check below.
		double px = (box.minX + box.maxX) * 0.5;
		double py = (box.minY + box.maxY) * 0.5;
		double pz = (box.minZ + box.maxZ) * 0.5;
		double hx = (box.maxX - box.minX) * 0.5;
		double hy = (box.maxY - box.minY) * 0.5;
		double hz = (box.maxZ - box.minZ) * 0.5;
		double mx = movement.x;
		double my = movement.y;
		double mz = movement.z;
		Vec3 toward = null;

		for (GiftBereichZoneEntity zone : zones) {
			if (zone.level() != level || zone.isRemoved() || !wallsActive(zone, now))
				continue;
			double r = zone.wallRadius();
			double dx = px - zone.getX();
			double dy = py - zone.getY();
			double dz = pz - zone.getZ();
			double d2 = dx * dx + dy * dy + dz * dz;
			// Conservative prefilter only.
			double reach = hx + hy + hz + Math.abs(mx) + Math.abs(my) + Math.abs(mz) + 0.5;
			// A box able to touch the wall this tick lies within reach of the radius, so centres
			// farther than r+reach, or nearer than r-reach, are skipped without a square root.
			double far = r + reach;
			if (d2 > far * far)
				continue;
			double near = r - reach;
			if (near > 0 && d2 < near * near)
				continue;

			double d = Math.sqrt(d2);
			// The side the centre starts on decides which side the entity is kept on.
			boolean inside = d < r;
			double qx = dx + mx;
			double qy = dy + my;
			double qz = dz + mz;
			double dq = Math.sqrt(qx * qx + qy * qy + qz * qz);
			// A target point at the centre gives no radial direction, so this zone makes no
			// correction.
			if (dq < 1.0E-6)
				continue;
			double nx = qx / dq;
			double ny = qy / dq;
			double nz = qz / dq;
			// Project the box half-extents onto the radial direction.
			double e = hx * Math.abs(nx) + hy * Math.abs(ny) + hz * Math.abs(nz);
			double shift;
			// Inside, the centre may move out to r - e, but never past where it already is. With r
			// 10, d 9, e 0.3 and a radial move of 1, dq is 10, limit is 9.7 and shift is -0.3, so
			// the box face stops at exactly 10.
			if (inside) {
				double limit = Math.max(r - e, d);
				if (dq <= limit)
					continue;
				shift = limit - dq;
			} else {
				// Outside, the centre may come in only to r + e, and an entity already overlapping
				// the wall may not move further in; shift is then positive, pushing outward.
				double limit = Math.min(r + e, d);
				if (dq >= limit)
					continue;
				shift = limit - dq;
			}

			double cx = nx * shift;
			double cy = ny * shift;
			double cz = nz * shift;
			// Collision has already shortened a downward or upward request, so a floor or ceiling
			// is stopping vertical motion.
			boolean blockedDown = requested != null && requested.y < 0.0 && movement.y > requested.y;
			boolean blockedUp = requested != null && requested.y > 0.0 && movement.y < requested.y;
			// When collision already blocked vertical movement in the correction's direction and the
			// wall normal has a meaningful horizontal part, apply the correction in XZ instead.
			if ((cy < 0.0 && blockedDown) || (cy > 0.0 && blockedUp)) {
				double h2 = nx * nx + nz * nz;
				if (h2 > 0.05) {
					// Dividing by h2, the squared horizontal length of the normal, keeps the
					// radial part of the correction equal to shift, since nx*cx + nz*cz = shift;
					// the 0.05 floor caps this scaling at 20 times.
					cx = nx * shift / h2;
					cy = 0.0;
					cz = nz * shift / h2;
				}
			}
			// Later zones see the movement as corrected by earlier ones.
			mx += cx;
			my += cy;
			mz += cz;
			// Points toward the wall the entity was kept from: outward when inside, inward when
			// outside.
			toward = inside ? new Vec3(nx, ny, nz) : new Vec3(-nx, -ny, -nz);
		}

		return toward == null ? null : new Clamp(new Vec3(mx, my, mz), toward);
	}

	/**
	 * Fills the fields once with double-checked locking; only the first value of the collapse pair
	 * is used, converted to ticks.
	 */
	private static void loadTiming() {
		if (timingLoaded)
			return;
		synchronized (GiftBereichZones.class) {
			if (timingLoaded)
				return;
			radius = GiftBereichTimeline.radius();
			wallsFromTicks = GiftBereichTimeline.ticks(GiftBereichTimeline.wallsFrom());
			float[] collapse = DeathdealingLayout.nums("DELUXE", "events.death.collapse", 30.0F, 31.6F);
			deathWallTicks = GiftBereichTimeline.ticks(collapse[0]);
			timingLoaded = true;
		}
	}
}
