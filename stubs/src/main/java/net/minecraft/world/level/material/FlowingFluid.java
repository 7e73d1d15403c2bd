// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One of the two types of a flowing fluid: its source type (full states) or its flowing type (states of amount 1 to
 * 8). Both stand as the same liquid block.
 */
public class FlowingFluid extends Fluid {
    private final Supplier<LiquidBlock> block;
    private final FluidState[][] states = new FluidState[2][9];
    private FlowingFluid source;
    private FlowingFluid flowing;

    private FlowingFluid(int tickDelay, Set<String> tags, Supplier<LiquidBlock> block) {
        super(tickDelay, tags);
        this.block = block;
    }

    /** Makes the source type and the flowing type of a fluid, in that order. */
    static FlowingFluid[] create(int tickDelay, Set<String> tags, Supplier<LiquidBlock> block) {
        FlowingFluid source = new FlowingFluid(tickDelay, tags, block);
        FlowingFluid flowing = new FlowingFluid(tickDelay, tags, block);
        for (FlowingFluid fluid : new FlowingFluid[] {source, flowing}) {
            fluid.source = source;
            fluid.flowing = flowing;
        }
        for (int falling = 0; falling < 2; falling++) {
            source.states[falling][8] = new FluidState(source, 8, true, falling == 1);
            for (int amount = 1; amount <= 8; amount++) {
                flowing.states[falling][amount] = new FluidState(flowing, amount, false, falling == 1);
            }
        }
        return new FlowingFluid[] {source, flowing};
    }

    public FluidState getSource(boolean falling) {
        return source.states[falling ? 1 : 0][8];
    }

    public FluidState getFlowing(int amount, boolean falling) {
        // An amount outside 1 to 8 is clamped in this stub; Minecraft sets it as the fluid's LEVEL
        // property, which throws for a value outside that range.
        return flowing.states[falling ? 1 : 0][Math.max(1, Math.min(8, amount))];
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == source || other == flowing;
    }

    @Override
    BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
