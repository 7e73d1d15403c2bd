/*
 * Eases yaw toward the latest received value along the shortest arc. accept only sets a target,
 * the next tick decides how many ticks the move is spread over, and sample blends the last two
 * ticks.
 */
package net.mcreator.bleachcraft.entity;

/** Interpolates received yaw samples over a number of ticks along the shortest arc. */
final class BawaYawInterpolation {
	private boolean initialized;
	private float previous;
	private float current;
	private float target;
	private int remaining;
	private boolean pending;

	void reset(float value) {
		previous = current = target = value;
		remaining = 0;
		pending = false;
		initialized = true;
	}

	void accept(float value) {
		if (!initialized) {
			reset(value);
			return;
		}
		if (difference(value, target) != 0.0F) {
			target = value;
			pending = true;
		}
	}

	void tick() {
		tick(1);
	}

	void tick(int ticks) {
		previous = current;
		if (pending) {
			remaining = Math.max(1, ticks);
			pending = false;
		}
		if (remaining > 0)
			current += difference(target, current) / remaining--;
	}

	float sample(float partialTick) {
		return previous + difference(current, previous) * Math.clamp(partialTick, 0.0F, 1.0F);
	}

	private static float difference(float to, float from) {
		float delta = (to - from) % 360.0F;
		if (delta >= 180.0F)
			delta -= 360.0F;
		if (delta < -180.0F)
			delta += 360.0F;
		return delta;
	}
}
