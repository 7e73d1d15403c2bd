// Stand-in for the host (net.neoforged.neoforge.event.level.block): the members the mods call; not the real library.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Posted when a player is about to break a block; cancelled, it stays. */
public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state);
        this.player = player;
    }

    @Override
    public Level getLevel() {
        return (Level) super.getLevel();
    }

    public Player getPlayer() {
        return player;
    }
}
