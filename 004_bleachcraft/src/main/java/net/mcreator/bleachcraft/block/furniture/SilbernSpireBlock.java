package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Silbern Spire: a multi-block spire on a 3x3 footprint, four blocks high.
 * Each block knows its horizontal {@link Part} and vertical {@link Section};
 * the root is the centre cell of the base layer.
 */
public final class SilbernSpireBlock extends Block implements LightOnlyOcclusion, PlacementFootprint {
    /** Part set. NW..SE are raw cell offsets from the root. */
    public enum Part implements StringRepresentable {
        /**
         * Offsets stay within -1..1 on both axes. rotate and mirror look up their results with
         * at(), which only finds offsets in that range.
         */
        NW(-1, -1),
        N(0, -1),
        NE(1, -1),
        W(-1, 0),
        C(0, 0),
        E(1, 0),
        SW(-1, 1),
        S(0, 1),
        SE(1, 1);

        public final int dx, dz;

        Part(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Throws for an offset outside the 3x3 grid, so callers must stay within -1..1.
         */
        static Part at(int dx, int dz) {
            for (Part p : values())
                if (p.dx == dx && p.dz == dz) return p;
            throw new IllegalArgumentException(dx + "," + dz);
        }

        /** True for the four edge-centre cells (N, E, S, W). */
        boolean side() {
            // Exactly one of dx and dz is zero: true for N, E, S and W, false for C and the
            // corners.
            return (dx == 0) != (dz == 0);
        }
    }

    /** Vertical band: one per block layer. */
    public enum Section implements StringRepresentable {
        /**
         * Declaration order is the layer order: ordinal() is the layer's height above the root
         * (BASE 0 to TIP 3) in cells, root, outline and the placement loops. Reordering moves the
         * layers.
         */
        BASE,
        LOWER,
        UPPER,
        TIP;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

    public static final MapCodec<SilbernSpireBlock> CODEC = simpleCodec(SilbernSpireBlock::new);

    // The spire, in pixels from the footprint centre up the full 64px.
    static final double A0 = 22.0, HEIGHT = 64.0;
    /** The drip: a wider square at the very bottom, below this height. */
    static final double DRIP_A = 23.0, DRIP_H = 1.5;

    /**
     * Keyed by identity: each property combination has a single BlockState instance, so looking up
     * the state itself finds its shape.
     */
    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public SilbernSpireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the root cell (C, BASE). Placement returns it, and footprint gives
        // it to the root.
        registerDefaultState(stateDefinition.any().setValue(PART, Part.C).setValue(SECTION, Section.BASE));
        // A block's shape is fixed by (part, section), so all 36 shapes are built once, eagerly.
        for (BlockState state : stateDefinition.getPossibleStates())
            shapes.put(state, outline(state.getValue(PART), state.getValue(SECTION)));
    }

    /** Which cells exist: the written footprint. */
    public static boolean used(Part part, Section section) {
        // BASE and LOWER have 9 cells each, UPPER has 5 (centre and edge centres), TIP has 1: 24
        // cells in all.
        return switch (section) {
            case BASE, LOWER -> true;
            case UPPER -> part == Part.C || part.side();
            case TIP -> part == Part.C;
        };
    }

    /**
     * The cells the structure occupies, relative to (and containing) the
     * root position: sections up, unused cells absent.
     */
    public static List<BlockPos> cells(BlockPos root) {
        // Bottom layer first, parts in declaration order within a layer; the root itself is
        // included.
        ArrayList<BlockPos> out = new ArrayList<>();
        for (Section section : Section.values())
            for (Part part : Part.values())
                if (used(part, section))
                    out.add(root.offset(part.dx, section.ordinal(), part.dz));
        return out;
    }

    /** The footprint's root from one of its cells. */
    static BlockPos root(BlockPos pos, BlockState state) {
        // Inverse of the offset in cells(). It relies on the state's own part and section matching
        // where it actually stands.
        Part part = state.getValue(PART);
        return pos.offset(-part.dx, -state.getValue(SECTION).ordinal(), -part.dz);
    }

    /** One part's piece of the hull, built from 4px slices. */
    static VoxelShape outline(Part part, Section section) {
        // Unused combinations still have states; they get an empty shape.
        if (!used(part, section)) return Shapes.empty();

        VoxelShape out = Shapes.empty();
        // Spire coordinates in a 48px frame across the footprint, with the centre at 24. For
        // example, part E in LOWER gives ox 32, oy 16, oz 16.
        double ox = (part.dx + 1) * 16, oy = section.ordinal() * 16, oz = (part.dz + 1) * 16;
        for (int k = 0; k < 4; k++) {
            // Each slice uses the half-width at its own bottom, so the outline steps outward from
            // the true taper.
            double y = oy + 4 * k;
            // Half-width of the slice: the drip's square at the bottom, then a linear taper to the top.
            double half = y < DRIP_H ? DRIP_A : A0 * (1.0 - y / HEIGHT);
            // Example: BASE slice k=0 (y 0, below DRIP_H) has half 23, spanning 1..47, so C is
            // clipped to its full 16..32. The TIP bottom (y 48) has half 5.5, spanning 18.5..29.5,
            // which is box 2.5..13.5 in C.
            double x0 = Math.max(ox, 24.0 - half), x1 = Math.min(ox + 16.0, 24.0 + half);
            double z0 = Math.max(oz, 24.0 - half), z1 = Math.min(oz + 16.0, 24.0 + half);
            // Skips slices that miss this cell (x1 <= x0) and slivers under 0.01px.
            if (x1 - x0 > 0.01 && z1 - z0 > 0.01)
                out = FurnitureDesign.or(out, Block.box(x0 - ox, 4 * k, z0 - oz, x1 - ox, 4 * k + 4, z1 - oz));
        }
        return out.optimize();
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, SECTION);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Never null: the constructor stored every possible state.
        return shapes.get(state);
    }

    /**
     * Light: the occlusion shape is empty, and only the underside of the base
     * layer counts as a full light face.
     */
    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    public VoxelShape lightFace(BlockState state, Direction side) {
        return side == Direction.DOWN && state.getValue(SECTION) == Section.BASE
                ? Shapes.block() : Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return false;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    // --- placement ---

    /** Placement is refused unless every other cell of the footprint is free. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        // cells() treats the clicked position as the root, so the structure extends one cell to
        // each side and three layers up from the click.
        for (BlockPos at : cells(context.getClickedPos()))
            // The click cell is handled by the placement itself; the other cells
            // must be inside the build height and replaceable.
            if (!at.equals(context.getClickedPos())
                    && (level.isOutsideBuildHeight(at)
                    || !level.getBlockState(at).canBeReplaced(context)))
                return null;
        return defaultBlockState();
    }

    /** Every cell of the footprint, with the state it gets. */
    @Override
    public List<PlacementFootprint.Cell> footprint(BlockPlaceContext context, BlockState placed) {
        ArrayList<PlacementFootprint.Cell> out = new ArrayList<>();
        // Same positions and order as cells(root). The root gets (C, BASE), equal to the default
        // state.
        BlockPos root = context.getClickedPos();
        for (Section section : Section.values())
            for (Part part : Part.values())
                if (used(part, section))
                    out.add(new PlacementFootprint.Cell(root.offset(part.dx, section.ordinal(), part.dz),
                            defaultBlockState().setValue(PART, part).setValue(SECTION, section)));
        return out;
    }

    @Override
    public BlockState blockedState(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Once the root is placed, fills in the rest of the structure, or breaks the root if a cell is taken. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity entity, ItemStack item) {
        // Only the root fills in the structure. The other cells are set with setBlock, which does
        // not call setPlacedBy.
        if (state.getValue(PART) != Part.C || state.getValue(SECTION) != Section.BASE) return;
        // Checked again because cells can change after getStateForPlacement. Any occupied cell
        // breaks the root with its drop, and nothing is filled.
        for (BlockPos at : cells(pos))
            if (!at.equals(pos) && !level.getBlockState(at).canBeReplaced()) {
                level.destroyBlock(pos, true);
                return;
            }
        for (Section section : Section.values())
            for (Part part : Part.values()) {
                if (!used(part, section) || (part == Part.C && section == Section.BASE)) continue;
                // UPDATE_ALL sends neighbour updates and updates clients.
                level.setBlock(pos.offset(part.dx, section.ordinal(), part.dz),
                        defaultBlockState().setValue(PART, part).setValue(SECTION, section), Block.UPDATE_ALL);
            }
    }

    // Set while this block clears the rest of its structure, so the removals it causes don't recurse.
    private static final ThreadLocal<Boolean> CLEARING = ThreadLocal.withInitial(() -> false);

    /** Removing any cell removes the rest of the structure with it. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // This block still being here means a state change, not a removal.
        if (level.getBlockState(pos).is(this)) return;
        // Each cell cleared below calls back into this method; without the guard it would start
        // another full clear from that cell.
        if (CLEARING.get()) return;
        BlockPos root = root(pos, state);
        CLEARING.set(true);
        try {
            for (Section section : Section.values())
                for (Part part : Part.values()) {
                    if (!used(part, section)) continue;
                    BlockPos at = root.offset(part.dx, section.ordinal(), part.dz);
                    if (at.equals(pos)) continue;
                    BlockState other = level.getBlockState(at);
                    // Only cells still holding the expected part and section are removed, so a
                    // neighbouring spire or a foreign block at these positions stays.
                    if (!other.is(this) || other.getValue(PART) != part || other.getValue(SECTION) != section)
                        continue;
                    if (part == Part.C && section == Section.BASE)
                        // The root drops the item; the other cells are just cleared.
                        level.destroyBlock(at, true);
                    else level.setBlock(at, Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
                }
        } finally {
            // Reset in finally so that a throwing removal does not leave the guard set for later
            // removals on this thread.
            CLEARING.set(false);
        }
    }

    /**
     * Breaking any cell other than the root breaks the root, which drops the
     * item unless the player is in creative.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs on the server only. Breaking the root then clears the remaining cells through
        // affectNeighborsAfterRemoval.
        if (!level.isClientSide() && (state.getValue(PART) != Part.C || state.getValue(SECTION) != Section.BASE)) {
            BlockPos root = root(pos, state);
            BlockState at = level.getBlockState(root);
            if (at.is(this) && at.getValue(PART) == Part.C && at.getValue(SECTION) == Section.BASE)
                level.destroyBlock(root, !player.isCreative());
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Always true: no cell is removed for lack of support.
        return true;
    }

    /**
     * The part offsets turn with the block, a quarter turn clockwise at a time;
     * counterclockwise is clockwise x3.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        Part part = state.getValue(PART);
        int dx = part.dx, dz = part.dz;
        // CLOCKWISE_90 is 1 step, CLOCKWISE_180 2, COUNTERCLOCKWISE_90 3 and NONE 0. Each step
        // maps (dx, dz) to (-dz, dx): NE(1,-1) becomes SE(1,1), then SW(-1,1). The section is
        // unchanged.
        for (int i = 0, n = rotation == Rotation.CLOCKWISE_90 ? 1
                : rotation == Rotation.CLOCKWISE_180 ? 2
                : rotation == Rotation.COUNTERCLOCKWISE_90 ? 3 : 0; i < n; i++) {
            int t = dx;
            dx = -dz;
            dz = t;
        }
        return state.setValue(PART, Part.at(dx, dz));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Part part = state.getValue(PART);
        return switch (mirror) {
            // FRONT_BACK negates x (NE becomes NW); LEFT_RIGHT negates z (NE becomes SE).
            case FRONT_BACK -> state.setValue(PART, Part.at(-part.dx, part.dz));
            case LEFT_RIGHT -> state.setValue(PART, Part.at(part.dx, -part.dz));
            default -> state;
        };
    }
}
