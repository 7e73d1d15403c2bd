// Stand-in for the host (net.minecraft.world.entity.player): the members the mods call; not the real library.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE,
    SLIM;
}
