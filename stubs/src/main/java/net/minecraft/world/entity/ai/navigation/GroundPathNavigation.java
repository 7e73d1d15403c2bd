// Stand-in for the host (net.minecraft.world.entity.ai.navigation): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
