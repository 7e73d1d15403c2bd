// Stand-in for the host (net.minecraft.world.scores): the members the mods call; not the real library.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST,
    SIDEBAR,
    BELOW_NAME;
}
