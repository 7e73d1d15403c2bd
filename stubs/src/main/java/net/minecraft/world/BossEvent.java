// Stand-in for the host (net.minecraft.world): the members the mods call; not the real library.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
