// Stand-in for the host (net.minecraft.network.protocol): the members the mods call; not the real library.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

/** Moves packet handling onto the server thread. */
public final class PacketUtils {
    private PacketUtils() {
    }

    /** Returns on the server thread; elsewhere refuses, as the packet must be handled there. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        // The game queues the packet on the server thread before throwing.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Packet " + packet + " must be handled on the server thread");
        }
    }
}
