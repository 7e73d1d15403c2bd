// Stand-in for the host (net.minecraft.world.effect): the members the mods call; not the real library.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL;
}
