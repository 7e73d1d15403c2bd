// Stand-in for the host (net.minecraft.world.attribute): the members the mods call; not the real library.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The environment values of a level. The stand-in gives each attribute its default everywhere. */
public class EnvironmentAttributeSystem {
    public EnvironmentAttributeSystem(Level level) {
    }

    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) { return attribute.defaultValue(); }
    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos) { return attribute.defaultValue(); }
    public <V> V getValue(EnvironmentAttribute<V> attribute, BlockPos pos) { return attribute.defaultValue(); }

    @FunctionalInterface
    public interface PositionalLayer<V> {
        V apply(V base, Vec3 pos, long time);
    }

    /** Collects the positional layers of a level's system (the mod adds its own through a mixin here). */
    public static class Builder {
        /**
         * The layer is dropped and never applied here, unlike the game's builder, which keeps it
         * for the system it builds.
         */
        public <V> Builder addPositionalLayer(EnvironmentAttribute<V> attribute, PositionalLayer<V> layer) { return this; }
    }
}
