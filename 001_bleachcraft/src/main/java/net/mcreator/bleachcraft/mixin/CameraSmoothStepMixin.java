/*
 * Hooks Minecraft's Camera at three calls inside alignWithEntity and at the head and return of
 * update. During alignment it replaces the pivot, the detached distance and the first pull-back
 * move: Bawa and submarine riders get their own framing, other players get flight, step,
 * movement-effect and Hollow form offsets, and the back view gets a shoulder nudge. After update
 * returns, it tries the cinematic sources in a fixed priority order and lets the first one that
 * yields a pose overwrite position and rotation, then rebuilds the cull frustum. While the
 * Vollstandig, Senbonzakura or Visionary cutscene owns the camera, the riding and shoulder
 * adjustments are skipped.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.ShoulderCamera;
import net.mcreator.bleachcraft.client.cutscene.CutsceneHandoff;
import net.mcreator.bleachcraft.client.deathdealing.EnhancedHirenkyakuCamera;
import net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient;
import net.mcreator.bleachcraft.client.hollowform.HollowFormCamera;
import net.mcreator.bleachcraft.client.kido.KidoCinematicCamera;
import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.mount.BawaRidingCamera;
import net.mcreator.bleachcraft.client.mount.SubmarineRidingCamera;
import net.mcreator.bleachcraft.client.movement.FlashstepBlitzPresentation;
import net.mcreator.bleachcraft.client.movement.SmoothMovementClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts the camera pivot, distance and placement for riding, movement
 * effects and cinematic cameras.
 */
@Mixin(Camera.class)
public abstract class CameraSmoothStepMixin {
	/**
	 * The entity the camera follows; every alignment hook applies its rider logic only when this
	 * is a Player.
	 */
	@Shadow
	private Entity entity;

	@Shadow
	protected abstract void setPosition(Vec3 pos);

	@Shadow
	protected abstract void setRotation(float yaw, float pitch, float roll);

	@Shadow
	public abstract Vec3 position();

	@Shadow
	public abstract float getCameraEntityPartialTicks(DeltaTracker deltaTracker);

	@Shadow
	public abstract Quaternionf rotation();

	@Shadow
	protected abstract void move(float forwards, float up, float right);

	/**
	 * Mixin binds these two shadows to Camera's private methods, so their bodies here are never
	 * run.
	 */
	@Shadow
	private void prepareCullFrustum(Matrix4fc modelViewMatrix, Matrix4f projectionMatrixForCulling, Vec3 cameraPos) {
	}

	@Shadow
	private Matrix4f createProjectionMatrixForCulling() {
		return null;
	}

	/**
	 * One transition per Camera instance, holding the Bawa camera's extension across frames; it is
	 * cleared at the head of update whenever the Bawa view is inactive, and on reset().
	 */
	@Unique
	private final BawaRidingCamera.Transition bleachcraft$bawaCameraTransition = new BawaRidingCamera.Transition();

	/**
	 * Moves the camera pivot for Bawa and submarine riders, and applies the
	 * movement and Hollow form offsets otherwise, unless a cutscene owns the
	 * camera.
	 */
	@Redirect(method = "alignWithEntity(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"))
	private void bleachcraft$alignBawaRiderPivot(Camera camera, double x, double y, double z, float partialTick) {
		// Starts from the pivot vanilla computed, so non-players and the cutscene case below pass
		// it through unchanged.
		Vec3 targetPivot = new Vec3(x, y, z);
		if (!(entity instanceof Player rider)) {
			setPosition(targetPivot);
			return;
		}

		if (VollstandigCutsceneClient.cameraActive() || SenbonzakuraCutsceneClient.ownsCamera()
				|| VisionaryCutsceneClient.cameraActive()) {
			setPosition(targetPivot);
			return;
		}

		if (rider.getVehicle() instanceof BawaBawaEntity bawa) {
			targetPivot = BawaRidingCamera.riderPivot(targetPivot, rider.getPosition(partialTick),
					bawa.ownerRidingFeet(rider, partialTick));
		} else if (rider.getVehicle() instanceof SubmarineEntity submarine) {
			Minecraft minecraft = Minecraft.getInstance();
			// Takes the wider of the camera's current FOV and the option value, e.g. camera 60
			// with option 70 gives 70.
			double verticalFov = Math.max(camera.getFov(),
					minecraft.options.fov().get());
			// The height is floored at 1 so a zero-height window cannot divide by zero, e.g. width
			// 1920 and height 0 gives an aspect of 1920.
			double aspectRatio = (double) minecraft.getWindow().getWidth()
					/ Math.max(1, minecraft.getWindow().getHeight());
			// The submarine pivot is built from the seat and submarine pose rather than vanilla's
			// pivot; head yaw is interpolated between the previous and current values with
			// rotLerp, which wraps across ±180 degrees.
			targetPivot = SubmarineRidingCamera.riderPivot(submarine.seatWorldPosition(partialTick),
					rider.getVehicleAttachmentPoint(submarine), rider.getScale(), submarine.poseYaw(partialTick),
					submarine.visualPitch(partialTick), submarine.visualBank(partialTick),
					Mth.rotLerp(partialTick, rider.yHeadRotO, rider.yHeadRot),
					rider.getXRot(partialTick), verticalFov, aspectRatio);
		} else {
			// The offsets are added one after another, and HollowFormCamera.pivot runs last and
			// receives the accumulated pivot, so it sees all earlier offsets.
			targetPivot = targetPivot.add(PlayerFlightGeometry.eyeOffset(rider, partialTick));
			targetPivot = targetPivot.add(0.0D, SmoothMovementClient.getVisualStepYOffset(rider, partialTick), 0.0D);
			targetPivot = targetPivot.add(FlashstepBlitzPresentation.offset(rider, partialTick));
			targetPivot = targetPivot.add(EnhancedHirenkyakuCamera.offset(rider, partialTick));
			targetPivot = HollowFormCamera.pivot(rider, targetPivot);
		}

		setPosition(targetPivot);
	}

	/**
	 * Gives Bawa riders the player's own detached distance and scale instead of
	 * the mount's, then lets the submarine camera adjust the result.
	 */
	@Redirect(method = "alignWithEntity(F)V", at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/client/ClientHooks;getDetachedCameraDistance(Lnet/minecraft/client/Camera;ZFFFF)F"))
	private float bleachcraft$defaultBawaCameraDistance(Camera camera, boolean detached, float pitchScale, float nativeDistance, float detachedDistance, float pitchInput) {
		// For a Bawa rider outside the three cutscenes, the native distance and pitch scale are
		// passed in place of the detached values, so the hook gets the same value for both pairs.
		if (entity instanceof Player rider && rider.getVehicle() instanceof BawaBawaEntity
				&& !VollstandigCutsceneClient.cameraActive() && !SenbonzakuraCutsceneClient.ownsCamera()
				&& !VisionaryCutsceneClient.cameraActive()) {
			detachedDistance = nativeDistance;
			pitchInput = pitchScale;
		}
		float distance = ClientHooks.getDetachedCameraDistance(camera, detached, pitchScale, nativeDistance, detachedDistance, pitchInput);
		// The submarine flag uses the same cutscene exclusions; the hook's distance is then handed
		// to the submarine camera together with whether the view is first-person.
		boolean submarine = entity instanceof Player rider && rider.getVehicle() instanceof SubmarineEntity
				&& !VollstandigCutsceneClient.cameraActive() && !SenbonzakuraCutsceneClient.ownsCamera()
				&& !VisionaryCutsceneClient.cameraActive();
		return SubmarineRidingCamera.distance(distance, submarine,
				Minecraft.getInstance().options.getCameraType().isFirstPerson());
	}

	/**
	 * Places the camera along the Bawa riding transition while it is extended;
	 * otherwise performs vanilla's move followed by the shoulder offsets.
	 */
	@Redirect(method = "alignWithEntity(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;move(FFF)V", ordinal = 0))
	private void bleachcraft$offsetBawaRidingCamera(Camera camera, float forwards, float up, float right, float partialTick) {
		// Both shoulder records are zeroed at the start of every call, so the Bawa path and any
		// view other than the back view leave zero recorded.
		ShoulderCamera.recordApplied(0.0F);
		ShoulderCamera.recordLift(0.0F);
		if (entity instanceof Player rider && rider.getVehicle() instanceof BawaBawaEntity bawa
				&& !VollstandigCutsceneClient.cameraActive() && !SenbonzakuraCutsceneClient.ownsCamera()
				&& !VisionaryCutsceneClient.cameraActive()) {
			// Time is passed in ticks plus the partial tick, e.g. tickCount 100 and partialTick
			// 0.25 give 100.25.
			float distance = bleachcraft$bawaCameraTransition.extension(rider.level(), rider, bawa,
					bawa.riderControlSession(), Minecraft.getInstance().options.getCameraType(),
					(double) rider.tickCount + partialTick);
			// A positive extension means the transition is out: the Bawa placement replaces
			// vanilla's move, forwards is negated before it is passed, and the shoulder nudge is
			// skipped.
			if (distance > 0.0F) {
				setPosition(BawaRidingCamera.position(rider.level(), rider, position(), rotation(),
						-forwards, distance, bleachcraft$bawaCameraTransition));
				return;
			}
		}
		move(forwards, up, right);
		// The shoulder nudge is a third-person framing adjustment, so it
		// applies only in the back view, after vanilla's pull-back move, and is
		// skipped while one of these cutscenes owns the camera.
		if (Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_BACK
				&& !VollstandigCutsceneClient.cameraActive() && !SenbonzakuraCutsceneClient.ownsCamera()
				&& !VisionaryCutsceneClient.cameraActive()) {
			// The shift is measured from the position after vanilla's pull-back, and it is
			// recorded even when it is zero.
			float shift = ShoulderCamera.shift(entity, position(), camera.leftVector());
			if (shift != 0.0F) {
				move(0.0F, 0.0F, shift);
			}
			ShoulderCamera.recordApplied(shift);
			float lift = ShoulderCamera.lift(entity, position());
			if (lift != 0.0F) {
				move(0.0F, lift, 0.0F);
			}
			ShoulderCamera.recordLift(lift);
		}
	}

	/**
	 * At the start of each update the transition is cleared unless the camera follows a Bawa rider
	 * in a third-person view outside the three cutscenes, so every new ride starts from a fresh
	 * transition.
	 */
	@Inject(method = "update(Lnet/minecraft/client/DeltaTracker;)V", at = @At("HEAD"))
	private void bleachcraft$resetInactiveBawaCamera(DeltaTracker deltaTracker, CallbackInfo info) {
		if (!(entity instanceof Player rider) || !(rider.getVehicle() instanceof BawaBawaEntity)
				|| Minecraft.getInstance().options.getCameraType().isFirstPerson()
				|| VollstandigCutsceneClient.cameraActive() || SenbonzakuraCutsceneClient.ownsCamera()
				|| VisionaryCutsceneClient.cameraActive()) {
			bleachcraft$bawaCameraTransition.reset();
		}
	}

	@Inject(method = "reset()V", at = @At("HEAD"))
	private void bleachcraft$resetBawaCamera(CallbackInfo info) {
		bleachcraft$bawaCameraTransition.reset();
	}

	/**
	 * Applies the active cinematic camera, if any, after Minecraft's own
	 * camera update has completed.
	 */
	@Inject(method = "update(Lnet/minecraft/client/DeltaTracker;)V", at = @At("RETURN"))
	private void bleachcraft$applyCinematicCamera(DeltaTracker deltaTracker, CallbackInfo info) {
		// Cutscene shots go through CutsceneHandoff.in(id, target, ...), which
		// eases from the live camera into the shot.
		double[] vollstandig = VollstandigCutsceneClient.cameraActive() && entity != null
				? VollstandigCutsceneClient.camera(getCameraEntityPartialTicks(deltaTracker))
				: null;
		// Sources are tried in order (Vollstandig, Hasshein, Visionary, tutorial, Maiden, Kidō,
		// Senbonzakura, then the exit glide) and the first non-null pose wins and returns.
		if (vollstandig != null) {
			bleachcraft$setCutsceneCamera("vollstandig", vollstandig);
			return;
		}
		// Unlike Vollstandig, Hasshein also receives the live camera position and rotation.
		double[] hasshein = HassheinCutsceneClient.cameraActive() && entity != null
				? HassheinCutsceneClient.camera(getCameraEntityPartialTicks(deltaTracker),
						position(), ((Camera) (Object) this).yRot(), ((Camera) (Object) this).xRot())
				: null;
		if (hasshein != null) {
			bleachcraft$setCutsceneCamera("hasshein", hasshein);
			return;
		}
		double[] visionary = VisionaryCutsceneClient.cameraActive() && entity != null
				? VisionaryCutsceneClient.camera(getCameraEntityPartialTicks(deltaTracker)) : null;
		if (visionary != null) {
			bleachcraft$setCutsceneCamera("visionary", visionary);
			return;
		}
		// A tutorial cutscene owns the camera the same way.
		double[] tutorial = TutorialCameraClient.active() && entity != null
				? TutorialCameraClient.camera(getCameraEntityPartialTicks(deltaTracker)) : null;
		if (tutorial != null) {
			bleachcraft$setCutsceneCamera("tutorial", tutorial);
			return;
		}
		// The Maiden camera owns the camera the same way.
		double[] maiden = MaidenCameraClient.active() && entity != null
				? MaidenCameraClient.camera(getCameraEntityPartialTicks(deltaTracker)) : null;
		if (maiden != null) {
			bleachcraft$setCutsceneCamera("maiden", maiden);
			return;
		}
		// A Kidō cast's camera is applied directly, without the glide-in
		// handoff, and clears any pending handoff.
		if (KidoCinematicCamera.active() && entity != null
				&& !SenbonzakuraCutsceneClient.ownsCamera()) {
			Camera self = (Camera) (Object) this;
			double[] kido = KidoCinematicCamera.camera(getCameraEntityPartialTicks(deltaTracker),
					position(), self.yRot(), self.xRot());
			if (kido != null) {
				CutsceneHandoff.clear();
				setPosition(new Vec3(kido[0], kido[1], kido[2]));
				// Pitch is clamped to ±89 degrees, e.g. 95 becomes 89, keeping the view short of
				// straight up or down.
				setRotation((float) kido[3], Mth.clamp((float) kido[4], -89.0F, 89.0F), 0.0F);
				bleachcraft$refreshCulling();
				return;
			}
		}
		if (SenbonzakuraCutsceneClient.ownsCamera() && entity != null) {
			float partialTick = getCameraEntityPartialTicks(deltaTracker);
			double[] shot = SenbonzakuraCutsceneClient.camera(partialTick);
			if (shot != null) {
				bleachcraft$setCutsceneCamera("senbonzakura", shot);
				return;
			}
			// After the shot, Senbonzakura eases back to the live camera
			// instead of snapping to it.
			Camera self = (Camera) (Object) this;
			double[] back = SenbonzakuraCutsceneClient.handBack(partialTick, position(),
					self.yRot(), self.xRot());
			if (back != null) {
				CutsceneHandoff.clear();
				setPosition(new Vec3(back[0], back[1], back[2]));
				setRotation((float) back[3], Mth.clamp((float) back[4], -89.0F, 89.0F), 0.0F);
				bleachcraft$refreshCulling();
				return;
			}
		}
		// Post-cutscene exit: while a handoff glide is settling, apply it.
		if (entity != null) {
			Camera self = (Camera) (Object) this;
			double[] out = CutsceneHandoff.out(entity, getCameraEntityPartialTicks(deltaTracker),
					position(), self.yRot(), self.xRot());
			if (out != null) {
				setPosition(new Vec3(out[0], out[1], out[2]));
				setRotation((float) out[3], Mth.clamp((float) out[4], -89.0F, 89.0F), 0.0F);
				bleachcraft$refreshCulling();
			}
		} else {
			// With no followed entity, any pending handoff is dropped instead of being applied.
			CutsceneHandoff.clear();
		}
	}

	/** Eases the player's free camera into the cutscene's live shot, then hands over. */
	@Unique
	private void bleachcraft$setCutsceneCamera(String cutsceneId, double[] shot) {
		// The shot holds the camera position at indices 0–2 and the look target at 3–5; yaw and
		// pitch are derived from their difference. For example, a target offset of (1, 0, 1) gives
		// yaw atan2(-1, 1) = -45° and pitch 0, and a target 1 above at horizontal distance 1 gives
		// pitch -45°, which is looking up.
		double deltaX = shot[3] - shot[0];
		double heightDelta = shot[4] - shot[1];
		double deltaZ = shot[5] - shot[2];
		double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		Camera self = (Camera) (Object) this;
		// The handoff returns a pose laid out as x, y, z, yaw, pitch, which is eased from the live
		// camera into the shot.
		double[] pose = CutsceneHandoff.in(cutsceneId, new double[] { shot[0], shot[1], shot[2],
						Math.toDegrees(Math.atan2(-deltaX, deltaZ)),
						Math.toDegrees(Math.atan2(-heightDelta, horizontalDistance)) },
				position(), self.yRot(), self.xRot());
		setPosition(new Vec3(pose[0], pose[1], pose[2]));
		setRotation((float) pose[3], Mth.clamp((float) pose[4], -89.0F, 89.0F), 0.0F);
		bleachcraft$refreshCulling();
	}

	/** Prevents level chunks from being culled by the stale free-camera frustum. */
	@Unique
	private void bleachcraft$refreshCulling() {
		// The frustum is rebuilt from the replaced rotation and position, because the pose was
		// overwritten after update had already prepared culling.
		Camera self = (Camera) (Object) this;
		prepareCullFrustum(self.getViewRotationMatrix(new Matrix4f()),
				createProjectionMatrixForCulling(), position());
	}
}
