/*
 * Wraps the vanilla cave and canyon carvers so that every block they would carve is first checked
 * by protectedAt. A protected block is left as it is and reported as not carved, so the base
 * carver never touches it. The checks run from cheapest to costliest: a fixed depth floor, then
 * the Las Noches footprint above the cavern top, then the density layout's column.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.function.Function;

import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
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
 * Cave and canyon carvers that leave protected blocks alone: everything at or below
 * Y -41, the Las Noches city above the cavern top, and whatever the density layout's
 * column protects.
 */
public final class HuecoCarvers {
	private HuecoCarvers() {
	}

	private static boolean protectedAt(CarvingContext context, BlockPos pos) {
		if (pos.getY() <= -41) return true;
		// Inside the city footprint nothing above the cavern top is carved.
		if (pos.getY() > LasNochesCityLayout.CAVERN_TOP_Y && LasNochesCityLayout.present() && LasNochesCityLayout.past(pos.getX(), pos.getZ()) < 0.0) return true;
		// When the random state yields no layout, only the two checks above apply.
		HuecoDensity layout = HuecoDensity.from(context.randomState());
		return layout != null && layout.column(pos.getX(), pos.getZ()).protects(pos.getY());
	}

	public static final class Cave extends CaveWorldCarver {
		public Cave() {
			super(CaveCarverConfiguration.CODEC);
		}

		@Override
		protected boolean carveBlock(CarvingContext c, CaveCarverConfiguration config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, CarvingMask mask, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos helper, Aquifer aquifer, MutableBoolean grass) {
			// The && short-circuits, so the vanilla carveBlock never runs for a protected
			// position.
			return !protectedAt(c, pos) && super.carveBlock(c, config, chunk, biomes, mask, pos, helper, aquifer, grass);
		}
	}

	public static final class Canyon extends CanyonWorldCarver {
		public Canyon() {
			super(CanyonCarverConfiguration.CODEC);
		}

		@Override
		protected boolean carveBlock(CarvingContext c, CanyonCarverConfiguration config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, CarvingMask mask, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos helper, Aquifer aquifer, MutableBoolean grass) {
			return !protectedAt(c, pos) && super.carveBlock(c, config, chunk, biomes, mask, pos, helper, aquifer, grass);
		}
	}
}
