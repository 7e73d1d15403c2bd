/*
 * Samples a lunge along a fixed route: it stays at the first point until tick 6 and reaches the
 * last at tick 14.
 */
package net.mcreator.bleachcraft.entity.bawa;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public record BawaLungeMotion(List<Vec3> route) {
	public BawaLungeMotion {
		route = List.copyOf(route);
		if (route.isEmpty())
			throw new IllegalArgumentException("Empty lunge route");
	}

	public Vec3 position(double tick) {
		double fraction = Math.clamp((tick - 6.0) / 8.0, 0.0, 1.0);
		// Ease-out: fraction 0.5 becomes 0.75, so motion starts fast and slows.
		fraction = 1.0 - (1.0 - fraction) * (1.0 - fraction);
		double index = fraction * (this.route.size() - 1);
		int first = (int) index;
		int last = Math.min(first + 1, this.route.size() - 1);
		return this.route.get(first).lerp(this.route.get(last), index - first);
	}

	/**
	 * Straight distance between the end points, not the summed route length.
	 */
	public double length() {
		return this.route.getFirst().distanceTo(this.route.getLast());
	}
}
