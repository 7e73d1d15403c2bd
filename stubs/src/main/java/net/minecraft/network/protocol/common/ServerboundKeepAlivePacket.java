// Stand-in for the host (net.minecraft.network.protocol.common): the members the mods call; not the real library.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** A keep-alive ping with its id. */
public class ServerboundKeepAlivePacket implements Packet<PacketListener> {
    /**
     * Handling does nothing here; the game calls handleKeepAlive.
     */
    private final long id;

    public ServerboundKeepAlivePacket(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
