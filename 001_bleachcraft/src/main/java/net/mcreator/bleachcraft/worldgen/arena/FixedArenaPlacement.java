/*
 * Structure placement that always answers with the start chunk of one named arena site instead of
 * a randomly spread chunk. The codec reads the usual placement fields plus the site id. The
 * constructor hands the superclass a fixed spacing, zero separation and linear spread.
 * getPotentialStructureChunk ignores its seed and chunk arguments and asks BattleArenaSites for
 * the site on each call.
 */
package net.mcreator.bleachcraft.worldgen.arena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Placement that always reports the fixed start chunk of one arena site. */
public final class FixedArenaPlacement extends RandomSpreadStructurePlacement {
    /**
     * The spacing is passed to the superclass constructor with a separation of 0; the chunk choice
     * below does not read it.
     */
    private static final int SPACING = 512;

    /**
     * placementCodec supplies the locate offset, frequency reduction method, frequency, salt and
     * exclusion zone, in the order the constructor takes them, and the site id follows last.
     */
    public static final MapCodec<FixedArenaPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .and(Codec.STRING.fieldOf("site").forGetter(FixedArenaPlacement::site))
            .apply(i, FixedArenaPlacement::new));

    private final String site;

    public FixedArenaPlacement(Vec3i locateOffset,
                               FrequencyReductionMethod frequencyReductionMethod,
                               float frequency, int salt,
                               Optional<ExclusionZone> exclusionZone,
                               String site) {
        super(locateOffset, frequencyReductionMethod, frequency, salt,
                exclusionZone, SPACING, 0, RandomSpreadType.LINEAR);
        this.site = site;
    }

    public String site() { return site; }

    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        // The superclass compares this result with the chunk being tested, so only the site's
        // start chunk passes, whatever the world seed.
        BattleArenaSites.Site arenaSite = BattleArenaSites.byId(site);
        if (arenaSite == null) {
            /* Unknown site: a chunk far outside any reachable world. */
            return new ChunkPos(67108863, 67108863);
        }
        return arenaSite.startChunk();
    }

    @Override
    public StructurePlacementType<?> type() {
        // This type comes from BleachWorldgen, the registry that also supplies
        // BattleArenaStructure's type.
        return BleachWorldgen.FIXED_ARENA_SITE.get();
    }
}
