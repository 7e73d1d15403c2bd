/*
 * Gives the connected coping a seat that follows the block below it, alongside the connections set
 * by the parent class. Each connect call lets the parent set the connections, then sets SEAT from
 * SilbernTrimBlock.Seat.below. The constructor builds one outline shape per possible state, and
 * getShape looks the shape up.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Silbern coping: a connected piece with a seat taken from the block below. */
public final class SilbernCopingBlock extends ConnectedFurnitureBlock {

    public static final EnumProperty<SilbernTrimBlock.Seat> SEAT = EnumProperty.create("seat", SilbernTrimBlock.Seat.class);

    public static final MapCodec<SilbernCopingBlock> COPING_CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec())
            .apply(instance, (id, props) -> new SilbernCopingBlock(FurnitureDesign.get(id), props)));

    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public SilbernCopingBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // Starts from the parent's default state so its connection values are kept, and overrides
        // only the seat.
        this.registerDefaultState(this.defaultBlockState().setValue(SEAT, SilbernTrimBlock.Seat.BLOCK));
        for (BlockState state : this.stateDefinition.getPossibleStates()) {
            // A design part named "wall" is kept only when the seat is WALL. Any other part is
            // kept when its name matches a side in SIDES whose connection property is true in this
            // state.
            shapes.put(state, design.shape(null, null, name ->
                name.equals("wall")
                    ? state.getValue(SEAT) == SilbernTrimBlock.Seat.WALL
                    : SIDES.entrySet().stream()
                        .anyMatch(e -> e.getKey().getSerializedName().equals(name) && state.getValue(e.getValue()))
            ));
        }
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
        return COPING_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties must stay registered, or the constructor's reads of the SIDES
        // properties would fail.
        super.createBlockStateDefinition(builder);
        builder.add(SEAT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, net.minecraft.core.BlockPos pos, CollisionContext context) {
        // Every possible state was filled in by the constructor, so lookups for this block's
        // states always find a shape.
        return shapes.get(state);
    }

    @Override
    protected BlockState connect(BlockState state, LevelReader level, net.minecraft.core.BlockPos pos) {
        // The seat is worked out again each time the connections are, so it tracks changes to the
        // block below.
        return super.connect(state, level, pos).setValue(SEAT, SilbernTrimBlock.Seat.below(level, pos));
    }
}
