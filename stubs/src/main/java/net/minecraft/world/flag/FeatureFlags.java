// Stand-in for the host (net.minecraft.world.flag): the members the mods call; not the real library.
package net.minecraft.world.flag;

public class FeatureFlags {
}
