// Stand-in for the host (net.minecraft.world.level.portal): the members the mods call; not the real library.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
