/*
 * Extends the side-connected furniture block with four diagonal flags. connect first lets the
 * parent set the side flags. It then marks a corner only when both of that corner's sides are
 * joined and the diagonal cell does not join. getShape hands the design a name lookup that answers
 * both corner and side names from the state, and caches the result per state.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Connected furniture that also fills its inner corners: where two neighbouring sides join but the
 * cell between them, diagonally, does not, the corner flag is set and the design's corner pieces
 * ("north_east" and so on) show.
 */
public final class ConnectedCornerFurnitureBlock extends ConnectedFurnitureBlock {
    public static final BooleanProperty NORTH_EAST = BooleanProperty.create("north_east");
    public static final BooleanProperty SOUTH_EAST = BooleanProperty.create("south_east");
    public static final BooleanProperty SOUTH_WEST = BooleanProperty.create("south_west");
    public static final BooleanProperty NORTH_WEST = BooleanProperty.create("north_west");

    /** Each corner with the two sides it lies between. */
    private record Corner(BooleanProperty flag, Direction a, Direction b) {
    }

    /**
     * Applying a corner's two directions in turn reaches the diagonal cell it watches; for
     * example, NORTH then EAST from (0,0,0) gives (1,0,-1).
     */
    private static final List<Corner> CORNERS = List.of(new Corner(NORTH_EAST, Direction.NORTH, Direction.EAST),
            new Corner(SOUTH_EAST, Direction.SOUTH, Direction.EAST), new Corner(SOUTH_WEST, Direction.SOUTH, Direction.WEST),
            new Corner(NORTH_WEST, Direction.NORTH, Direction.WEST));

    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<ConnectedCornerFurnitureBlock> CORNER_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new ConnectedCornerFurnitureBlock(FurnitureDesign.get(id), p)));

    /** One shape per state, built on first use. */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    public ConnectedCornerFurnitureBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // The parent's default state already holds its side flags; the four corner flags are set
        // false on top of it.
        BlockState state = defaultBlockState();
        for (Corner c : CORNERS)
            state = state.setValue(c.flag(), false);
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CORNER_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's side properties must be added as well, or the SIDES lookups here would hit
        // properties the state lacks.
        super.createBlockStateDefinition(builder);
        for (Corner c : CORNERS)
            builder.add(c.flag());
    }

    @Override
    protected BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
        // The parent must run first, because the corner test reads the side flags just set on out,
        // not the old ones on state.
        BlockState out = super.connect(state, level, pos);
        for (Corner c : CORNERS) {
            boolean sides = out.getValue(SIDES.get(c.a())) && out.getValue(SIDES.get(c.b()));
            // For example, joined north and east with a non-joining north-east diagonal sets
            // NORTH_EAST; if that diagonal does join, the flag stays false.
            out = out.setValue(c.flag(), sides && !joins(level, pos.relative(c.a()).relative(c.b())));
        }
        return out;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The design asks by name: a side ("north") or a corner ("north_east").
        return shapes.computeIfAbsent(state, s -> design.shape(null, null, name -> {
            for (Corner c : CORNERS)
                if (c.flag().getName().equals(name))
                    return s.getValue(c.flag());
            Direction d = Direction.byName(name);
            return d != null && SIDES.containsKey(d) && s.getValue(SIDES.get(d));
        }));
    }
}
