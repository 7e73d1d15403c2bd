// Stand-in for the host (net.minecraft.world.level.gameevent): the members the mods call; not the real library.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something that happens in a level that listeners (vibrations, wardens) may notice, with its reach. */
public record GameEvent(String name, int notificationRadius) {
    /**
     * These are direct holders here, while Minecraft's are registered references.
     */
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent("block_change", 16));
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open", 16));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close", 16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent("block_destroy", 16));

    /** Who caused an event and the block state it concerns. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source, BlockState state) {
            return new Context(source, state);
        }
    }
}
