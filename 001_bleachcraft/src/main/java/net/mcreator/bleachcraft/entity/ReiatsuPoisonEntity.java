/*
 * A server-driven rising-and-expanding cloud effect. spawn sets the owner, colour, intensity and
 * phase, then places the entity. On the server, tick raises it 0.4 blocks a tick for the first 30
 * ticks, then marks the expanding phase and stamps a game-time start into synced data, then
 * discards it after 70 ticks. Scale and bloom intensity during expansion are computed from that
 * synced stamp on every side. Each tick also records a previous and current scale so the scale can
 * be interpolated between ticks. Save data keeps colour, intensity, owner, phase, scale and
 * groundY, but not the expansion stamp.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ReiatsuPoisonEntity extends Entity {
    /**
     * Colour used when none is given, and the value sanitizeColor substitutes for near-black
     * input.
     */
    public static final int DEFAULT_BLOOM_COLOR = 0x44FF44;
    public static final int PHASE_RISING = 0;
    public static final int PHASE_EXPANDING = 1;
    public static final int PHASE_DONE = 2;
    /**
     * The rise lasts 30 ticks and the expansion 40, so the entity lives 70 ticks in all.
     */
    public static final int RISE_DURATION = 30;
    public static final int EXPAND_DURATION = 40;
    public static final int TOTAL_DURATION = RISE_DURATION + EXPAND_DURATION;
    /**
     * Blocks added to Y on each rising server tick. Because the rise is bounded by tickCount < 30,
     * the entity climbs at most 30 × 0.4 = 12 blocks.
     */
    public static final double RISE_SPEED = 0.4D;
    public static final float BASE_SCALE = 1.0F;
    public static final float MAX_SCALE = 2.0F;

    private static final EntityDataAccessor<Integer> BLOOM_COLOR = SynchedEntityData.defineId(ReiatsuPoisonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BLOOM_INTENSITY = SynchedEntityData.defineId(ReiatsuPoisonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(ReiatsuPoisonEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> CURRENT_PHASE = SynchedEntityData.defineId(ReiatsuPoisonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> CURRENT_SCALE = SynchedEntityData.defineId(ReiatsuPoisonEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time at which expansion began, or -1 until the server stamps it. It is not saved, so
     * after a reload it stays -1 until tick stamps it again.
     */
    private static final EntityDataAccessor<Long> EXPAND_START = SynchedEntityData.defineId(ReiatsuPoisonEntity.class, EntityDataSerializers.LONG);

    /**
     * Set by spawn, saved and loaded, and returned by getGroundY; tick does not use it.
     */
    private double groundY;
    /**
     * The scale from the previous tick and the current tick, shifted at the start of every tick
     * and used for frame interpolation.
     */
    private float previousScale = BASE_SCALE;
    private float clientScale = BASE_SCALE;

    public ReiatsuPoisonEntity(EntityType<? extends ReiatsuPoisonEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Returns null when any argument is null or when the entity type fails to create. Intensity
     * 1.2 matches the synced default.
     */
    public static ReiatsuPoisonEntity spawn(ServerLevel level, ServerPlayer owner, Vec3 position, double groundY, int bloomColor) {
        if (level == null || owner == null || position == null)
            return null;
        ReiatsuPoisonEntity entity = BleachEntities.REIATSU_POISON.get().create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null)
            return null;
        entity.setOwnerUUID(owner.getUUID());
        entity.setBloomColor(bloomColor);
        entity.setBloomIntensity(1.2F);
        entity.setCurrentPhase(PHASE_RISING);
        entity.setCurrentScale(BASE_SCALE);
        entity.groundY = groundY;
        entity.setPos(position);
        // The previous-tick positions are also set to the spawn point, so interpolation does not
        // start from the default position.
        entity.resetOldPosition(position);
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOOM_COLOR, DEFAULT_BLOOM_COLOR);
        builder.define(BLOOM_INTENSITY, 1.2F);
        builder.define(OWNER_UUID, "");
        builder.define(CURRENT_PHASE, PHASE_RISING);
        builder.define(CURRENT_SCALE, BASE_SCALE);
        builder.define(EXPAND_START, -1L);
    }

    /**
     * Colour is sanitized both on write and on read, so near-black never reaches a caller.
     */
    public void setBloomColor(int color) {
        this.entityData.set(BLOOM_COLOR, sanitizeColor(color));
    }

    public int getBloomColor() {
        return sanitizeColor(this.entityData.get(BLOOM_COLOR));
    }

    public void setBloomIntensity(float intensity) {
        this.entityData.set(BLOOM_INTENSITY, Math.max(0.0F, intensity));
    }

    /**
     * During expansion, intensity rises linearly from 1.2 to 2.0 (for example, progress 0.5 gives
     * 1.6). Before that, the stored value is returned, floored at 0.
     */
    public float getBloomIntensity() {
        float progress = this.expandProgress();
        if (progress >= 0.0F)
            return 1.2F + progress * 0.8F;
        return Math.max(0.0F, this.entityData.get(BLOOM_INTENSITY));
    }

    /**
     * Cloud bloom expansion progress (0..1) from the server-stamped
     * {@link #EXPAND_START} game time, or a negative value before expansion
     * starts / until the first synced stamp arrives.
     */
    private float expandProgress() {
        long start = this.entityData.get(EXPAND_START);
        if (start < 0L || this.getCurrentPhase() == PHASE_RISING)
            return -1.0F;
        // Ticks elapsed since the stamp divided by 40. For example, a stamp at game time 1000 read
        // at 1020 gives 0.5.
        return Mth.clamp((this.level().getGameTime() - start) / (float) EXPAND_DURATION, 0.0F, 1.0F);
    }

    public void setOwnerUUID(UUID uuid) {
        this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
    }

    public UUID getOwnerUUID() {
        return parseUuid(this.entityData.get(OWNER_UUID));
    }

    public void setCurrentPhase(int phase) {
        // Out-of-range phases are clamped into 0..2, both on write and on read.
        this.entityData.set(CURRENT_PHASE, Mth.clamp(phase, PHASE_RISING, PHASE_DONE));
    }

    public int getCurrentPhase() {
        return Mth.clamp(this.entityData.get(CURRENT_PHASE), PHASE_RISING, PHASE_DONE);
    }

    public void setCurrentScale(float scale) {
        this.entityData.set(CURRENT_SCALE, Mth.clamp(scale, BASE_SCALE, MAX_SCALE));
    }

    public float getCurrentScale() {
        // While expanding, the scale is derived from the synced start time so
        // server and clients compute the same value each tick.
        float progress = this.expandProgress();
        // Scale runs linearly from 1.0 to 2.0 over the expansion; for example, progress 0.25 gives
        // 1.25.
        if (progress >= 0.0F)
            return BASE_SCALE + (MAX_SCALE - BASE_SCALE) * progress;
        return Mth.clamp(this.entityData.get(CURRENT_SCALE), BASE_SCALE, MAX_SCALE);
    }

    /**
     * Blends the previous tick's scale toward the current one, with the frame fraction clamped to
     * 0..1.
     */
    public float getCurrentScaleInterpolated(float partialTicks) {
        return Mth.lerp(Mth.clamp(partialTicks, 0.0F, 1.0F), this.previousScale, this.clientScale);
    }

    public double getGroundY() {
        return this.groundY;
    }

    @Override
    public void tick() {
        this.noPhysics = true;
        this.setNoGravity(true);
        // The current scale is shifted into previousScale before it is recomputed, and this
        // happens on both sides before the client return below.
        this.previousScale = this.clientScale;
        this.clientScale = this.getCurrentScale();

        super.tick();

        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0D;

        // Clients stop here. Phase, position and the expansion stamp reach them only through
        // server sync.
        if (!(this.level() instanceof ServerLevel))
            return;

        // While rising, the phase is held at rising and the scale at base, and the entity moves up
        // 0.4 blocks.
        if (this.tickCount < RISE_DURATION) {
            this.setCurrentPhase(PHASE_RISING);
            this.setCurrentScale(BASE_SCALE);
            this.setPos(this.position().add(0.0D, RISE_SPEED, 0.0D));
            return;
        }

        if (this.tickCount < TOTAL_DURATION) {
            // The stamp is written when the phase first changes, or when the stamp is missing, as
            // after a reload. If this branch first runs at tickCount 33, the start is set to now
            // minus 3, so progress starts at 3 / 40.
            if (this.getCurrentPhase() != PHASE_EXPANDING || this.entityData.get(EXPAND_START) < 0L) {
                // Back-date the start by the ticks already spent past the rise.
                this.entityData.set(EXPAND_START, this.level().getGameTime() - (this.tickCount - RISE_DURATION));
            }
            this.setCurrentPhase(PHASE_EXPANDING);
            return;
        }

        // From tickCount 70 onward, the entity is marked done and removed.
        this.setCurrentPhase(PHASE_DONE);
        this.discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Colour is sanitized and phase and scale are clamped when loaded; missing keys fall back
        // to the spawn defaults.
        this.entityData.set(BLOOM_COLOR, sanitizeColor(input.getIntOr("BloomColor", DEFAULT_BLOOM_COLOR)));
        this.entityData.set(BLOOM_INTENSITY, input.getFloatOr("BloomIntensity", 1.2F));
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
        this.entityData.set(CURRENT_PHASE, Mth.clamp(input.getIntOr("CurrentPhase", PHASE_RISING), PHASE_RISING, PHASE_DONE));
        this.entityData.set(CURRENT_SCALE, Mth.clamp(input.getFloatOr("CurrentScale", BASE_SCALE), BASE_SCALE, MAX_SCALE));
        this.groundY = input.getDoubleOr("GroundY", 0.0D);
        // Both interpolation values are set to the loaded scale, so the first frames do not blend
        // from a stale value.
        this.clientScale = this.getCurrentScale();
        this.previousScale = this.clientScale;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("BloomColor", this.getBloomColor());
        // Intensity is saved through the getter, so during expansion the derived value is stored
        // rather than the raw field.
        output.putFloat("BloomIntensity", this.getBloomIntensity());
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
        output.putInt("CurrentPhase", this.getCurrentPhase());
        output.putFloat("CurrentScale", this.getCurrentScale());
        output.putDouble("GroundY", this.groundY);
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
        // Rendered within 128 blocks; the argument is already squared.
        return distance < 128.0D * 128.0D;
    }

    private void resetOldPosition(Vec3 position) {
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.xOld = position.x;
        this.yOld = position.y;
        this.zOld = position.z;
    }

    /**
     * A blank or malformed string yields null instead of throwing.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank())
            return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The top byte is masked off. A colour whose three channels are all below 16 is replaced with
     * the default, so 0x0A0A0A becomes DEFAULT_BLOOM_COLOR while 0xFF102030 becomes 0x102030.
     */
    private static int sanitizeColor(int color) {
        int rgb = color & 0xFFFFFF;
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        if (r < 16 && g < 16 && b < 16)
            return DEFAULT_BLOOM_COLOR;
        return rgb;
    }
}
