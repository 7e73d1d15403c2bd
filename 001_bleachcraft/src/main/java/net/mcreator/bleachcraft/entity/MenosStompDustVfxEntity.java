/*
 * A short-lived, motionless visual-effect entity that a server spawns through one of two factory
 * methods. Each factory picks a mode, lifetime and shape and passes them to configure, which
 * writes them into synced entity data and places the entity. The entity then stands still and
 * discards itself once tickCount reaches its lifetime. Clients read the same synced fields through
 * clamped getters, and getProgress and getRenderAlpha turn its age into a 0..1 progress and a
 * fade. Save data stores and restores the same fields.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class MenosStompDustVfxEntity extends Entity {
    /**
     * Values written to the synced MODE field: spawnConeDust stores 1 and spawnTargetKickup stores
     * 2, and getMode returns them unchanged.
     */
    public static final int MODE_CONE_DUST = 1;
    public static final int MODE_TARGET_KICKUP = 2;
    /**
     * Lifetimes in ticks passed to configure by each factory; tick discards the entity once
     * tickCount reaches the stored value.
     */
    public static final int CONE_DUST_DURATION_TICKS = 22;
    public static final int TARGET_KICKUP_DURATION_TICKS = 14;

    /**
     * Owner is stored as a UUID string, blank when there is none, because it is synced as a string
     * field; getTrackedOwnerUUID parses it back.
     */
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DIR_X = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIR_Z = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HALF_ANGLE = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE_TICKS = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(MenosStompDustVfxEntity.class, EntityDataSerializers.INT);

    /**
     * No physics, no gravity and blocksBuilding false, so the effect neither moves nor gets in the
     * way of block placement.
     */
    public MenosStompDustVfxEntity(EntityType<? extends MenosStompDustVfxEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Returns null without spawning when level, origin or forward is null, when radius is not
     * positive, or when the entity type fails to create. The vertical part of forward is dropped
     * later by configure.
     */
    public static @Nullable MenosStompDustVfxEntity spawnConeDust(ServerLevel level, @Nullable Entity owner, Vec3 origin, Vec3 forward,
            double radius, double halfAngleDegrees) {
        if (level == null || origin == null || forward == null || radius <= 0.0D)
            return null;
        MenosStompDustVfxEntity vfx = BleachEntities.MENOS_STOMP_DUST_VFX.get().create(level, EntitySpawnReason.TRIGGERED);
        if (vfx == null)
            return null;
        vfx.configure(MODE_CONE_DUST, owner == null ? null : owner.getUUID(), origin, forward, radius, halfAngleDegrees, CONE_DUST_DURATION_TICKS);
        level.addFreshEntity(vfx);
        return vfx;
    }

    /**
     * forward may be null here, because configure falls back to +Z. The kick-up always uses radius
     * 1.45 and half angle 0.
     */
    public static @Nullable MenosStompDustVfxEntity spawnTargetKickup(ServerLevel level, @Nullable Entity owner, Vec3 origin, Vec3 forward) {
        if (level == null || origin == null)
            return null;
        MenosStompDustVfxEntity vfx = BleachEntities.MENOS_STOMP_DUST_VFX.get().create(level, EntitySpawnReason.TRIGGERED);
        if (vfx == null)
            return null;
        vfx.configure(MODE_TARGET_KICKUP, owner == null ? null : owner.getUUID(), origin, forward, 1.45D, 0.0D, TARGET_KICKUP_DURATION_TICKS);
        level.addFreshEntity(vfx);
        return vfx;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults describe a cone-dust effect facing +Z; on the server both factories overwrite
        // every field through configure before the entity is added.
        builder.define(OWNER_UUID, "");
        builder.define(MODE, MODE_CONE_DUST);
        builder.define(DIR_X, 0.0F);
        builder.define(DIR_Z, 1.0F);
        builder.define(RADIUS, 1.0F);
        builder.define(HALF_ANGLE, 80.0F);
        builder.define(LIFE_TICKS, CONE_DUST_DURATION_TICKS);
        builder.define(SEED, 1);
    }

    private void configure(int mode, @Nullable UUID owner, Vec3 origin, @Nullable Vec3 forward, double radius,
            double halfAngleDegrees, int lifeTicks) {
        // Direction is flattened onto the XZ plane, so pitch never tilts the effect. For example,
        // forward (3, 5, 4) becomes (3, 0, 4) and normalizes to (0.6, 0, 0.8).
        Vec3 flatForward = new Vec3(forward == null ? 0.0D : forward.x, 0.0D,
                forward == null ? 1.0D : forward.z);
        // A straight-up or straight-down forward flattens to a zero vector, which cannot be
        // normalized, so +Z is used instead.
        if (flatForward.lengthSqr() < 1.0E-6D) {
            flatForward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            flatForward = flatForward.normalize();
        }
        this.entityData.set(OWNER_UUID, owner == null ? "" : owner.toString());
        this.entityData.set(MODE, mode);
        this.entityData.set(DIR_X, (float) flatForward.x);
        this.entityData.set(DIR_Z, (float) flatForward.z);
        // Radius is floored at 0.01, angle at 0 and lifetime at 1, so getProgress never divides by
        // zero.
        this.entityData.set(RADIUS, (float) Math.max(0.01D, radius));
        this.entityData.set(HALF_ANGLE, (float) Math.max(0.0D, halfAngleDegrees));
        this.entityData.set(LIFE_TICKS, Math.max(1, lifeTicks));
        // Seed is drawn once on the server and synced, so every client reads the same value
        // through getSeed.
        this.entityData.set(SEED, this.level().getRandom().nextInt());

        // The previous-tick positions are set to the origin as well, so interpolation between old
        // and current position starts at the spawn point rather than at the entity's default
        // position.
        this.setPos(origin.x, origin.y, origin.z);
        this.xo = origin.x;
        this.yo = origin.y;
        this.zo = origin.z;
        this.xOld = origin.x;
        this.yOld = origin.y;
        this.zOld = origin.z;
    }

    @Override
    public void tick() {
        // Motion is zeroed and the no-physics flags are set again on every tick. Once tickCount
        // reaches the lifetime, for example 22 for cone dust, the entity removes itself.
        super.tick();
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0D;
        if (this.tickCount >= this.getLifeTicks()) {
            this.discard();
        }
    }

    /**
     * A blank or malformed string yields null instead of throwing.
     */
    public @Nullable UUID getTrackedOwnerUUID() {
        String value = this.entityData.get(OWNER_UUID);
        if (value == null || value.isBlank())
            return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public int getMode() {
        return this.entityData.get(MODE);
    }

    /**
     * The synced floats are normalized again here; a zero vector falls back to +Z, the same way
     * configure handles it.
     */
    public Vec3 getForwardVec() {
        Vec3 forward = new Vec3(this.entityData.get(DIR_X), 0.0D, this.entityData.get(DIR_Z));
        if (forward.lengthSqr() < 1.0E-6D)
            return new Vec3(0.0D, 0.0D, 1.0D);
        return forward.normalize();
    }

    /**
     * These getters clamp on read because readAdditionalSaveData stores loaded values without
     * clamping.
     */
    public float getRadius() {
        return Math.max(0.01F, this.entityData.get(RADIUS));
    }

    public float getHalfAngleDegrees() {
        return Math.max(0.0F, this.entityData.get(HALF_ANGLE));
    }

    public int getLifeTicks() {
        return Math.max(1, this.entityData.get(LIFE_TICKS));
    }

    public int getSeed() {
        return this.entityData.get(SEED);
    }

    /**
     * Age in ticks including the fraction of the current frame, for example 5 + 0.25 = 5.25.
     */
    public float getRenderAge(float partialTicks) {
        return this.tickCount + partialTicks;
    }

    /**
     * Age divided by lifetime and clamped to 0..1. For example, age 11 of a 22-tick cone gives
     * 0.5.
     */
    public float getProgress(float partialTicks) {
        return Math.max(0.0F, Math.min(1.0F, this.getRenderAge(partialTicks) / this.getLifeTicks()));
    }

    /**
     * Fades in over the first 3 ticks and out over the last 8 ticks, taking the smaller of the
     * two. With life 14 and age 10, fadeIn is 1 and fadeOut is (14 - 10) / 8 = 0.5, giving 0.5. At
     * age 1.5, fadeIn is 0.5.
     */
    public float getRenderAlpha(float partialTicks) {
        float age = this.getRenderAge(partialTicks);
        float life = this.getLifeTicks();
        float fadeIn = Math.min(1.0F, age / 3.0F);
        float fadeOut = Math.min(1.0F, Math.max(0.0F, (life - age) / 8.0F));
        return Math.max(0.0F, Math.min(fadeIn, fadeOut));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing key keeps the value already in the field. The owner is the exception: a
        // missing owner key resets it to blank, which getTrackedOwnerUUID reads as no owner.
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
        this.entityData.set(MODE, input.getIntOr("Mode", this.getMode()));
        this.entityData.set(DIR_X, input.getFloatOr("DirX", this.entityData.get(DIR_X)));
        this.entityData.set(DIR_Z, input.getFloatOr("DirZ", this.entityData.get(DIR_Z)));
        this.entityData.set(RADIUS, input.getFloatOr("Radius", this.getRadius()));
        this.entityData.set(HALF_ANGLE, input.getFloatOr("HalfAngle", this.getHalfAngleDegrees()));
        this.entityData.set(LIFE_TICKS, input.getIntOr("LifeTicks", this.getLifeTicks()));
        this.entityData.set(SEED, input.getIntOr("Seed", this.getSeed()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Radius, half angle and lifetime are written through the clamping getters, so saved
        // values are always in range.
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
        output.putInt("Mode", this.getMode());
        output.putFloat("DirX", this.entityData.get(DIR_X));
        output.putFloat("DirZ", this.entityData.get(DIR_Z));
        output.putFloat("Radius", this.getRadius());
        output.putFloat("HalfAngle", this.getHalfAngleDegrees());
        output.putInt("LifeTicks", this.getLifeTicks());
        output.putInt("Seed", this.getSeed());
    }

    /**
     * Grows horizontally by at least 3 plus 4 blocks and vertically by 3 blocks. For example,
     * radius 1.45 is raised to 3, giving 7 blocks each side.
     */
    public AABB getRenderBoundingBox() {
        double radius = Math.max(3.0D, this.getRadius());
        return this.getBoundingBox().inflate(radius + 4.0D, 3.0D, radius + 4.0D);
    }

    /**
     * Damage is refused. The overrides that follow also keep the entity from being picked, pushed,
     * collided with or moved by pistons.
     */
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
    public boolean canBeCollidedWith(@Nullable Entity entity) {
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
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so it is compared with range squared. For example,
        // radius 1.45 gives 65.4, which is raised to 96, while radius 5 gives 108.
        double range = Math.max(96.0D, this.getRadius() * 12.0D + 48.0D);
        return distance < range * range;
    }
}
