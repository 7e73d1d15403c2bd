/*
 * Holds where one trial effect plays: the firing point, the yaw turned once into a cosine and sine
 * for rotating local offsets, and a play time that callers update.
 */
package net.mcreator.bleachcraft.client.trialfx;

import net.minecraft.world.phys.Vec3;

/**
 * Where one trial effect plays: its firing point and yaw (kept as the cosine and sine the
 * voxel queue turns local offsets by), and the play's current time in seconds.
 */
final class TrialFxKit {
	/** The firing point. */
	final Vec3 o;
	/** Cosine and sine of the yaw, in radians. */
	final float c, s;
	/** Seconds into the play; NaN marks a play that failed. */
	float t;

	TrialFxKit(Vec3 o, float yaw) {
		this.o = o;
		double r = Math.toRadians(yaw);
		this.c = (float) Math.cos(r);
		this.s = (float) Math.sin(r);
	}
}
