// Stand-in for the host (com.geckolib.animatable.manager): the members the mods call; not the real library.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The controllers of one animatable instance, registered by the animatable itself, by name. */
public final class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar((Map) this.controllers));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(this.controllers);
    }

    public AnimationController<T> getController(String name) {
        return this.controllers.get(name);
    }

    /** Starts a triggerable animation on the named controller, or on every controller when the name is null. */
    public boolean tryTriggerAnimation(String controllerName, String animName) {
        boolean started = false;
        for (AnimationController<T> controller : this.controllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) {
                started |= controller.triggerAnimation(animName);
            }
        }
        return started;
    }

    /** Stops the named controller's triggered animation (every controller's when null), if it is the named one. */
    public void stopTriggeredAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : this.controllers.values()) {
            if ((controllerName == null || controller.getName().equals(controllerName))
                    && (animName == null || controller.isTriggeredAnimation(animName))) {
                controller.stopTriggeredAnimation();
            }
        }
    }

    /** Takes the controllers an animatable registers. */
    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers;

        private ControllerRegistrar(Map<String, AnimationController<?>> controllers) {
            this.controllers = controllers;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) {
                this.controllers.put(controller.getName(), controller);
            }
            return this;
        }
    }
}
