package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Silbern banner, stacked vertically into one hanging run.
 *
 * A banner with no matching banner above it is the {@link Section#TOP}; one with a matching
 * banner above but none below is the {@link Section#BOTTOM}; the rest are
 * {@link Section#MIDDLE}. A placed banner carries the star unless another banner of the same
 * run already does, in which case it is plain. The banner has no collision.
 */
public final class SilbernBannerBlock extends Block {

    /** Where a section sits in a hanging run. */
    public enum Section implements StringRepresentable {
        TOP("top"),
        MIDDLE("middle"),
        BOTTOM("bottom");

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
            return name;
        }
    }

    /** Whether the flag carries the star. */
    public enum Emblem implements StringRepresentable {
        STAR("star"),
        PLAIN("plain");

        private final String name;

        Emblem(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);
    public static final EnumProperty<Emblem> EMBLEM = EnumProperty.create("emblem", Emblem.class);

    /**
     * The block is saved as its design id plus the shared block properties, and is rebuilt from
     * the design looked up under that id.
     */
    public static final MapCodec<SilbernBannerBlock> CODEC = RecordCodecBuilder.mapCodec(inst ->
        inst.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec())
            .apply(inst, (id, props) -> new SilbernBannerBlock(FurnitureDesign.get(id), props)));

    /** How far a run is searched, each way, for another star when a flag is placed. */
    private static final int REACH = 16;

    private final FurnitureDesign design;
    /**
     * Keyed by identity because each block state is a single shared instance. It is filled once in
     * the constructor for every possible state.
     */
    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public SilbernBannerBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.SOUTH)
            .setValue(SECTION, Section.TOP)
            .setValue(EMBLEM, Emblem.STAR));
        // Every facing, section and emblem combination is precomputed, 4 × 3 × 2 = 24 states, so
        // getShape never builds a shape.
        for (BlockState state : stateDefinition.getPossibleStates()) {
            String sec = state.getValue(SECTION).getSerializedName();
            String emb = state.getValue(EMBLEM).getSerializedName();
            // A design part is kept when its name equals the section or the emblem, e.g. "top" or
            // "star". The kept shape is then turned to the state's facing.
            VoxelShape local = design.shape(null, null,
                name -> name.equals(sec) || name.equals(emb));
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
        builder.add(FACING, SECTION, EMBLEM);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // Never null, since the constructor stored every possible state.
        return shapes.get(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // Entities pass through the banner whatever its shape; the shape above still serves for
        // outline and targeting.
        return Shapes.empty();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A banner stays wherever it is put, even with nothing above or beside it.
        return true;
    }

    /** Whether the section at {@code other} continues the same flag as {@code state}. */
    private boolean continues(BlockState state, BlockState other) {
        // A banner facing another way breaks the run even when it is directly stacked.
        return other.is(this) && other.getValue(FACING) == state.getValue(FACING);
    }

    /** The section that {@code state} at {@code pos} becomes, given what hangs above and below it. */
    BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
        boolean above = continues(state, level.getBlockState(pos.above()));
        boolean below = continues(state, level.getBlockState(pos.below()));
        // TOP wins over BOTTOM, so a lone banner is TOP. In a two-high run the upper one is TOP
        // and the lower one is BOTTOM.
        Section section = !above ? Section.TOP : (!below ? Section.BOTTOM : Section.MIDDLE);
        return state.setValue(SECTION, section);
    }

    /**
     * Whether another banner of this run already carries the star - so a newly placed flag
     * finishes plain. The run is followed both ways from {@code pos}.
     */
    private boolean starred(BlockState state, BlockGetter level, BlockPos pos) {
        // The run is walked up, then down. Each walk stops at the first block that does not
        // continue it, so a gap or a turned banner ends the search.
        for (Direction dir : new Direction[] { Direction.UP, Direction.DOWN }) {
            BlockPos cursor = pos;
            // At most REACH (16) blocks each way; a star 17 blocks off is not seen.
            for (int i = 0; i < REACH; i++) {
                cursor = cursor.relative(dir);
                BlockState other = level.getBlockState(cursor);
                if (!continues(state, other)) break;
                if (other.getValue(EMBLEM) == Emblem.STAR) return true;
            }
        }
        return false;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The block that was clicked on, found by stepping back through the clicked face.
        BlockState onto = level.getBlockState(pos.relative(face.getOpposite()));
        // A side face gives the facing directly; on a top or bottom face, follow the banner
        // clicked on, or else face the player.
        Direction facing = face.getAxis().isHorizontal()
            ? face
            : (onto.is(this) ? onto.getValue(FACING) : context.getHorizontalDirection().getOpposite());
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // The emblem is settled once, here, before the section. updateShape only refits SECTION,
        // so breaking the starred banner never passes the star on to another one.
        state = state.setValue(EMBLEM, starred(state, level, pos) ? Emblem.PLAIN : Emblem.STAR);
        return fitted(state, level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // Only a change directly above or below can alter the section; horizontal neighbours leave
        // the state as it is.
        return direction.getAxis() == Direction.Axis.Y ? fitted(state, level, pos) : state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it amounts to for this facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
