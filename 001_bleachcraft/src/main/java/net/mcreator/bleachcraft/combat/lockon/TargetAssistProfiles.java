/*
 * Supplies preset TargetAssistProfile values: a shared hard-aim lock-on profile and factories for
 * melee, beam and look-target tuning. Every preset requires line of sight. Only strictLookTarget
 * also requires a direct ray, and it narrows the cone from lookTarget's 64 to 44 degrees.
 */
package net.mcreator.bleachcraft.combat.lockon;

public final class TargetAssistProfiles {
	private TargetAssistProfiles() {
	}

	public static final TargetAssistProfile LOCK_ON_ACQUIRE = new TargetAssistProfile(
			TargetAssistMode.HARD_AIM,
			32.0,
			95.0,
			true,
			false,
			0.0,
			1.0,
			4.5,
			1.2,
			1.35
	);

	/**
	 * Widens the caller's reach and cone. Range becomes the input plus 0.85, but at least 3; the
	 * cone is the input plus 22, kept within 42–70. Range 2.5 and half-angle 30 give range 3.35
	 * and cone 52.
	 */
	public static TargetAssistProfile melee(double range, double coneHalfAngle) {
		return new TargetAssistProfile(
				TargetAssistMode.MELEE_SOFT,
				Math.max(3.0, range + 0.85),
				Math.min(70.0, Math.max(42.0, coneHalfAngle + 22.0)),
				true,
				false,
				18.0,
				0.7,
				1.0,
				1.1,
				0.85
		);
	}

	public static TargetAssistProfile quincyTapBeam(double range) {
		return new TargetAssistProfile(
				TargetAssistMode.SOFT_AIM,
				range,
				24.0,
				true,
				false,
				10.0,
				0.62,
				0.8,
				1.15,
				0.9
		);
	}

	public static TargetAssistProfile quincyChargedBeam(double range) {
		return new TargetAssistProfile(
				TargetAssistMode.SOFT_AIM,
				range,
				18.0,
				true,
				false,
				7.0,
				0.48,
				1.0,
				1.15,
				0.9
		);
	}

	public static TargetAssistProfile ceroBeam(double range) {
		return new TargetAssistProfile(
				TargetAssistMode.SOFT_AIM,
				range,
				18.0,
				true,
				false,
				7.0,
				0.52,
				1.2,
				1.15,
				0.85
		);
	}

	public static TargetAssistProfile lookTarget(double range, double searchInflate) {
		return new TargetAssistProfile(
				TargetAssistMode.HARD_AIM,
				range,
				64.0,
				true,
				false,
				0.0,
				1.0,
				searchInflate,
				1.25,
				1.35
		);
	}

	public static TargetAssistProfile strictLookTarget(double range, double searchInflate) {
		return new TargetAssistProfile(
				TargetAssistMode.HARD_AIM,
				range,
				44.0,
				true,
				true,
				0.0,
				1.0,
				searchInflate,
				1.25,
				1.35
		);
	}
}
