package net.mcreator.bleachcraft.block.furniture.client;

import java.util.List;

import net.mcreator.bleachcraft.block.furniture.ArchBarsBlock;
import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which blocks take a wrapped model, and which model.
 *
 * <p>Roofs and filled arch bars get their quads from their own fill models;
 * sky infill is wrapped too, but adds no quads here.
 */
public final class FillModels {

	private FillModels() {
	}

	public static boolean wraps(BlockState state) {
		// Arch bars are wrapped only while FILL is set.
		return RoofTileBlock.isRoof(state)
				|| state.getBlock() instanceof ArchBarsBlock && state.getValue(ArchBarsBlock.FILL)
				|| SkyModels.wraps(state);
	}

	/**
	 * The checks run in the same order as in wraps, roofs first.
	 */
	public static List<BakedQuad> quads(BlockAndTintGetter level, BlockPos pos, BlockState state) {
		if (RoofTileBlock.isRoof(state)) return RoofFillModel.quads(level, pos, state);
		// FILL is not checked again here; wraps has already limited arch bars to filled ones.
		if (state.getBlock() instanceof ArchBarsBlock) return ArchFillModel.quads(level, pos, state);
		// Sky infill and anything else get no quads.
		return List.of();
	}
}
