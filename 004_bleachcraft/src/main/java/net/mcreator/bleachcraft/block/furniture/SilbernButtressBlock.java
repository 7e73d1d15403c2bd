package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Silbern buttress, a column of stacked blocks that steps in at set-offs.
 *
 * {@link #setOffs(int)} decides where the set-offs fall over a column's height, and
 * {@link #cell(BlockState, int, int)} gives each block its section and tier from that list.
 * Whenever a column is placed into or broken, every block of it is laid out again.
 */
public final class SilbernButtressBlock extends Block {

    /** How far a column is searched for its ends. */
    private static final int MAX = 256;

    /**
     * The heights of a column's set-offs, from its height.
     *
     * A column six or more tall has two, near a third and two thirds of its height; one three
     * to five tall has one, near its middle; a shorter column has none. Set-offs never fall on
     * the bottom or top block.
     */
    public static int[] setOffs(int height) {
        // Example: height 6 gives {2, 4}, height 7 gives {2, 5} (round 2.33 is 2, round 4.67 is
        // 5), and height 9 gives {3, 6}. Heights count blocks from the foot at 0.
        if (height >= 6) {
            // Capping at height - 3 leaves room for a second set-off below height - 2.
            int first = Math.max(1, Math.min(height - 3, Math.round(height / 3.0F)));
            // The second set-off is kept at least one above the first and at most height - 2, so
            // it never lands on the top block, index height - 1.
            return new int[] { first, Math.max(first + 1, Math.min(height - 2, Math.round(2 * height / 3.0F))) };
        }
        // Integer halving: height 3 gives {1}, while heights 4 and 5 both give {2}.
        if (height >= 3) return new int[] { Math.max(1, Math.min(height - 2, height / 2)) };
        // Heights below 3, including 0 or negative, have no set-offs.
        return new int[0];
    }

    /** What a cell of the buttress is. */
    public enum Section implements StringRepresentable {
        /** The bottom block. */
        FOOT("foot"),
        /** A plain block between the others. */
        SHAFT("shaft"),
        /** A block at a set-off. */
        SET_OFF("set_off"),
        /** The topmost block. */
        TOP("top");

        private final String name;

        Section(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return getSerializedName();
        }
    }

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);
    /** How many set-offs lie below the block. */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 0, 2);

    public static final MapCodec<SilbernButtressBlock> CODEC = RecordCodecBuilder.mapCodec(inst ->
        inst.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec())
            .apply(inst, (id, props) -> new SilbernButtressBlock(FurnitureDesign.get(id), props)));

    private final FurnitureDesign design;
    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public SilbernButtressBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.SOUTH)
            .setValue(SECTION, Section.TOP)
            .setValue(TIER, 0));
        for (BlockState state : this.stateDefinition.getPossibleStates()) {
            String sec = state.getValue(SECTION).getSerializedName();
            // Tier part names run "tier_0" to "tier_2", matching TIER's range.
            String tier = "tier_" + state.getValue(TIER);
            // Each state keeps only the design parts named for its section or its tier.
            VoxelShape local = design.shape(null, null, name -> name.equals(sec) || name.equals(tier));
            shapes.put(state, FurnitureDesign.rotate(local, state.getValue(FACING)));
        }
    }

    public FurnitureDesign design() {
        return design;
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SECTION, TIER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /**
     * The state of the block {@code i} blocks up a column {@code h} tall: its section (top,
     * set-off, foot or shaft, in that order of precedence) and its tier, the number of
     * set-offs below it.
     */
    public static BlockState cell(BlockState state, int i, int h) {
        // Example for h = 6 with set-offs {2, 4}, giving section and tier for i = 0 to 5: FOOT 0,
        // SHAFT 0, SET_OFF 0, SHAFT 1, SET_OFF 1, TOP 2.
        int[] offs = setOffs(h);
        int tier = 0;
        boolean setOff = false;
        for (int o : offs) {
            // Only set-offs strictly below count, so a set-off block keeps the tier beneath it.
            if (i > o) tier++;
            if (i == o) setOff = true;
        }
        // With h = 1 the only block is TOP, not FOOT.
        Section section = i == h - 1 ? Section.TOP : (setOff ? Section.SET_OFF
            : (i == 0 ? Section.FOOT : Section.SHAFT));
        return state.setValue(SECTION, section).setValue(TIER, tier);
    }

    /** Whether {@code other} is another buttress on the same facing - one column. */
    private boolean stacks(BlockState state, BlockState other) {
        return other.is(this) && other.getValue(FACING) == state.getValue(FACING);
    }

    /** Re-seats every cell of the column the block at {@code pos} belongs to. */
    private void layout(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Returns at once on anything but a buttress, so callers may pass any neighbour.
        if (!state.is(this)) return;
        // Find the column's bottom and height, then set each cell from its place in it.
        BlockPos bottom = pos;
        // Both searches stop after MAX (256) steps, so at most 256 blocks are laid out per call.
        for (int k = 0; k < MAX && stacks(state, level.getBlockState(bottom.below())); k++) bottom = bottom.below();
        int h = 1;
        while (h < MAX && stacks(state, level.getBlockState(bottom.above(h)))) h++;
        for (int i = 0; i < h; i++) {
            BlockPos at = bottom.above(i);
            BlockState old = level.getBlockState(at);
            BlockState updated = cell(old, i, h);
            // setValue hands back the same instance when nothing changes, so identity shows
            // whether a write is needed. UPDATE_CLIENTS sends the change without notifying
            // neighbours. The onPlace it triggers returns early, because the block and facing are
            // unchanged, so a layout never recurses.
            if (updated != old) level.setBlock(at, updated, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState onto = level.getBlockState(pos.relative(face.getOpposite()));
        Direction facing = face.getAxis().isHorizontal()
            ? face
            : (onto.is(this) ? onto.getValue(FACING) : context.getHorizontalDirection().getOpposite());
        // Section and tier stay at their defaults here; onPlace lays out the whole column once the
        // block is in the world.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Layout runs on the server only; clients get the result through the block updates.
        if (level.isClientSide()) return;
        // Only the section or tier changed; the column is already laid out.
        if (old.is(this) && old.getValue(FACING) == state.getValue(FACING)) return;

        // A buttress that turned leaves the column it stood in, so both remaining halves are
        // laid out again before its own new column.
        if (old.is(this)) {
            // The turned block's neighbours above and below belonged to its old column. Each is
            // laid out on its own, since either may now face differently from it.
            layout(level, pos.above());
            layout(level, pos.below());
        }
        layout(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // The removed position is no longer a buttress, so a layout from it would stop at once.
        // Only the blocks above and below are laid out.
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Removing the block may split the column; re-seat both halves where they stand now.
        layout(level, pos.above());
        layout(level, pos.below());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
