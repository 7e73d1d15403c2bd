// Stand-in for the host (net.minecraft.network): the members the mods call; not the real library.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

/** Hands the packets a connection received to its listener, on the server thread. */
public class PacketProcessor {
    /** A received packet with the listener that handles it. */
    public record ListenerAndPacket<T extends PacketListener>(T listener, Packet<T> packet) {
        public void handle() {
            // Always handles here; Minecraft first asks the listener whether to handle the packet.
            packet.handle(listener);
        }
    }
}
