// Stand-in for the host (com.geckolib.animation.state): the members the mods call; not the real library.
package com.geckolib.animation.state;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;

/**
 * The pose one bone has in one frame, on top of its base pose: rotation (radians), translation (model pixels)
 * and scale, and whether the bone or its children are skipped.
 */
public final class BoneSnapshot {
    private final GeoBone bone;
    private float rotX, rotY, rotZ;
    private float translateX, translateY, translateZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean skipRender;
    private boolean skipChildrenRender;

    private BoneSnapshot(GeoBone bone) {
        this.bone = bone;
    }

    /** A snapshot of the bone at its base pose. */
    public static BoneSnapshot create(GeoBone bone) {
        return new BoneSnapshot(bone);
    }

    public GeoBone getBone() {
        return this.bone;
    }

    public BoneSnapshot copyFrom(BoneSnapshot other) {
        setRotation(other.rotX, other.rotY, other.rotZ);
        setTranslation(other.translateX, other.translateY, other.translateZ);
        setScale(other.scaleX, other.scaleY, other.scaleZ);
        this.skipRender = other.skipRender;
        this.skipChildrenRender = other.skipChildrenRender;
        return this;
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }

    public float getTranslateX() {
        return this.translateX;
    }

    public float getTranslateY() {
        return this.translateY;
    }

    public float getTranslateZ() {
        return this.translateZ;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getScaleZ() {
        return this.scaleZ;
    }

    public BoneSnapshot setRotX(float rotX) {
        this.rotX = rotX;
        return this;
    }

    public BoneSnapshot setRotY(float rotY) {
        this.rotY = rotY;
        return this;
    }

    public BoneSnapshot setRotZ(float rotZ) {
        this.rotZ = rotZ;
        return this;
    }

    public BoneSnapshot setRotation(float x, float y, float z) {
        return setRotX(x).setRotY(y).setRotZ(z);
    }

    public BoneSnapshot setTranslateX(float x) {
        this.translateX = x;
        return this;
    }

    public BoneSnapshot setTranslateY(float y) {
        this.translateY = y;
        return this;
    }

    public BoneSnapshot setTranslateZ(float z) {
        this.translateZ = z;
        return this;
    }

    public BoneSnapshot setTranslation(float x, float y, float z) {
        return setTranslateX(x).setTranslateY(y).setTranslateZ(z);
    }

    public BoneSnapshot setScaleX(float x) {
        this.scaleX = x;
        return this;
    }

    public BoneSnapshot setScaleY(float y) {
        this.scaleY = y;
        return this;
    }

    public BoneSnapshot setScaleZ(float z) {
        this.scaleZ = z;
        return this;
    }

    public BoneSnapshot setScale(float x, float y, float z) {
        return setScaleX(x).setScaleY(y).setScaleZ(z);
    }

    public BoneSnapshot skipRender(boolean skip) {
        this.skipRender = skip;
        return this;
    }

    public BoneSnapshot skipChildrenRender(boolean skip) {
        this.skipChildrenRender = skip;
        return this;
    }

    public boolean isHidden() {
        return this.skipRender;
    }

    public boolean areChildrenHidden() {
        return this.skipChildrenRender;
    }

    /** Moves the pose by the translation; x runs opposite to the model's pixel x. */
    public void translate(PoseStack poseStack) {
        if (this.translateX != 0 || this.translateY != 0 || this.translateZ != 0) {
            poseStack.translate(-this.translateX / 16F, this.translateY / 16F, this.translateZ / 16F);
        }
    }

    public void scale(PoseStack poseStack) {
        if (this.scaleX != 1 || this.scaleY != 1 || this.scaleZ != 1) {
            poseStack.scale(this.scaleX, this.scaleY, this.scaleZ);
        }
    }
}
