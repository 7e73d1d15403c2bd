/*
 * Generates one named arena by looking up its site in BattleArenaSites and, only in that site's
 * start chunk, placing the site's template as a single unrotated piece. FixedArenaPlacement steers
 * the generator toward that same start chunk. findGenerationPoint still rejects every other chunk,
 * so no other chunk ever gets this structure.
 */
package net.mcreator.bleachcraft.worldgen.arena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Structure placing one arena site's template at that site's start chunk. */
public final class BattleArenaStructure extends Structure {
    /**
     * Besides the standard structure settings, the only field is the site id string, read back
     * through site() when encoding.
     */
    public static final MapCodec<BattleArenaStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("site").forGetter(BattleArenaStructure::site)
    ).apply(i, BattleArenaStructure::new));

    private final String site;

    public BattleArenaStructure(StructureSettings settings, String site) {
        super(settings);
        this.site = site;
    }

    public String site() { return site; }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // An unknown site id or any chunk other than the site's start chunk gives Optional.empty,
        // and nothing is generated there.
        BattleArenaSites.Site arenaSite = BattleArenaSites.byId(site);
        if (arenaSite == null || !arenaSite.startChunk().equals(context.chunkPos())) {
            return Optional.empty();
        }

        StructureTemplateManager manager = context.structureTemplateManager();
        // The template becomes a single pool element with the RIGID projection, so its blocks keep
        // their own heights instead of following the terrain.
        StructurePoolElement element = StructurePoolElement
                .single(arenaSite.template())
                .apply(StructureTemplatePool.Projection.RIGID);
        /* The template origin is a fixed world coordinate taken from the site. */
        BlockPos origin = arenaSite.templateOrigin();
        // The piece uses no ground-level offset, and its bounding box is computed from the same
        // origin and rotation, so the box matches where the template's blocks land;
        // IGNORE_WATERLOGGING keeps existing water out of the placed blocks.
        PoolElementStructurePiece piece = new PoolElementStructurePiece(
                manager,
                element,
                origin,
                0,
                Rotation.NONE,
                element.getBoundingBox(manager, origin, Rotation.NONE),
                LiquidSettings.IGNORE_WATERLOGGING
        );
        // The stub sits at the site's centre on its floor height, separate from the template
        // origin; the generator samples the structure's biome at this stub position.
        BlockPos stubPos = new BlockPos(arenaSite.centreX(), arenaSite.floorY(), arenaSite.centreZ());
        return Optional.of(new GenerationStub(stubPos, builder -> builder.addPiece(piece)));
    }

    @Override public StructureType<?> type() { return BleachWorldgen.BATTLE_ARENA.get(); }
}
