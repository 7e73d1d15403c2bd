/*
 * Declares a sea-floor block that owns a block entity: placing it creates a
 * HydrothermalVentBlockEntity, and its codec rebuilds the block from its properties alone. Ticking
 * runs only in client levels, where each tick calls the entity's particleTick. Server levels get
 * no ticker at all, so the block entity is never ticked on the server.
 */
package net.mcreator.bleachcraft.block;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.registry.BleachOceanFeatures;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * An erupting vent on the sea floor. Its block entity carries the vent's plume and, on clients,
 * emits the smoke each tick.
 */
public class HydrothermalVentBlock extends BaseEntityBlock {
	public static final MapCodec<HydrothermalVentBlock> CODEC = simpleCodec(HydrothermalVentBlock::new);

	public HydrothermalVentBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new HydrothermalVentBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// createTickerHelper hands out the ticker only when the requested type is the registered
		// VENT_ENTITY type, so any other block entity type gets null even on the client.
		return level.isClientSide()
				? createTickerHelper(type, BleachOceanFeatures.VENT_ENTITY.get(), HydrothermalVentBlockEntity::particleTick)
				: null;
	}
}
