// Stand-in for the host (com.geckolib.animatable): the members the mods call; not the real library.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

/** Anything GeckoLib animates: it registers its controllers and keeps their cache. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The id of the instance whose controllers a trigger reaches. */
    default long getAnimatableInstanceId() {
        return 0;
    }

    /**
     * This only triggers the manager on the calling side, while GeckoLib's entity and block-entity
     * triggers also send server calls on to clients.
     */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(getAnimatableInstanceId()).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(getAnimatableInstanceId()).stopTriggeredAnimation(controllerName, animName);
    }
}
