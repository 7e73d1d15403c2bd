// Stand-in for the host (net.minecraft.world.entity.ai.util): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
