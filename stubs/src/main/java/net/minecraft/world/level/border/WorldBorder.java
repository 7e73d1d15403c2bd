// Stand-in for the host (net.minecraft.world.level.border): the members the mods call; not the real library.
package net.minecraft.world.level.border;

public class WorldBorder {
    public static class Settings {
    }
}
