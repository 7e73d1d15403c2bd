// Stand-in for the host (net.minecraft.world.level.lighting): the members the mods call; not the real library.
package net.minecraft.world.level.lighting;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Light spreading between blocks. */
public final class LightEngine {
    private LightEngine() {
    }

    /** How much light loses passing from one block into the next: the stand-in's shapes never cover a face, so the dampening. */
    public static int getLightDampeningInto(BlockState from, BlockState to, Direction direction, int dampening) {
        return dampening;
    }
}
