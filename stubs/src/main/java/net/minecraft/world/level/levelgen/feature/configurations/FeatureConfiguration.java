// Stand-in for the host (net.minecraft.world.level.levelgen.feature.configurations): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.feature.configurations;

/** The settings of a configured feature. */
public interface FeatureConfiguration {
}
