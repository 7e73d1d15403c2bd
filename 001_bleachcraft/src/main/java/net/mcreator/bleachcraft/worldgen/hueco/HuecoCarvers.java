/*
 * Wraps the vanilla cave and canyon carvers so every candidate block first goes through
 * protectedAt, and only blocks it does not protect reach the vanilla carveBlock. Protection covers
 * every block at Y -41 or lower, plus any block whose Hueco density column reports protection. The
 * density comes from the carving context's random state and is looked up again for each block;
 * when it is null, only the depth floor applies.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Vanilla cave and canyon carvers that leave the bottom layers and protected Hueco columns untouched.
 * The protection check runs before the vanilla carving logic.
 */
public final class HuecoCarvers {

	private HuecoCarvers() {
	}

	/**
	 * Returns true for blocks the carvers must leave alone. The Y test runs first, so the lowest
	 * layers need no density lookup: Y -41 is always protected, while Y -40 depends on the column.
	 */
	private static boolean protectedAt(CarvingContext context, BlockPos pos) {
		if (pos.getY() <= -41) {
			return true;
		}
		HuecoDensity density = HuecoDensity.from(context.randomState());
		return density != null && density.column(pos.getX(), pos.getZ()).protects(pos.getY());
	}

	public static final class Cave extends CaveWorldCarver {

		public Cave() {
			super(CaveCarverConfiguration.CODEC);
		}

		@Override
		protected boolean carveBlock(CarvingContext context, CaveCarverConfiguration config, ChunkAccess chunk,
				Function<BlockPos, Holder<Biome>> biomes, CarvingMask mask,
				BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos down, Aquifer aquifer,
				MutableBoolean foundSurface) {
			// Short-circuit order matters here: when the block is protected, super.carveBlock is
			// never called, so vanilla neither carves the block nor sees it, and false is
			// returned.
			return !protectedAt(context, pos)
					&& super.carveBlock(context, config, chunk, biomes, mask, pos, down, aquifer, foundSurface);
		}
	}

	public static final class Canyon extends CanyonWorldCarver {

		public Canyon() {
			super(CanyonCarverConfiguration.CODEC);
		}

		@Override
		protected boolean carveBlock(CarvingContext context, CanyonCarverConfiguration config, ChunkAccess chunk,
				Function<BlockPos, Holder<Biome>> biomes, CarvingMask mask,
				BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos down, Aquifer aquifer,
				MutableBoolean foundSurface) {
			// Same guard as the cave carver, applied to canyon carving.
			return !protectedAt(context, pos)
					&& super.carveBlock(context, config, chunk, biomes, mask, pos, down, aquifer, foundSurface);
		}
	}
}
