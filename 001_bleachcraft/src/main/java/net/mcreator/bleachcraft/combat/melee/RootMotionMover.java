/*
 * Applies an animation's requested displacement to a server player and reports the applied move
 * through the player's connection. move returns zero for passengers, movement-locked players,
 * near-zero requests and connections that cannot apply root motion. resolve clips the request to
 * the world border, collides it against blocks and entities, and tries stepping up when a flat
 * move is blocked.
 */
package net.mcreator.bleachcraft.combat.melee;

import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Moves a player by animation root motion with world-border, collision and step-up handling. */
public final class RootMotionMover {
	private RootMotionMover() {
	}

	public static Vec3 move(ServerPlayer player, Vec3 requested, double stepUp) {
		if (player.isPassenger() || CombatControlService.isMovementLocked(player)
				|| requested.lengthSqr() < 1.0E-12)
			return Vec3.ZERO;
		if (!(player.connection instanceof RootMotionConnection connection)
				|| !connection.bleachcraft$canApplyRootMotion())
			return Vec3.ZERO;
		boolean grounded = player.onGround();
		Vec3 safe = resolve(player, player.getBoundingBox(), requested, grounded ? stepUp : 0.0);
		// landed means a downward request was cut short by collision; stepped means a flat request
		// gained height through step-up.
		boolean landed = requested.y < 0.0 && safe.y > requested.y + 1.0E-7;
		boolean stepped = Math.abs(requested.y) <= 1.0E-7 && Math.abs(safe.y) > 1.0E-7;
		if (safe.lengthSqr() > 1.0E-12)
			player.setPos(player.position().add(safe));
		boolean vertical = Math.abs(requested.y) > 1.0E-7 || stepped;
		if (vertical) {
			player.resetFallDistance();
			if (landed || stepped)
				player.setOnGround(true);
			else if (safe.y > 1.0E-7)
				player.setOnGround(false);
		}
		// A landing is published even if no distance was covered, so the client learns the
		// grounded state.
		if (safe.lengthSqr() > 1.0E-12 || landed)
			connection.bleachcraft$publishRootMotion(safe, vertical, player.onGround());
		return safe;
	}

	public static Vec3 resolve(Entity entity, AABB box, Vec3 requested, double stepUp) {
		WorldBorder border = entity.level().getWorldBorder();
		Vec3 bounded = new Vec3(
				borderAxis(requested.x, border.getMinX() - box.minX, border.getMaxX() - box.maxX),
				requested.y,
				borderAxis(requested.z, border.getMinZ() - box.minZ, border.getMaxZ() - box.maxZ));
		Vec3 flat = collide(entity, box, bounded);
		// Step-up runs only for flat requests with a positive stepUp, and only when collision cost
		// more than 1.0E-4 of horizontal distance.
		if (stepUp <= 0.0 || Math.abs(bounded.y) > 1.0E-7)
			return flat;
		double wanted = horizontal(bounded), got = horizontal(flat);
		if (got >= wanted - 1.0E-4)
			return flat;
		// Lifts, moves across, then drops back down, keeping the result only if it travels farther
		// horizontally than the flat move.
		Vec3 up = collide(entity, box, new Vec3(0, stepUp, 0));
		AABB raised = box.move(up);
		Vec3 across = collide(entity, raised, new Vec3(bounded.x, 0, bounded.z));
		Vec3 down = collide(entity, raised.move(across), new Vec3(0, -up.y, 0));
		Vec3 stepped = up.add(across).add(down);
		return horizontal(stepped) > got + 1.0E-4 ? stepped : flat;
	}

	static double horizontal(Vec3 v) {
		return Math.sqrt(v.x * v.x + v.z * v.z);
	}

	private static Vec3 collide(Entity entity, AABB box, Vec3 motion) {
		return Entity.collideBoundingBox(entity, motion, box, entity.level(),
				entity.level().getEntityCollisions(entity, box.expandTowards(motion)));
	}

	/**
	 * Clamps one axis so the box stops at the border, never reversing direction. A request of 2
	 * with 0.5 of room gives 0.5, and a box already past the edge gets 0.
	 */
	static double borderAxis(double requested, double minimum, double maximum) {
		return requested > 0.0 ? Math.min(requested, Math.max(0.0, maximum))
				: Math.max(requested, Math.min(0.0, minimum));
	}
}
