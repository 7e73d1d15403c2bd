package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Silbern metropolis. The chunk that a city cell starts in raises the whole cell as one
 * structure with a single piece covering that cell's column.
 */
public final class SilbernCityStructure extends Structure {

	public static final MapCodec<SilbernCityStructure> CODEC = simpleCodec(SilbernCityStructure::new);

	public SilbernCityStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// Only the chunk where a cell starts yields a structure; every other chunk of the cell
		// returns empty, so each cell is raised once.
		int[] cell = SilbernCityLayout.cellStartingIn(context.chunkPos().x(), context.chunkPos().z());
		if (cell == null) return Optional.empty();
		int mask = SilbernCityLayout.column(cell[0], cell[1]);
		// Centre is 24 blocks, half a section, into the cell at a fixed height of 77.
		BlockPos centre = new BlockPos(SilbernCityLayout.cellMinX(cell[0]) + 24,
				77, SilbernCityLayout.cellMinZ(cell[1]) + 24);
		// One piece carries the cell and its column mask; the piece places the blocks.
		return Optional.of(new GenerationStub(centre, builder -> builder.addPiece(new SilbernCityPiece(cell[0], cell[1], mask))));
	}

	@Override
	public StructureType<?> type() {
		return BleachWorldgen.SILBERN_CITY.get();
	}

}
