/*
 * Filters feature placements by consulting the Hueco layout obtained from the level's random state
 * on each call. A position passes only when a layout exists and its X/Z column lies outside the
 * 24-block route margin; Y plays no part. INSTANCE is the one filter, and CODEC is a unit codec
 * that carries no fields and decodes back to INSTANCE.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Rejects feature placements within 24 blocks of a Hueco route, or when no
 * Hueco layout exists for the level.
 */
public final class HuecoUnreservedPlacement extends PlacementFilter {
	public static final HuecoUnreservedPlacement INSTANCE = new HuecoUnreservedPlacement();
	public static final MapCodec<HuecoUnreservedPlacement> CODEC = MapCodec.unit(INSTANCE);

	@Override
	protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos position) {
		HuecoDensity layout = HuecoDensity.from(context.getLevel().getLevel().getChunkSource().randomState());
		// A null layout rejects every position, so the filtered feature never places in levels
		// that have no Hueco layout.
		return layout != null && !layout.nearRoute(position.getX(), position.getZ(), 24);
	}

	@Override
	public PlacementModifierType<?> type() {
		return BleachWorldgen.HUECO_UNRESERVED.get();
	}
}
