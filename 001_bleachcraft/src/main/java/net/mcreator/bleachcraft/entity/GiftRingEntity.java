/*
 * A ring entity that carries its owner, phase, charge level, scale and bloom settings in synced
 * entity data so that clients can draw it. It has no physics, no gravity and no collision, and it
 * takes no damage. Server code creates it through spawn and then drives it with updateVisual,
 * detonate or discardIn. On each server tick it is discarded when a discardIn countdown runs out,
 * when the detonate phase has lasted DETONATE_TICKS ticks, or when its owner has not been found
 * for MAX_ORPHAN_TICKS ticks in a row. On the client, each tick notes the tick at which a new
 * phase value arrived.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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

/**
 * Server-driven ring entity whose owner, phase, charge level, scale and bloom
 * are synced to clients for rendering.
 */
public class GiftRingEntity extends Entity {
    /**
     * Default bloom colour, used both when the data is defined and when a save has no BloomColor
     * entry.
     */
    public static final int DEFAULT_BLOOM_COLOR = 0x44FF44;
    /**
     * Phase ids run from 0 to 4. The setter, the getter and loading all clamp any other int into
     * this range, so 7 becomes PHASE_DETONATE and -2 becomes PHASE_CHARGING.
     */
    public static final int PHASE_CHARGING = 0;
    public static final int PHASE_TRACKING = 1;
    public static final int PHASE_SHRINKING = 2;
    public static final int PHASE_STUNLOCKING = 3;
    public static final int PHASE_DETONATE = 4;

    /** Ticks the detonate phase lasts before the ring is discarded. */
    public static final int DETONATE_TICKS = 20;

    /** Ticks the ring survives without a resolvable owner. */
    private static final int MAX_ORPHAN_TICKS = 20;

    /**
     * The owner is stored as text. An empty string means no owner, and getOwnerUuid turns blank or
     * malformed text into null.
     */
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(GiftRingEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(GiftRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGE_LEVEL = SynchedEntityData.defineId(GiftRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RING_SCALE = SynchedEntityData.defineId(GiftRingEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BLOOM_COLOR = SynchedEntityData.defineId(GiftRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BLOOM_INTENSITY = SynchedEntityData.defineId(GiftRingEntity.class, EntityDataSerializers.FLOAT);

    /** Id of the targeted entity; -1 when there is none. */
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(
            GiftRingEntity.class, EntityDataSerializers.INT);

    /** Server-side: consecutive ticks without a resolvable owner. */
    private int orphanTicks;

    /** Server-side: -1 off, 0 immediate, N counts down before discard. */
    private int discardIn = -1;

    /** Server-side: ticks spent in the detonate phase. */
    private int detonateTicks;

    /**
     * Client-side: the phase value last seen by tick. It starts at -1, so the first client tick
     * always records a start tick.
     */
    private int clientPhase = -1;
    /**
     * Client-side: the tickCount at which clientPhase last changed.
     */
    private int clientPhaseStart;

    public int clientCuedPhase = -1;

    /**
     * tick sets noPhysics and no gravity again on every tick, so these first values matter only
     * until the first tick.
     */
    public GiftRingEntity(EntityType<? extends GiftRingEntity> type, Level world) {
        super(type, world);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Returns null if the world, owner or position is null, or if the type cannot create an
     * entity. Owner and visuals are set before addFreshEntity, while tickCount is still 0, so
     * updateVisual also snaps the old position.
     */
    public static GiftRingEntity spawn(ServerLevel world, UUID ownerId, Vec3 pos, float scale, int chargeLevel, int phase) {
        if (world == null || ownerId == null || pos == null)
            return null;
        GiftRingEntity ring = BleachEntities.GIFT_RING.get().create(world, EntitySpawnReason.TRIGGERED);
        if (ring == null)
            return null;
        ring.setOwnerUUID(ownerId);
        ring.updateVisual(pos, scale, chargeLevel, phase);
        world.addFreshEntity(ring);
        return ring;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_UUID, "");
        builder.define(PHASE, PHASE_CHARGING);
        builder.define(CHARGE_LEVEL, 0);
        builder.define(RING_SCALE, 0.0F);
        builder.define(BLOOM_COLOR, DEFAULT_BLOOM_COLOR);
        builder.define(BLOOM_INTENSITY, 1.5F);
        builder.define(TARGET_ID, -1);
    }

    public void setTargetId(int targetId) { this.entityData.set(TARGET_ID, targetId); }

    public int getTargetId() { return this.entityData.get(TARGET_ID); }

    /** Tick at which the client saw the current phase begin, or the current tick if it has not yet. */
    public int clientPhaseStart() { return this.clientPhase == getPhase() ? this.clientPhaseStart : this.tickCount; }

    public void updateVisual(Vec3 pos, float scale, int chargeLevel, int phase) {
        if (pos != null) {
            this.setPos(pos);
            // During tickCount 0 or 1 the previous-frame coordinates are set to the new position
            // as well. Without this, the client would interpolate the ring across the map from its
            // default position.
            if (this.tickCount <= 1)
                this.resetOldPosition(pos);
        }
        setRingScale(scale);
        setChargeLevel(chargeLevel);
        setPhase(phase);
    }

    public void setOwnerUUID(UUID ownerId) {
        this.entityData.set(OWNER_UUID, ownerId == null ? "" : ownerId.toString());
    }

    public UUID getOwnerUuid() {
        return parseUuid(this.entityData.get(OWNER_UUID));
    }

    public void setPhase(int phase) { this.entityData.set(PHASE, Mth.clamp(phase, PHASE_CHARGING, PHASE_DETONATE)); }

    public int getPhase() {
        return Mth.clamp(this.entityData.get(PHASE), PHASE_CHARGING, PHASE_DETONATE);
    }

    /**
     * Negative values clamp to 0. tick tests and then decrements, so N gives a discard on the
     * (N+1)th server tick; for example, 2 counts down 2, 1 and then discards at 0.
     */
    public void discardIn(int ticks) { this.discardIn = Math.max(0, ticks); }

    /** Moves the ring to the given position and starts the detonate phase. */
    public void detonate(Vec3 pos) {
        if (pos != null)
            this.setPos(pos);
        setPhase(PHASE_DETONATE);
        this.detonateTicks = 0;
    }

    /**
     * Charge is kept within 0 to 3, so 5 is stored as 3.
     */
    public void setChargeLevel(int chargeLevel) { this.entityData.set(CHARGE_LEVEL, Mth.clamp(chargeLevel, 0, 3)); }

    public int getChargeLevel() {
        return Mth.clamp(this.entityData.get(CHARGE_LEVEL), 0, 3);
    }

    /**
     * Negative scales are stored as 0.
     */
    public void setRingScale(float scale) { this.entityData.set(RING_SCALE, Math.max(0.0F, scale)); }

    public float getRingScale() {
        return Math.max(0.0F, this.entityData.get(RING_SCALE));
    }

    public int getBloomColor() {
        return this.entityData.get(BLOOM_COLOR);
    }

    public float getBloomIntensity() {
        return Math.max(0.0F, this.entityData.get(BLOOM_INTENSITY));
    }

    @Override
    public void tick() {
        // These flags are forced both before and after super.tick, so the base tick runs without
        // physics or gravity and anything it changes is undone.
        this.noPhysics = true;
        this.setNoGravity(true);
        super.tick();
        this.noPhysics = true;
        this.setNoGravity(true);
        this.fallDistance = 0.0D;
        if (this.level() instanceof ServerLevel world) {
            // Checks run in order: countdown, then detonation, then owner. Each discard returns at
            // once, so the later checks never run on a removed entity.
            if (this.discardIn >= 0 && this.discardIn-- == 0) {
                this.discard();
                return;
            }
            // detonateTicks counts only while the phase is DETONATE. The 20th such tick discards
            // the ring.
            if (getPhase() == PHASE_DETONATE && ++this.detonateTicks >= DETONATE_TICKS) {
                this.discard();
                return;
            }
            UUID ownerId = getOwnerUuid();
            // The owner must be an entity loaded in this same level. Any tick that finds it resets
            // the orphan count, and 20 misses in a row discard the ring.
            if (ownerId != null && world.getEntity(ownerId) != null) {
                this.orphanTicks = 0;
            } else if (++this.orphanTicks >= MAX_ORPHAN_TICKS) {
                this.discard();
            }
        } else {
            // Client branch: each phase change stamps the current tickCount, which
            // clientPhaseStart reports.
            int phase = getPhase();
            if (phase != this.clientPhase) {
                this.clientPhase = phase;
                this.clientPhaseStart = this.tickCount;
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Rejects all damage, so nothing can kill the ring.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys fall back to the defined defaults. Phase, charge and scale are clamped as
        // their setters do. The target id and the server-side counters are not restored.
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
        this.entityData.set(PHASE, Mth.clamp(input.getIntOr("Phase", PHASE_CHARGING), PHASE_CHARGING, PHASE_DETONATE));
        this.entityData.set(CHARGE_LEVEL, Mth.clamp(input.getIntOr("ChargeLevel", 0), 0, 3));
        this.entityData.set(RING_SCALE, Math.max(0.0F, input.getFloatOr("RingScale", 0.0F)));
        this.entityData.set(BLOOM_COLOR, input.getIntOr("BloomColor", DEFAULT_BLOOM_COLOR));
        this.entityData.set(BLOOM_INTENSITY, input.getFloatOr("BloomIntensity", 1.5F));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Stored values are written as they are; clamping happens again on load.
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
        output.putInt("Phase", this.entityData.get(PHASE));
        output.putInt("ChargeLevel", this.entityData.get(CHARGE_LEVEL));
        output.putFloat("RingScale", this.entityData.get(RING_SCALE));
        output.putInt("BloomColor", this.entityData.get(BLOOM_COLOR));
        output.putFloat("BloomIntensity", this.entityData.get(BLOOM_INTENSITY));
    }

    @Override public boolean isPickable() { return false; }

    @Override public boolean isPushable() { return false; }

    @Override public boolean canBeCollidedWith(Entity entity) { return false; }

    @Override public boolean isInvulnerable() { return true; }

    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }

    /**
     * The ring renders only within 160 blocks, since the squared distance must be below 25600.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 160.0D * 160.0D; }

    /**
     * Returns null for null, blank or malformed text instead of throwing.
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
     * Both the xo and the xOld sets are overwritten, so interpolation between the previous and
     * current frame starts at this position.
     */
    private void resetOldPosition(Vec3 pos) {
        this.xo = pos.x;
        this.yo = pos.y;
        this.zo = pos.z;
        this.xOld = pos.x;
        this.yOld = pos.y;
        this.zOld = pos.z;
    }
}
