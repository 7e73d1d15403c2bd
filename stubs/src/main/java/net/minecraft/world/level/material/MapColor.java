// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

public class MapColor {
    public static class Brightness {
    }
}
