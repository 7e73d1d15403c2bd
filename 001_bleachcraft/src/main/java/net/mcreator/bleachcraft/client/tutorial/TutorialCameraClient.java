package net.mcreator.bleachcraft.client.tutorial;

import java.util.Comparator;

import net.mcreator.bleachcraft.world.tutorial.TutorialKatanaEntity;
import net.mcreator.bleachcraft.world.tutorial.TutorialShot;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the tutorial's forced third-person shots.
 *
 * <p>A shot is the server naming a {@link TutorialShot} and an entity id; the rig behind it is here.
 * Each shot is a small frame: where the eye sits and where it points, built from the player's and the
 * subject's positions and the subject's facing. Consecutive shots are eased between.
 */
public final class TutorialCameraClient {

	static final float EASE = 0.8f;

	private static TutorialShot shot = TutorialShot.OFF;
	private static int entityId;
	private static long shotAt;

	/** Eye then look point the current shot eases from. */
	private static double @Nullable [] from;

	/** Eye and look point of the latest frame, so a new shot begins wherever the last one had got to. */
	private static double @Nullable [] last;

	private static @Nullable CameraType saved;

	private TutorialCameraClient() {
	}

	static void set(int id, TutorialShot next) {
		Minecraft minecraft = Minecraft.getInstance();
		if (next == TutorialShot.OFF) {
			stop();
			return;
		}
		// Already in a shot: ease on from where the last one had got to instead of starting over
		// from the player's own view.
		if (shot == TutorialShot.OFF) {
			// Saved only when leaving OFF, so a chain of shots restores the camera type the player
			// had before the first one.
			saved = minecraft.options.getCameraType();
			minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			from = null;
		} else {
			// Can be null when no frame has been drawn since the last shot began; camera then
			// starts from the player's view.
			from = last;
		}
		shot = next;
		entityId = id;
		shotAt = System.nanoTime();
		// When faceFor has already aimed, keep its yaw and planned step; otherwise face the
		// nearest blade within 6 blocks, if there is one.
		if (next == TutorialShot.PICKUP && minecraft.player != null && !pickupAimed) {
			heldYaw = minecraft.player.getYRot();
			pickupFrom = null;
			pickupStand = null;
			minecraft.player.level()
					.getEntitiesOfClass(TutorialKatanaEntity.class,
							minecraft.player.getBoundingBox().inflate(6.0))
					.stream()
					.min(Comparator.comparingDouble(minecraft.player::distanceToSqr))
					.ifPresent(katana -> faceFor(katana.position()));
		}
		if (next == TutorialShot.PICKUP) {
			pickupTicks = 0;
			pickupStartedMs = System.currentTimeMillis();
		}
		// Cleared on every shot, so an aim from faceFor is used by the next PICKUP only.
		pickupAimed = false;
	}

	// ---- the pick-up ----

	/** How far short of the blade the player stops when stepping up to it. */
	static final double PICKUP_STAND = 0.6;

	/** Ticks spent stepping up to the blade. */
	static final int PICKUP_STEP_TICKS = 10;

	/** Pitch keyframes for the pick-up, as {tick, pitch}. */
	static final float[][] PICKUP_PITCH = {
			{ 0f, 8f },
			{ 8f, 38f },
			{ 13f, 50f },
			{ 20f, 52f },
			{ 25f, 32f },
			{ 30f, 10f },
			{ 40f, 2f },
	};

	/** Where the step up to the blade starts and where it ends. */
	private static @Nullable Vec3 pickupFrom;
	private static @Nullable Vec3 pickupStand;
	private static int pickupTicks;

	/**
	 * When the pick-up began, in real time. {@code pickupTicks} only advances while the game ticks, so the
	 * failsafe is measured against the wall clock instead.
	 */
	private static long pickupStartedMs;

	/** Past this the pick-up shot ends on its own. */
	private static final long PICKUP_FAILSAFE_MS = 5_000;

	/** Set by {@link #faceFor}, so the next pick-up keeps that aim instead of looking for a blade itself. */
	private static boolean pickupAimed;

	/** Yaw held fixed during the pick-up; the pick-up shot is also framed by it. */
	private static float heldYaw;

	/** Pitch for a tick of the pick-up, interpolated linearly between the keyframes. */
	static float pickupPitch(float tick) {
		// Keyframes have to be sorted by tick. Before the first keyframe the clamp holds the first
		// pitch, and past the last one the last pitch is held. Example: tick 10 falls between
		// {8,38} and {13,50}, so t = 0.4 and the pitch is 42.8.
		for (int i = 1; i < PICKUP_PITCH.length; i++) {
			if (tick <= PICKUP_PITCH[i][0]) {
				float t = (tick - PICKUP_PITCH[i - 1][0])
						/ (PICKUP_PITCH[i][0] - PICKUP_PITCH[i - 1][0]);
				return Mth.lerp(Mth.clamp(t, 0f, 1f),
						PICKUP_PITCH[i - 1][1], PICKUP_PITCH[i][1]);
			}
		}
		return PICKUP_PITCH[PICKUP_PITCH.length - 1][1];
	}

	/** Aim the held yaw at the given point and plan a step up to just short of it. */
	static void faceFor(Vec3 at) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			return;
		}
		Vec3 from = minecraft.player.position();
		// atan2 gives the angle from +X. Subtracting 90 turns it into Minecraft yaw, where 0 faces
		// +Z: a point due +Z gives 90 - 90 = 0.
		heldYaw = (float) (Mth.atan2(at.z - from.z, at.x - from.x)
				* (180F / (float) Math.PI)) - 90F;
		pickupAimed = true;
		// Stop PICKUP_STAND short of the point, or stay put when already that close.
		Vec3 flat = new Vec3(at.x - from.x, 0, at.z - from.z);
		double length = flat.length();
		pickupFrom = from;
		// Example: a blade 2.6 blocks away gives a stand point 2.0 blocks along the line. Checking
		// with <= also stops a division by zero when the point is right under the player.
		pickupStand = length <= PICKUP_STAND ? from
				: from.add(flat.scale((length - PICKUP_STAND) / length));
	}

	/**
	 * Hold the view while a pick-up plays: the yaw stays on the blade, the pitch follows the keyframes,
	 * and for the first ticks the player steps up to the blade.
	 */
	static void holdLook() {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (shot != TutorialShot.PICKUP || !active() || player == null) {
			return;
		}
		// Counted before it is used, so the first held tick reads keyframe tick 1 and the step
		// moves on from its start at once.
		pickupTicks++;
		player.setYRot(heldYaw);
		// The previous-tick rotations are set too, so interpolation during rendering does not
		// swing back toward the old yaw.
		player.yRotO = heldYaw;
		// Head as well as body, so the face points the same way.
		player.setYHeadRot(heldYaw);
		player.yHeadRotO = heldYaw;
		player.setYBodyRot(heldYaw);
		player.yBodyRotO = heldYaw;
		// Keep the previous pitch as xRotO so rendering eases into the new one.
		float pitch = pickupPitch(pickupTicks);
		player.xRotO = player.getXRot();
		player.setXRot(pitch);
		// The step only runs for the first PICKUP_STEP_TICKS ticks. After that the player stays
		// wherever move left them.
		if (pickupFrom != null && pickupStand != null && pickupTicks <= PICKUP_STEP_TICKS) {
			float k = pickupTicks / (float) PICKUP_STEP_TICKS;
			double eased = k * k * (3.0 - 2.0 * k); // smoothstep
			Vec3 wanted = pickupFrom.add(pickupStand.subtract(pickupFrom).scale(eased));
			// Move rather than teleport, so collisions still apply.
			Vec3 step = new Vec3(wanted.x - player.getX(), 0, wanted.z - player.getZ());
			// Sub-millimetre steps are skipped, so a player already at the wanted spot is not
			// moved.
			if (step.lengthSqr() > 1.0E-6) {
				player.move(MoverType.SELF, step);
			}
		}
	}

	/** Id of the entity the current or latest shot is framed on. */
	public static int subjectId() {
		return entityId;
	}

	static void stop() {
		Minecraft minecraft = Minecraft.getInstance();
		// The saved type is restored only if a shot was running, so calling stop when nothing is
		// running leaves the camera alone.
		if (shot != TutorialShot.OFF && saved != null) {
			minecraft.options.setCameraType(saved);
		}
		saved = null;
		shot = TutorialShot.OFF;
		from = null;
		last = null;
	}

	/** Whether a shot is running; ends it when the subject is gone or a pick-up ran past the failsafe. */
	public static boolean active() {
		if (shot == TutorialShot.OFF) {
			return false;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// This check stops the shot on its own, so every caller of active, including camera and
		// holdLook, can end a shot. The failsafe uses the wall clock, so a paused game still times
		// out.
		if (minecraft.level == null || minecraft.player == null || minecraft.level.getEntity(entityId) == null
				|| shot == TutorialShot.PICKUP
						&& System.currentTimeMillis() - pickupStartedMs > PICKUP_FAILSAFE_MS) {
			stop();
			return false;
		}
		return true;
	}

	/**
	 * Eased eye position + look point for the current frame, or null when no shot is running.
	 *
	 * <p>The first shot eases from the player's own view, later ones from wherever the previous shot had
	 * got to, over {@link #EASE} seconds.
	 */
	public static double @Nullable [] camera(float partial) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!active()) {
			return null;
		}
		// Not null here, because active has just checked the level, the player and this entity.
		Entity subject = minecraft.level.getEntity(entityId);
		Vec3 player = minecraft.player.getPosition(partial);
		Vec3 him = subject.getPosition(partial);

		// Frame on the subject's body yaw; the pick-up uses the held yaw instead.
		float bodyYaw = subject instanceof LivingEntity living
				? living.yBodyRot : subject.getYRot();
		if (shot == TutorialShot.PICKUP) {
			bodyYaw = heldYaw;
		}
		double[] target = frame(shot, player, him, minecraft.player.getEyeHeight(), bodyYaw);

		// A null from means the first shot since stop, so the ease starts from the player's own
		// eye and a point 6 blocks along their view.
		if (from == null) {
			Vec3 eye = minecraft.player.getEyePosition(partial);
			Vec3 look = eye.add(minecraft.player.getViewVector(partial).scale(6));
			from = new double[] { eye.x, eye.y, eye.z, look.x, look.y, look.z };
		}

		// Ease progress from real time, not game ticks: 0.4 s into a shot gives k = 0.4 / 0.8 =
		// 0.5, and smoothstep then gives e = 0.5. The clamp keeps the frame on the target once
		// EASE seconds have passed.
		float k = Mth.clamp((System.nanoTime() - shotAt) / 1_000_000_000f / EASE,
				0f, 1f);
		double e = k * k * (3.0 - 2.0 * k);
		double[] now = new double[6];
		for (int i = 0; i < 6; i++) {
			now[i] = from[i] + (target[i] - from[i]) * e;
		}
		// Kept so that a shot switched to mid-ease starts from this frame and does not jump.
		last = now;
		return now;
	}

	/**
	 * Where the eye sits and what it points at, for one shot, given both entities and the
	 * subject's facing.
	 *
	 * @param hisYaw the subject's yaw; for {@code PICKUP} the held yaw.
	 */
	static double[] frame(TutorialShot shot, Vec3 player, Vec3 him, double eyeHeight, float hisYaw) {
		// Horizontal direction from the player to the subject.
		Vec3 flat = new Vec3(him.x - player.x, 0, him.z - player.z);
		double length = flat.length();
		// When the two positions coincide, the direction falls back to -Z so the frame still has a
		// defined right vector.
		Vec3 toward = length < 0.001 ? new Vec3(0, 0, -1) : flat.scale(1 / length);
		// Horizontal perpendicular to toward. With toward = (0,0,-1) this gives right = (1,0,0).
		Vec3 right = new Vec3(-toward.z, 0, toward.x);

		Vec3 eye;
		Vec3 at;
		switch (shot) {
			case ARRIVAL -> {
				// Over the player's shoulder, looking at the subject's head.
				eye = player.add(toward.scale(-1.7)).add(right.scale(0.95))
						.add(0, eyeHeight + 0.25, 0);
				at = him.add(0, 1.35, 0);
			}
			case DIALOGUE -> {
				// Out to the side of the subject, looking back at them.
				eye = him.add(toward.scale(-3.0)).add(right.scale(2.8)).add(0, 1.55, 0);
				at = him.add(toward.scale(-0.6)).add(0, 1.4, 0);
			}
			case PICKUP -> {
				// From the side and a little ahead, looking at the hands.
				double yaw = Math.toRadians(hisYaw);
				// Unit facing for a Minecraft yaw: yaw 0 gives +Z and yaw 90 gives -X.
				Vec3 facing = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
				Vec3 side = new Vec3(-facing.z, 0, facing.x);
				eye = him.add(side.scale(2.5)).add(facing.scale(1.1)).add(0, 1.15, 0);
				at = him.add(facing.scale(0.55)).add(0, 0.75, 0);
			}
			case FALLEN -> {
				// From the side and a little ahead, looking low at the subject.
				double yaw = Math.toRadians(hisYaw);
				Vec3 facing = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
				Vec3 side = new Vec3(-facing.z, 0, facing.x);
				// The side away from the player.
				Vec3 away = side.dot(new Vec3(player.x - him.x, 0, player.z - him.z)) > 0 ? side.scale(-1) : side;
				eye = him.add(away.scale(2.6)).add(facing.scale(1.2)).add(0, 1.15, 0);
				at = him.add(0, 0.7, 0);
			}
			default -> {
				// Any other shot looks from the player's eye toward the subject's feet.
				eye = player.add(0, eyeHeight, 0);
				at = him;
			}
		}
		return new double[] { eye.x, eye.y, eye.z, at.x, at.y, at.z };
	}
}
