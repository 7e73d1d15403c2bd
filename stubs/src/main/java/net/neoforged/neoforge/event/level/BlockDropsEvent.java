// Stand-in for the host (net.neoforged.neoforge.event.level): the members the mods call; not the real library.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a broken block drops its items; cancelled, it drops none. */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    /**
     * No drop list, breaker, tool or experience here, unlike NeoForge's event.
     */
    private final BlockEntity blockEntity;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }
}
