package net.mcreator.bleachcraft.entity.hollow.combat;

import net.minecraft.util.Mth;

/**
 * Bounded, accelerated yaw steering for ground movement. Near-reversals keep turning the way the
 * body already turns instead of flipping direction.
 */
public final class GroundSteering {

	private final float maximumTurn;
	private final float acceleration;
	private float turn;

	public GroundSteering(float maximumTurn, float acceleration) {
		this.maximumTurn = maximumTurn;
		this.acceleration = acceleration;
	}

	public float step(float current, float desired) {
		float error = Mth.wrapDegrees(desired - current);
		if (Math.abs(error) < 0.2F) {
			turn = 0.0F;
			return current;
		}
		// When the target lies almost behind and the body is already turning, the error is flipped
		// to the long way round so the turn keeps its sign instead of reversing.
		if (Math.abs(error) > 150.0F && Math.abs(turn) > 0.1F && Math.signum(error) != Math.signum(turn))
			error = Math.copySign(360.0F - Math.abs(error), turn);
		float wanted = Mth.clamp(error * 0.25F, -maximumTurn, maximumTurn);
		turn = Mth.approach(turn, wanted, acceleration);
		// Overshoot is clamped so the final step lands exactly on the desired yaw rather than
		// passing it.
		if (Math.signum(turn) == Math.signum(error) && Math.abs(turn) > Math.abs(error))
			turn = error;
		return current + turn;
	}

	public void reset() {
		turn = 0.0F;
	}

	/**
	 * Combat facing with hysteresis: it starts inside the enter radius and, once active, holds until
	 * the exit radius is left.
	 */
	public static boolean combatFacing(double distanceSquared, boolean previous, double enter, double exit) {
		// Entering needs the enter radius; staying needs only the exit radius, which should be the
		// larger one for the hysteresis to hold.
		return distanceSquared < enter * enter || previous && distanceSquared <= exit * exit;
	}

	public static float speedFactor(float headingError, double distance) {
		return speedFactor(headingError, distance, true);
	}

	/**
	 * Scales speed by heading alignment and, when arriving, brakes over the last stretch before the
	 * target.
	 */
	public static float speedFactor(float headingError, double distance, boolean arriving) {
		// Full speed up to 25 degrees of heading error, falling linearly to zero at 70 degrees.
		float alignment = Mth.clamp((70.0F - Math.abs(Mth.wrapDegrees(headingError))) / 45.0F, 0.0F, 1.0F);
		// When arriving, speed is zero within 0.2 blocks and reaches full at 1.0 block.
		return alignment * (arriving ? (float) Math.clamp((distance - 0.2) / 0.8, 0.0, 1.0) : 1.0F);
	}

	/**
	 * Whether a grounded, moving body should climb: a rise above its step height that is close by or
	 * was collided with, or any collision with something climbable ahead.
	 */
	public static boolean climbStep(boolean onGround, boolean moving, double rise, double maximumStep,
			double horizontalDistance, double width, boolean collided, boolean climbableAhead) {
		if (!onGround || !moving)
			return false;
		if (rise > maximumStep && (horizontalDistance < Math.max(1.0, width + 0.5) || collided))
			return true;
		return collided && climbableAhead;
	}

	/**
	 * Movement input needed to reach the requested ground speed under the given block friction.
	 */
	public static float groundAcceleration(float blocksPerTick, float blockFriction) {
		float friction = Mth.clamp(blockFriction, 0.0F, 1.0F);
		// Above 0.6 friction the input is divided by the cube-scaled gain, so slippery blocks need
		// less input for the same speed.
		float gain = friction > 0.6F ? 0.21600002F / (friction * friction * friction) : 1.0F;
		return blocksPerTick * (1.0F - friction * 0.91F) / (0.98F * gain);
	}
}
