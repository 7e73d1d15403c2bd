/*
 * Blocks that stack in a column, each choosing a section (single, bottom, middle or top) from
 * whether the blocks directly below and above continue its stack. Shapes for every state are built
 * once in the constructor from the shared design, filtered by section name and, for the faced
 * variant, rotated to the facing. Placement and every vertical neighbour change re-run the same
 * fitting, so a whole column re-labels itself as pieces are added or removed. The faced subclass
 * adds a horizontal facing, stacks only with pieces of the same facing, and chooses that facing
 * from the click.
 */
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
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A furniture piece that stacks vertically. Each block picks the slice of its
 * {@link FurnitureDesign} ({@link Section}: single/bottom/middle/top) from the
 * blocks above and below it.
 */
public class SilbernStackBlock extends Block {
    public enum Section implements StringRepresentable {
        SINGLE("single"),
        BOTTOM("bottom"),
        MIDDLE("middle"),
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

        /**
         * Only the two neighbour flags matter: a match below and none above gives TOP, the reverse
         * gives BOTTOM, both give MIDDLE and neither gives SINGLE.
         */
        static Section of(boolean below, boolean above) {
            return below ? above ? MIDDLE : TOP : above ? BOTTOM : SINGLE;
        }
    }

    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

    /**
     * The design is not a state property, so the codec stores it as its id string and rebuilds the
     * block by looking that id up again.
     */
    public static final MapCodec<SilbernStackBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()
    ).apply(i, (id, p) -> new SilbernStackBlock(FurnitureDesign.get(id), p)));

    protected final FurnitureDesign design;
    /**
     * Block states are shared canonical instances, so identity lookup finds each one; the map
     * holds an entry for every possible state, so getShape never misses.
     */
    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public SilbernStackBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        // defaults is a virtual call made from this constructor, so an override runs before the
        // subclass constructor body; the faced override only touches a static property, which is
        // already set.
        registerDefaultState(defaults(stateDefinition.any().setValue(SECTION, Section.SINGLE)));
        // The shape is fixed by (section, facing): rotated once, here.
        for (BlockState state : stateDefinition.getPossibleStates()) {
            // The name test accepts only the current section's serialized name, for example
            // "middle" for MIDDLE, so each state's shape comes from that one slice of the design.
            VoxelShape shape = design.shape(null, null,
                    name -> name.equals(state.getValue(SECTION).getSerializedName()));
            // Only the faced variant's states carry FACING; base states use the unrotated shape.
            shapes.put(state, state.hasProperty(Faced.FACING)
                    ? FurnitureDesign.rotate(shape, state.getValue(Faced.FACING)) : shape);
        }
    }

    /** Subclass hook: default property values (e.g. facing). */
    protected BlockState defaults(BlockState state) {
        return state;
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
        builder.add(SECTION);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return shapes.get(state);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Does the neighbour {@code other} continue the stack of {@code state}? */
    protected boolean stacks(BlockState state, BlockState other) {
        // Any block of this same instance continues the stack, so two different stack blocks
        // standing on each other stay separate.
        return other.is(this);
    }

    BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
        // Example: the same block below and air above gives TOP; placing another piece on top
        // later turns this one into MIDDLE through updateShape.
        return state.setValue(SECTION, Section.of(stacks(state, level.getBlockState(pos.below())),
                stacks(state, level.getBlockState(pos.above()))));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return fitted(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState,
            RandomSource random) {
        // Horizontal neighbours cannot change the section, so the state comes back unchanged for
        // them.
        return direction.getAxis() == Direction.Axis.Y ? fitted(state, level, pos) : state;
    }

    /** The horizontal-facing variant. Sections stack only within one facing. */
    public static final class Faced extends SilbernStackBlock {
        public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

        public static final MapCodec<Faced> FACED_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
                propertiesCodec()
        ).apply(i, (id, p) -> new Faced(FurnitureDesign.get(id), p)));

        public Faced(FurnitureDesign design, BlockBehaviour.Properties properties) {
            super(design, properties);
        }

        @Override
        protected BlockState defaults(BlockState state) {
            return state.setValue(FACING, Direction.SOUTH);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return FACED_CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, SECTION);
        }

        @Override
        protected boolean stacks(BlockState state, BlockState other) {
            // A south-facing piece on a north-facing one does not count as a match, so each keeps
            // the section it would have alone.
            return other.is(this) && other.getValue(FACING) == state.getValue(FACING);
        }

        @Override
        public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction face = context.getClickedFace();
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            // A side click faces the clicked face; a top or bottom click on the same
            // block takes its facing, otherwise the piece faces the player.
            BlockState against = level.getBlockState(pos.relative(face.getOpposite()));
            Direction facing = face.getAxis().isHorizontal() ? face
                    : against.is(this) ? against.getValue(FACING)
                            : context.getHorizontalDirection().getOpposite();
            return fitted(defaultBlockState().setValue(FACING, facing), level, pos);
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            // Only the facing turns; the section depends on vertical neighbours, which rotation
            // does not change.
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // The mirror becomes a rotation relative to the current facing, and state.rotate
            // routes it through the rotate override above.
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }
    }
}
