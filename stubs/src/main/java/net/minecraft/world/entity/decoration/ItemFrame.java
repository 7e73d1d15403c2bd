// Stand-in for the host (net.minecraft.world.entity.decoration): the members the mods call; not the real library.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
