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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Cosmetic anchor placed behind the caster. It runs activate, idle and dissolve on a single
 * timeline measured from the sequence start.
 */
public class SenbonzakuraKageyoshiEntity extends Entity {

    /**
     * STATE_NONE means no sequence is running. The timeline freezes until beginBankaiSequence is
     * called.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVATE = 1;
    public static final int STATE_IDLE = 2;
    public static final int STATE_DISSOLVE = 3;

    /** Animation timings in ticks. */
    public static final int ACTIVATE_DURATION = 110;
    /**
     * Both values are absolute ticks from the sequence start, not per-state lengths. Idle runs
     * from 110 to 140, and dissolve runs from 140 to 220.
     */
    public static final int DISSOLVE_START = 140;
    public static final int TOTAL_DURATION = 220;

    /** Distance the centre sits behind the caster (blocks). */
    private static final double BEHIND_DISTANCE = 3.0;

    // Synced so the client can compute the animation timing itself.
    private static final EntityDataAccessor<Integer> ANIM_STATE = SynchedEntityData.defineId(SenbonzakuraKageyoshiEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> ANIM_START = SynchedEntityData.defineId(SenbonzakuraKageyoshiEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(SenbonzakuraKageyoshiEntity.class,
            EntityDataSerializers.STRING);

    private int animTick;

    public SenbonzakuraKageyoshiEntity(EntityType<? extends SenbonzakuraKageyoshiEntity> type, Level level) {
        super(type, level); // NoGravity + noPhysics: the anchor must never fall or settle onto a block.
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Spawns the anchor {@link #BEHIND_DISTANCE} blocks behind the caster and starts the Bankai
     * sequence immediately.
     *
     * @return the spawned anchor, or {@code null} if the world/owner was invalid
     */
    public static SenbonzakuraKageyoshiEntity spawn(ServerLevel level, LivingEntity owner) {
        if (level == null || owner == null)
            return null;
        final EntityType<SenbonzakuraKageyoshiEntity> type = BleachEntities.SENBONZAKURA_KAGEYOSHI.get();
        final SenbonzakuraKageyoshiEntity entity = type.create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null)
            return null;
        // Placed only at spawn time. Unlike the flower, the anchor does not follow the owner
        // afterwards.
        final Vec3 center = centerBehind(owner);
        entity.setPos(center.x, center.y, center.z);
        // Pin old position to the current one so the first tick doesn't interpolate from elsewhere.
        entity.resetOldPosition(center);
        entity.setOwnerUUID(owner.getUUID());
        // Face the caster's direction.
        entity.applyOwnerYaw(owner);
        entity.beginBankaiSequence();
        level.addFreshEntity(entity);
        return entity;
    }

    private static Vec3 centerBehind(LivingEntity owner) {
        final float yaw = (float) Math.toRadians(owner.getYRot());
        // Uses Minecraft's yaw convention, where facing is (-sin, cos). Adding +sin and -cos
        // therefore places the centre 3 blocks behind. At yaw 0 the owner faces +Z and the centre
        // sits at z-3.
        return new Vec3(owner.getX() + Math.sin(yaw) * BEHIND_DISTANCE, owner.getY(),
                owner.getZ() - Math.cos(yaw) * BEHIND_DISTANCE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ANIM_STATE, STATE_NONE);
        builder.define(ANIM_START, 0L);
        builder.define(OWNER_UUID, "");
    }

    /** Starts the Bankai activation sequence from t=0. */
    public void beginBankaiSequence() {
        this.entityData.set(ANIM_STATE, STATE_ACTIVATE);
        // The tick is never reset on a state change, which keeps the timeline absolute.
        this.setAnimTick(0);
    }

    private void setAnimTick(int tick) {
        this.animTick = tick;
        this.entityData.set(ANIM_START, this.level().getGameTime() - tick);
    }

    /** Switches to the dissolve state if a sequence is running. */
    public void startPetalDissolution() {
        // Only the state changes here. Dissolve progress still counts from DISSOLVE_START, so
        // forcing it before tick 140 leaves progress at 0 until then.
        if (this.getAnimState() != STATE_NONE)
            this.entityData.set(ANIM_STATE, STATE_DISSOLVE);
    }

    public int getAnimState() {
        return this.entityData.get(ANIM_STATE);
    }

    /**
     * Elapsed animation ticks: the server reads its field, the client
     * recomputes from the synced start.
     */
    public int getAnimTick() {
        if (!this.level().isClientSide())
            return this.animTick;
        // With no sequence running, the tick reads as 0 no matter how old the start time is.
        if (this.getAnimState() == STATE_NONE)
            return 0;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                this.level().getGameTime() - this.entityData.get(ANIM_START)));
    }

    /** 0..1 activation progress; 1.0 once idle or dissolving. */
    public float getActivateProgress(float partialTicks) {
        final int state = this.getAnimState();
        if (state == STATE_NONE)
            return 0.0F;
        if (state == STATE_IDLE || state == STATE_DISSOLVE)
            return 1.0F;
        return Math.min(1.0F, (this.getAnimTick() + partialTicks) / (float) ACTIVATE_DURATION);
    }

    /** 0..1 dissolve progress; blades vanish when this hits 1.0. */
    public float getDissolveProgress(float partialTicks) {
        if (this.getAnimState() != STATE_DISSOLVE)
            return 0.0F;
        final float t = this.getAnimTick() + partialTicks - DISSOLVE_START;
        // The 80-tick span equals TOTAL_DURATION minus DISSOLVE_START. At tick 180 the progress is
        // 40/80 = 0.5.
        return Math.min(1.0F, Math.max(0.0F, t / 80.0F));
    }

    public boolean areSwordsVisible(float partialTicks) {
        return this.getDissolveProgress(partialTicks) < 1.0F;
    }

    public UUID getOwnerUUID() {
        final String raw = this.entityData.get(OWNER_UUID);
        if (raw == null || raw.isBlank())
            return null;
        try {
            return UUID.fromString(raw);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    private void setOwnerUUID(UUID uuid) {
        this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
    }

    @Override
    public void tick() {
        // Keep the entity free of physics and gravity before and after the base tick.
        this.noPhysics = true;
        this.setNoGravity(true);
        super.tick();
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0;
        if (this.level().isClientSide() || !(this.level() instanceof final ServerLevel serverLevel))
            return;

        // Discard as soon as the caster dies or is gone.
        if (!this.ownerStillPresent(serverLevel)) {
            this.discard();
            return;
        }

        final int state = this.getAnimState();
        if (state == STATE_NONE)
            return;

        // Only the local field advances. ANIM_START stays fixed, so clients keep pace through game
        // time.
        final int tick = this.getAnimTick() + 1;
        this.animTick = tick;
        if (state == STATE_ACTIVATE && tick >= ACTIVATE_DURATION)
            this.entityData.set(ANIM_STATE, STATE_IDLE);
        // Re-reads the state so that activate can move to idle and then straight on to dissolve
        // within one tick.
        if (tick >= DISSOLVE_START && this.getAnimState() == STATE_IDLE)
            this.entityData.set(ANIM_STATE, STATE_DISSOLVE);
        // The entity is discarded at tick 220 regardless of state, which ends a dissolve forced
        // early as well.
        if (tick >= TOTAL_DURATION)
            this.discard(); // full cleanup at the end of the dissolve
    }

    private boolean ownerStillPresent(ServerLevel level) {
        final UUID ownerUuid = this.getOwnerUUID();
        if (ownerUuid == null)
            return true; // no owner recorded - don't auto-cull
        final Entity owner = level.getEntity(ownerUuid);
        return owner instanceof LivingEntity living && living.isAlive();
    }

    /** Mirrors the owner's yaw; pitch is zeroed. */
    private void applyOwnerYaw(Entity owner) {
        final float yaw = owner == null ? this.getYRot() : owner.getYRot();
        this.yRotO = yaw;
        this.setYRot(yaw);
        this.xRotO = 0.0F;
        this.setXRot(0.0F);
    }

    /** Pins the previous-position fields to the anchor so it never interpolates from elsewhere. */
    private void resetOldPosition(Vec3 position) {
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.xOld = position.x;
        this.yOld = position.y;
        this.zOld = position.z;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.entityData.set(ANIM_STATE, input.getIntOr("AnimState", STATE_NONE));
        // The saved tick is rebased on the current game time, so the timeline continues after
        // reload.
        this.setAnimTick(Math.max(0, input.getIntOr("AnimTick", 0)));
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("AnimState", this.getAnimState());
        output.putInt("AnimTick", this.getAnimTick());
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // cosmetic, never damaged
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
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 65536.0;
    }

}
