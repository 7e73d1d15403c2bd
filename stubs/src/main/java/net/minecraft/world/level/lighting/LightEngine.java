// Stand-in for the host (net.minecraft.world.level.lighting): the members the mods call; not the real library.
package net.minecraft.world.level.lighting;

public class LightEngine {
}
