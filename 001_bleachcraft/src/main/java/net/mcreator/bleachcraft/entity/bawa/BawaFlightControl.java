/*
 * Turns rider input into one tick of mount flight. Each step eases yaw, pitch and bank toward the
 * input, picks a speed from cruise, sprint or dive, and blends the current velocity toward the
 * wanted direction. The instance carries dive speed for a while after a dive ends, and reset
 * clears it.
 */
package net.mcreator.bleachcraft.entity.bawa;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BawaFlightControl {
	private double retainedSpeed;
	private int retentionTicks;
	public static final double CRUISE = 4.0;
	public static final double SPRINT = 7.0;
	public static final double DIVE = 9.0;

	public record Input(float strafe, float forward, boolean up, boolean down, boolean sprint, float yaw, float pitch) {
		public Input {
			if (!Float.isFinite(strafe) || !Float.isFinite(forward) || !Float.isFinite(yaw) || !Float.isFinite(pitch))
				throw new IllegalArgumentException("Non-finite mount input");
			strafe = Mth.clamp(strafe, -1.0F, 1.0F);
			forward = Mth.clamp(forward, -1.0F, 1.0F);
			yaw = Mth.wrapDegrees(yaw);
			pitch = Mth.clamp(pitch, -75.0F, 75.0F);
		}

		public static Input idle(float yaw, float pitch) {
			return new Input(0.0F, 0.0F, false, false, false, yaw, pitch);
		}
	}

	public record Step(Vec3 velocity, BawaPose.Orientation orientation) {
	}

	public void reset() {
		this.retainedSpeed = 0.0;
		this.retentionTicks = 0;
	}

	public Step step(Input input, Vec3 velocity, BawaPose.Orientation pose) {
		float yaw = Mth.approachDegrees(pose.yaw(), input.yaw, 6.0F);
		float pitch = Mth.approach(pose.pitch(), input.pitch, 4.0F);
		float bank = Mth.approach(pose.bank(),
				Mth.clamp(Mth.wrapDegrees(yaw - pose.yaw()) * -3.0F, -20.0F, 20.0F), 3.0F);

		double base = input.sprint ? SPRINT : CRUISE;
		// Only forward flight with pitch above 30 counts as a dive. Pitch 50 gives 0.5, so speed
		// lies halfway from base to 9.
		double dive = input.forward > 0.0F ? Mth.clamp((pitch - 30.0F) / 40.0D, 0.0D, 1.0D) : 0.0D;
		double speed = Mth.lerp(dive, base, DIVE);
		if (dive > 0.0D) {
			this.retainedSpeed = Math.max(this.retainedSpeed, speed);
			this.retentionTicks = 60;
		} else if (input.forward > 0.0F && this.retentionTicks > 0) {
			// The carried excess decays over the remaining ticks; 9 over a cruise of 4 with 60
			// ticks left drops by 5/60 first.
			this.retainedSpeed = Math.max(base, this.retainedSpeed - (this.retainedSpeed - base) / this.retentionTicks--);
			speed = Math.max(base, this.retainedSpeed);
		} else {
			reset();
		}

		double radians = Math.toRadians(yaw);
		Vec3 desired = Vec3.directionFromRotation(pitch, yaw).scale(input.forward)
				.add(new Vec3(Math.cos(radians), 0.0, Math.sin(radians)).scale(input.strafe))
				.add(0.0, (input.up ? 1 : 0) - (input.down ? 1 : 0), 0.0);
		double vertical = (input.up ? 1 : 0) - (input.down ? 1 : 0);
		double strength = Math.min(1.0, Math.sqrt(input.strafe * input.strafe + input.forward * input.forward + vertical * vertical));
		Vec3 next = desired.lengthSqr() < 1.0E-8
				? velocity.scale(0.5)
				: velocity.lerp(desired.normalize().scale(speed * strength), 0.35);
		if (next.lengthSqr() > DIVE * DIVE)
			next = next.normalize().scale(DIVE);
		if (next.lengthSqr() < 1.0E-8)
			next = Vec3.ZERO;
		return new Step(next, new BawaPose.Orientation(yaw, pitch, bank));
	}
}
