// Stand-in for the host (net.minecraft.world.level.levelgen.synth): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public static class NoiseParameters {
    }
}
