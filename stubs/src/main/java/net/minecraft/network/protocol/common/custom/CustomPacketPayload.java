// Stand-in for the host (net.minecraft.network.protocol.common.custom): the members the mods call; not the real library.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<A> {
    }
}
