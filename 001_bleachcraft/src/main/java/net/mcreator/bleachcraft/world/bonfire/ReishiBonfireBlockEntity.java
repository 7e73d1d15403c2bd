/*
 * Holds the GeckoLib animation cache for a bonfire and keeps CLIENT_LOADED in step with the
 * bonfire block entities loaded on the client. onLoad adds an entity only when its level is
 * client-side, and setRemoved drops it in every case, so the set never holds a server entity.
 */
package net.mcreator.bleachcraft.world.bonfire;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The bonfire's flame, drawn by GeckoLib. On a client each loaded bonfire is listed in
 * CLIENT_LOADED, which the bonfire lights read.
 */
public class ReishiBonfireBlockEntity extends BlockEntity implements GeoBlockEntity {
	/**
	 * A concurrent key set lets it be iterated while loads and removals change it, and an entry
	 * stays until setRemoved removes it.
	 */
	public static final Set<ReishiBonfireBlockEntity> CLIENT_LOADED = ConcurrentHashMap.newKeySet();
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public ReishiBonfireBlockEntity(BlockPos pos, BlockState state) {
		super(ReishiBonfires.BLOCK_ENTITY.get(), pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// The level can still be null at this point, so it is checked before isClientSide is
		// called.
		if (this.level != null && this.level.isClientSide())
			CLIENT_LOADED.add(this);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		// Runs on both sides; for a server entity, which was never added, the removal does
		// nothing.
		CLIENT_LOADED.remove(this);
	}

	/**
	 * No controllers are registered, so GeckoLib has no animation to run on the model.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
