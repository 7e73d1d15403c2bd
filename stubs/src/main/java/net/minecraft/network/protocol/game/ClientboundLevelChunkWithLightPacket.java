// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chunk the player now sees: its sections' block states, bottom up (null for a section of air; a section's states
 * indexed y, z, x), and the update data of its block entities.
 */
public record ClientboundLevelChunkWithLightPacket(int x, int z, BlockState[][] sections, Map<BlockPos, CompoundTag> blockEntities)
        implements Packet<ClientGamePacketListener> {
    /**
     * The game's packet holds serialized chunk and light data, not state arrays.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
