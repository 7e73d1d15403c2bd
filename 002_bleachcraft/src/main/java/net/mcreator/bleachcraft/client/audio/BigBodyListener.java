package net.mcreator.bleachcraft.client.audio;

import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Sound listener position. Normally the camera; when a detached camera follows the local
 * player in a hollow form or while riding and sits far from the body, the listener is pulled
 * in along the line from the body to the camera.
 */
public final class BigBodyListener {
	/** Camera distance from the body beyond which the listener is pulled in. */
	private static final double FAR = 6.0;
	/** Distance from the body, toward the camera, of the pulled-in listener. */
	private static final double BOOM = 4.0;
	/** Lowest listener height above the feet. */
	private static final double PLAYER_EYE = 1.62;

	private BigBodyListener() {}

	public static Vec3 position(Camera camera) {
		Vec3 at = camera.position();
		if (!camera.isDetached()) return at;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || camera.entity() != player) return at;
		// Only a hollow form or riding moves the listener. Any other detached view keeps the
		// camera position.
		if (HollowForms.resolve(player) == null && !player.isPassenger()) return at;
		// Body point: half the eye height, but no lower than a normal player's eye and no higher than the eye
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double eye = player.getEyeHeight();
		// Example: eye 3.0 gives 1.62, eye 5.0 gives 2.5, and eye 1.0 gives 1.0, since the eye is
		// the upper bound.
		Vec3 body = player.getPosition(partial).add(0, Math.min(eye, Math.max(PLAYER_EYE, eye * 0.5)), 0);
		Vec3 toCamera = at.subtract(body);
		double distance = toCamera.length();
		if (distance <= FAR) return at;
		// Distance here is always above FAR, so the division is safe. For example, a camera 10
		// blocks out puts the listener 4 blocks from the body on that line.
		return body.add(toCamera.scale(BOOM / distance));
	}
}
