// Stand-in for the host (net.minecraft.world.level.levelgen.blending): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
