// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

public class OptionInstance<A> {
    public static class CycleableValueSet<A> {
    }
    public static class SliderableOrCyclableValueSet<A> {
    }
    public static class SliderableValueSet<A> {
    }
    public static class TooltipSupplier<A> {
    }
    public static class ValueSet<A> {
    }
}
