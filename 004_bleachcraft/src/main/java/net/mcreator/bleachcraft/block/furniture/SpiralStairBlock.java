package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The spiral stair: a multi-part furniture piece that can be stacked. Placing
 * one on top of a complete spiral of the same design puts the new one right
 * above it with the same facing.
 */
public final class SpiralStairBlock extends MultiFurnitureBlock {

    public static final String ID = "stair_spiral";
    /**
     * Both ids name spiral stairs.
     */
    public static final Set<String> IDS = Set.of(ID, ID + "_las_noches");

    /**
     * The codec stores the design id and the part index.
     */
    public static final MapCodec<SpiralStairBlock> SPIRAL_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
            Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part),
            propertiesCodec()
    ).apply(i, (design, part, properties) ->
            new SpiralStairBlock(FurnitureDesign.get(design), part, properties)));

    public SpiralStairBlock(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
        super(design, part, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return SPIRAL_CODEC;
    }

    /** A shifted placement keeps the facing it carries; otherwise the player's facing. */
    @Override
    public Direction placementFacing(BlockPlaceContext c) {
        // A Shifted context built by stack carries the lower spiral's facing, so stacked spirals
        // line up.
        if (c instanceof FurnitureBlockItem.Shifted shifted && shifted.facing() != null) {
            return shifted.facing();
        }
        return c.getHorizontalDirection();
    }

    /** Clicking the top face of the top layer of a same-design spiral places the
     *  new one directly above that spiral, with its facing. */
    public FurnitureBlockItem.@Nullable Shifted stack(BlockPlaceContext c) {
        // Only a click on a top face can stack.
        if (c.getClickedFace() != Direction.UP) {
            return null;
        }
        BlockPos below = c.getClickedPos().below();
        BlockState state = c.getLevel().getBlockState(below);
        if (!(state.getBlock() instanceof SpiralStairBlock lower)
                || !lower.design().id().equals(design().id())) {
            return null;
        }
        // The clicked part must be in the top layer. For example, with height 3 the part's offset
        // Y must be 2.
        if (lower.assembly().offset(lower.part()).getY() != lower.assembly().height() - 1) {
            return null;
        }
        Direction facing = state.getValue(FACING);
        // The lower spiral's root moved up by its full height, so the new spiral starts directly
        // above it.
        BlockPos root = lower.root(below, facing).above(lower.assembly().height());
        return new FurnitureBlockItem.Shifted(c, root, facing);
    }
}
