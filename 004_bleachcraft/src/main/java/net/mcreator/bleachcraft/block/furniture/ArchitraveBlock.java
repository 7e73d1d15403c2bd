package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * The architrave moulding that doors and windows are framed with.
 *
 * <p>
 * It checks its neighbours to the left, right, above and below, and the four
 * diagonals, and picks the {@link Frame} shape that matches the openings
 * around it.
 */
public final class ArchitraveBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Which of the four edges face an opening, plus which diagonal corners
     * do. Named by edge (l/r/t/b), corners prefixed with a {@code c}.
     */
    public static final EnumProperty<ArchitraveBlock.Frame> FRAME = EnumProperty.create("frame",
            ArchitraveBlock.Frame.class);
    /**
     * The design is stored by its id and looked up again on decode.
     */
    public static final MapCodec<ArchitraveBlock> CODEC = RecordCodecBuilder
            .mapCodec(i -> i
                    .group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
                            propertiesCodec())
                    .apply(i, (id, p) -> new ArchitraveBlock(FurnitureDesign.get(id), p)));

    private final FurnitureDesign design;

    public ArchitraveBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(FRAME, ArchitraveBlock.Frame.O));
    }

    public FurnitureDesign design() {
        return design;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FRAME);
    }

    /* Stays in place whatever surrounds it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player, then fits the frame to the current neighbours.
        return fitted(
                defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()),
                context.getLevel(), context.getClickedPos());
    }

    /** Whether the block at this position counts as an opening: anything without a full-block collision shape. */
    public static boolean opening(BlockGetter level, BlockPos pos) {
        // Air and any partial or non-colliding block count as openings. Only full-collision blocks
        // close an edge.
        return !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
    }

    /**
     * Read the neighbours and set the frame accordingly. Runs on placement and
     * whenever a neighbour beside, above or below changes.
     */
    public BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Left and right are as seen looking at the front. Facing south gives left = west and
        // right = east.
        Direction left = facing.getClockWise(), right = facing.getCounterClockWise();
        boolean l = opening(level, pos.relative(left)), r = opening(level, pos.relative(right)),
                t = opening(level, pos.above()), b = opening(level, pos.below());
        // l=1, t=2, r=4, b=8. An opening to the left and below gives 9, which is LB.
        int sides = (l ? 1 : 0) | (t ? 2 : 0) | (r ? 4 : 0) | (b ? 8 : 0);

        /*
         * A diagonal opening only counts as a corner when both edges beside it
         * are closed.
         */
        int corners = 0;
        // Corner bits are left top=1, right top=2, right bottom=4, left bottom=8.
        if (!l && !t && opening(level, pos.relative(left).above()))
            corners |= 1;
        if (!r && !t && opening(level, pos.relative(right).above()))
            corners |= 2;
        if (!r && !b && opening(level, pos.relative(right).below()))
            corners |= 4;
        if (!l && !b && opening(level, pos.relative(left).below()))
            corners |= 8;
        // Corners are only set beside two closed edges, so every result here has a Frame and of()
        // never returns null for it.
        return state.setValue(FRAME, ArchitraveBlock.Frame.of(sides, corners));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
            ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbour,
            RandomSource random) {
        /* Changes in front of or behind the block don't affect the frame. */
        return direction.getAxis() == state.getValue(FACING).getAxis() ? state : fitted(state, level, pos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // FRAME stays unchanged because its edges are relative to FACING, which turns with the
        // block.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // state.rotate keeps FRAME, so only the left-right swap below changes it.
        BlockState turned = state.rotate(mirror.getRotation(state.getValue(FACING)));
        if (mirror == Mirror.NONE)
            return turned;
        /*
         * Mirroring swaps left and right: exchange the l and r side bits and
         * the left and right corner bits.
         */
        Frame f = state.getValue(FRAME);
        // 0xA keeps t and b, while l and r trade places. L (1) becomes R (4), and LT (3) becomes
        // TR (6).
        int sides = (f.sides & 0xA) | ((f.sides & 1) << 2) | ((f.sides & 4) >> 2);
        // Swaps left top with right top and right bottom with left bottom. L_CRB (1, 4) becomes
        // R_CLB (4, 8).
        int corners = ((f.corners & 1) << 1) | ((f.corners & 2) >> 1) | ((f.corners & 4) << 1)
                | ((f.corners & 8) >> 1);
        Frame mirrored = Frame.of(sides, corners);
        // If the swapped bits name no shape, the frame is left as it was.
        return mirrored == null ? turned : turned.setValue(FRAME, mirrored);
    }

    /**
     * The frame shapes the neighbours can produce: every combination of open
     * edges, with the corners that are possible next to closed edges.
     */
    public enum Frame implements StringRepresentable {
        /**
         * 47 shapes in all. Each (sides, corners) pair appears once, so BY_KEY has no collisions.
         */
        O("o", 0, 0),
        O_CLB("o_clb", 0, 8),
        O_CRB("o_crb", 0, 4),
        O_CRB_CLB("o_crb_clb", 0, 12),
        O_CRT("o_crt", 0, 2),
        O_CRT_CLB("o_crt_clb", 0, 10),
        O_CRT_CRB("o_crt_crb", 0, 6),
        O_CRT_CRB_CLB("o_crt_crb_clb", 0, 14),
        O_CLT("o_clt", 0, 1),
        O_CLT_CLB("o_clt_clb", 0, 9),
        O_CLT_CRB("o_clt_crb", 0, 5),
        O_CLT_CRB_CLB("o_clt_crb_clb", 0, 13),
        O_CLT_CRT("o_clt_crt", 0, 3),
        O_CLT_CRT_CLB("o_clt_crt_clb", 0, 11),
        O_CLT_CRT_CRB("o_clt_crt_crb", 0, 7),
        O_CLT_CRT_CRB_CLB("o_clt_crt_crb_clb", 0, 15),
        B("b", 8, 0),
        B_CRT("b_crt", 8, 2),
        B_CLT("b_clt", 8, 1),
        B_CLT_CRT("b_clt_crt", 8, 3),
        R("r", 4, 0),
        R_CLB("r_clb", 4, 8),
        R_CLT("r_clt", 4, 1),
        R_CLT_CLB("r_clt_clb", 4, 9),
        RB("rb", 12, 0),
        RB_CLT("rb_clt", 12, 1),
        T("t", 2, 0),
        T_CLB("t_clb", 2, 8),
        T_CRB("t_crb", 2, 4),
        T_CRB_CLB("t_crb_clb", 2, 12),
        TB("tb", 10, 0),
        TR("tr", 6, 0),
        TR_CLB("tr_clb", 6, 8),
        TRB("trb", 14, 0),
        L("l", 1, 0),
        L_CRB("l_crb", 1, 4),
        L_CRT("l_crt", 1, 2),
        L_CRT_CRB("l_crt_crb", 1, 6),
        LB("lb", 9, 0),
        LB_CRT("lb_crt", 9, 2),
        LR("lr", 5, 0),
        LRB("lrb", 13, 0),
        LT("lt", 3, 0),
        LT_CRB("lt_crb", 3, 4),
        LTB("ltb", 11, 0),
        LTR("ltr", 7, 0),
        LTRB("ltrb", 15, 0);

        private final String name;
        /** Bit set of open edges: l=1, t=2, r=4, b=8. */
        public final int sides;
        /** Bit set of open corners: left top=1, right top=2, right bottom=4, left bottom=8. */
        public final int corners;

        Frame(String name, int sides, int corners) {
            this.name = name;
            this.sides = sides;
            this.corners = corners;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /** Look a shape up by what the neighbours say it is; null when they make no sense together. */
        public static ArchitraveBlock.Frame of(int sides, int corners) {
            // Both arguments must be 0..15. Key = sides * 16 + corners, e.g. (9, 2) gives 146,
            // which is LB_CRT. Larger values index past the table or alias another pair.
            return BY_KEY[sides << 4 | corners];
        }

        /**
         * 15 << 4 | 15 = 255, so 256 slots. Pairs with no shape stay null.
         */
        private static final ArchitraveBlock.Frame[] BY_KEY = new ArchitraveBlock.Frame[256];

        static {
            for (ArchitraveBlock.Frame f : values())
                BY_KEY[f.sides << 4 | f.corners] = f;
        }
    }
}
