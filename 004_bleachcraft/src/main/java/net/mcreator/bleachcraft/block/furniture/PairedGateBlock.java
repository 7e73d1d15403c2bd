package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A fence gate that opens and closes together with matching gates directly beside it on the same
 * axis, so two of them side by side behave like a double gate.
 */
public final class PairedGateBlock extends FenceGateBlock {
    /**
     * The design is stored as its id string and looked up again through FurnitureDesign.get when
     * decoded.
     */
    public static final MapCodec<PairedGateBlock> PAIRED_CODEC = RecordCodecBuilder
            .mapCodec(i -> i.group(
                    Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
                    propertiesCodec()
            ).apply(i, (design, props) -> new PairedGateBlock(FurnitureDesign.get(design), props)));

    private final FurnitureDesign design;

    public PairedGateBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        // Every design passes the oak wood type to the vanilla gate, so all of them share oak's
        // gate behaviour.
        super(WoodType.OAK, properties);
        this.design = design;
    }

    public FurnitureDesign design() {
        return design;
    }

    @Override
    public MapCodec<FenceGateBlock> codec() {
        // A raw cast is needed because MapCodec generics are invariant, and a
        // MapCodec<PairedGateBlock> cannot be returned as MapCodec<FenceGateBlock>.
        return (MapCodec) PAIRED_CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        InteractionResult result = super.useWithoutItem(state, level, pos, player, hit);
        // Neighbours are only changed on the server, and the client result passes through
        // unchanged.
        if (level.isClientSide())
            return result;

        // super already toggled this gate; carry its new open state to the gates on either side
        // that share its axis, turning them to face the same way.
        BlockState opened = level.getBlockState(pos);
        // Nothing is carried over if this gate has been replaced or its OPEN value did not change.
        if (!opened.is(this) || opened.getValue(OPEN) == state.getValue(OPEN))
            return result;

        Direction along = opened.getValue(FACING);
        // Turning the facing both ways gives the two positions beside the gate along its line.
        for (Direction side : new Direction[] { along.getClockWise(), along.getCounterClockWise() }) {
            BlockPos neighbor = pos.relative(side);
            BlockState other = level.getBlockState(neighbor);
            // The flags leave out neighbour updates, so only the two direct neighbours change; in
            // a row of three, toggling an end gate moves just one other gate.
            if (other.is(this) && other.getValue(FACING).getAxis() == along.getAxis()
                    && other.getValue(OPEN) != opened.getValue(OPEN))
                level.setBlock(neighbor, other.setValue(OPEN, opened.getValue(OPEN)).setValue(FACING, along),
                        Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
        }
        return result;
    }
}
