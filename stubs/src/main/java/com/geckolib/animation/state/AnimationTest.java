// Stand-in for the host (com.geckolib.animation.state): the members the mods call; not the real library.
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** What a controller's state handler is given each frame: the animatable, its render state and the controller. */
public record AnimationTest<T extends GeoAnimatable>(T animatable, GeoRenderState renderState, AnimationController<T> controller) {
    public void setAnimation(RawAnimation animation) {
        this.controller.setAnimation(animation);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }

    public void setControllerSpeed(float speed) {
        this.controller.setAnimationSpeed(speed);
    }

    public boolean isCurrentAnimation(RawAnimation animation) {
        return Objects.equals(this.controller.getCurrentRawAnimation(), animation);
    }

    public boolean isCurrentAnimationStage(String name) {
        AnimationPoint point = this.controller.getCurrentAnimationPoint();
        return point != null && point.animation().name().equals(name);
    }

    /** Whether the animatable, when an entity, is moving sideways. */
    public boolean isMoving() {
        return this.animatable instanceof Entity entity && entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6;
    }
}
