/*
 * Holds the submarine lamp placement and beam-cone math in submarine-local space, turned into
 * world space through SubmarinePose. Each Lamp scales range and lens radius by its own factor and
 * tilts its beam down by its own pitch. The static helpers describe an unscaled, untilted beam
 * from LAMP_LOCAL. The cone widens linearly from the lens radius, and bounds boxes the clamped
 * beam segment.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.List;

import net.mcreator.bleachcraft.entity.submarine.SubmarinePose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Local lamp positions and beam cone constants for the submarine lights. */
public final class SubmarineSpotlightGeometry {
	public static final double RANGE = 10.0D;
	public static final double HALF_ANGLE_DEGREES = 18.0D;
	public static final double LENS_RADIUS = 0.375D;
	public static final int COLOR = 0xfff0cf;
	public static final Vec3 LAMP_LOCAL = new Vec3(0.0D, 3.703125D, -1.653125D);

	/** Immutable optical description; scale multiplies range and lens radius, beam length is supplied per call. */
	public record Lamp(String id, Vec3 localOrigin, double scale, int color, float downwardPitchDegrees) {
		public Vec3 origin(Vec3 base, float yaw, float pitch, float bank) {
			return base.add(SubmarinePose.transform(localOrigin, yaw, pitch, bank));
		}

		public Vec3 direction(float yaw, float pitch, float bank) {
			double tilt = Math.toRadians(downwardPitchDegrees);
			// Forward is local -z; with a pitch of 10 the local direction is about (0, -0.174,
			// -0.985).
			return SubmarinePose.transform(new Vec3(0.0D, -Math.sin(tilt), -Math.cos(tilt)), yaw, pitch, bank).normalize();
		}

		public double range() { return RANGE * scale; }
		public double lensRadius() { return LENS_RADIUS * scale; }
		public double halfAngleDegrees() { return HALF_ANGLE_DEGREES; }
		public double radiusAt(double distance) {
			// Radius grows by tan 18° ≈ 0.325 per block, so the main lamp at 10 blocks has 0.375 +
			// 3.25 ≈ 3.62; the half-angle is not scaled.
			return lensRadius() + Math.clamp(distance, 0.0D, range()) * Math.tan(Math.toRadians(halfAngleDegrees()));
		}
		public net.minecraft.world.phys.AABB bounds(Vec3 origin, Vec3 direction, double distance) {
			double length = Math.clamp(distance, 0.0D, range());
			// Growing the box by the far-end radius covers the whole cone, since the radius is
			// largest at the far end.
			return new net.minecraft.world.phys.AABB(origin, origin.add(direction.scale(length))).inflate(radiusAt(length));
		}
	}

	public static final Lamp MAIN = new Lamp("light", LAMP_LOCAL, 1.0D, COLOR, 10.0F);
	public static final java.util.List<Lamp> LIGHTS = java.util.List.of(
		MAIN,
		headlight("white_left", -18.6D, 13.575D, 0xffffff),
		headlight("white_right", 18.6D, 13.575D, 0xffffff),
		headlight("red_left", -15.9D, 12.325D, 0xff3030),
		headlight("red_right", 15.9D, 12.325D, 0xff3030)
	);

	private static Lamp headlight(String id, double x, double y, int color) {
		// x and y are given in sixteenths, so -18.6 becomes -1.1625; scale 0.3 gives a 3-block
		// range, and a pitch of 0 points straight ahead.
		return new Lamp(id, new Vec3(x / 16.0D, y / 16.0D, -1.7171875D), 0.3D, color, 0.0F);
	}

	private SubmarineSpotlightGeometry() {}

	public static Vec3 origin(Vec3 vehicleOrigin, float yaw, float pitch, float bank) {
		return vehicleOrigin.add(SubmarinePose.transform(LAMP_LOCAL, yaw, pitch, bank));
	}

	public static Vec3 direction(float yaw, float pitch, float bank) {
		// Unlike Lamp.direction, this has no downward tilt.
		return SubmarinePose.transform(new Vec3(0.0D, 0.0D, -1.0D), yaw, pitch, bank).normalize();
	}

	/**
	 * Equals Lamp.radiusAt at scale 1; the renderer divides by its value at RANGE to get a
	 * relative beam width.
	 */
	public static double radiusAt(double distance) {
		return LENS_RADIUS + Math.clamp(distance, 0.0D, RANGE) * Math.tan(Math.toRadians(HALF_ANGLE_DEGREES));
	}

	public static net.minecraft.world.phys.AABB bounds(Vec3 origin, Vec3 direction, double distance) {
		double length = Math.clamp(distance, 0.0D, RANGE);
		return new net.minecraft.world.phys.AABB(origin, origin.add(direction.scale(length))).inflate(radiusAt(length));
	}
}
