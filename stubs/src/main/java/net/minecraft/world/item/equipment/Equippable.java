// Stand-in for the host (net.minecraft.world.item.equipment): the members the mods call; not the real library.
package net.minecraft.world.item.equipment;

public class Equippable {
}
