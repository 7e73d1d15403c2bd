/*
 * Rewrites GeckoLib animations so that each Catmull-Rom keyframe carries its neighbours' values as
 * control points. correct(Animation) filters by animation name and hands matches to
 * correctCatmull. correctCatmull rebuilds the rotation, position and scale stacks of every bone
 * and caches the result in a shared WeakHashMap. The BakedAnimations overloads apply either the
 * filtered or the unfiltered path to a whole set, keeping its order. The Animation methods are
 * synchronized because WeakHashMap is not thread-safe.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.object.EasingType;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.loading.math.MathValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Rebuilds Catmull-Rom keyframes so each one takes its neighbouring keys'
 * values as its control points. Corrected animations are cached.
 */
public final class ZanpakutoCurveCompatibility {
	/**
	 * Keyed weakly by the source animation, so an entry can be dropped once that source is no
	 * longer referenced elsewhere.
	 */
	private static final Map<Animation, Animation> CORRECTED = new WeakHashMap<>();

	private ZanpakutoCurveCompatibility() {}

	public static synchronized Animation correct(Animation source) {
		// Matches the shikai_, stowed_ and punch_ prefixes, three katana names and
		// KatanaLocomotionClips.ALL. Anything else, and null, is returned unchanged.
		return source != null
				&& (source.name().startsWith("shikai_")
						|| source.name().equals("katana_idle_loop")
						|| source.name().equals("katana_walk")
						|| source.name().equals("katana_run")
						|| KatanaLocomotionClips.ALL.contains(source.name())
						|| source.name().startsWith("stowed_")
						|| source.name().startsWith("punch_"))
				? correctCatmull(source)
				: source;
	}

	public static synchronized Animation correctCatmull(Animation source) {
		if (source == null) {
			return null;
		}
		// computeIfAbsent makes repeated calls for one source return the same corrected instance.
		return CORRECTED.computeIfAbsent(source, original -> {
			BoneAnimation[] bones = new BoneAnimation[original.boneAnimations().length];
			for (int i = 0; i < bones.length; i++) {
				BoneAnimation bone = original.boneAnimations()[i];
				bones[i] = new BoneAnimation(bone.boneName(), correct(bone.rotationKeyFrames()), correct(bone.positionKeyFrames()), correct(bone.scaleKeyFrames()));
			}
			return new Animation(original.name(), original.length(), original.loopType(), bones, original.usedVariables(), original.keyframeMarkers());
		});
	}

	/**
	 * Only name-matched animations are rewritten here; correctAll below rewrites every one.
	 */
	public static BakedAnimations correct(BakedAnimations source) {
		Map<String, Animation> animations = new LinkedHashMap<>();
		source.animations().forEach((name, animation) -> animations.put(name, correct(animation)));
		return new BakedAnimations(animations);
	}

	public static BakedAnimations correctAll(BakedAnimations source) {
		Map<String, Animation> animations = new LinkedHashMap<>();
		source.animations().forEach((name, animation) -> animations.put(name, correctCatmull(animation)));
		return new BakedAnimations(animations);
	}

	private static KeyframeStack correct(KeyframeStack source) {
		// The shared EMPTY stack is returned as is rather than rebuilt.
		if (source == KeyframeStack.EMPTY) {
			return source;
		}
		return new KeyframeStack(correct(source.xKeyframes()), correct(source.yKeyframes()), correct(source.zKeyframes()));
	}

	private static Keyframe[] correct(Keyframe[] source) {
		// The clone leaves the source array untouched, and keyframes that are not Catmull-Rom are
		// shared between both arrays.
		Keyframe[] result = source.clone();
		for (int i = 0; i < source.length; i++) {
			Keyframe frame = source[i];
			if (frame.easingType() != EasingType.CATMULLROM) {
				continue;
			}
			// before is the previous key's start value and after is the next key's end value, with
			// the frame's own values at either end. For three keys, key 0 gets (own start, key 1
			// end) and key 2 gets (key 1 start, own end).
			MathValue before = i == 0 ? frame.startValue() : source[i - 1].startValue();
			MathValue after = i + 1 == source.length ? frame.endValue() : source[i + 1].endValue();
			result[i] = new Keyframe(frame.startTime(), frame.length(), frame.startValue(), frame.endValue(), frame.easingType(), List.of(before, after));
		}
		return result;
	}
}
