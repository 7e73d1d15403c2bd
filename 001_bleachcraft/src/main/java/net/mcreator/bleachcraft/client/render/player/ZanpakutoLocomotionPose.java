/*
 * Builds a pose library from the katana clips in the guard-pose resource and a flat skeleton that
 * exists only for sampling, then blends the sampled poses into the live player bones during katana
 * actions. `apply` chooses a destination clip (jump, fall, shikai idle or ground gait) and
 * computes movement and recovery weights. It blends each bone by those weights, then calls
 * `crossfade`, which captures the result so it can fade out when the action token or pose identity
 * changes. Blend state lives in two weak maps keyed per player, and `clear` drops both along with
 * the lazily loaded library.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.geckolib.loading.math.MathParser;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Samples the katana locomotion clips for their full pose,
/// then blends weighted leg and arm poses into actions.
final class ZanpakutoLocomotionPose {
	/**
	 * Gait weight on the legs for katana actions whose legs do not follow locomotion; it is scaled
	 * by the eased movement weight, so the legs reach at most 75% of the clip.
	 */
	static final float MOVING_LEG_WEIGHT = 0.75F;
	/**
	 * Left-arm gait weight, likewise scaled; the right arm gets only the recovery weight.
	 */
	static final float MOVING_LEFT_ARM_WEIGHT = 0.5F;
	/**
	 * The bones sampled, blended and captured; the sampler skeleton is built with exactly these
	 * names.
	 */
	static final Set<String> BONES = Set.of(
			"biped", "bipedBody", "bipedHead",
			"bipedRightArm", "bipedLeftArm", "rightNormal", "leftNormal",
			"bipedRightLeg", "bipedLeftLeg", "rightItem", "leftItem");
	/**
	 * Per-player eased movement weight and jump start, held weakly so entries go away with their
	 * key.
	 */
	private static final Map<Object, MovementBlend> MOVEMENT_BLENDS = new WeakHashMap<>();
	/**
	 * Per-player crossfade history: the last captured pose and the pose being faded out.
	 */
	private static final Map<Object, PoseBlend> POSE_BLENDS = new WeakHashMap<>();
	private static final DataTicket<HumanoidPlayerRenderInstance> INSTANCE = DataTicket.create(
			"bleachcraft_zanpakuto_render_instance", HumanoidPlayerRenderInstance.class);
	/**
	 * When set, this overrides the identity `locomotionIdentity` would otherwise derive from
	 * weapon and locomotion input.
	 */
	private static final DataTicket<String> LOCOMOTION_IDENTITY = DataTicket.create(
			"bleachcraft_zanpakuto_locomotion_identity", String.class);
	/**
	 * Shared library built on first use by `library()` and dropped by `clear()`.
	 */
	private static ZanpakutoLocomotionPose cached;

	/// Stores the render instance on the state so blend state can be keyed by it.
	static void capture(HumanoidPlayerGeoRenderState state, HumanoidPlayerRenderInstance instance) {
		state.addGeckolibData(INSTANCE, instance);
	}

	/// Records the katana locomotion mode as the pose identity when the katana owns the stance.
	static void selectLocomotion(GeoRenderState state, DefaultHumanoidLocomotion.Mode mode) {
		// Outside a katana-owned stance the ticket stays unset, so the derived identity is used
		// instead.
		if (state instanceof HumanoidPlayerGeoRenderState player
				&& player.weaponInput().family() == HumanoidWeaponAnimations.Family.KATANA
				&& HumanoidWeaponAnimations.ownsWeaponStance(player.weaponInput()))
			player.addGeckolibData(LOCOMOTION_IDENTITY, "katana:" + mode.name());
	}

	/// Keys blend state by render instance, falling back to the render state itself.
	private static Object key(HumanoidPlayerGeoRenderState state) {
		HumanoidPlayerRenderInstance instance = state.getGeckolibData(INSTANCE);
		return instance == null ? state : instance;
	}

	private final BakedAnimations animations;
	private final Map<String, GeoBone> bones = new HashMap<>();

	ZanpakutoLocomotionPose(JsonObject source) {
		// Copies only the six clips into a minimal animation document, so baking ignores the
		// resource's other animations.
		JsonObject document = new JsonObject();
		document.addProperty("format_version", "1.8.0");
		JsonObject clips = new JsonObject();
		for (String name : new String[]{"katana_stance_idle", "katana_stance_walk", "katana_stance_run",
				"katana_jump", "katana_fall", "shikai_locomotion_idle"})
			clips.add(name, source.getAsJsonObject("animations").get(name));
		document.add("animations", clips);
		GeckoLibGsonLoader loader = new GeckoLibGsonLoader();
		animations = ZanpakutoCurveCompatibility.correct(loader.bakeGeckoLibAnimationsFile(
				HumanoidGuardPose.RESOURCE, document, MathParser.createWithDeduplication()));
		// Each bone gets a zero pivot and no cubes, so sampled snapshots carry only the clip's
		// transforms.
		JsonObject geometry = new JsonObject();
		JsonObject description = new JsonObject();
		description.addProperty("identifier", "geometry.zanpakuto_locomotion_sampler");
		description.addProperty("texture_width", 16);
		description.addProperty("texture_height", 16);
		geometry.add("description", description);
		JsonArray entries = new JsonArray();
		BONES.forEach(boneName -> {
			JsonObject bone = new JsonObject();
			bone.addProperty("name", boneName);
			bone.add("pivot", JsonParser.parseString("[0,0,0]"));
			entries.add(bone);
		});
		geometry.add("bones", entries);
		JsonArray geometries = new JsonArray();
		geometries.add(geometry);
		JsonObject model = new JsonObject();
		model.addProperty("format_version", "1.12.0");
		model.add("minecraft:geometry", geometries);
		BakedGeoModel baked = loader.bakeGeckoLibModelFile(Identifier.fromNamespaceAndPath("bleachcraft",
				"zanpakuto_locomotion_sampler.geo.json"), model);
		// Fails fast if any listed bone did not survive baking.
		BONES.forEach(boneName -> bones.put(boneName, baked.getBone(boneName).orElseThrow()));
	}

	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
		// A null library makes the three-argument overload fall back to the shared lazily loaded
		// one.
		apply(state, snapshots, null);
	}

	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots,
	                  ZanpakutoLocomotionPose poseLibrary) {
		// Flight takes over the pose, so both blend entries are dropped. A later katana action
		// then snaps its movement weight and starts a fresh crossfade history.
		if (PlayerFlightLocomotion.ownsPose(state)) {
			MOVEMENT_BLENDS.remove(key(state));
			POSE_BLENDS.remove(key(state));
			return;
		}
		HumanoidWeaponAnimations.Action action = state.weaponInput().action();
		// Leg-following actions drive the legs from locomotion at full weight and leave the left
		// arm untouched.
		boolean legsOnly = action != null && HumanoidWeaponAnimations.legsFollowLocomotion(action.name());
		// A guard input means the guard pose owns the body, so the whole katana branch is skipped.
		if (action != null && (HumanoidWeaponAnimations.isKatanaAction(action.name()) || legsOnly)
				&& state.guardInput == null) {
			DefaultHumanoidLocomotion.Input movement = state.locomotionInput();
			DefaultHumanoidLocomotion.Mode mode = DefaultHumanoidLocomotion.groundMode(movement);
			/// Actions ending in "_to_idle" use the shikai idle loop.
			boolean neutral = action.name().endsWith("_to_idle");
			/// Only leg-following actions use the jump and fall clips.
			DefaultHumanoidLocomotion.Mode air = legsOnly
					? DefaultHumanoidLocomotion.enhancedMovementMode(movement.movementState())
					: DefaultHumanoidLocomotion.Mode.NONE;
			boolean jumping = air == DefaultHumanoidLocomotion.Mode.ENHANCED_JUMP;
			boolean falling = air == DefaultHumanoidLocomotion.Mode.ENHANCED_FALL_LOOP;
			MovementBlend blend = MOVEMENT_BLENDS.computeIfAbsent(key(state), ignored -> new MovementBlend());
			// Must run every frame so the jump start resets as soon as jumping stops.
			double jumpSeconds = blend.jump(jumping, state.animationGameTime);
			String destination = jumping ? "katana_jump" : falling ? "katana_fall"
					: neutral ? "shikai_locomotion_idle" : clip(mode);
			ZanpakutoLocomotionPose library = poseLibrary == null ? library() : poseLibrary;
			// The jump clip plays once from the jump start (clamped to its length in `sampleAt`);
			// every other clip loops on game time.
			Map<String, BoneSnapshot> gait = jumping
					? library.sampleAt(destination, jumpSeconds, state)
					: library.sample(destination, state.animationGameTime, state);
			// Game time and action start are both in ticks, so elapsed is in ticks.
			double elapsed = state.animationGameTime - action.startTick();
			float recovery = recoveryWeight(action.name(), elapsed, action.durationTicks());
			/// Leg-following actions take full weight while jumping, falling or moving on the ground.
			double target = legsOnly ? (jumping || falling || movement.grounded() && movement.moving() ? 1 : 0)
					: movementWeight(action.name(), movement.grounded(), movement.moving(), elapsed);
			// Eased toward the target rather than jumping, so starting or stopping movement fades
			// the gait in or out.
			float movementWeight = blend.advance(target, state.animationGameTime);
			// With a movement weight of 1, a normal katana action gives legs 0.75 and left arm
			// 0.5; a leg-following action gives legs 1 and left arm 0.
			float leg = (legsOnly ? 1.0F : MOVING_LEG_WEIGHT) * movementWeight;
			float leftArm = MOVING_LEFT_ARM_WEIGHT * movementWeight;
			// Only bones present on the model are touched. Each gets the larger of its gait weight
			// and the recovery weight, and most bones get only recovery.
			gait.forEach((name, source) -> snapshots.ifPresent(name, destinationBone -> {
				float max = switch (name) {
					case "bipedLeftLeg", "bipedRightLeg" -> Math.max(leg, recovery);
					case "bipedLeftArm" -> legsOnly ? 0.0F : Math.max(leftArm, recovery);
					default -> recovery;
				};
				// The head keeps its rotation but still blends translation and scale; a zero
				// weight leaves the bone as is.
				if (max > 0.0F) blend(destinationBone, source, max, name.equals("bipedHead"));
			}));
			// Runs after the gait blend so the captured pose includes it.
			crossfade(state, snapshots);
			return;
		}
		// Without a katana action, the movement weight is forgotten. The crossfade still runs so a
		// katana pose can fade out, unless a guard is active, which discards the history instead.
		MOVEMENT_BLENDS.remove(key(state));
		if (state.guardInput == null) crossfade(state, snapshots);
		else POSE_BLENDS.remove(key(state));
	}

	/// True while the last crossfaded pose came from a katana action.
	static boolean leavingKatana(GeoRenderState state) {
		// Reads the history without creating it, so it has no side effect.
		PoseBlend previous = state instanceof HumanoidPlayerGeoRenderState player ? POSE_BLENDS.get(key(player)) : null;
		return previous != null && previous.action;
	}

	/// True when a katana stance without an action switches to a new locomotion
	/// identity after a katana pose has been captured.
	static boolean ownsLocomotionHandoff(GeoRenderState state) {
		if (!(state instanceof HumanoidPlayerGeoRenderState player)
				|| player.weaponInput().action() != null
				|| player.weaponInput().family() != HumanoidWeaponAnimations.Family.KATANA
				|| !HumanoidWeaponAnimations.ownsWeaponStance(player.weaponInput())) return false;
		PoseBlend previous = POSE_BLENDS.get(key(player));
		String incoming = locomotionIdentity(player);
		// Needs a non-empty capture from a katana pose and an identity different from the one last
		// seen.
		return previous != null && previous.katanaPose && !previous.last.isEmpty()
				&& !incoming.equals(previous.name);
	}

	/// Fades out the last captured pose whenever the action token or pose identity changes.
	static void crossfade(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
		HumanoidWeaponAnimations.Action action = state.weaponInput().action();
		boolean katanaAction = action != null
				&& HumanoidWeaponAnimations.isKatanaAction(action.name());
		boolean katanaLocomotion = action == null
				&& state.weaponInput().family() == HumanoidWeaponAnimations.Family.KATANA
				&& HumanoidWeaponAnimations.ownsWeaponStance(state.weaponInput());
		boolean katanaPose = katanaAction || katanaLocomotion;
		PoseBlend previous = POSE_BLENDS.get(key(state));
		// With no history and no katana pose there is nothing to fade, and no entry is created.
		if (previous == null && !katanaPose) return;
		if (previous == null) POSE_BLENDS.put(key(state), previous = new PoseBlend());
		// Locomotion poses share one sentinel token, so among them only an identity change
		// restarts the fade. Repeating an action with a new token restarts it even under the same
		// name.
		long token = action == null ? Long.MIN_VALUE : state.weaponInput().actionToken();
		String name = action == null ? locomotionIdentity(state) : action.name();
		if (token != previous.token || !name.equals(previous.name)) {
			// The last frame becomes the outgoing pose only if the old or new pose is katana;
			// otherwise nothing fades.
			previous.outgoing = katanaPose || previous.action ? previous.last : Map.of();
			previous.start = state.animationGameTime;
			previous.token = token;
			previous.name = name;
		}
		// The incoming pose smooth-steps in over two ticks; one tick in, smooth(0.5) = 0.5, so the
		// outgoing pose blends in at 0.5.
		float incomingWeight = smooth((state.animationGameTime - previous.start) / 2.0);
		if (incomingWeight < 1.0F) previous.outgoing.forEach((bone, pose) -> snapshots.ifPresent(bone,
				target -> pose.blendInto(target, 1.0F - incomingWeight, bone.equals("bipedHead"))));
		// Captured after the fade, so the next transition starts from what was actually shown.
		Map<String, Pose> captured = new HashMap<>();
		BONES.forEach(bone -> snapshots.ifPresent(bone, value -> captured.put(bone, Pose.capture(value))));
		previous.last = captured;
		previous.action = katanaAction;
		previous.katanaPose = katanaPose;
	}

	/// Recoveries not ending in "_to_idle" ramp over their full duration;
	/// "_to_idle" recoveries ramp over their last four ticks.
	static float recoveryWeight(String name, double elapsedTicks, int durationTicks) {
		// Full-duration ramp: with duration 10 and 5 ticks elapsed, smooth(0.5) = 0.5; `Math.max`
		// keeps a zero duration from dividing by zero.
		if (HumanoidWeaponAnimations.isKatanaRecovery(name) && !name.endsWith("_to_idle"))
			return smooth(elapsedTicks / Math.max(1, durationTicks));
		// Tail ramp: with duration 10, the weight is 0 until tick 6 and 0.5 at tick 8, because (8
		// - 10 + 4) / 4 = 0.5. Non-recovery actions get 0.
		return HumanoidWeaponAnimations.isKatanaRecovery(name)
				? smooth((elapsedTicks - durationTicks + 4.0) / 4.0) : 0.0F;
	}

	static float legWeight(String name, boolean grounded, boolean moving, double elapsedTicks) {
		// Matches the leg weight `apply` targets for non-leg-following actions, before easing.
		return MOVING_LEG_WEIGHT * movementWeight(name, grounded, moving, elapsedTicks);
	}

	private static String locomotionIdentity(HumanoidPlayerGeoRenderState state) {
		String selected = state.getGeckolibData(LOCOMOTION_IDENTITY);
		return selected == null ? HumanoidWeaponAnimations.katanaPoseIdentity(state.weaponInput(),
				state.locomotionInput()) : selected;
	}

	static float leftArmWeight(String name, boolean grounded, boolean moving, double elapsedTicks) {
		return MOVING_LEFT_ARM_WEIGHT * movementWeight(name, grounded, moving, elapsedTicks);
	}

	private static float movementWeight(String name, boolean grounded, boolean moving, double elapsedTicks) {
		// Smooth-steps over two ticks from the action start, and only while grounded and moving.
		return grounded && moving ? smooth(elapsedTicks / 2.0) : 0.0F;
	}

	static String clip(DefaultHumanoidLocomotion.Mode mode) {
		// Any mode other than walk or run, including air modes, maps to the idle stance clip.
		return switch (mode) {
			case WALK -> "katana_stance_walk";
			case RUN -> "katana_stance_run";
			default -> "katana_stance_idle";
		};
	}

	/// Loops the clip on game time; the run clip plays at 1.5x speed.
	static double phaseSeconds(DefaultHumanoidLocomotion.Mode mode, double gameTime) {
		return library().phaseSeconds(clip(mode), gameTime);
	}

	double phaseSeconds(String clip, double gameTime) {
		double length = animations.getAnimation(clip).length();
		double rate = "katana_stance_run".equals(clip) ? 1.5 : 1.0;
		// Game time is clamped at zero and converted from ticks to seconds; run at 60 ticks is 60
		// / 20 × 1.5 = 4.5 s, which wraps to 0.5 s in a 2 s clip.
		return Math.max(0.0, gameTime) / 20.0 * rate % length;
	}

	Map<String, BoneSnapshot> sample(String name, double gameTime, HumanoidPlayerGeoRenderState state) {
		return sampleAt(name, phaseSeconds(name, gameTime), state);
	}

	Map<String, BoneSnapshot> sampleAt(String name, double seconds, HumanoidPlayerGeoRenderState state) {
		Animation animation = animations.getAnimation(name);
		Map<String, BoneSnapshot> pose = new HashMap<>();
		// Fresh snapshots on every call, so callers may mutate the result freely.
		bones.forEach((bone, geometry) -> pose.put(bone, BoneSnapshot.create(geometry)));
		AnimationPoint point = AnimationPoint.createFor(animation, null, animation.loopType(),
				Math.clamp(seconds, 0.0, animation.length()));
		// The processor writes into the fresh snapshots through the name lookup.
		AnimationProcessor.createBoneSnapshots(new ControllerState(point, null, -1.0, 0, false,
				null, state, new Reference2DoubleOpenHashMap<>()), nameToSample -> Optional.ofNullable(pose.get(nameToSample)));
		return pose;
	}

	/**
	 * Holds one player's eased movement weight and the start time of the current jump.
	 */
	private static final class MovementBlend {
		double previous = Double.NaN;
		double jumpStart = Double.NaN;
		float value;

		float advance(double target, double now) {
			double dt = now - previous;
			// The first call (NaN previous), time running backwards or a gap over 10 ticks snaps
			// to the target. Otherwise the weight eases exponentially: from 0 toward 1 over one
			// tick it reaches 1 - e^(-1/1.5) ≈ 0.49.
			if (!Double.isFinite(dt) || dt < 0.0 || dt > 10.0) value = (float) target;
			else value += (float) ((target - value) * (1.0 - Math.exp(-dt / 1.5)));
			previous = now;
			return value;
		}

		float reset(double now) {
			value = 0.0F;
			previous = now;
			return value;
		}

		/// Seconds since the current jump began; resets whenever not jumping.
		double jump(boolean jumping, double now) {
			if (!jumping) {
				jumpStart = Double.NaN;
				return 0.0;
			}
			// Restarts if game time moved before the recorded start.
			if (Double.isNaN(jumpStart) || now < jumpStart) jumpStart = now;
			// Converts elapsed ticks to seconds to match clip time.
			return (now - jumpStart) / 20.0;
		}
	}

	/**
	 * The sentinel token and empty name make the first katana frame count as a change, which
	 * starts a fade.
	 */
	private static final class PoseBlend {
		long token = Long.MIN_VALUE;
		String name = "";
		boolean action;
		boolean katanaPose;
		double start;
		Map<String, Pose> last = Map.of();
		Map<String, Pose> outgoing = Map.of();
	}

	static float angle(float from, float to, float weight) {
		// Wraps the difference into [-π, π] before scaling; from 3.0 to -3.0 the step is +0.283 ×
		// weight, not -6.0 × weight.
		return from + weight * (float) Math.IEEEremainder(to - from, Math.PI * 2);
	}

	static Vector3f rotation(float x, float y, float z, float targetX, float targetY, float targetZ, float weight) {
		// Converts both Euler triples to quaternions in ZYX order, interpolates them spherically,
		// and converts back.
		return new Quaternionf().rotationZYX(z, y, x)
				.slerp(new Quaternionf().rotationZYX(targetZ, targetY, targetX), weight)
				.getEulerAnglesZYX(new Vector3f());
	}

	private static void blend(BoneSnapshot destination, BoneSnapshot source, float weight, boolean preserveLook) {
		// Weight 1 copies the source and weight 0 leaves the destination; translation and scale
		// interpolate linearly.
		if (!preserveLook) {
			Vector3f rotation = ZanpakutoLocomotionPose.rotation(destination.getRotX(), destination.getRotY(), destination.getRotZ(),
					source.getRotX(), source.getRotY(), source.getRotZ(), weight);
			destination.setRotation(rotation.x, rotation.y, rotation.z);
		}
		destination.setTranslation(
				Mth.lerp(weight, destination.getTranslateX(), source.getTranslateX()),
				Mth.lerp(weight, destination.getTranslateY(), source.getTranslateY()),
				Mth.lerp(weight, destination.getTranslateZ(), source.getTranslateZ()))
				.setScale(
						Mth.lerp(weight, destination.getScaleX(), source.getScaleX()),
						Mth.lerp(weight, destination.getScaleY(), source.getScaleY()),
						Mth.lerp(weight, destination.getScaleZ(), source.getScaleZ()));
	}

	private static float smooth(double value) {
		// Smoothstep on a clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or
		// above 1 gives 1.
		float t = (float) Math.clamp(value, 0.0, 1.0);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * An immutable copy of a bone's transforms, so later frames mutating the snapshot do not
	 * change the outgoing pose.
	 */
	private record Pose(float x, float y, float z, float px, float py, float pz, float sx, float sy, float sz) {
		static Pose capture(BoneSnapshot value) {
			return new Pose(value.getRotX(), value.getRotY(), value.getRotZ(), value.getTranslateX(),
					value.getTranslateY(), value.getTranslateZ(), value.getScaleX(), value.getScaleY(),
					value.getScaleZ());
		}

		void blendInto(BoneSnapshot target, float weight, boolean preserveLook) {
			if (!preserveLook) {
				Vector3f angles = ZanpakutoLocomotionPose.rotation(target.getRotX(), target.getRotY(), target.getRotZ(), x, y, z, weight);
				target.setRotation(angles.x, angles.y, angles.z);
			}
			target.setTranslation(Mth.lerp(weight, target.getTranslateX(), px),
					Mth.lerp(weight, target.getTranslateY(), py), Mth.lerp(weight, target.getTranslateZ(), pz)).setScale(
					Mth.lerp(weight, target.getScaleX(), sx), Mth.lerp(weight, target.getScaleY(), sy),
					Mth.lerp(weight, target.getScaleZ(), sz));
		}
	}

	/**
	 * Forces the library to reload from resources on next use and discards all per-player blend
	 * state.
	 */
	static void clear() {
		cached = null;
		MOVEMENT_BLENDS.clear();
		POSE_BLENDS.clear();
	}

	private static ZanpakutoLocomotionPose library() {
		// Loads the guard-pose resource only once, until `clear`; a read failure surfaces as an
		// unchecked exception.
		if (cached == null) try (var reader = Minecraft.getInstance().getResourceManager()
				.getResourceOrThrow(HumanoidGuardPose.RESOURCE).openAsReader()) {
			cached = new ZanpakutoLocomotionPose(JsonParser.parseReader(reader).getAsJsonObject());
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot load zanpakuto locomotion", exception);
		}
		return cached;
	}
}
