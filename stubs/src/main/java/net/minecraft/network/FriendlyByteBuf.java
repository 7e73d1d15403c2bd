// Stand-in for the host (net.minecraft.network): the members the mods call; not the real library.
package net.minecraft.network;

public class FriendlyByteBuf {
}
