package net.mcreator.bleachcraft.client.render.player;

import org.joml.Vector3f;

/**
 * The air acting on a garment's cloth, computed from the point alone without
 * sampling the world.
 */
@FunctionalInterface
public interface GarmentAir {

	/**
	 * Air at one point of the cloth. {@code point} is the garment-local
	 * position, {@code particle} an index that offsets the gust phase,
	 * {@code seconds} the time driving the gusts, {@code up} the garment's up
	 * direction, and {@code wind} receives the result.
	 */
	void at(Vector3f point, int particle, double seconds, Vector3f up, Vector3f wind);

	/**
	 * Pushes away from the vertical axis, rises along {@code up} and swirls
	 * around it, all scaled by a gust that flutters over time.
	 */
	static GarmentAir radial(float rise, float outward, float swirl, float gust) {
		return (point, particle, seconds, up, wind) -> {
			float rx = point.x;
			float rz = point.z;
			float radius = (float) Math.sqrt(rx * rx + rz * rz);
			// On the axis itself the radius is treated as 1, which makes the outward push zero
			// there instead of dividing by zero.
			if (radius < 1.0e-6F) {
				radius = 1.0F;
			}
			float pushX = point.x / radius;
			float pushZ = point.z / radius;
			// cross(up, radial direction): the way the swirl runs around the axis
			float turnX = up.y * pushZ;
			float turnY = up.z * pushX - up.x * pushZ;
			float turnZ = -up.y * pushX;
			// Two sine waves at different rates, with per-particle phases, keep neighbouring
			// particles out of step; with gust 0 the flutter stays at 1 and the wind is steady.
			float flutter = 1.0F + gust
					* (float) (Math.sin(seconds * 7.3D + particle * 0.61D) * Math.sin(seconds * 3.1D + particle * 1.7D));
			wind.set((pushX * outward + up.x * rise + turnX * swirl) * flutter,
					(up.y * rise + turnY * swirl) * flutter,
					(pushZ * outward + up.z * rise + turnZ * swirl) * flutter);
		};
	}
}
