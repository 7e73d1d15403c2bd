/*
 * Attaches a facing furniture design to the wire system. The block adds the WIRED state, answers
 * the WireHost queries with its design id and one fixed section, and always accepts wires.
 * Mirroring goes through the facing logic first and then through WireHost, and a WireBlockEntity
 * is created only for wired states.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;

/**
 * A wall anchor for street wires: a wire host with a single connector section, "default", whose
 * points are listed under the design's id in {@link WireCurve}.
 */
public final class WireAnchorBlock extends FacingFurnitureBlock implements EntityBlock, WireHost {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<WireAnchorBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new WireAnchorBlock(FurnitureDesign.get(id), p)));

    /** The anchor's only connector section. */
    public static final String SECTION = "default";

    /**
     * Starts unwired, so a freshly placed anchor has no block entity.
     */
    public WireAnchorBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // WIRED is set here because the constructor runs after createBlockStateDefinition has
        // added the property.
        registerDefaultState(defaultBlockState().setValue(WIRED, WireHost.Wired.FALSE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // WIRED is added after the facing properties from super, so states combine both.
        builder.add(WIRED);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The facing is mirrored first; WireHost.mirrored then adjusts the state for the mirror as
        // well.
        return WireHost.mirrored(super.mirror(state, mirror), mirror);
    }

    @Override
    public String wireBlockId() {
        // The design id is the key that WireCurve uses to find this anchor's connector points.
        return design.id();
    }

    @Override
    public String wireSection(BlockState state) {
        // Every state answers with the same section, whatever its facing or wiring.
        return SECTION;
    }

    @Override
    public boolean wireable(BlockState state) {
        // Every state accepts wires; there is no condition to meet.
        return true;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // As on the utility pole, a block entity exists only while the anchor is wired.
        return WireHost.isWired(state) ? new WireBlockEntity(pos, state) : null;
    }
}
