/*
 * Turns a roof design into its block by matching the design's kind to a block class. The steep
 * roof and both spire kinds copy deepslate tile properties; all other kinds copy stone properties
 * and are marked non-occluding. Every block gets its id from the design's id.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Builds the block for each roof design kind. */
public final class SilbernRoofs {
    /**
     * The six design kinds this factory is written for.
     */
    public static final Set<String> KINDS = Set.of("sb_steep_roof", "sb_needle", "sb_pinnacle",
            "sb_finial", "sb_spire", "sb_spire5");

    private SilbernRoofs() {
    }

    public static Block create(FurnitureDesign design) {
        // These three kinds copy deepslate tile properties and keep occlusion.
        boolean slate = design.kind().equals("sb_steep_roof")
                || design.kind().equals("sb_spire")
                || design.kind().equals("sb_spire5");
        BlockBehaviour.Properties p = BlockBehaviour.Properties.ofFullCopy(
                slate ? Blocks.DEEPSLATE_TILES : Blocks.STONE)
                .setId(FurnitureBlockFactory.blockKey(design.id()));
        return switch (design.kind()) {
            case "sb_steep_roof" -> new SilbernSteepRoofBlock(p);
            case "sb_spire" -> new SilbernSpireBlock(p);
            case "sb_spire5" -> new SilbernSpire5Block(p);
            case "sb_needle" -> new SilbernNeedleBlock(p.noOcclusion());
            case "sb_pinnacle" -> new SilbernPinnacleBlock(p.noOcclusion());
            // Any kind not matched above, sb_finial included, becomes a finial with metal sounds.
            default -> new SilbernFinialBlock(p.noOcclusion().sound(SoundType.METAL));
        };
    }
}
