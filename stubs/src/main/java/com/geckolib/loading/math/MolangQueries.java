// Stand-in for the host (com.geckolib.loading.math): the members the mods call; not the real library.
package com.geckolib.loading.math;

import com.geckolib.renderer.base.GeoRenderState;

import it.unimi.dsi.fastutil.objects.Reference2DoubleMap;
import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

/** Molang queries: the variables an animation file may read, and the values they have while one is sampled. */
public final class MolangQueries {
    public static final String ANIM_TIME = "query.anim_time";
    public static final String LIFE_TIME = "query.life_time";

    private static final Map<String, ToDoubleFunction<Actor<?>>> ACTOR_VARIABLES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Reference2DoubleMap<String>> CURRENT = ThreadLocal.withInitial(Reference2DoubleOpenHashMap::new);

    static {
        setActorVariable(LIFE_TIME, actor -> actor.renderState() == null ? 0 : actor.renderState().getAnimatableAge() / 20.0);
    }

    private MolangQueries() {
    }

    /** The state a controller's variables are computed from. */
    public record Actor<T>(T animatable, GeoRenderState renderState) {
    }

    public static void setActorVariable(String name, ToDoubleFunction<Actor<?>> value) {
        ACTOR_VARIABLES.put(name.intern(), value);
    }

    /** The values of the given variables for one actor. */
    public static Reference2DoubleMap<String> computeValues(Actor<?> actor, Set<String> names) {
        Reference2DoubleMap<String> values = new Reference2DoubleOpenHashMap<>();
        for (String name : names) {
            ToDoubleFunction<Actor<?>> function = ACTOR_VARIABLES.get(name);
            if (function != null) {
                values.put(name.intern(), function.applyAsDouble(actor));
            }
        }
        return values;
    }

    /** Makes the given values the ones read while the current thread samples an animation. */
    public static void setCurrentValues(Reference2DoubleMap<String> values, double animTime) {
        Reference2DoubleMap<String> current = CURRENT.get();
        current.clear();
        if (values != null) {
            values.forEach((name, value) -> current.put(name.intern(), value));
        }
        current.put(ANIM_TIME, animTime);
    }

    /** The current value of a variable; 0 when none is known. */
    public static double getValue(String name) {
        return CURRENT.get().getOrDefault(name, 0.0);
    }
}
