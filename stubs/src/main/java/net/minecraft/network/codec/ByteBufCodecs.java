// Stand-in for the host (net.minecraft.network.codec): the members the mods call; not the real library.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
