// Stand-in for the host (net.minecraft.client.color.block): the members the mods call; not the real library.
package net.minecraft.client.color.block;

public class BlockColors {
}
