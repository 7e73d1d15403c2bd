/*
 * Picks where to move around a target on the horizontal plane, keeping the root's height. choose
 * selects a kind, then orbit or retreat gives the point.
 */
package net.mcreator.bleachcraft.entity.bawa;

import net.minecraft.world.phys.Vec3;

public final class BawaReposition {
	private BawaReposition() {
	}

	public static Vec3 orbit(Vec3 root, Vec3 target, double radius, double degrees) {
		Vec3 offset = root.subtract(target).multiply(1.0, 0.0, 1.0);
		// A root directly above the target uses the -Z direction so normalize has a length.
		if (offset.lengthSqr() < 0.0001D)
			offset = new Vec3(0.0, 0.0, -1.0);
		offset = offset.normalize().scale(radius).yRot((float) Math.toRadians(degrees));
		return new Vec3(target.x + offset.x, root.y, target.z + offset.z);
	}

	public enum Kind {
		CIRCLE, RETREAT
	}

	public static Vec3 retreat(Vec3 root, Vec3 target, double distance) {
		Vec3 away = root.subtract(target).multiply(1.0, 0.0, 1.0);
		if (away.lengthSqr() < 0.0001D)
			away = new Vec3(0.0, 0.0, -1.0);
		return root.add(away.normalize().scale(distance));
	}

	public static Kind choose(double distance, double preferredRadius, double roll) {
		// Closer than 60% of the radius always retreats; otherwise a roll below 0.3 does.
		if (distance < preferredRadius * 0.60)
			return Kind.RETREAT;
		return roll < 0.30 ? Kind.RETREAT : Kind.CIRCLE;
	}
}
