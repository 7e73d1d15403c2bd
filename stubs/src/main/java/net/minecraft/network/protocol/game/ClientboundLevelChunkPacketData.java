// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

/** The block data of a chunk as sent to the client. */
public class ClientboundLevelChunkPacketData {
    /** Receives each block entity of the chunk data. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntityType<?> type,
                    net.minecraft.nbt.CompoundTag tag);
    }
}
