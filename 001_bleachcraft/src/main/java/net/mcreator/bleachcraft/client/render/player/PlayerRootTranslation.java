/*
 * Makes sure a GeckoLib animation always has position keyframes on its "biped" root bone. If any
 * biped position axis already has keys, the source animation is returned unchanged. Otherwise a
 * copy is built in which the biped position is held at zero and its rotation and scale are kept,
 * or a biped bone is appended when the animation has none. Copies are cached per source animation
 * in a shared weak map, and the entry method is synchronized because of that map.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.loading.math.value.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class PlayerRootTranslation {
	/**
	 * Keys are weakly held, so a cached copy can be dropped once its source animation is no longer
	 * strongly referenced.
	 */
	private static final Map<Animation, Animation> NORMALIZED = new WeakHashMap<>();
	private static final KeyframeStack ZERO = zero();
	private PlayerRootTranslation() {}
	public static synchronized Animation withNeutralFallback(Animation source) {
		if (source == null) return null;
		// Only one biped bone with keys on any axis is needed for the source to count as already
		// positioned.
		for (BoneAnimation bone : source.boneAnimations()) if (bone.boneName().equals("biped")) {
			KeyframeStack position = bone.positionKeyFrames();
			if (position.xKeyframes().length > 0 || position.yKeyframes().length > 0 || position.zKeyframes().length > 0) return source;
		}
		return NORMALIZED.computeIfAbsent(source, PlayerRootTranslation::fallback);
	}
	private static Animation fallback(Animation original) {
		// Works on a mutable copy of the bone list so the source animation's array is left as it
		// was.
		ArrayList<BoneAnimation> bones = new ArrayList<>(Arrays.asList(original.boneAnimations()));
		for (int i = 0; i < bones.size(); i++) {
			BoneAnimation root = bones.get(i);
			if (root.boneName().equals("biped")) {
				bones.set(i, new BoneAnimation(root.boneName(), root.rotationKeyFrames(), ZERO, root.scaleKeyFrames()));
				return copy(original, bones);
			}
		}
		// The loop found no biped bone, so one is added with empty rotation and scale stacks and
		// only the zero position.
		bones.add(new BoneAnimation("biped", KeyframeStack.EMPTY, ZERO, KeyframeStack.EMPTY));
		return copy(original, bones);
	}
	private static Animation copy(Animation source, ArrayList<BoneAnimation> bones) {
		return new Animation(source.name(), source.length(), source.loopType(), bones.toArray(BoneAnimation[]::new), source.usedVariables(), source.keyframeMarkers());
	}
	private static KeyframeStack zero() {
		Constant value = new Constant(0D);
		// One keyframe built from zeros and a zero constant is shared by all three axes.
		Keyframe[] keys = {new Keyframe(0D, 0D, value, value)};
		return new KeyframeStack(keys, keys, keys);
	}
}
