/*
 * Decides whether a target is still near the point an attack aimed at, using a horizontal circle
 * and a vertical band.
 */
package net.mcreator.bleachcraft.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DodgeRule {
	public static final double RADIUS = 1.6;
	public static final double HEIGHT = 2.5;

	private DodgeRule() {
	}

	public static boolean stillThere(LivingEntity target, Vec3 aimed) {
		return stillThere(target, aimed, RADIUS);
	}

	public static boolean stillThere(LivingEntity target, Vec3 aimed, double radius) {
		// A null target or null point counts as gone.
		if (target == null || aimed == null) return false;
		return within(target.getX() - aimed.x, target.getY() - aimed.y, target.getZ() - aimed.z,
				target.getBbWidth(), radius);
	}

	/** Horizontal reach grows with the target's width; the vertical offset is limited to HEIGHT. */
	public static boolean within(double dx, double dy, double dz, double width, double radius) {
		// For example, radius 1.6 and width 0.6 give a reach of 1.9, so dx²+dz² must be at most
		// 3.61.
		double reach = radius + width * 0.5;
		return dx * dx + dz * dz <= reach * reach && Math.abs(dy) <= HEIGHT;
	}
}
