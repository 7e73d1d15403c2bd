package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Procedural motion for the Resurreccion outfits: the tail (pantera) or fins (tiburon).
 *
 * <p>The outfit's embedded idle clip is sampled with its Catmull-Rom neighbours wrapped
 * around the loop, so the seam stays smooth. On top of it a per-entity spring state adds
 * lift from the walk speed and sway from body turns and attacks. The whole result fades in
 * when the outfit first appears and is then used as wearable transforms and chain skins.
 */
final class ResurreccionOutfitMotion {
	/** Fade-in time for a newly shown outfit, in seconds. */
	static final double FADE_SECONDS = 0.6;

	/** A state idle for longer than this many ticks starts over. */
	static final double NEW_RELEASE_TICKS = 600.0;

	private static final Identifier[] NO_FALLBACKS = new Identifier[0];

	/** The per-entity motion: forward stream plus swing springs for root and tip. */
	static final class State {
		/** Degrees of swing target per degree-per-second of body turn. */
		static final float TURN_GAIN = 0.07F;
		/** Largest turn-driven swing target, in degrees. */
		static final float TURN_CAP = 28.0F;
		/** Root spring natural frequency and damping ratio. */
		static final float ROOT_RATE = 9.0F;
		static final float ROOT_DAMPING = 0.85F;
		/** Tip spring, pulled toward the root's angle. */
		static final float TIP_RATE = 6.0F;
		static final float TIP_DAMPING = 0.80F;
		/** Rate (per second) at which the forward stream follows the walk speed. */
		static final float STREAM_RATE = 3.0F;
		/**
		 * Tip velocity kick when an attack starts; the root gets an opposite kick of 40% of it.
		 */
		static final float SWING_KICK = 90.0F;

		/** Velocity caps, in degrees per second. */
		static final float MAX_ROOT_SPEED = 160.0F;
		static final float MAX_TIP_SPEED = 200.0F;
		/** Longest time span integrated per update, in seconds. */
		static final float MAX_STEP = 0.1F;

		/** A gap longer than this (seconds) resyncs instead of integrating. */
		static final double GAP_SECONDS = 0.25;

		final Identifier model;
		final double startTime;
		/** Game time (ticks) of the last update. */
		double lastTime;
		float lastYaw = Float.NaN;
		float lastAttack;
		float swingRoot;
		float swingRootVelocity;
		float swingTip;
		float swingTipVelocity;
		float stream;

		State(Identifier model, double startTime) {
			this.model = model;
			this.startTime = startTime;
			this.lastTime = startTime;
		}

		float fade(double gameTime) {
			// Game time is in ticks, so dividing by 20 gives seconds; the smoothstep t*t*(3-2t)
			// then eases from 0 to 1 over FADE_SECONDS, e.g. 6 ticks in gives t = 0.5 and a weight
			// of 0.5.
			double t = Math.clamp((gameTime - this.startTime) / 20.0 / FADE_SECONDS, 0.0, 1.0);
			return (float) (t * t * (3.0 - 2.0 * t));
		}

		void advance(double nowSeconds, float yaw, float walkSpeed, float attackTime) {
			// Despite the parameter name, nowSeconds is game time in ticks like lastTime, so the
			// difference is divided by 20 to get seconds.
			double dt = (nowSeconds - this.lastTime) / 20.0;
			// A non-finite yaw leaves the whole state untouched, including lastTime, so the next
			// finite frame measures its step from the last good one.
			if (!Float.isFinite(yaw)) {
				return;
			}
			if (dt <= 0.0 || dt > GAP_SECONDS || Float.isNaN(this.lastYaw)) {
				// time went backwards, jumped too far or there is no previous yaw: resync without
				// integrating; a repeated query at the same time changes nothing
				if (dt != 0.0) {
					this.lastTime = nowSeconds;
					this.lastYaw = yaw;
					this.lastAttack = attackTime;
				}
				if (Float.isNaN(this.lastYaw)) {
					this.lastYaw = yaw;
				}
				return;
			}
			this.lastTime = nowSeconds;
			// The lastYaw NaN branch can never be taken here because the resync above has already
			// returned in that case; wrapDegrees keeps a turn across ±180 from reading as a
			// near-full spin.
			float yawRate = Float.isNaN(this.lastYaw) ? 0.0F : Mth.wrapDegrees(yaw - this.lastYaw) / (float) dt;
			this.lastYaw = yaw;
			// Turning one way swings the chain the other way; for example, 200 deg/s of turn gives
			// a target of -14 degrees, and the target is capped at ±28.
			float target = Mth.clamp(-yawRate * TURN_GAIN, -TURN_CAP, TURN_CAP);

			// an attack that just started kicks both springs
			if (attackTime > 0.0F && this.lastAttack == 0.0F) {
				this.swingTipVelocity += SWING_KICK;
				this.swingRootVelocity -= SWING_KICK * 0.4F;
			}
			this.lastAttack = attackTime;

			float speed = Mth.clamp(walkSpeed, 0.0F, 1.0F);
			// damped springs, semi-implicit Euler over the capped dt in substeps of at most 1/120 s
			int steps = (int) Math.ceil(Math.min(dt, MAX_STEP) / (1.0 / 120.0));
			float h = (float) Math.min(dt, MAX_STEP) / Math.max(1, steps);
			for (int i = 0; i < steps; i++) {
				// The root velocity is updated before the position (semi-implicit Euler), which
				// keeps the stiff springs stable at this substep size.
				this.swingRootVelocity += h
						* (ROOT_RATE * ROOT_RATE * (target - this.swingRoot) - 2.0F * ROOT_DAMPING * ROOT_RATE * this.swingRootVelocity);
				this.swingRootVelocity = Mth.clamp(this.swingRootVelocity, -MAX_ROOT_SPEED, MAX_ROOT_SPEED);
				this.swingRoot += h * this.swingRootVelocity;
				// The tip spring is driven by the root angle that was just updated, so the tip
				// trails the root rather than the target.
				this.swingTipVelocity += h
						* (TIP_RATE * TIP_RATE * (this.swingRoot - this.swingTip) - 2.0F * TIP_DAMPING * TIP_RATE * this.swingTipVelocity);
				this.swingTipVelocity = Mth.clamp(this.swingTipVelocity, -MAX_TIP_SPEED, MAX_TIP_SPEED);
				this.swingTip += h * this.swingTipVelocity;
				// The stream is a first-order lag toward the clamped walk speed; at 3 per second
				// it covers about 63% of a change in a third of a second.
				this.stream += h * STREAM_RATE * (speed - this.stream);
			}
			// safety rail; normal overshoot stays well inside these
			this.swingRoot = Mth.clamp(this.swingRoot, -40.0F, 40.0F);
			this.swingTip = Mth.clamp(this.swingTip, -45.0F, 45.0F);
		}
	}

	private static final Map<Integer, State> STATES = new HashMap<>();
	private static double lastSweep;

	private ResurreccionOutfitMotion() {
	}

	/**
	 * The idle clip an outfit model carries; female variants use the same clip as the base model.
	 */
	record Clip(Identifier resource, String name, Kind kind) {
	}

	/** Which chain the motion drives. */
	enum Kind {
		/** pantera tail: the chain tail, bone..bone9. */
		TAIL,
		/** tiburon fins: backfins plus the fin chain on each side. */
		FINS
	}

	static @Nullable Clip clipFor(Identifier model) {
		// Female variants share the base model's clip, so "res_grimmjow_female" maps to the same
		// entry as "res_grimmjow".
		String path = model.getPath().replace("_female", "");
		return switch (path) {
			case "res_grimmjow" -> new Clip(Identifier.fromNamespaceAndPath("bleachcraft", "res_grimmjow"),
					"pantera_outfit_idle", Kind.TAIL);
			case "res_harribel" -> new Clip(Identifier.fromNamespaceAndPath("bleachcraft", "res_harribel"),
					"tiburon_outfit_idle", Kind.FINS);
			default -> null;
		};
	}

	/** One frame's result: per-bone transforms and the deformers for the skinned chains. */
	record Sampled(Map<String, WearableIdleAnimation.Transform> transforms,
			Map<String, HairPhysics.Deformer> skins) {
		static final Sampled NONE = new Sampled(Map.of(), Map.of());
	}

	/** Skinned chains per kind; for FINS the keys are the side prefixes. */
	static Map<String, java.util.List<String>> chains(Kind kind) {
		if (kind == Kind.TAIL) {
			return Map.of("tail", TAIL);
		}
		Map<String, java.util.List<String>> out = new HashMap<>();
		for (String side : java.util.List.of("left", "right")) {
			out.put(side, FIN_JOINTS.stream().map(joint -> side + joint).toList());
		}
		return out;
	}

	/**
	 * Samples the looped idle clip for the model, adds the motion offsets and blends the result in
	 * by the fade weight; returns {@link Sampled#NONE} for models without a clip.
	 */
	static Sampled sample(HumanoidPlayerGeoRenderState state, Identifier modelId, BakedGeoModel model) {
		Clip clip = clipFor(modelId);
		if (clip == null) {
			return Sampled.NONE;
		}
		Animation source = GeckoLibResources.getBakedAnimations().getAnimation(clip.resource(), NO_FALLBACKS, clip.name());
		if (source == null) {
			return Sampled.NONE;
		}

		double time = state.animationGameTime;
		// The clip is sampled from its looped copy, so keyframes at the seam use the neighbours
		// from the other end of the loop.
		Map<String, WearableIdleAnimation.Transform> clipPose = WearableIdleAnimation.sample(model, loopCatmull(source), time, state);
		// The state is fetched or created before advance, so a fresh state first resyncs instead
		// of integrating from its start time.
		State motion = state(state.id, modelId, time);
		motion.advance(time, state.bodyRot, state.walkAnimationSpeed, state.attackTime);
		float weight = motion.fade(time);
		// clip pose plus motion offsets, blended from the identity pose by the fade weight
		Map<String, WearableIdleAnimation.Transform> out = new HashMap<>();
		clipPose.forEach((bone, pose) -> {
			float[] add = offset(clip.kind(), bone, motion);
			float[] r = fileDegrees(add[0], add[1], add[2]);
			// At weight 0 every bone is the identity pose, with zero translation and rotation and
			// a scale of 1, so a new outfit does not snap in.
			out.put(bone, new WearableIdleAnimation.Transform(
					pose.x() * weight, pose.y() * weight, pose.z() * weight,
					(pose.rotX() + r[0]) * weight, (pose.rotY() + r[1]) * weight, (pose.rotZ() + r[2]) * weight,
					Mth.lerp(weight, 1.0F, pose.scaleX()), Mth.lerp(weight, 1.0F, pose.scaleY()),
					Mth.lerp(weight, 1.0F, pose.scaleZ())));
		});
		// each chain's geometry is deformed from the finished transforms
		Map<String, HairPhysics.Deformer> skins = new HashMap<>();
		chains(clip.kind()).forEach((bone, joints) -> {
			// The skins are built from the blended transforms, so chain deformation follows the
			// fade as well.
			ReleaseChainSkin skin = ReleaseChainSkin.of(model, joints, out);
			if (skin != null) {
				skins.put(bone, skin);
			}
		});
		// The result maps are immutable copies and cannot be changed by callers.
		return new Sampled(Map.copyOf(out), Map.copyOf(skins));
	}

	/** The tail chain, root first. */
	private static final java.util.List<String> TAIL = java.util.List.of("tail", "bone", "bone2", "bone3",
			"bone4", "bone5", "bone6", "bone7", "bone8", "bone9");

	/** Per-side fin joint suffixes, root first; empty is the side bone itself. */
	private static final java.util.List<String> FIN_JOINTS = java.util.List.of("", "_fin", "_fin3",
			"_fin5", "_fin7", "_fin9", "_fin11", "_fin13", "_fin15", "_fin16", "_fin17");

	/**
	 * Chain index: the tail orders by its bones; for the fins {@code backfins} is 0 and each side's
	 * joints follow from 1. -1 for bones outside this clip's chain.
	 */
	static int chainIndex(Kind kind, String bone) {
		if (kind == Kind.TAIL) {
			return TAIL.indexOf(bone);
		}
		if ("backfins".equals(bone)) {
			return 0;
		}
		// The fixed prefix lengths 4 and 5 strip "left" and "right"; a bare "left" or "right"
		// gives the empty suffix, which is index 0 in FIN_JOINTS and so chain index 1.
		String joint = bone.startsWith("left") ? bone.substring(4)
				: bone.startsWith("right") ? bone.substring(5) : null;
		int at = joint == null ? -1 : FIN_JOINTS.indexOf(joint);
		return at < 0 ? -1 : at + 1;
	}

	/**
	 * Extra (x, y, z) degrees for a bone: lift from the stream and sway from the root and tip
	 * springs, weaker further down the chain; zeros for bones outside the chain.
	 */
	static float[] offset(Kind kind, String bone, State m) {
		int index = chainIndex(kind, bone);
		if (index < 0) {
			return new float[3];
		}
		float stream = m.stream;
		float root = m.swingRoot;
		float tip = m.swingTip;
		if (kind == Kind.TAIL) {
			// The tail root lifts most and the weight drops off down the chain: 16, then 5 for
			// indices 1 to 4, then 2 times the stream.
			float lift = index == 0 ? 16.0F * stream : index <= 4 ? 5.0F * stream : 2.0F * stream;
			float sway = index == 0 ? root : index <= 4 ? 0.35F * root + 0.15F * tip : 0.55F * tip;
			return new float[] { lift, sway, 0.0F };
		}
		// backfins stay put; the fins lift mildly, their roots follow the root spring and the rest the tip
		if (index == 0) {
			return new float[] { 0.0F, 0.0F, 0.0F };
		}
		float lift = index == 1 ? 12.0F * stream : 2.5F * stream;
		float sway = index == 1 ? 0.8F * root : 0.25F * tip;
		return new float[] { lift, sway, 0.0F };
	}

	// file-space (x, y, z) degrees -> layer rotation in radians, with X and Y negated
	static float[] fileDegrees(float x, float y, float z) {
		return new float[] { (float) Math.toRadians(-x), (float) Math.toRadians(-y), (float) Math.toRadians(z) };
	}

	/**
	 * The copy of {@code source} whose Catmull-Rom keyframes wrap around the loop, cached per source
	 * animation; synchronized because the cache is a plain {@link WeakHashMap}.
	 */
	static synchronized Animation loopCatmull(Animation source) {
		// Entries are weakly keyed on the source animation, so a reload that replaces it lets the
		// looped copy be collected.
		return LOOPED.computeIfAbsent(source, original -> {
			com.geckolib.cache.animation.BoneAnimation[] bones = new com.geckolib.cache.animation.BoneAnimation[original.boneAnimations().length];
			for (int i = 0; i < bones.length; i++) {
				com.geckolib.cache.animation.BoneAnimation bone = original.boneAnimations()[i];
				bones[i] = new com.geckolib.cache.animation.BoneAnimation(bone.boneName(),
						loop(bone.rotationKeyFrames()), loop(bone.positionKeyFrames()), loop(bone.scaleKeyFrames()));
			}
			return new Animation(original.name(), original.length(), original.loopType(), bones,
					original.usedVariables(), original.keyframeMarkers());
		});
	}

	private static final Map<Animation, Animation> LOOPED = new WeakHashMap<>();

	/** Loops each axis of the stack; the shared empty stack is returned as is. */
	private static com.geckolib.cache.animation.KeyframeStack loop(com.geckolib.cache.animation.KeyframeStack source) {
		if (source == com.geckolib.cache.animation.KeyframeStack.EMPTY) {
			return source;
		}
		return new com.geckolib.cache.animation.KeyframeStack(loop(source.xKeyframes()), loop(source.yKeyframes()),
				loop(source.zKeyframes()));
	}

	/**
	 * A copy of the keyframes in which every Catmull-Rom keyframe with a duration gets the neighbouring
	 * values as its curve points; the first and last such keyframes take theirs from the other end, so
	 * the curve runs smoothly across the loop seam.
	 */
	private static com.geckolib.cache.animation.Keyframe[] loop(com.geckolib.cache.animation.Keyframe[] source) {
		com.geckolib.cache.animation.Keyframe[] result = source.clone();
		int first = -1;
		int last = -1;
		for (int i = 0; i < source.length; i++) {
			// Only keyframes with a duration count as curve segments; zero-length frames are
			// skipped when choosing the wrap neighbours.
			if (source[i].length() > 0.0) {
				first = first < 0 ? i : first;
				last = i;
			}
		}
		for (int i = 0; i < source.length; i++) {
			com.geckolib.cache.animation.Keyframe frame = source[i];
			if (frame.easingType() == com.geckolib.animation.object.EasingType.CATMULLROM && frame.length() > 0.0) {
				// If there is only one timed keyframe, first equals last and it takes both of its
				// curve points from itself.
				com.geckolib.loading.math.MathValue before = i == first ? source[last].startValue()
						: previous(source, i).startValue();
				com.geckolib.loading.math.MathValue after = i == last ? source[first].endValue()
						: next(source, i).endValue();
				result[i] = new com.geckolib.cache.animation.Keyframe(frame.startTime(), frame.length(),
						frame.startValue(), frame.endValue(), frame.easingType(), java.util.List.of(before, after));
			}
		}
		return result;
	}

	/** Nearest earlier frame with a duration (the frame itself when none). */
	private static com.geckolib.cache.animation.Keyframe previous(com.geckolib.cache.animation.Keyframe[] frames, int i) {
		for (int j = i - 1; j >= 0; j--) {
			if (frames[j].length() > 0.0) {
				return frames[j];
			}
		}
		return frames[i];
	}

	/** Nearest later frame with a duration (the frame itself when none). */
	private static com.geckolib.cache.animation.Keyframe next(com.geckolib.cache.animation.Keyframe[] frames, int i) {
		for (int j = i + 1; j < frames.length; j++) {
			if (frames[j].length() > 0.0) {
				return frames[j];
			}
		}
		return frames[i];
	}

	private static State state(int entityId, Identifier model, double gameTime) {
		// Sweeping runs at most once per 200 ticks of change in either direction, so the cost of
		// the scan is spread out.
		if (Math.abs(gameTime - lastSweep) > 200.0) {
			lastSweep = gameTime;
			// periodically drop states that have not been updated for a long time
			STATES.values().removeIf(s -> Math.abs(gameTime - s.lastTime) > 600.0);
		}
		State state = STATES.get(entityId);
		// A changed model or a long idle gap starts a new state, so the fade-in replays and the
		// springs start at rest.
		if (state == null || !state.model.equals(model) || Math.abs(gameTime - state.lastTime) > NEW_RELEASE_TICKS) {
			state = new State(model, gameTime);
			STATES.put(entityId, state);
		}
		return state;
	}

	/** Drops every cached motion state and looped animation. */
	static void clear() {
		STATES.clear();
		// STATES is only cleared here without locking, while LOOPED is shared with the
		// synchronized loopCatmull and needs the class lock.
		synchronized (ResurreccionOutfitMotion.class) {
			LOOPED.clear();
		}
	}
}
