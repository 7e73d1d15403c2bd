/*
 * Shows a motionless, intangible entity that is never saved and whose only behavior is a one-way
 * fade. dissolve() records the current game time in synced data, but only once. dissolveProgress
 * turns the time elapsed since then into a fraction from 0 to 1 that clients can render. The
 * server's tick discards the entity once that fraction reaches 1.
 */
package net.mcreator.bleachcraft.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Non-interactive, unsaved GeckoLib entity that can be told to dissolve; the
 * dissolve start time is synced to clients and the entity removes itself once
 * fully dissolved.
 */
public class TenshintaiEntity extends Entity implements GeoEntity {

    /** How long the dissolve fade lasts, in ticks. */
    public static final int DISSOLVE_TICKS = 24;

    /**
     * -1 means not dissolving; any other value is the game time at which the dissolve began.
     */
    private static final EntityDataAccessor<Long> DISSOLVE_START =
            SynchedEntityData.defineId(TenshintaiEntity.class, EntityDataSerializers.LONG);

    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);

    public TenshintaiEntity(EntityType<? extends TenshintaiEntity> type, Level level) {
        super(type, level);
        // With no physics, no gravity and velocity zeroed on every tick, it stays where it was
        // placed.
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DISSOLVE_START, -1L);
    }

    public void dissolve() {
        // Only the first call records a time; later calls keep the original start, so the fade
        // doesn't restart.
        if (this.entityData.get(DISSOLVE_START) < 0L) {
            this.entityData.set(DISSOLVE_START, this.level().getGameTime());
        }
    }

    /** 0 = not dissolving, 1 = fully dissolved; measured in game time since {@link #dissolve()}. */
    public float dissolveProgress(float partialTick) {
        long start = this.entityData.get(DISSOLVE_START);
        if (start < 0L) {
            return 0.0F;
        }
        // For example, a start at time 100, read at time 112 with partialTick 0.5, gives 12.5/24,
        // about 0.52; from time 124 on, the result clamps to 1.
        return Math.clamp((this.level().getGameTime() - start + partialTick) / (float) DISSOLVE_TICKS, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(Vec3.ZERO);

        // Only the server discards the entity. Passing partialTick 0 uses whole ticks, so removal
        // happens on the first tick that is at least 24 ticks after dissolve.
        if (!this.level().isClientSide() && dissolveProgress(0.0F) >= 1.0F) {
            this.discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Not saved.
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Not saved.
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return false;
    }

    @Override
    public boolean isInvulnerable() {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animations.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animatableCache;
    }
}
