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

/**
 * A custom structure-set placement that pins the Battle Arena to its one fixed site. Instead of a
 * randomly spread candidate chunk, the candidate chunk is always the start chunk of the named site.
 */
public final class FixedArenaPlacement extends RandomSpreadStructurePlacement {
	/**
	 * Spacing and a zero separation only satisfy the parent constructor. The overridden candidate
	 * chunk ignores both, as well as the seed and source chunk.
	 */
	private static final int SPACING = 512;

	/**
	 * Only the shared placement fields and "site" are serialized. Spacing, separation and spread
	 * type are always fixed by the constructor.
	 */
	public static final MapCodec<FixedArenaPlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> placementCodec(
			instance).and(Codec.STRING.fieldOf("site").forGetter(FixedArenaPlacement::site)).apply(instance,
					FixedArenaPlacement::new));

	private final String site;

	public FixedArenaPlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
			float frequency, int salt, Optional<StructurePlacement.ExclusionZone> exclusionZone, String site) {
		super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, SPACING, 0,
				RandomSpreadType.LINEAR);
		this.site = site;
	}

	public String site() {
		return this.site;
	}

	@Override
	public ChunkPos getPotentialStructureChunk(long seed, int sourceX, int sourceZ) {
		// Every region yields the same chunk, so the structure can start only at the site's start
		// chunk.
		BattleArenaSites.Site arena = BattleArenaSites.byId(this.site);
		// An unknown site id points at an unreachable chunk, so nothing is placed.
		return arena == null ? new ChunkPos(67108863, 67108863) : arena.startChunk();
	}

	@Override
	public StructurePlacementType<?> type() {
		return (StructurePlacementType<?>) BleachWorldgen.FIXED_ARENA_SITE.get();
	}
}
