package net.mcreator.bleachcraft.client;

import net.mcreator.bleachcraft.client.lockon.LockOnClientState;
import net.mcreator.bleachcraft.combat.ShoulderAimMath;
import net.mcreator.bleachcraft.network.ShoulderAimPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Aims along the shifted third-person shoulder camera instead of the player's own view.
 *
 * The aim is active only for the local player viewing through their own camera in third person BACK, with a
 * nonzero shoulder shift or lift, while not locked on and not riding. The target is where the camera's forward
 * ray hits a block or entity; the resulting rotation and aim point are synced to the server.
 */
public final class ShoulderAim {
	/** How far the block ray reaches. */
	private static final double BLOCK_RANGE = 256.0;
	/** How far the entity search reaches at most. */
	private static final double ENTITY_RANGE = 64.0;
	/** Resend the aim point at least this often even when it barely moves. */
	private static final int HEARTBEAT_TICKS = 10;

	/**
	 * serverRotation memo: one direction ray per player tick, whatever the number of callers.
	 */
	private static int cachedTick = Integer.MIN_VALUE;
	private static float @Nullable [] cachedRotation;
	/* Cached look target, recomputed only when the tick or the partial tick changes. */
	private static int lookTick = Integer.MIN_VALUE;
	/**
	 * NaN never equals itself, so the first call to look always computes a target.
	 */
	private static float lookPartial = Float.NaN;
	private static @Nullable Vec3 lookTarget;

	/**
	 * The last point sent to the server; null whenever the aim is off.
	 */
	private static @Nullable Vec3 sentPoint;
	private static boolean sentActive;
	private static int sentTick;

	private ShoulderAim() {
	}

	/** Whether the shoulder aim applies to this entity: only the local player seen through their own shifted third-person back camera. */
	public static boolean active(@Nullable Entity entity) {
		var mc = Minecraft.getInstance();
		if (!(entity instanceof LocalPlayer player) || player != mc.player || mc.getCameraEntity() != player)
			return false;
		if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK)
			return false;
		// Checks the shift and lift recorded for the last frame, not the configured steps, so a
		// fully blocked shoulder counts as inactive.
		if (ShoulderCamera.appliedShift() == 0 && ShoulderCamera.appliedLift() == 0)
			return false; // nothing to redirect: skip the ray at default
		// Lock-on and riding keep control of aiming, so the shoulder aim stays out of the way.
		if (LockOnClientState.isLocked() || player.isPassenger())
			return false;
		var camera = mc.gameRenderer.mainCamera();
		return camera.isInitialized() && camera.entity() == player;
	}

	/** The world point the camera's forward ray lands on, or null when not active or the point is too close or too far off forward. */
	public static @Nullable Vec3 target(Entity entity, float partialTicks) {
		if (!active(entity))
			return null;
		var camera = Minecraft.getInstance().gameRenderer.mainCamera();
		var look = camera.forwardVector();
		/* Normalize in double precision. */
		var forward = new Vec3(look.x(), look.y(), look.z());
		if (forward.lengthSqr() < 1.0e-6)
			return null;
		forward = forward.normalize();
		var eye = entity.getEyePosition(partialTicks);
		// The ray starts where ShoulderAimMath.rayStart puts it, from the camera, forward and eye,
		// not at the camera itself, so the block clip and the entity search use that start.
		var start = ShoulderAimMath.rayStart(camera.position(), forward, eye);
		var end = start.add(forward.scale(BLOCK_RANGE));
		var blocks = entity.level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
		var target = blocks.getType() == HitResult.Type.MISS ? end : blocks.getLocation();
		// Stop the entity search at the block hit, capped at ENTITY_RANGE.
		double reach = Math.min(target.distanceTo(start), ENTITY_RANGE);
		var entityEnd = start.add(forward.scale(reach));
		// The search box is the segment bounds inflated by 1 so that entities with wide boxes are
		// caught; the shooter and anything sharing its vehicle are excluded.
		var hit = ProjectileUtil.getEntityHitResult(entity, start, entityEnd, new AABB(start, entityEnd).inflate(1), e -> EntitySelector.CAN_BE_PICKED.test(e) && e != entity && !entity.isPassengerOfSameVehicle(e), reach * reach);
		if (hit != null)
			target = hit.getLocation();
		// Ignore targets within 1.5 blocks of the eye.
		var toTarget = target.subtract(eye);
		// 2.25 is 1.5 squared.
		if (toTarget.lengthSqr() < 2.25)
			return null;
		// Ignore targets more than 60° off the camera's forward direction.
		if (toTarget.normalize().dot(forward) < 0.5)
			return null;
		return target;
	}

	/** The unit direction from the eye to the target point, or null when there is no target. */
	public static @Nullable Vec3 direction(Entity entity, float partialTicks) {
		var point = target(entity, partialTicks);
		return point == null ? null : point.subtract(entity.getEyePosition(partialTicks)).normalize();
	}

	/**
	 * The direction from the eye toward the shoulder-aim target; falls back to the view vector whenever no
	 * shoulder aim is active or there is no target.
	 */
	public static Vec3 look(Entity entity, float partialTicks) {
		if (entity instanceof LocalPlayer player && active(player)) {
			// Several calls in one frame share one set of rays; a new tick or partial tick
			// recomputes the target.
			if (lookTick != player.tickCount || lookPartial != partialTicks) {
				lookTick = player.tickCount;
				lookPartial = partialTicks;
				lookTarget = target(player, partialTicks);
			}
			if (lookTarget != null) {
				var to = lookTarget.subtract(player.getEyePosition(partialTicks));
				// A target sitting on the eye has no direction, so the view vector is used
				// instead.
				if (to.lengthSqr() > 1.0e-6)
					return to.normalize();
			}
		}
		return entity.getViewVector(partialTicks);
	}

	/**
	 * The yaw and pitch toward the aim point to report to the server, or null when not aiming. Memoized per tick.
	 */
	public static float @Nullable [] serverRotation(LocalPlayer player) {
		if (cachedTick == player.tickCount)
			return cachedRotation;
		cachedTick = player.tickCount;
		// Partial tick 1.0 takes the end-of-tick position that the server sees.
		var dir = direction(player, 1.0f);
		if (dir == null) {
			cachedRotation = null;
			return null;
		}
		var angles = ShoulderAimMath.rotation(dir);
		// Keep the yaw continuous with the player's current yaw rather than wrapping it.
		cachedRotation = new float[] {player.getYRot() + Mth.wrapDegrees(angles[0] - player.getYRot()), angles[1]};
		return cachedRotation;
	}

	/** The aim yaw, or the player's own yaw when not aiming. */
	public static float serverYRot(LocalPlayer player) {
		var r = serverRotation(player);
		return r == null ? player.getYRot() : r[0];
	}

	/** The aim pitch, or the player's own pitch when not aiming. */
	public static float serverXRot(LocalPlayer player) {
		var r = serverRotation(player);
		return r == null ? player.getXRot() : r[1];
	}

	/** Sends the aim point to the server when it changes, on the heartbeat, and once when the aim ends. */
	public static void sync(LocalPlayer player) {
		if (player.connection == null)
			return;
		// Tying the point to serverRotation means the rotation and the sent point turn off
		// together.
		var point = serverRotation(player) == null ? null : target(player, 1.0f);
		if (point == null) {
			if (sentActive) {
				// Only one inactive packet is sent per aim session; later ticks with no aim send
				// nothing.
				ClientPacketDistributor.sendToServer(new ShoulderAimPayload(false, Vec3.ZERO), new CustomPacketPayload[0]);
				sentActive = false;
				sentPoint = null;
			}
			return;
		}
		int since = player.tickCount - sentTick;
		// A negative since, from tickCount going back (for example on respawn), forces a resend.
		if (sentActive && since >= 0 && !ShoulderAimMath.shouldResend(sentPoint, point, player.getEyePosition(1.0f), since, HEARTBEAT_TICKS))
			return;
		ClientPacketDistributor.sendToServer(new ShoulderAimPayload(true, point), new CustomPacketPayload[0]);
		sentActive = true;
		sentPoint = point;
		sentTick = player.tickCount;
	}
}
