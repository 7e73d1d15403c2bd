/*
 * Decides how far to turn the player model and whether to re-pivot its root bone about the hip for
 * katana, shikai, kendo, bow-aim and sheathe poses. capture fills state.katanaModelPose from the
 * active action or stance, and Facing.apply can carry an aim heading on into katana idle or gait.
 * shareModelYaw adds the model yaw and a clamped head compensation to the avatar render state, and
 * apply rewrites the root and item bone snapshots. Authored yaw comes from a lazily loaded, cached
 * one-bone animation library built from a metadata resource, which clear drops. beginExtraction
 * resets the stored amounts that shareModelYaw diffs against.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Optional;

import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuClips;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Retargets the root bone of katana clips around the authored hip pivot. The
 * authored root yaw of each clip is sampled from a yaw-only copy of its root
 * rotation curve, baked at runtime from the metadata resource.
 */
final class KatanaModelPose {
	/**
	 * Locates the metadata JSON read by library(), and also names the baked yaw clips and sampling
	 * model.
	 */
	static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft",
			"katana_model_yaw.json");
	/**
	 * The model yaw that shareModelYaw last added to bodyRot, kept so a later call adds only the
	 * difference.
	 */
	private static final ContextKey<Float> APPLIED_MODEL_YAW = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "katana_applied_model_yaw"));
	/**
	 * The head compensation last subtracted from yRot, kept so shareModelYaw can recover the
	 * uncompensated head yaw.
	 */
	private static final ContextKey<Float> APPLIED_HEAD_COMPENSATION = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "katana_applied_head_compensation"));
	/**
	 * No hip pivot, no yaw and not aim-facing, so retarget returns the root pose untouched.
	 */
	static final Frame NONE = new Frame(false, 0.0F, 0.0F, Vec3.ZERO, false);
	/**
	 * Built by library() on first use and dropped by clear(); null means the next library() call
	 * reloads the resource.
	 */
	private static KatanaModelPose cached;

	/**
	 * Per-frame model turn. Aim-facing frames turn the model toward the look
	 * direction instead of following the authored yaw.
	 */
	record Frame(boolean hipPivot, float authoredYawDegrees, float modelYawDegrees, Vec3 pivot,
			boolean aimFacing) {
	}

	/**
	 * Keeps the aim heading after an aim-facing clip ends and eases it toward
	 * the body while the katana idle or gait owns the pose. Any other pose
	 * owner resets it.
	 */
	static final class Facing {
		/**
		 * True while a heading from an earlier aim-facing frame may still be eased; cleared after
		 * a time gap or when another pose owns the body.
		 */
		private boolean retained;
		/**
		 * World heading in degrees, stored as body yaw plus model yaw so later body turns do not
		 * move it.
		 */
		private float heading;
		/**
		 * NaN until the first call, so the first elapsed time is not finite and nothing is
		 * retained.
		 */
		private double lastTime = Double.NaN;

		void apply(HumanoidPlayerGeoRenderState state) {
			Frame frame = state.katanaModelPose;
			double elapsed = state.animationGameTime - lastTime;
			// A first call, a clock running backward or a gap over ten ticks drops the retained
			// heading instead of easing across it.
			if (!Double.isFinite(elapsed) || elapsed < 0.0 || elapsed > 10.0) retained = false;
			lastTime = state.animationGameTime;
			if (frame.aimFacing()) {
				// Aim-facing frames only refresh the heading and are left as captured.
				heading = state.bodyRot + frame.modelYawDegrees();
				retained = true;
				return;
			}
			HumanoidWeaponAnimations.Input input = state.weaponInput();
			boolean idleOrGait = frame.hipPivot() && input.action() == null
					&& input.family() == HumanoidWeaponAnimations.Family.KATANA
					&& HumanoidWeaponAnimations.ownsWeaponStance(input)
					&& state.guardInput == null && state.phoneAction == null
					&& !WeaponSheathePose.ownsPose(state);
			if (!idleOrGait) {
				retained = false;
				return;
			}
			// Without a retained heading the captured frame is kept unchanged.
			if (!retained) return;
			float target = heading;
			if (state.locomotionInput().moving()) {
				target = state.bodyRot;
			} else {
				// Standing still, the heading only follows the head past the
				// head turn limit.
				float headDifference = Mth.wrapDegrees(state.bodyRot + state.yRot - heading);
				// Only the part beyond the limit moves the target: with heading 0 and body plus
				// head yaw at 100, the difference of 100 clamps to 75, so the target becomes 25.
				target += headDifference - Mth.clamp(headDifference, -HEAD_TURN_LIMIT, HEAD_TURN_LIMIT);
			}
			// Exponential ease with a three-tick time constant: one elapsed tick moves about 28%
			// of the way, three ticks about 63%.
			float weight = (float)(1.0 - Math.exp(-Math.max(0.0, elapsed) / 3.0));
			// Wrapping takes the short way round, so a heading of 170 easing toward -170 passes
			// through 180 rather than 0.
			heading += Mth.wrapDegrees(target - heading) * weight;
			// The rebuilt frame is aim-facing, so shareModelYaw applies head compensation, and its
			// model yaw is the heading relative to the current body.
			state.katanaModelPose = new Frame(true, frame.authoredYawDegrees(),
					Mth.wrapDegrees(heading - state.bodyRot), frame.pivot(), true);
		}
	}

	/**
	 * Yaw-only copies of each metadata clip, keyed by clip name, each rotating a single biped
	 * bone.
	 */
	private final BakedAnimations animations;
	/**
	 * One biped bone at an origin pivot; yaw() takes a fresh snapshot of it for the processor to
	 * write into.
	 */
	private final GeoBone sampleRoot;
	/**
	 * Hip pivot in the same negated-x convention retarget uses for root translation.
	 */
	private final Vec3 authoredPivot;
	/**
	 * Largest head yaw, in degrees relative to the model, before Facing moves the heading or
	 * shareModelYaw compensates the head.
	 */
	static final float HEAD_TURN_LIMIT = 75.0F;

	KatanaModelPose(JsonObject metadata) {
		JsonArray pivot = metadata.getAsJsonArray("authored_root_pivot");
		// x is negated to match the negated x that retarget works in, so pivot and translation
		// share one axis convention.
		authoredPivot = new Vec3(-pivot.get(0).getAsDouble(), pivot.get(1).getAsDouble(),
				pivot.get(2).getAsDouble());
		// Rebuilds a minimal GeckoLib animation document in which each metadata clip keeps only
		// its length and rotation channel, placed on a bone named biped.
		JsonObject document = new JsonObject();
		document.addProperty("format_version", "1.8.0");
		JsonObject clips = new JsonObject();
		metadata.getAsJsonObject("clips").entrySet().forEach(entry -> {
			JsonObject source = entry.getValue().getAsJsonObject();
			JsonObject clip = new JsonObject();
			clip.add("animation_length", source.get("animation_length"));
			JsonObject root = new JsonObject();
			root.add("rotation", source.get("rotation"));
			JsonObject bones = new JsonObject();
			bones.add("biped", root);
			clip.add("bones", bones);
			clips.add(entry.getKey(), clip);
		});
		document.add("animations", clips);
		GeckoLibGsonLoader loader = new GeckoLibGsonLoader();
		animations = loader.bakeGeckoLibAnimationsFile(RESOURCE, document,
				MathParser.createWithDeduplication());
		// A one-bone geometry with its pivot at the origin is enough to receive the sampled
		// rotation.
		JsonObject model = JsonParser.parseString("""
				{"format_version":"1.12.0","minecraft:geometry":[{
				  "description":{"identifier":"geometry.katana_yaw","texture_width":16,"texture_height":16},
				  "bones":[{"name":"biped","pivot":[0,0,0]}]}]}
				""").getAsJsonObject();
		sampleRoot = loader.bakeGeckoLibModelFile(RESOURCE, model).getBone("biped").orElseThrow();
	}

	static void capture(HumanoidPlayerGeoRenderState state, boolean frozen) {
		// Reset first so every early return leaves NONE and no held kendo facing.
		state.katanaModelPose = NONE;
		state.kendoFacingHeld = false;
		// Frozen, mounted and flight poses get no model turn.
		if (frozen || BawaRiderPose.mounted(state) || SubmarineRiderPose.mounted(state)
				|| PlayerFlightLocomotion.ownsPose(state)) return;
		HumanoidWeaponAnimations.Input input = state.weaponInput();
		if (WeaponSheathePose.ownsPose(state)) {
			// With zero yaw and zero pivot, retarget leaves the root as it is, but the hip pivot
			// still lets apply retarget the items.
			state.katanaModelPose = new Frame(true, 0.0F, 0.0F, Vec3.ZERO, false);
			return;
		}
		if (QuincyBowAim.active(state)) {
			// Bow aiming turns the model toward the look direction without hip pivoting.
			state.katanaModelPose = new Frame(false, 0.0F, aimYaw(state.yRot), Vec3.ZERO, true);
			return;
		}
		if (input.action() != null) {
			String name = input.action().name();
			// Clips outside the authored set keep NONE.
			if (!authoredKatanaClip(name)) return;
			KatanaModelPose library = library();
			// Ticks since the action started, floored at zero, scaled by speed and divided by 20
			// ticks per second: 30 ticks at speed 1 gives 1.5 seconds.
			double seconds = Math.max(0.0, state.animationGameTime - input.action().startTick())
					* input.action().speed() / 20.0;
			boolean aimFacing = usesShikaiRig(name);
			// Shikai-rig clips skip sampling, leaving authored yaw at zero while the model faces
			// the look direction.
			float authoredYaw = aimFacing ? 0.0F : library.yaw(name, seconds, state);
			float modelYaw = aimFacing ? aimYaw(state.yRot) : authoredYaw;
			state.kendoFacingHeld = aimFacing && HumanoidWeaponAnimations.isKendoAction(name)
					&& Float.isFinite(state.kendoFacingYaw);
			// A finite stored kendo facing overrides the look direction, expressed as yaw relative
			// to the current body.
			if (state.kendoFacingHeld) modelYaw = Mth.wrapDegrees(state.kendoFacingYaw - state.bodyRot);
			state.katanaModelPose = new Frame(true, authoredYaw, modelYaw, library.authoredPivot, aimFacing);
		} else if (usesKatanaMovementCoordinates(input, state.locomotionInput(), state.isPassenger)) {
			// A katana stance without an action still pivots about the hip, with no yaw.
			state.katanaModelPose = new Frame(true, 0.0F, 0.0F, library().authoredPivot, false);
		}
	}

	static boolean usesKatanaMovementCoordinates(HumanoidWeaponAnimations.Input weapons,
			DefaultHumanoidLocomotion.Input movement, boolean renderPassenger) {
		// Missing input, another weapon family, no stance ownership, death, riding or aquatic
		// swimming each rule out katana movement coordinates.
		if (weapons == null || movement == null
				|| weapons.family() != HumanoidWeaponAnimations.Family.KATANA
				|| !HumanoidWeaponAnimations.ownsWeaponStance(weapons)
				|| (!movement.alive() || movement.passenger() || renderPassenger
				|| movement.aquaticSwimming())) return false;
		// Otherwise any enhanced movement mode qualifies, and with none the player must be
		// grounded.
		return DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState())
				!= DefaultHumanoidLocomotion.Mode.NONE || movement.grounded();
	}

	static float aimYaw(float relativeHeadYaw) {
		// Wraps into [-180, 180); a relative head yaw of 200 becomes -160.
		return Mth.wrapDegrees(relativeHeadYaw);
	}

	static boolean authoredKatanaClip(String name) {
		// Because && binds tighter than ||, katana_idle_run is excluded only within the katana_
		// branch, while the variant and preview exclusions apply to every branch.
		return name != null
				&& (name.startsWith("shikai_combo_") || name.startsWith("shikai_locomotion_")
				|| HumanoidWeaponAnimations.isKendoAction(name)
				|| name.startsWith("katana_") && !name.equals("katana_idle_run")
				|| name.startsWith("zangetsu_") && "bankai".equals(zangetsuForm(name))
				|| name.startsWith("yume_staggered"))
				&& !name.contains("variant") && !name.endsWith("preview");
	}

	private static String zangetsuForm(String name) {
		ZangetsuClips.Clip clip = ZangetsuClips.get(name);
		// An unknown clip yields an empty form, which never matches bankai.
		return clip == null ? "" : clip.form();
	}

	static boolean usesShikaiRig(String name) {
		return name != null && (name.startsWith("shikai_") || HumanoidWeaponAnimations.isKendoAction(name));
	}

	float yaw(String name, double seconds, GeoRenderState state) {
		// Clips absent from the metadata contribute no yaw.
		Animation animation = animations.getAnimation(name);
		if (animation == null) return 0.0F;
		// Clamped so sampling before the start or past the end holds the first or last value.
		double time = Math.clamp(seconds, 0.0, animation.length());
		BoneSnapshot root = BoneSnapshot.create(sampleRoot);
		AnimationPoint point = AnimationPoint.createFor(animation, null, animation.loopType(), time);
		// Only biped resolves, to the fresh snapshot, so the processor writes the sampled rotation
		// there.
		AnimationProcessor.createBoneSnapshots(
				new ControllerState(point, null, -1.0, 0, false, null, state, new Reference2DoubleOpenHashMap<>()),
				bone -> "biped".equals(bone) ? Optional.of(root) : Optional.empty());
		// Negated into the model-turn sign used by Frame; retarget turns this back into a Y
		// rotation by minus the sampled root angle.
		return (float) -Math.toDegrees(root.getRotY());
	}

	static void beginExtraction(AvatarRenderState state) {
		// Zeroes the stored amounts, so the first shareModelYaw call of an extraction applies the
		// full yaw and compensation.
		state.setRenderData(APPLIED_MODEL_YAW, 0.0F);
		state.setRenderData(APPLIED_HEAD_COMPENSATION, 0.0F);
	}

	/**
	 * Applies only the change since the previous call, so repeated calls
	 * during one extraction do not stack the model yaw or head compensation.
	 */
	static void shareModelYaw(AvatarRenderState owner, HumanoidPlayerGeoRenderState state) {
		float previous = owner.getRenderDataOrDefault(APPLIED_MODEL_YAW, 0.0F);
		float previousHeadCompensation = owner.getRenderDataOrDefault(APPLIED_HEAD_COMPENSATION, 0.0F);
		Frame frame = state.katanaModelPose;
		float yaw = frame.modelYawDegrees();
		float headCompensation = 0.0F;
		if (frame.aimFacing()) {
			float limit = state.kendoFacingHeld ? 0.0F : HEAD_TURN_LIMIT;
			// Adding back the previous compensation recovers the head yaw from before this method
			// last changed it.
			float look = owner.yRot + previousHeadCompensation;
			// yRot ends at the look direction relative to the model yaw, clamped: look 100, model
			// yaw 0 and limit 75 give compensation 25 and a final yRot of 75. With a held kendo
			// facing the limit is 0, so the head ends straight ahead of the model.
			headCompensation = look - Mth.clamp(Mth.wrapDegrees(look - yaw), -limit, limit);
			if (state.kendoFacingHeld && Float.isFinite(state.kendoFacingPitch)) owner.xRot = state.kendoFacingPitch;
		}
		// Only the change is added: a first call with yaw 30 adds 30, and a repeat call adds 0.
		owner.bodyRot += yaw - previous;
		owner.yRot += previousHeadCompensation - headCompensation;
		owner.setRenderData(APPLIED_MODEL_YAW, yaw);
		owner.setRenderData(APPLIED_HEAD_COMPENSATION, headCompensation);
	}

	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
		ZanpakutoLocomotionPose.apply(state, snapshots);
		Frame frame = state.katanaModelPose;
		if (!frame.hipPivot()) {
			// Without a hip pivot, only the right item of a clock-synced katana clip is
			// retargeted.
			if (retargetsHeldNpcItem(state.weaponInput(), state.guardInput != null))
				snapshots.ifPresent("rightItem", ZanpakutoItemAttachmentPose::retarget);
			return;
		}
		if (shouldRetargetItem(frame, state.weaponInput(), state.guardInput != null)) {
			snapshots.ifPresent("rightItem", ZanpakutoItemAttachmentPose::retarget);
			snapshots.ifPresent("leftItem", item -> ZanpakutoItemAttachmentPose.retarget(item, true));
		}
		snapshots.ifPresent("biped", root -> {
			// The root's rotation and translation are replaced by the retargeted pose.
			RootPose pose = retarget(new RootPose(root.getRotX(), root.getRotY(), root.getRotZ(),
					root.getTranslateX(), root.getTranslateY(), root.getTranslateZ()), frame);
			root.setRotation(pose.xRot(), pose.yRot(), pose.zRot())
					.setTranslation(pose.x(), pose.y(), pose.z());
		});
	}

	static boolean shouldRetargetItem(Frame frame, HumanoidWeaponAnimations.Input input,
			boolean guarded) {
		// A guard or missing input suppresses item retargeting even on hip-pivot frames.
		if (!frame.hipPivot() || guarded || input == null) return false;
		HumanoidWeaponAnimations.Action action = input.action();
		// With an action, only shikai, kendo or clock-synced clips qualify; with none, any katana
		// stance does.
		return action != null ? usesShikaiRig(action.name()) || HumanoidWeaponAnimations.isClockSyncedClip(action.name())
				: input.family() == HumanoidWeaponAnimations.Family.KATANA;
	}

	static boolean retargetsHeldNpcItem(HumanoidWeaponAnimations.Input input, boolean guarded) {
		return !guarded && input != null && input.action() != null
				&& input.family() == HumanoidWeaponAnimations.Family.KATANA
				&& HumanoidWeaponAnimations.isClockSyncedClip(input.action().name());
	}

	/** Removes the authored yaw from the root pose, rotating its translation about the pivot. */
	static RootPose retarget(RootPose root, Frame frame) {
		// Frames without a hip pivot pass the pose through unchanged.
		if (!frame.hipPivot()) return root;
		double modelYaw = -Math.toRadians(frame.authoredYawDegrees());
		Quaterniond authored = new Quaterniond().rotationZYX(root.zRot(), root.yRot(), root.xRot());
		// Since yaw() negates the sampled angle and modelYaw negates it again, this is a Y
		// rotation by minus the authored root Y angle, cancelling it.
		Quaterniond inverseYaw = new Quaterniond().rotationY(-modelYaw);
		// The residual is what remains of the root rotation once that yaw is removed, read back in
		// the same ZYX order the input was built with.
		Vector3d residual = new Quaterniond(inverseYaw).mul(authored).getEulerAnglesZYX(new Vector3d());
		Vector3d pivot = new Vector3d(frame.pivot().x, frame.pivot().y, frame.pivot().z);
		// Rotating about the origin moves the pivot, so pivot minus rotated pivot is added to make
		// the rotation act about the hip.
		Vector3d offset = new Vector3d(-root.x(), root.y(), root.z()).add(pivot)
				.sub(authored.transform(new Vector3d(pivot)));
		// The offset is turned by the same inverse yaw so the translation no longer carries the
		// authored turn.
		inverseYaw.transform(offset);
		// x is negated back; with zero authored yaw and an unrotated root, the input pose comes
		// back unchanged.
		return new RootPose((float)residual.x, (float)residual.y, (float)residual.z,
				(float)-offset.x, (float)offset.y, (float)offset.z);
	}

	static void clear() {
		cached = null;
		ZanpakutoLocomotionPose.clear();
	}

	private static KatanaModelPose library() {
		if (cached == null) {
			// A missing resource or read failure becomes IllegalStateException, and cached stays
			// null so a later call tries again.
			try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
					.getResourceOrThrow(RESOURCE).openAsReader()) {
				cached = new KatanaModelPose(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException exception) {
				throw new IllegalStateException("Cannot load " + RESOURCE, exception);
			}
		}
		return cached;
	}

	/**
	 * Root bone Euler rotation in radians, followed by its translation.
	 */
	record RootPose(float xRot, float yRot, float zRot, float x, float y, float z) {
	}
}
