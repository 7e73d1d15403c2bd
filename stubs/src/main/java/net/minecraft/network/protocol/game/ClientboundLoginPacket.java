// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The player joined: its entity id, the level it is in, the level's time and its game mode. */
public record ClientboundLoginPacket(int playerId, ResourceKey<Level> dimension, DimensionType dimensionType, long gameTime,
        GameType gameType) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
