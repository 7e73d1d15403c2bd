/*
 * Plans a dive strike: aim fixes a steep pitch from where the dive starts relative to the torso.
 * Position and pitch are then sampled by tick, flying straight to impact for ten ticks and
 * afterwards easing the head onto a tip point above the ground.
 */
package net.mcreator.bleachcraft.entity.bawa;

import net.minecraft.world.phys.Vec3;

public record BawaDive(Vec3 start, Vec3 ground, Vec3 contact, float yaw, float angle) {
	public static BawaDive aim(Vec3 start, Vec3 ground, Vec3 torso, float yaw) {
		Vec3 delta = start.subtract(torso);
		// The angle of start above the torso is kept between 45 and 70 degrees; 10 up and 10
		// across gives 45.
		float pitch = (float) Math.clamp(Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())), 45.0D, 70.0D);
		return new BawaDive(start, ground, torso, yaw, pitch);
	}

	public float pitch(double tick) {
		return (float) (this.angle * (1.0D - settle(tick)));
	}

	private static double settle(double tick) {
		// Smoothstep over ticks 12 to 25: 0 before, 1 after, and 0.5 at tick 18.5.
		double t = Math.clamp((tick - 12.0D) / 13.0D, 0.0D, 1.0D);
		return t * t * (3.0D - 2.0D * t);
	}

	public Vec3 position(double tick) {
		Vec3 impact = this.contact.subtract(tip(0.5D, this.angle)).add(forward(this.angle).scale(0.35D));
		if (tick <= 10.0D)
			return this.start.lerp(impact, Math.clamp(tick / 10.0D, 0.0D, 1.0D));
		double settle = settle(tick);
		Vec3 finalTip = this.ground.add(tip(1.25D, 0.0F));
		Vec3 headPoint = this.contact.add(forward(this.angle).scale(0.35D)).lerp(finalTip, settle);
		return headPoint.subtract(tip(Math.min(tick, 25.0D) / 20.0D, pitch(tick)));
	}

	private Vec3 forward(float pitch) {
		double y = Math.toRadians(this.yaw);
		double p = Math.toRadians(pitch);
		return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
	}

	private Vec3 tip(double seconds, float pitch) {
		BawaBox head = BawaPose.INSTANCE
				.worldRegions("headbutt_from_fly", seconds, Vec3.ZERO,
						new BawaPose.Orientation(this.yaw, pitch, 0.0F))
				.getFirst();
		Vec3 reach = forward(pitch).scale(head.axisLengths().length());
		// orElseThrow throws if the segment misses the head box.
		return head.clip(head.center().add(reach), head.center().subtract(reach)).orElseThrow();
	}
}
