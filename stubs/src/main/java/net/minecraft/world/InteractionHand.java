// Stand-in for the host (net.minecraft.world): the members the mods call; not the real library.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND;
}
