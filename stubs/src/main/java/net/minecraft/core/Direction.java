// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
    public static class AxisDirection {
    }
    public static class Plane {
    }
}
