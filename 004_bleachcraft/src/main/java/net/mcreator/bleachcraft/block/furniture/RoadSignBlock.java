/*
 * Two-part furniture block that adds a SIGN choice to the state it inherits, with a codec that
 * rebuilds the block from a design id and block properties. When one part's state is replaced by
 * one with a different sign, onPlace writes the same sign onto the companion part, so both parts
 * show the same sign.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A two-part road sign carrying one of a few signs, kept the same on both
 * parts.
 */
public final class RoadSignBlock extends TwinFurnitureBlock {
    public enum Sign implements StringRepresentable {
        STOP,
        CROSSING,
        SPEED;

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Sign> SIGN = EnumProperty.create("sign", Sign.class);

    /**
     * The design is stored by its id string and resolved again through FurnitureDesign.get when
     * decoding.
     */
    public static final MapCodec<RoadSignBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()
    ).apply(i, (id, p) -> new RoadSignBlock(FurnitureDesign.get(id), p)));

    public RoadSignBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are registered first, so SIGN is added alongside them.
        super.createBlockStateDefinition(builder);
        builder.add(SIGN);
    }

    /**
     * When one part's sign changes, the companion part is set to the same sign.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old,
                           boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Runs only on the server, and only for a sign change on an existing part, not for a fresh
        // placement or another block.
        if (!level.isClientSide() && old.is(this) && old.getValue(SIGN) != state.getValue(SIGN)) {
            BlockPos other = companion(state, pos);
            BlockState there = level.getBlockState(other);
            // This check ends the echo: the companion's own onPlace sees this part already
            // matching and sets nothing.
            if (there.is(this) && there.getValue(SIGN) != state.getValue(SIGN)) {
                // Only clients are notified; no neighbour updates are sent.
                level.setBlock(other, there.setValue(SIGN, state.getValue(SIGN)), Block.UPDATE_CLIENTS);
            }
        }
    }
}
