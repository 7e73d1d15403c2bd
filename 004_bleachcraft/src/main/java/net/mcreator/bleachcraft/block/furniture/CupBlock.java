package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Las Noches council cup v3. On a table measured by {@link RoundEnds} it is
 * turned to the facing that keeps it furthest inside the table's edge, and it
 * cannot be placed where no facing leaves enough margin.
 */
public final class CupBlock extends FacingFurnitureBlock {
    public static final String ID = "las_noches_v3_council_cup";

    public static final MapCodec<CupBlock> CUP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()), propertiesCodec()).apply(i, (id, p) -> new CupBlock(FurnitureDesign.get(id), p)));

    static final double SAUCER = 3.4;

    /** The smallest margin to the table's edge at which the cup may be placed. */
    private static final double GAP = 1.5;

    public CupBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CUP_CODEC;
    }

    /**
     * Where the cup sits, in world pixels: the design point 8, 10.5 turned a
     * quarter turn per step of {@code facing}.
     */
    public static double[] centre(BlockPos pos, Direction facing) {
        // SOUTH is the design's own orientation, with no turn.
        double x = 8, z = 10.5;
        for (int i = switch (facing) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        }; i-- > 0; ) {
            // One step maps (x, z) to (16 − z, x). From (8, 10.5), WEST gives (5.5, 8), NORTH
            // gives (8, 5.5) and EAST gives (10.5, 8).
            double nx = 16 - z, nz = x;
            x = nx;
            z = nz;
        }
        // The block's corner in pixels plus the offset; block x 2 with SOUTH gives 32 + 8 = 40.
        return new double[]{pos.getX() * 16 + x, pos.getZ() * 16 + z};
    }

    /** The margin between the cup and the table's edge below, or {@code NaN} off a table. */
    private static double margin(LevelReader level, BlockPos pos, Direction facing) {
        double[] c = centre(pos, facing);
        return RoundEnds.margin(level, pos.below(), c[0], c[1]);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Not on a measured table: place as any facing furniture.
        if (Double.isNaN(RoundEnds.margin(level, pos.below(), 0.0, 0.0)))
            return super.getStateForPlacement(context);
        // The point 0, 0 only tests for a measured table; the real margins come per facing below.
        Direction best = null;
        // -Double.MAX_VALUE, not Double.MIN_VALUE, which is positive. A NaN margin never compares
        // greater, so that facing is skipped.
        double bestMargin = -Double.MAX_VALUE;
        for (Direction f : Direction.Plane.HORIZONTAL) {
            double m = margin(level, pos, f);
            // The strict comparison keeps the earlier facing on a tie.
            if (m > bestMargin) {
                bestMargin = m;
                best = f;
            }
        }
        // Returning null refuses the placement: either every facing measured NaN, or the best
        // margin is under GAP.
        if (best == null || bestMargin < GAP) return null;
        return defaultBlockState().setValue(FACING, best);
    }
}
