/*
 * Holds the stateless math behind air-walking: timing checks that decide when a held or
 * double-tapped key counts, per-call formulas for vertical velocity and horizontal air-run speed,
 * and clamping of raw movement input. Callers pass timestamps and current values in, and get
 * results back.
 */
package net.mcreator.bleachcraft.movement;

import net.minecraft.util.Mth;

final class AirWalkKinematics {
	static final int ACTIVATION_HOLD_TICKS = 7;
	static final int CONTROL_DOUBLE_TAP_TICKS = 8;
	static final int SHIFT_DEACTIVATE_HOLD_TICKS = 10;
	static final int AIR_RUN_INPUT_GRACE_TICKS = 6;
	static final int CLIENT_STATE_GRACE_TICKS = 20;
	static final int STATE_HEARTBEAT_TICKS = 5;

	static final double DOUBLE_JUMP_SPEED = 0.58D;
	static final double ASCEND_ACCEL = 0.012D;
	static final double ASCEND_MAX_SPEED = 0.075D;
	static final double DESCEND_ACCEL = 0.020D;
	static final double DESCEND_MAX_SPEED = 0.135D;
	static final double VERTICAL_BRAKE = 0.62D;
	static final double VERTICAL_DEADZONE = 0.003D;
	static final double AIR_RUN_SPEED = 0.20D;
	static final double AIR_RUN_SPRINT_SPEED = 0.27D;

	static final float RAMP_FORWARD_DEADZONE = 0.15F;

	private AirWalkKinematics() {
	}

	/**
	 * A pendingAt of zero or less means no hold is pending. With pendingAt 100 and jump held, now
	 * 106 gives false and 107 gives true; a now below pendingAt also gives false.
	 */
	static boolean activationHoldComplete(long pendingAt, long now, boolean jumpHeld) {
		return pendingAt > 0L && jumpHeld && now >= pendingAt && now - pendingAt >= ACTIVATION_HOLD_TICKS;
	}

	/**
	 * The window is inclusive: a previous press at 100 matches any now from 100 through 108.
	 */
	static boolean isControlDoubleTap(long previousPress, long now) {
		return previousPress > 0L && now >= previousPress && now - previousPress <= CONTROL_DOUBLE_TAP_TICKS;
	}

	static boolean shiftDeactivateHoldComplete(long startedAt, long now) {
		return startedAt > 0L && now >= startedAt && now - startedAt >= SHIFT_DEACTIVATE_HOLD_TICKS;
	}

	/** direction: +1 = ascending, -1 = descending, 0 = level flight (velocity brakes to zero). */
	static double nextVerticalVelocity(double currentVelocity, int direction) {
		// A NaN or infinite velocity restarts from zero, so one bad value does not carry into
		// later calls.
		double velocity = Double.isFinite(currentVelocity) ? currentVelocity : 0.0D;
		int cleanDirection = Mth.clamp(direction, -1, 1);
		if (cleanDirection > 0) {
			velocity += ASCEND_ACCEL;
		} else if (cleanDirection < 0) {
			velocity -= DESCEND_ACCEL;
		} else {
			velocity *= VERTICAL_BRAKE;
		}
		// Example: descending from -0.13 gives -0.15, clamped to -0.135. Level flight from 0.004
		// brakes to 0.00248, which is under the deadzone, so the result is exactly zero.
		velocity = Mth.clamp(velocity, -DESCEND_MAX_SPEED, ASCEND_MAX_SPEED);
		return Math.abs(velocity) < VERTICAL_DEADZONE ? 0.0D : velocity;
	}

	/** Sprinting or a negative direction uses the sprint speed. */
	static double airRunSpeed(int direction, boolean sprinting) {
		return direction >= 0 && !sprinting ? AIR_RUN_SPEED : AIR_RUN_SPRINT_SPEED;
	}

	static boolean hasForwardRampInput(float forward) {
		return sanitizeInput(forward) > RAMP_FORWARD_DEADZONE;
	}

	static float sanitizeInput(float value) {
		if (!Float.isFinite(value)) {
			return 0.0F;
		}
		return Mth.clamp(value, -1.0F, 1.0F);
	}
}
