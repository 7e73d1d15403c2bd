// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Sends a block entity's update data (read when the packet is made) to the client. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntity blockEntity;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntity blockEntity, CompoundTag tag) {
        this.pos = pos;
        this.blockEntity = blockEntity;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // With no level this stub sends an empty tag; the game reads the level's registries, so it
        // needs one.
        CompoundTag tag = blockEntity.getLevel() == null ? new CompoundTag() : blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess());
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity, tag);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEntityData(this);
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
