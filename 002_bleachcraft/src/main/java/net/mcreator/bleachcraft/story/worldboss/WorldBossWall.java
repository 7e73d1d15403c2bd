/*
 * Keeps entities from crossing a half-dome boundary by cutting each move short where it would
 * cross. One zone is held for each logical side in volatile statics set from outside. zone() picks
 * the one matching a level's side and dimension. clamp() compares the signed distance from the
 * wall at the start and end of a move, bisects for the crossing point, and returns the shortened
 * move with the direction toward the wall. An entity that starts deeper than BELOW under the floor
 * is not held.
 */
package net.mcreator.bleachcraft.story.worldboss;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The world boss arena's wall: a half dome of {@link Zone#radius} over the floor that nothing walks
 * through, either way. The server holds the live zone, each client the one its last status packet
 * named; entity movement is clamped against the zone of its own side (WorldBossWallCollisionMixin).
 * Creative and spectator players pass.
 */
public final class WorldBossWall {
	/** How far short of the wall a clamped move stops. */
	static final double SKIN = 0.05;
	/** The wall reaches this far under the floor. */
	static final double BELOW = 4.0;

	/**
	 * Volatile, so a zone set on one thread is seen by readers on another; null means there is no
	 * wall on that side.
	 */
	private static volatile @Nullable Zone server;
	private static volatile @Nullable Zone client;

	private WorldBossWall() {
	}

	/** One dome: its dimension, the centre of its floor and its radius. */
	public record Zone(ResourceKey<Level> dimension, double x, double floorY, double z, double radius) {
		/**
		 * Distance from the wall: negative inside the dome, positive outside. Below the floor the
		 * wall stands straight, so only the horizontal distance counts there.
		 */
		public double fromWall(double px, double py, double pz) {
			// Above the floor dy is the height over it, so the surface is a sphere; below the
			// floor dy is 0, which makes a vertical cylinder. Example: radius 30 and a point 40
			// blocks out at floor height gives +10.
			double dx = px - x, dz = pz - z, dy = Math.max(0, py - floorY);
			return Math.sqrt(dx * dx + dy * dy + dz * dz) - radius;
		}

		/** Whether a point lies inside the dome (or in the ground just under it). */
		public boolean inside(double px, double py, double pz) {
			// Points more than BELOW blocks under the floor count as outside, so the cylinder does
			// not reach down forever.
			return py >= floorY - BELOW && fromWall(px, py, pz) < 0;
		}

		/** Whether an entity in this zone's dimension stands inside the dome. */
		public boolean inside(Entity entity) {
			return entity.level().dimension().equals(dimension) && inside(entity.getX(), entity.getY(), entity.getZ());
		}
	}

	/** A clamped move, and the unit direction from the entity toward the wall it met. */
	public record Clamp(Vec3 movement, Vec3 towardWall) {
	}

	public static void setServer(@Nullable Zone zone) {
		server = zone;
	}

	public static void setClient(@Nullable Zone zone) {
		client = zone;
	}

	/** No wall on either side. */
	public static boolean isEmpty() {
		return server == null && client == null;
	}

	/** The wall standing in this level, on the level's own side, or null. */
	public static @Nullable Zone zone(@Nullable Level level) {
		if (level == null)
			return null;
		// Each side reads only its own zone, so a wall a client still shows from an old packet
		// does not change movement on the server.
		Zone zone = level.isClientSide() ? client : server;
		// A zone set in another dimension counts as no wall here.
		return zone != null && zone.dimension().equals(level.dimension()) ? zone : null;
	}

	/** Players the wall lets through: creative and spectator. */
	public static boolean exempt(Player player) {
		return player.isCreative() || player.isSpectator();
	}

	/**
	 * The move an entity may make: {@code actual} cut short of the wall when it would carry the
	 * entity across it, or null when it stays on its side (or the wall does not hold it).
	 */
	public static @Nullable Clamp clamp(Entity entity, Vec3 wanted, Vec3 actual) {
		Zone zone = zone(entity.level());
		if (zone == null || (entity instanceof Player player && exempt(player)))
			return null;
		Vec3 from = entity.position();
		// Starting more than BELOW under the floor, the entity is left alone, matching the cut in
		// inside().
		if (from.y < zone.floorY() - BELOW)
			return null;
		// The side the move starts on decides which crossing is blocked, so the wall holds in both
		// directions.
		boolean inside = zone.fromWall(from.x, from.y, from.z) < 0;
		Vec3 to = from.add(actual);
		// Only the end point is compared with the start; when both are on the same side, the move
		// passes unchanged.
		if ((zone.fromWall(to.x, to.y, to.z) < 0) == inside)
			return null;
		// Bisect for the last fraction of the move that stays on the entity's side.
		double lo = 0, hi = 1;
		// Twenty halvings narrow the crossing to 1/2^20 of the move, about a millionth. lo always
		// stays on the starting side and hi on the far side.
		for (int i = 0; i < 20; i++) {
			double mid = (lo + hi) / 2;
			Vec3 at = from.add(actual.scale(mid));
			if ((zone.fromWall(at.x, at.y, at.z) < 0) == inside)
				lo = mid;
			else
				hi = mid;
		}
		Vec3 at = from.add(actual.scale(lo));
		// As in fromWall, the height below the floor is dropped, so under the floor the direction
		// is horizontal.
		Vec3 radial = new Vec3(at.x - zone.x(), Math.max(0, at.y - zone.floorY()), at.z - zone.z());
		// At the exact centre there is no direction, so +x is used.
		Vec3 outward = radial.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : radial.normalize();
		// From inside, the wall lies outward; from outside, it lies back toward the centre.
		Vec3 toward = inside ? outward : outward.scale(-1);
		double len = actual.length();
		// SKIN is in blocks, so it is divided by the move's length to give a fraction. Example: a
		// 1-block move crossing at lo = 0.5 keeps 0.45 and stops 0.05 blocks short. A crossing
		// nearer than 0.05 blocks keeps nothing.
		double keep = len < 1.0E-9 ? 0 : Math.max(0, lo - SKIN / len);
		return new Clamp(actual.scale(keep), toward);
	}
}
