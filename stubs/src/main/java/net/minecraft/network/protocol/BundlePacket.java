// Stand-in for the host (net.minecraft.network.protocol): the members the mods call; not the real library.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** Packets sent together as one. */
public abstract class BundlePacket<T extends PacketListener> implements Packet<T> {
    private final Iterable<Packet<? super T>> packets;

    protected BundlePacket(Iterable<Packet<? super T>> packets) {
        this.packets = packets;
    }

    public final Iterable<Packet<? super T>> subPackets() {
        return packets;
    }
}
