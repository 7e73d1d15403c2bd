// Stand-in for the host (com.geckolib.animation): the members the mods call; not the real library.
package com.geckolib.animation;

import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.loading.math.MolangQueries;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.Optional;
import java.util.function.Function;

/** Samples a controller's animation point into the snapshots of the bones it animates. */
public final class AnimationProcessor {
    private AnimationProcessor() {
    }

    public static void createBoneSnapshots(ControllerState state, BoneSnapshots snapshots) {
        createBoneSnapshots(state, (Function<String, Optional<BoneSnapshot>>) snapshots::get);
    }

    /**
     * Sets (or, for an additive controller, adds) each animated bone's rotation, translation and scale at the
     * state's point, blended from the previous point while a transition runs. Rotations are read in degrees.
     */
    public static void createBoneSnapshots(ControllerState state, Function<String, Optional<BoneSnapshot>> snapshots) {
        AnimationPoint point = state.animationPoint();
        if (point == null || point.animation() == null) {
            return;
        }
        double weight = 1;
        if (state.prevAnimationPoint() != null && state.transitionTime() >= 0 && state.transitionTicks() > 0) {
            weight = Math.clamp(state.transitionTime() / (state.transitionTicks() / 20.0), 0, 1);
            if (state.easingOverride() != null) {
                weight = state.easingOverride().apply(weight);
            }
        }
        for (BoneAnimation bone : point.animation().boneAnimations()) {
            Optional<BoneSnapshot> found = snapshots.apply(bone.boneName());
            if (found.isEmpty()) {
                continue;
            }
            BoneSnapshot snapshot = found.get();
            double[] rotation = sample(state, point, bone.rotationKeyFrames());
            double[] position = sample(state, point, bone.positionKeyFrames());
            double[] scale = sample(state, point, bone.scaleKeyFrames());
            BoneAnimation from = previous(state.prevAnimationPoint(), bone.boneName());
            if (weight < 1 && from != null) {
                rotation = blend(sample(state, state.prevAnimationPoint(), from.rotationKeyFrames()), rotation, weight, 0);
                position = blend(sample(state, state.prevAnimationPoint(), from.positionKeyFrames()), position, weight, 0);
                scale = blend(sample(state, state.prevAnimationPoint(), from.scaleKeyFrames()), scale, weight, 1);
            }
            if (rotation != null) {
                float x = (float) Math.toRadians(rotation[0]), y = (float) Math.toRadians(rotation[1]), z = (float) Math.toRadians(rotation[2]);
                if (state.additive()) {
                    snapshot.setRotation(snapshot.getRotX() + x, snapshot.getRotY() + y, snapshot.getRotZ() + z);
                } else {
                    snapshot.setRotation(x, y, z);
                }
            }
            if (position != null) {
                if (state.additive()) {
                    snapshot.setTranslation(snapshot.getTranslateX() + (float) position[0], snapshot.getTranslateY() + (float) position[1],
                            snapshot.getTranslateZ() + (float) position[2]);
                } else {
                    snapshot.setTranslation((float) position[0], (float) position[1], (float) position[2]);
                }
            }
            if (scale != null) {
                if (state.additive()) {
                    snapshot.setScale(snapshot.getScaleX() * (float) scale[0], snapshot.getScaleY() * (float) scale[1],
                            snapshot.getScaleZ() * (float) scale[2]);
                } else {
                    snapshot.setScale((float) scale[0], (float) scale[1], (float) scale[2]);
                }
            }
        }
    }

    private static double[] sample(ControllerState state, AnimationPoint point, KeyframeStack stack) {
        MolangQueries.setCurrentValues(state.queryValues(), point.animTime());
        return stack.sample(point.sampleTime());
    }

    private static BoneAnimation previous(AnimationPoint point, String boneName) {
        if (point == null || point.animation() == null) {
            return null;
        }
        for (BoneAnimation bone : point.animation().boneAnimations()) {
            if (bone.boneName().equals(boneName)) {
                return bone;
            }
        }
        return null;
    }

    private static double[] blend(double[] from, double[] to, double weight, double neutral) {
        if (from == null && to == null) {
            return null;
        }
        double[] a = from == null ? new double[] {neutral, neutral, neutral} : from;
        double[] b = to == null ? new double[] {neutral, neutral, neutral} : to;
        return new double[] {a[0] + (b[0] - a[0]) * weight, a[1] + (b[1] - a[1]) * weight, a[2] + (b[2] - a[2]) * weight};
    }
}
