/*
 * Pure tick-based tuning and math for air walking: timing checks for the activation hold, control
 * double tap and shift hold, plus per-tick vertical velocity and run speed. A timestamp of zero or
 * less counts as unset, and a current tick earlier than the stored one fails each check.
 */
package net.mcreator.bleachcraft.movement;

import net.minecraft.util.Mth;

final class AirWalkKinematics {
	static final int ACTIVATION_HOLD_TICKS = 7;
	static final int CONTROL_DOUBLE_TAP_TICKS = 8;
	static final int SHIFT_DEACTIVATE_HOLD_TICKS = 10;
	static final int AIR_RUN_INPUT_GRACE_TICKS = 6;
	static final double DOUBLE_JUMP_SPEED = 0.58;
	static final double ASCEND_ACCEL = 0.012;
	static final double ASCEND_MAX_SPEED = 0.075;
	static final double DESCEND_ACCEL = 0.020;
	static final double DESCEND_MAX_SPEED = 0.135;
	static final double VERTICAL_BRAKE = 0.62;
	static final double VERTICAL_DEADZONE = 0.003;
	static final double AIR_RUN_SPEED = 0.200;
	static final double AIR_RUN_SPRINT_SPEED = 0.270;
	static final float RAMP_FORWARD_DEADZONE = 0.15F;

	private AirWalkKinematics() {
	}

	static boolean activationHoldComplete(long pendingAt, long now, boolean jumpHeld) {
		return pendingAt > 0L && jumpHeld && now >= pendingAt && now - pendingAt >= ACTIVATION_HOLD_TICKS;
	}

	static boolean isControlDoubleTap(long previousPress, long now) {
		return previousPress > 0L && now >= previousPress && now - previousPress <= CONTROL_DOUBLE_TAP_TICKS;
	}

	static boolean shiftDeactivateHoldComplete(long startedAt, long now) {
		return startedAt > 0L && now >= startedAt && now - startedAt >= SHIFT_DEACTIVATE_HOLD_TICKS;
	}

	/**
	 * Example: ascending from rest gives 0.012, 0.024 and so on up to the 0.075 cap. Releasing
	 * then multiplies by 0.62 each tick (0.0465, 0.0288...) until the value is below 0.003, where
	 * it snaps to 0.
	 */
	static double nextVerticalVelocity(double currentVelocity, int direction) {
		double velocity = Double.isFinite(currentVelocity) ? currentVelocity : 0.0;
		int cleanDirection = Mth.clamp(direction, -1, 1);
		if (cleanDirection > 0) {
			velocity += ASCEND_ACCEL;
		} else if (cleanDirection < 0) {
			velocity -= DESCEND_ACCEL;
		} else {
			velocity *= VERTICAL_BRAKE;
		}
		velocity = Mth.clamp(velocity, -DESCEND_MAX_SPEED, ASCEND_MAX_SPEED);
		return Math.abs(velocity) < VERTICAL_DEADZONE ? 0.0 : velocity;
	}

	static double airRunSpeed(int direction, boolean sprinting) {
		// Moving backward (negative direction) always uses the sprint speed, as does sprinting.
		return direction >= 0 && !sprinting ? AIR_RUN_SPEED : AIR_RUN_SPRINT_SPEED;
	}

	static boolean hasForwardRampInput(float forward) {
		return sanitizeInput(forward) > RAMP_FORWARD_DEADZONE;
	}

	static float sanitizeInput(float value) {
		if (!Float.isFinite(value)) return 0.0F;
		return Mth.clamp(value, -1.0F, 1.0F);
	}
}
