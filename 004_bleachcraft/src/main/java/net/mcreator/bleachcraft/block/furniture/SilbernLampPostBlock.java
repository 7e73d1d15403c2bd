package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Silbern lamp post, stacked from blocks of itself.
 *
 * The lowest block of a run with one above it is the BASE, the topmost (or a lone block) is
 * the HEAD, and those between are POST. Each section takes its shape from the design part of
 * the same name, and only the HEAD gives off light ({@link #light(BlockState, int)}).
 */
public final class SilbernLampPostBlock extends Block {

    /** Which part of the post a cell carries. */
    public enum Section implements StringRepresentable {
        BASE, POST, HEAD;

        static Section of(boolean below, boolean above) {
            // With a post both below and above, the block is POST; with one only above, it is
            // BASE. With none above it is HEAD, which covers a lone block and the top of any run.
            return above ? (below ? POST : BASE) : HEAD;
        }

        @Override
        public String getSerializedName() {
            // The lowercase names "base", "post" and "head" serve both as state values and as the
            // design part names.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

    public static final MapCodec<SilbernLampPostBlock> CODEC = RecordCodecBuilder.mapCodec(inst ->
        inst.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec())
            .apply(inst, (id, props) -> new SilbernLampPostBlock(FurnitureDesign.get(id), props)));

    private final FurnitureDesign design;
    private final Map<Section, VoxelShape> shapes = new EnumMap<>(Section.class);

    public SilbernLampPostBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(this.stateDefinition.any().setValue(SECTION, Section.HEAD));
        for (Section s : Section.values()) {
            // Shapes depend on the section alone; the post has no facing.
            shapes.put(s, design.shape(null, null, name -> name.equals(s.getSerializedName())));
        }
    }

    /** The light level of {@code state}: {@code lit} for the head, nothing for the rest. */
    public static int light(BlockState state, int lit) {
        // Callers pass the full light level; every section but HEAD gives 0.
        return state.getValue(SECTION) == Section.HEAD ? lit : 0;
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
        builder.add(SECTION);
    }

    private Section section(LevelReader level, BlockPos pos) {
        // Any lamp post block above or below counts; there is no facing to match.
        return Section.of(level.getBlockState(pos.below()).is(this), level.getBlockState(pos.above()).is(this));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The section is fitted to the neighbours at placement. The neighbours refit themselves
        // through updateShape.
        return defaultBlockState().setValue(SECTION, section(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // Only a change above or below can alter the section.
        return direction.getAxis().isVertical() ? state.setValue(SECTION, section(level, pos)) : state;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A lamp post stays wherever it is put, with or without support below.
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(SECTION));
    }
}
