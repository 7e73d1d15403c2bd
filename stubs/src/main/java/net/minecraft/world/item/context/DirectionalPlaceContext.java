// Stand-in for the host (net.minecraft.world.item.context): the members the mods call; not the real library.
package net.minecraft.world.item.context;

public class DirectionalPlaceContext {
}
