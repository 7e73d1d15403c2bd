/*
 * Holds a tutorial katana still in the air. Physics and gravity are off, its motion is zeroed
 * every tick, damage and pushing are refused and it is never written to disk, while isPickable
 * keeps it targetable by the player's aim. GeckoLib renders it through the instance cache, with no
 * animation controllers registered.
 */
package net.mcreator.bleachcraft.world.tutorial;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The Asauchi that floats where the tutorial places it. It stays fixed and unharmed, is never
 * saved, and can be aimed at so the player can ask to pick it up; the director removes it when
 * the pick-up grips it.
 */
public class TutorialKatanaEntity extends Entity implements GeoEntity {
	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);

	public TutorialKatanaEntity(EntityType<? extends TutorialKatanaEntity> type, Level level) {
		super(type, level);
		// With noPhysics the entity does not collide with blocks, so it can sit where it is
		// placed, even inside terrain.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	public void tick() {
		super.tick();
		// Zeroed after super.tick, so any push or knockback received is cancelled every tick.
		this.setDeltaMovement(Vec3.ZERO);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean shouldBeSaved() {
		// It is not written with its chunk, so it does not come back after a reload; this is why
		// the save methods above are empty.
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false reports that no damage was taken.
		return false;
	}

	@Override
	public boolean isPickable() {
		// Lets ray picks hit it, which is what allows the player to aim at it.
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animatableCache;
	}
}
