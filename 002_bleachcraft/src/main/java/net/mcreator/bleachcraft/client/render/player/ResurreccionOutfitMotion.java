package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.object.EasingType;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.loading.math.MathValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Idle motion for released outfits: the outfit's looped clip with a spring
 * response to body turning, walking and attacking added on top, plus the
 * Tigre fang/braid pose and the Murcielago wing overlays.
 */
final class ResurreccionOutfitMotion {
	/** Seconds a new motion state takes to fade in. */
	static final double FADE_SECONDS = 0.6;

	/** Ticks without an update after which a motion state is dropped and restarted. */
	static final double NEW_RELEASE_TICKS = 600.0;

	private static final Identifier[] NO_FALLBACKS = new Identifier[0];
	private static final Map<Animation, Animation> LOOPED = new WeakHashMap<>();
	private static final Map<Integer, State> STATES = new HashMap<>();
	private static double lastSweep;

	/** The baked clip that drives an outfit's idle. */
	record Clip(Identifier resource, String name, Kind kind) {}

	/** Which chain layout the motion is added to. */
	enum Kind {
		/** A single chain from root to tip. */
		TAIL,
		/** Two mirrored fin rows around a back disc. */
		FINS
	}

	private ResurreccionOutfitMotion() {}

	static @Nullable Clip clipFor(Identifier model) {
		// Every "_female" is removed, so female variants share one clip.
		String path = model.getPath().replace("_female", "");
		return switch (path) {
			case "res_grimmjow" -> new Clip(
					Identifier.fromNamespaceAndPath("bleachcraft", "res_grimmjow"),
					"pantera_outfit_idle", Kind.TAIL);
			case "res_harribel" -> new Clip(
					Identifier.fromNamespaceAndPath("bleachcraft", "res_harribel"),
					"tiburon_outfit_idle", Kind.FINS);
			default -> null;
		};
	}

	/** The per-bone transforms to apply and the chain skins that deform the mesh with them. */
	record Sampled(Map<String, WearableIdleAnimation.Transform> transforms, Map<String, HairPhysics.Deformer> skins) {
		static final Sampled NONE = new Sampled(Map.of(), Map.of());
	}

	/** The chains the outfit moves bone by bone, keyed by the skin that reads them. */
	static Map<String, List<String>> chains(Kind kind) {
		if (kind == Kind.TAIL) return Map.of("tail", TAIL);
		Map<String, List<String>> chains = new HashMap<>();
		for (String side : List.of("left", "right"))
			chains.put(side, FIN_JOINTS.stream().map(joint -> side + joint).toList());
		return chains;
	}

	/**
	 * Samples the outfit's looped clip, adds the spring offsets and fades the
	 * whole pose in over {@link #FADE_SECONDS} after the motion state starts.
	 */
	static Sampled sample(HumanoidPlayerGeoRenderState state, Identifier modelId, BakedGeoModel model) {
		return sample(state, modelId, model, TigreLook.Frame.REST);
	}

	static Sampled sample(HumanoidPlayerGeoRenderState state, Identifier modelId, BakedGeoModel model,
			TigreLook.Frame tigre) {
		return sample(state, modelId, model, tigre, HairPhysics.ModelPose.NONE);
	}

	static Sampled sample(HumanoidPlayerGeoRenderState state, Identifier modelId, BakedGeoModel model,
			TigreLook.Frame tigre, HairPhysics.ModelPose braid) {
		Clip clip = clipFor(modelId);
		// No idle clip: Tigre outfits get fang and braid only, any other model nothing.
		if (clip == null) return TigreLook.isOutfit(modelId) ? tigre(state, model, tigre, braid) : Sampled.NONE;
		Animation source = GeckoLibResources.getBakedAnimations().getAnimation(clip.resource(), NO_FALLBACKS, clip.name());
		if (source == null) return Sampled.NONE;

		double time = state.animationGameTime;
		Map<String, WearableIdleAnimation.Transform> clipPose =
				WearableIdleAnimation.sample(model, loopCatmull(source), time, state);
		// The state is advanced before the fade is read; a state created this frame has weight 0.
		State motion = state(state.id, modelId, time);
		motion.advance(time, state.bodyRot, state.walkAnimationSpeed, state.attackTime);
		// position, rotation and scale fade in together from the rest pose
		float weight = motion.fade(time);

		Map<String, WearableIdleAnimation.Transform> out = new HashMap<>();
		clipPose.forEach((bone, pose) -> {
			// Offsets are in animation-file degrees and are converted before being added to the
			// clip rotation.
			float[] add = offset(clip.kind(), bone, motion);
			float[] r = fileDegrees(add[0], add[1], add[2]);
			// Position and rotation shrink toward zero with the weight; scale is lerped from 1 so
			// weight 0 keeps size. Weight 0.5 on scale 2 gives 1.5.
			out.put(bone, new WearableIdleAnimation.Transform(
					pose.x() * weight, pose.y() * weight, pose.z() * weight, // position: the clip's only
					(pose.rotX() + r[0]) * weight, (pose.rotY() + r[1]) * weight, (pose.rotZ() + r[2]) * weight,
					Mth.lerp(weight, 1.0F, pose.scaleX()), Mth.lerp(weight, 1.0F, pose.scaleY()),
					Mth.lerp(weight, 1.0F, pose.scaleZ())));
		});

		// the mesh follows the posed chains
		Map<String, HairPhysics.Deformer> skins = new HashMap<>();
		chains(clip.kind()).forEach((bone, joints) -> {
			// Skins read the finished, faded pose, so they are built after it; a null result is
			// left out.
			ReleaseChainSkin skin = ReleaseChainSkin.of(model, joints, out);
			if (skin != null) skins.put(bone, skin);
		});
		return new Sampled(Map.copyOf(out), Map.copyOf(skins));
	}

	/**
	 * The one-shot release wings clip, laid over the base pose while it runs.
	 * Bones the clip does not animate keep the base pose; past the clip's length
	 * the base is returned unchanged.
	 */
	static final Identifier MURCIELAGO_WINGS = Identifier.fromNamespaceAndPath("bleachcraft", "res_ulquiorra");

	static final String MURCIELAGO_WINGS_CLIP = "murcielago_release_wings";

	static Sampled murcielagoWings(Sampled base, BakedGeoModel model, double ticks, HumanoidPlayerGeoRenderState state) {
		if (ticks < 0.0) return base; // no release running
		Animation source = GeckoLibResources.getBakedAnimations()
				.getAnimation(MURCIELAGO_WINGS, NO_FALLBACKS, MURCIELAGO_WINGS_CLIP);
		// Length is in seconds, ticks in game ticks: a 2.5 s clip stops at 50 ticks.
		if (source == null || source.length() <= 0.0 || ticks >= source.length() * 20.0) return base;
		Map<String, WearableIdleAnimation.Transform> wings = WearableIdleAnimation.sample(
				model, ZanpakutoCurveCompatibility.correctCatmull(source), ticks, state);
		if (wings.isEmpty()) return base;
		// Wing transforms replace whole base bones; base skins are kept unchanged.
		Map<String, WearableIdleAnimation.Transform> out = new HashMap<>(base.transforms());
		out.putAll(wings);
		return new Sampled(Map.copyOf(out), base.skins());
	}

	/**
	 * The wing bones of the current Murcielago move clip, or of the lance idle
	 * when the lance is held with no action, laid over the base pose. Only the
	 * four wing bones are taken.
	 */
	static final Identifier MURCIELAGO_MOVES = Identifier.fromNamespaceAndPath("bleachcraft", "player_murcielago");

	static final Set<String> MURCIELAGO_WING_BONES = Set.of(
			"wing_right", "wing_left", "wing_right_tip", "wing_left_tip");

	static Sampled murcielagoMoveWings(Sampled base, BakedGeoModel model, HumanoidPlayerGeoRenderState state) {
		HumanoidWeaponAnimations.Input weapon = state.weaponInput();
		String clip;
		double seconds;
		if (weapon != null && weapon.action() != null
				&& HumanoidWeaponAnimations.isMurcielagoClip(weapon.action().name())) {
			HumanoidWeaponAnimations.Action action = weapon.action();
			clip = action.name();
			// Started at tick 100, now 130, speed 1.5: 30 * 1.5 / 20 = 2.25 s.
			seconds = Math.max(0.0, state.animationGameTime - action.startTick())
					* action.speed() / 20.0;
		} else if (weapon != null && weapon.action() == null
				&& weapon.family() == HumanoidWeaponAnimations.Family.MURCIELAGO_LANCE) {
			// the held lance's idle
			clip = HumanoidWeaponAnimations.Family.MURCIELAGO_LANCE.idle;
			// Absolute game time, so the idle's phase does not depend on when the lance was taken
			// up.
			seconds = state.animationGameTime / 20.0;
		} else return base;

		Animation source = GeckoLibResources.getBakedAnimations().getAnimation(MURCIELAGO_MOVES, NO_FALLBACKS, clip);
		if (source == null || source.length() <= 0.0) return base;

		double length = source.length();
		// clips without a registered entry are held as one-shots
		boolean loop = MurcielagoMoves.clip(clip) != null && MurcielagoMoves.clip(clip).loop();
		double at = wingSeconds(seconds, length, loop);
		Map<String, WearableIdleAnimation.Transform> sampled = WearableIdleAnimation.sample(
				model, ZanpakutoCurveCompatibility.correctCatmull(source), at * 20.0, state);
		if (sampled.isEmpty()) return base;
		Map<String, WearableIdleAnimation.Transform> out = new HashMap<>(base.transforms());
		sampled.forEach((bone, pose) -> {
			// Other bones of the move clip are dropped.
			if (MURCIELAGO_WING_BONES.contains(bone)) out.put(bone, pose);
		});
		return new Sampled(Map.copyOf(out), base.skins());
	}

	/** Looping clips wrap; a one-shot holds just before its end. */
	static double wingSeconds(double seconds, double length, boolean loop) {
		// The negated test also rejects a NaN length.
		if (!(length > 0.0) || !Double.isFinite(seconds)) return 0.0;
		// Wraps into [0, length) even for negative input: -1 with length 3 gives 2.
		if (loop) return ((seconds % length) + length) % length;
		// A length under 0.0001 holds at 0.
		return Math.clamp(seconds, 0.0, Math.max(0.0, length - 0.0001));
	}

	/** The braid bones, root first. */
	static final List<String> BRAID = List.of("braid1", "braid2", "braid3", "braid4", "braidBlade");

	/** Fang scaling and braid pose for the Tigre outfit. */
	static Sampled tigre(HumanoidPlayerGeoRenderState state, BakedGeoModel model, TigreLook.Frame tigre) {
		return tigre(state, model, tigre, HairPhysics.ModelPose.NONE);
	}

	static Sampled tigre(HumanoidPlayerGeoRenderState state, BakedGeoModel model, TigreLook.Frame tigre,
			HairPhysics.ModelPose braid) {
		Map<String, WearableIdleAnimation.Transform> out = new HashMap<>();
		// fang scale, clamped off zero
		if (tigre.fang() < 0.999F) {
			WearableIdleAnimation.Transform fang = TigreLook.scaled(Math.max(0.0001F, tigre.fang()));
			out.put("fangLeft", fang);
			out.put("fangRight", fang);
		}
		Map<String, HairPhysics.Deformer> skins = new HashMap<>();
		braidPose(state, model, out, skins, braid);
		return new Sampled(Map.copyOf(out), Map.copyOf(skins));
	}

	/**
	 * Poses the braid from the given rotations. The root bone is always written
	 * (scaled down); the others only when the pose has a rotation for them.
	 */
	static void braidPose(HumanoidPlayerGeoRenderState state, BakedGeoModel model,
			Map<String, WearableIdleAnimation.Transform> out, Map<String, HairPhysics.Deformer> skins,
			HairPhysics.ModelPose braid) {
		// model without a braid: nothing to pose
		if (model.getBone(BRAID.getFirst()).isEmpty()) return;
		float size = 0.75F;
		for (String name : BRAID) {
			boolean first = name.equals(BRAID.getFirst());
			Quaternionf turn = braid.rotations().get(name);
			// Other bones without a rotation are skipped; the root is written anyway so its 0.75
			// scale always applies.
			if (turn == null && !first) continue;
			// A bone missing from the model counts as having no base rotation.
			float[] r = turn == null ? new float[3]
					: addedRotation((GeoBone) model.getBone(name).orElse(null), turn);
			float k = first ? size : 1.0F;
			out.put(name, new WearableIdleAnimation.Transform(0.0F, 0.0F, 0.0F,
					r[0], r[1], r[2], k, k, k));
		}
	}

	/**
	 * What to add to the bone's base rotation so that it ends up at the turn
	 * applied on top of the base rotation. A missing bone is treated as having
	 * no base rotation.
	 */
	static float[] addedRotation(@Nullable GeoBone bone, Quaternionf turn) {
		float x = bone == null ? 0.0F : bone.baseRotX(), y = bone == null ? 0.0F : bone.baseRotY(),
				z = bone == null ? 0.0F : bone.baseRotZ();
		// turn * base applies the base first and the turn after it; subtracting the base angles
		// leaves the amount to add. A base X of 0.2 under a 0.3 turn about X yields 0.3.
		Vector3f added = new Quaternionf(turn)
				.mul(new Quaternionf().rotationZYX(z, y, x))
				.getEulerAnglesZYX(new Vector3f());
		return new float[]{added.x - x, added.y - y, added.z - z};
	}

	/** Animation-file degrees to model radians, with X and Y mirrored. */
	static float[] fileDegrees(float x, float y, float z) {
		// For example (10, 20, 30) degrees gives about (-0.175, -0.349, 0.524) radians.
		return new float[]{(float) Math.toRadians(-x), (float) Math.toRadians(-y), (float) Math.toRadians(z)};
	}

	/**
	 * What to add to one chain bone's pose, in degrees, from the motion state:
	 * a lift from walking speed and a sideways sway from the root and tip springs.
	 * Bones outside the chain and the fins' back disc get nothing.
	 */
	static float[] offset(Kind kind, String bone, State motion) {
		int index = chainIndex(kind, bone);
		if (index < 0) return new float[3];
		float stream = motion.stream;

		float root = motion.swingRoot, tip = motion.swingTip;
		if (kind == Kind.TAIL) {
			// With stream 0.5 the tail root lifts 8 degrees, bones 1 to 4 lift 2.5 and the rest 1.
			float lift = index == 0 ? 16.0F * stream
					: index <= 4 ? 5.0F * stream : 2.0F * stream;
			float sideways = index == 0 ? root : index <= 4 ? 0.35F * root + 0.15F * tip : 0.55F * tip;
			return new float[]{lift, sideways, 0.0F};
		}

		if (index == 0) return new float[3]; // the back disc stays put
		// Index 1 is each side's bare "left" or "right" bone.
		float lift = index == 1 ? 12.0F * stream : 2.5F * stream;
		float ring = index == 1 ? 0.8F * root : 0.25F * tip;
		return new float[]{lift, ring, 0.0F};
	}

	// Chain bone names, root first; fin joints are prefixed with "left" or "right".
	private static final List<String> TAIL = List.of("tail", "bone", "bone2", "bone3", "bone4",
			"bone5", "bone6", "bone7", "bone8", "bone9");
	private static final List<String> FIN_JOINTS = List.of("", "_fin", "_fin3", "_fin5", "_fin7", "_fin9",
			"_fin11", "_fin13", "_fin15", "_fin16", "_fin17");

	static int chainIndex(Kind kind, String bone) {
		if (kind == Kind.TAIL) return TAIL.indexOf(bone);
		if ("backfins".equals(bone)) return 0;
		// Strips the side prefix: "left_fin5" leaves "_fin5", index 3 in FIN_JOINTS, returned as
		// 4; bare "left" gives 1. Index 0 belongs to backfins alone.
		String joint = bone.startsWith("left") ? bone.substring(4)
				: bone.startsWith("right") ? bone.substring(5) : null;
		int at = joint == null ? -1 : FIN_JOINTS.indexOf(joint);
		return at < 0 ? -1 : at + 1;
	}

	/** A copy of the animation with its Catmull-Rom control points wrapped across the loop seam; cached per source. */
	static synchronized Animation loopCatmull(Animation source) {
		// One wrapped copy per source; the lock guards the shared static map.
		return LOOPED.computeIfAbsent(source, original -> {
			BoneAnimation[] bones = new BoneAnimation[original.boneAnimations().length];
			for (int i = 0; i < bones.length; i++) {
				BoneAnimation bone = original.boneAnimations()[i];
				bones[i] = new BoneAnimation(bone.boneName(),
						loop(bone.rotationKeyFrames()),
						loop(bone.positionKeyFrames()),
						loop(bone.scaleKeyFrames()));
			}
			// Only keyframe control points differ from the source.
			return new Animation(original.name(), original.length(), original.loopType(),
					bones, original.usedVariables(), original.keyframeMarkers());
		});
	}

	private static KeyframeStack loop(KeyframeStack source) {
		// EMPTY is compared by identity and returned as is.
		if (source == KeyframeStack.EMPTY) return source;
		return new KeyframeStack(loop(source.xKeyframes()), loop(source.yKeyframes()), loop(source.zKeyframes()));
	}

	/** The first and last non-empty keyframes use each other as Catmull-Rom neighbours. */
	static Keyframe[] loop(Keyframe[] source) {
		// Cloned so the source array is left as is; non-Catmull keyframes are copied unchanged.
		Keyframe[] result = source.clone();
		int first = -1, last = -1;
		for (int i = 0; i < source.length; i++) {
			if (source[i].length() > 0) {
				if (first < 0) first = i;
				last = i;
			}
		}
		for (int i = 0; i < source.length; i++) {
			Keyframe frame = source[i];
			if (frame.easingType() != EasingType.CATMULLROM || frame.length() <= 0) continue;
			// The first segment's previous control point is the last segment's start, and the
			// last's next is the first's end. Zero-length keyframes are never neighbours; with
			// none of positive length nothing is rewritten.
			MathValue before = i == first ? source[last].startValue() : previous(source, i).startValue();
			MathValue after = i == last ? source[first].endValue() : next(source, i).endValue();
			result[i] = new Keyframe(frame.startTime(), frame.length(), frame.startValue(), frame.endValue(),
					frame.easingType(), List.of(before, after));
		}
		return result;
	}

	private static Keyframe previous(Keyframe[] frames, int i) {
		for (int j = i - 1; j >= 0; j--) if (frames[j].length() > 0) return frames[j];
		// With no earlier non-empty keyframe the frame is its own neighbour.
		return frames[i];
	}

	private static Keyframe next(Keyframe[] frames, int i) {
		for (int j = i + 1; j < frames.length; j++) if (frames[j].length() > 0) return frames[j];
		return frames[i];
	}

	private static State state(int entityId, Identifier model, double time) {
		// Sweeps when time is over 200 ticks away from the last sweep, either direction, dropping
		// states idle longer than NEW_RELEASE_TICKS.
		if (Math.abs(time - lastSweep) > 200.0) {
			lastSweep = time;
			STATES.values().removeIf(state -> Math.abs(time - state.lastTime) > NEW_RELEASE_TICKS);
		}
		State state = STATES.get(entityId);
		// A new state restarts springs and fade, so a different outfit model or a return after
		// NEW_RELEASE_TICKS fades in from rest again.
		if (state == null || !state.model.equals(model) || Math.abs(time - state.lastTime) > NEW_RELEASE_TICKS) {
			state = new State(model, time);
			STATES.put(entityId, state);
		}
		return state;
	}

	static void clear() {
		STATES.clear();
		synchronized (ResurreccionOutfitMotion.class) {
			LOOPED.clear();
		}
	}

	/**
	 * Per-entity springs: the root follows the body's yaw rate, the tip chases
	 * the root, and the stream follows walking speed. Velocities are capped while
	 * stepping; the angles are clamped afterwards.
	 */
	static final class State {
		static final float TURN_GAIN = 0.07F, TURN_CAP = 28.0F, ROOT_RATE = 9.0F, ROOT_DAMPING = 0.85F;
		static final float TIP_RATE = 6.0F, TIP_DAMPING = 0.8F, STREAM_RATE = 3.0F,
				SWING_KICK = 90.0F, MAX_ROOT_SPEED = 160.0F, MAX_TIP_SPEED = 200.0F;
		static final float MAX_STEP = 0.10F;
		// longer gaps resync instead of stepping the springs
		static final double GAP_SECONDS = 0.25;

		final Identifier model;
		final double startTime;
		double lastTime;
		/**
		 * NaN marks that no yaw has been seen yet.
		 */
		float lastYaw = Float.NaN, lastAttack;
		float swingRoot, swingRootVelocity, swingTip, swingTipVelocity, stream;

		State(Identifier model, double time) {
			this.model = model;
			this.startTime = time;
			this.lastTime = time;
		}

		float fade(double time) {
			// Time is in ticks: 3 ticks after start t = 0.25 and smoothstep gives 0.156; 6 ticks
			// gives 0.5; from 12 ticks the weight is 1.
			double t = Math.clamp((time - startTime) / 20.0 / FADE_SECONDS, 0.0, 1.0);
			return (float) (t * t * (3.0 - 2.0 * t));
		}

		void advance(double time, float bodyYaw, float walkSpeed, float attackTime) {
			double dt = (time - lastTime) / 20.0;
			// A non-finite yaw leaves the whole state untouched, lastTime included.
			if (!Float.isFinite(bodyYaw)) return;
			// no time passed, a long gap or the first update: resync without stepping
			if (dt <= 0.0 || dt > GAP_SECONDS || Float.isNaN(lastYaw)) { if (dt != 0.0) { lastTime = time; lastYaw = bodyYaw; lastAttack = attackTime; } if (Float.isNaN(lastYaw)) lastYaw = bodyYaw; return; }
			// Reached only for 0 < dt <= GAP_SECONDS with a known previous yaw.
			lastTime = time;

			// signed yaw rate in degrees per second
			float yawRate = Float.isNaN(lastYaw) ? 0.0F : Mth.wrapDegrees(bodyYaw - lastYaw) / (float) dt;
			lastYaw = bodyYaw;
			// The target opposes the turn: 200 degrees per second gives -14, and it caps at 28
			// either way from 400 degrees per second up.
			float target = Mth.clamp(-yawRate * TURN_GAIN, -TURN_CAP, TURN_CAP);
			// the start of an attack kicks both springs
			if (attackTime > 0.0f && lastAttack == 0.0f) {
				// Fires only on the update where attackTime leaves exactly zero: the tip gains 90
				// and the root loses 36 degrees per second.
				swingTipVelocity += SWING_KICK;
				swingRootVelocity -= SWING_KICK * 0.4F;
			}
			lastAttack = attackTime;
			float speed = Mth.clamp(walkSpeed, 0.0f, 1.0f);

			// substeps of at most 1/120 s over at most MAX_STEP seconds
			int steps = (int) Math.ceil(Math.min(dt, MAX_STEP) / (1.0 / 120.0));
			// Only the first MAX_STEP seconds of a gap are simulated. One tick (dt 0.05) gives 6
			// substeps of 1/120 s; a 0.2 s gap is cut to 0.1 s, 12 substeps.
			float h = (float) Math.min(dt, MAX_STEP) / Math.max(1, steps);
			for (int i = 0; i < steps; i++) {
				// Semi-implicit Euler: velocity first, then the angle from the new velocity.
				// ROOT_RATE acts as the natural frequency and ROOT_DAMPING as the damping ratio.
				// The root steps before the tip so the tip chases this substep's root.
				swingRootVelocity += h * (ROOT_RATE * ROOT_RATE * (target - swingRoot) - 2.0F * ROOT_RATE * ROOT_DAMPING * swingRootVelocity);
				swingRootVelocity = Mth.clamp(swingRootVelocity, -MAX_ROOT_SPEED, MAX_ROOT_SPEED);
				swingRoot += h * swingRootVelocity;
				swingTipVelocity += h * (TIP_RATE * TIP_RATE * (swingRoot - swingTip) - 2.0F * TIP_RATE * TIP_DAMPING * swingTipVelocity);
				swingTipVelocity = Mth.clamp(swingTipVelocity, -MAX_TIP_SPEED, MAX_TIP_SPEED);
				swingTip += h * swingTipVelocity;
				stream += h * STREAM_RATE * (speed - stream);
			}
			// Angles are clamped once after all substeps, so a substep may briefly pass the range.
			swingRoot = Mth.clamp(swingRoot, -40.0f, 40.0f);
			swingTip = Mth.clamp(swingTip, -45.0f, 45.0f);
		}
	}
}
