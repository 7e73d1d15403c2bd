// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tells the client an entity appeared. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int data;
    private final BlockPos pos;

    public ClientboundAddEntityPacket(Entity entity, int data, BlockPos pos) {
        this.id = entity.getId();
        this.data = data;
        this.pos = pos;
    }

    public int getId() {
        return id;
    }

    public int getData() {
        return data;
    }

    public BlockPos getPos() {
        return pos;
    }
}
