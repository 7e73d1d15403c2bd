// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client side of a game connection. */
public interface ClientGamePacketListener extends PacketListener {
}
