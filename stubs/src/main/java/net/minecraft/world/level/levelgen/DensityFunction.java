// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    public static class ContextProvider {
    }
    public static class FunctionContext {
    }
    public static class NoiseHolder {
    }
    public static class SimpleFunction {
    }
    public static class Visitor {
    }
}
