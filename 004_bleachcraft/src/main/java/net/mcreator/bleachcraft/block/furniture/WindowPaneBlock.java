/*
 * Adds only a design-keyed codec to ConnectedFurnitureBlock; all of the pane's behaviour is
 * inherited.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A window pane that joins the panes beside it, its frame shaped by its design for each joined side. */
public final class WindowPaneBlock extends ConnectedFurnitureBlock {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<WindowPaneBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new WindowPaneBlock(FurnitureDesign.get(id), p)));

    /**
     * Unlike SlidingDoorBlock, nothing here depends on the design while states are built, so a
     * plain public constructor is enough.
     */
    public WindowPaneBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
