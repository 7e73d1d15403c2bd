/*
 * Holds client camera shakes in a shared static list and applies them when camera angles are
 * computed. add() records the impact point, range, lifetime, force and frequency along with a
 * start time in game ticks. camera() drops expired shakes and sums a sine offset for each
 * remaining one into pitch and yaw. Each offset fades with age and with the camera's distance from
 * the impact point.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-only camera shakes around impact points.
 */
public final class DeathdealingShake {
	private DeathdealingShake() {}

	private record Shake(Vec3 at, float range, double start, float seconds, float force, float frequency) {}

	private static final List<Shake> SHAKES = new ArrayList<>();

	public static void add(Vec3 at, float range, float seconds, float force, float frequency) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// Calls with no level, no point, or a non-positive duration or force are ignored.
		if(level == null || at == null || seconds <= 0 || force <= 0)
			return;
		// Bounded list; the oldest shake gives way. Overlapping shakes add up.
		if(SHAKES.size() > 8)
			SHAKES.remove(0);
		SHAKES.add(new Shake(at, range, level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false), seconds, force, frequency));
	}

	public static void clear() {
		SHAKES.clear();
	}

	static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		if(mc.level == null || SHAKES.isEmpty() || mc.isPaused())
			return;
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 eye = event.getCamera().position();
		double pitch = 0, yaw = 0;
		SHAKES.removeIf(s -> (now - s.start()) / 20D > s.seconds());
		for(Shake s : SHAKES) {
			double age = (now - s.start()) / 20D;
			double distance = eye.distanceTo(s.at());
			// A range below 1 counts as 1; for example, range 10 at distance 4 gives a falloff of
			// 0.6.
			double falloff = Math.clamp(1 - distance / Math.max(1, s.range()), 0D, 1D);
			if(falloff <= 0)
				continue;
			// Force maps to a bounded angle that fades with age and distance.
			double degrees = Math.toDegrees(Math.atan(s.force() / 2.0D)) * (1 - age / s.seconds()) * falloff;
			double waveTime = age * s.frequency() * Math.PI * 2D;
			pitch += Math.sin(waveTime) * degrees;
			// Yaw uses a different rate and phase so it does not move in step with pitch.
			yaw += Math.sin(waveTime * 0.77D + 1.3D) * degrees;
		}
		if(Math.abs(pitch) + Math.abs(yaw) < 0.0001D)
			return;
		event.setPitch(event.getPitch() + (float) pitch);
		event.setYaw(event.getYaw() + (float) yaw);
	}
}
