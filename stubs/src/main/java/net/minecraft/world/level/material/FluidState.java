// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fluid at an amount (8 full), a source or flowing, falling or not; one shared instance per combination. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean source) {
        this(type, amount, source, false);
    }

    FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.source = source;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isFalling() {
        return falling;
    }

    public int getAmount() {
        return amount;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** How high the fluid stands in its block: full under the same fluid, else by its amount. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    private float getOwnHeight() {
        return isEmpty() ? 0.0F : amount / 9.0F;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isEmpty() ? Shapes.empty() : Shapes.box(0, 0, 0, 1, getHeight(level, pos), 1);
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }
}
