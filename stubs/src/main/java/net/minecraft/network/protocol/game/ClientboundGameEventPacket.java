// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * A change of the player's game state, with its parameter (the new game mode's id, for a game mode change; 1 when a
 * dead player respawns at once, 0 when he is shown the death screen).
 */
public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type CHANGE_GAME_MODE = new Type(3);
    public static final Type IMMEDIATE_RESPAWN = new Type(11);

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleGameEvent(this);
    }

    public record Type(int id) {
    }
}
