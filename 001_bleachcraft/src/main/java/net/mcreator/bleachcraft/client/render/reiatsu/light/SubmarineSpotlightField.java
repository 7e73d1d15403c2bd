/*
 * Bakes a submarine spotlight cone into a map from block position to colored radiance. build
 * checks its inputs, bounds the cone in a box, and keeps each block whose center gets an exposure
 * above 1/255 and passes the caller's visibility test, scaling the RGB color by that exposure.
 * exposure gives the cone's falloff, which is zero behind the origin and at or past the range.
 */
package net.mcreator.bleachcraft.client.render.reiatsu.light;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SubmarineSpotlightField {
	private SubmarineSpotlightField() {}

	static Map<Long, ReiatsuColoredLightEngine.Radiance> build(Vec3 origin, Vec3 forward, double range, double halfAngle, int color, Predicate<Vec3> visible) {
		// The default lens radius is 6/16 of a block.
		return build(origin, forward, range, halfAngle, 6.0 / 16.0, color, visible);
	}

	static Map<Long, ReiatsuColoredLightEngine.Radiance> build(Vec3 origin, Vec3 forward, double range, double halfAngle, double lensRadius, int color, Predicate<Vec3> visible) {
		// Invalid input yields an empty map rather than a partial one.
		if (!finite(origin) || !finite(forward) || forward.lengthSqr() < 1.0e-10 || !Double.isFinite(range) || range <= 0.0 || !Double.isFinite(halfAngle) || !Double.isFinite(lensRadius) || lensRadius <= 0.0)
			return Map.of();
		// The cone never reaches past 12 blocks, and its half angle is clamped to 1..45 degrees.
		double reach = Math.min(12.0, range);
		double tangent = Math.tan(Math.toRadians(Math.clamp(halfAngle, 1.0, 45.0)));
		Vec3 direction = forward.normalize();
		// This is the cone radius at the far end; the box spans from the origin to the tip and
		// grows by this radius on every side.
		double radius = lensRadius + reach * tangent;
		AABB bounds = new AABB(origin, origin.add(direction.scale(reach))).inflate(radius);
		var result = new HashMap<Long, ReiatsuColoredLightEngine.Radiance>();
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ), BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
			Vec3 center = Vec3.atCenterOf(pos);
			float strength = exposure(origin, direction, center, reach, tangent, lensRadius);
			if (strength <= 1.0F / 255.0F || !visible.test(center))
				continue;
			// color is read as 0xRRGGBB, and any top byte is ignored.
			result.put(pos.asLong(), new ReiatsuColoredLightEngine.Radiance((color >> 16 & 0xFF) / 255.0F * strength, (color >> 8 & 0xFF) / 255.0F * strength, (color & 0xFF) / 255.0F * strength));
		}
		return Map.copyOf(result);
	}

	static float exposure(Vec3 origin, Vec3 direction, Vec3 point, double range, double tangent) {
		return exposure(origin, direction, point, range, tangent, 6.0 / 16.0);
	}

	static float exposure(Vec3 origin, Vec3 direction, Vec3 point, double range, double tangent, double lensRadius) {
		Vec3 offset = point.subtract(origin);
		// This is the distance along the axis, which is only correct for a unit-length direction;
		// build ensures that by normalizing.
		double distance = offset.dot(direction);
		if (distance < 0.0 || distance >= range)
			return 0.0F;
		double radius = lensRadius + distance * tangent;
		double radialSquared = Math.max(0.0, offset.lengthSqr() - distance * distance);
		// The radius grows linearly from the lens radius, and the edge term falls to 0 at the cone
		// wall.
		double edge = Math.max(0.0, 1.0 - radialSquared / (radius * radius));
		double angular = edge * edge * (3.0 - 2.0 * edge);
		// Example: a point on the axis 5 blocks out with range 12 has an angular term of 1, a
		// linear falloff of 7/12 and a distance term of 1/1.3, giving about 0.43.
		return (float) (0.95 * angular * (1.0 - distance / range) / (1.0 + 0.012 * distance * distance));
	}

	private static boolean finite(Vec3 value) {
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}
}
