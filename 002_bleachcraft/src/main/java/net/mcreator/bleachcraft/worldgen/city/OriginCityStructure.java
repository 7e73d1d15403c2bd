package net.mcreator.bleachcraft.worldgen.city;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A sparse-section city as a structure: a chunk in which a city cell starts gets one
 * piece for that cell's column. The subclass binds the city and its piece.
 */
public abstract class OriginCityStructure extends Structure {
	protected OriginCityStructure(StructureSettings settings) {
		super(settings);
	}

	/** The placed city this structure stamps. */
	protected abstract OriginCity city();

	/** The piece that places one column's sections. */
	protected abstract OriginCityPiece piece(int gx, int gz, int mask);

	@Override
	public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		OriginCity city = city();
		// Only the chunk where a cell starts produces a stub. Every other chunk, and chunks
		// outside the grid, give no structure.
		int[] cell = city.cellStartingIn(context.chunkPos().x(), context.chunkPos().z());
		if (cell == null) return Optional.empty();
		int mask = city.column(cell[0], cell[1]);
		// The anchor comes from the city, not from the chunk position. The piece itself carries
		// the column's layer mask.
		BlockPos anchor = city.anchor(cell[0], cell[1]);
		return Optional.of(new GenerationStub(anchor, builder -> builder.addPiece(piece(cell[0], cell[1], mask))));
	}
}
