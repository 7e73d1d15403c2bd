/*
 * Converts the arm's Euler angles to a quaternion and pre-multiplies a rotation about X, so the
 * tilt acts in the body's frame rather than the arm's; the result is returned as Z-Y-X Euler
 * angles again.
 */
package net.mcreator.bleachcraft.combat.guard;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tilts a guarding arm with the view: the arm's bone rotation (radians, applied Z then Y then X)
 * is turned about the body's X axis by the view pitch in degrees, scaled by the guard's weight, so
 * a raised blade follows the eyes up and down.
 */
public final class GuardLookPose {
	private GuardLookPose() {
	}

	public static Vector3d rotation(double rx, double ry, double rz, double pitchDegrees, double weight) {
		Quaterniond arm = new Quaterniond().rotationZYX(rz, ry, rx);
		// Weight 0 leaves the arm unchanged and weight 1 applies the full, negated view pitch.
		Quaterniond tilted = new Quaterniond().rotationX(Math.toRadians(-pitchDegrees * weight)).mul(arm);
		return tilted.getEulerAnglesZYX(new Vector3d());
	}
}
