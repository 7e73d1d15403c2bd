// Stand-in for the host (com.geckolib.animatable.instance): the members the mods call; not the real library.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The animation managers of one animatable. A singleton animatable (an item, shared by all its stacks) has one per
 * instance id; any other has just one.
 */
public final class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private final boolean singleton;
    private final Map<Long, AnimatableManager<?>> managers = new ConcurrentHashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable, boolean singleton) {
        this.animatable = animatable;
        this.singleton = singleton;
    }

    public GeoAnimatable getAnimatable() {
        return this.animatable;
    }

    public boolean isSingleton() {
        return this.singleton;
    }

    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return (AnimatableManager<T>) this.managers.computeIfAbsent(this.singleton ? uniqueId : 0L,
                id -> new AnimatableManager<>(this.animatable));
    }
}
