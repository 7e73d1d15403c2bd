/*
 * Placement filter that passes only positions at Y -64 or above, dropping lower candidates from
 * the placement chain it is added to.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.registry.BleachOrePlacements;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class OriginalOreHeightFilter extends PlacementFilter {
	/**
	 * The filter holds no state, so one instance is shared and the unit codec always decodes to
	 * it.
	 */
	public static final OriginalOreHeightFilter INSTANCE = new OriginalOreHeightFilter();
	public static final MapCodec<OriginalOreHeightFilter> CODEC = MapCodec.unit(() -> INSTANCE);

	private OriginalOreHeightFilter() {}

	@Override
	protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos position) {
		return position.getY() >= -64;
	}

	@Override
	public PlacementModifierType<?> type() {
		return BleachOrePlacements.ORIGINAL_ORE_HEIGHT.get();
	}
}
