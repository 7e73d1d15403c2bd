/*
 * Samples a recoil along a fixed route: out to the last point over six ticks, then back over four,
 * eased by smoothstep.
 */
package net.mcreator.bleachcraft.entity.bawa;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public record BawaHeadbuttMotion(List<Vec3> route) {
	public BawaHeadbuttMotion {
		route = List.copyOf(route);
		if (route.isEmpty())
			throw new IllegalArgumentException("Empty recoil route");
	}

	public Vec3 position(double tick) {
		double fraction = tick <= 6.0 ? Math.clamp(tick / 6.0, 0.0, 1.0) : 1.0 - Math.clamp((tick - 6.0) / 4.0, 0.0, 1.0);
		fraction = fraction * fraction * (3.0 - 2.0 * fraction);
		// With three points and fraction 0.75 the index is 1.5, halfway between points 1 and 2.
		double index = fraction * (this.route.size() - 1);
		int first = (int) index;
		int last = Math.min(first + 1, this.route.size() - 1);
		return this.route.get(first).lerp(this.route.get(last), index - first);
	}
}
