// Stand-in for the host (net.minecraft.network.protocol.common): the members the mods call; not the real library.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod payload sent to the client. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientGamePacketListener> {
    /**
     * The game's packet goes to ClientCommonPacketListener instead.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
