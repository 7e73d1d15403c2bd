/*
 * A server-spawned marker entity for one Gift Bereich zone, holding no physics or collision and
 * keeping its state in synched entity data so clients can draw the dome. Owner, phase, radius,
 * fade alpha, colour, timing stamps, yaw and wall radius are written by setters that clamp or
 * sanitize them, and the same rules are applied when saved data is loaded. The entity registers
 * itself with GiftBereichZones when added and on every tick, and unregisters on each removal path.
 * On the server, each tick discards the zone once GiftBereichAbility has stopped tracking it for a
 * run of ticks, or once a deadline taken from its death, end or start time has passed.
 */
package net.mcreator.bleachcraft.entity;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichAbility;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Marker entity for an active Gift Bereich zone.
 *
 * The expanding -> active -> fading lifecycle is synced through SynchedEntityData.
 */
public class GiftBereichZoneEntity extends Entity {

    /**
     * Upper bound applied to the current radius and the wall radius in their setters, getters and
     * on load.
     */
    public static final float MAX_RADIUS = 128.0f;

    /**
     * Tick counts. ageSeconds divides ticks by 20, so 3600 ticks reads as 180 seconds.
     */
    public static final int TOTAL_DURATION = 3600;
    public static final int EXPAND_TICKS = 40;
    public static final int FADE_TICKS = 40;

    /**
     * Phase codes. The phase setter, getter and load clamp any int into 0..2, so a stored 5 is
     * read as PHASE_FADING.
     */
    public static final int PHASE_EXPANDING = 0;
    public static final int PHASE_ACTIVE = 1;
    public static final int PHASE_FADING = 2;

    /**
     * Initial bloom colour, also substituted by sanitizeColor for near-black colours.
     */
    public static final int DEFAULT_DOME_COLOR = 0x8B008B;

    /**
     * Half-size of the culling box and half of the render distance, set at twice MAX_RADIUS.
     */
    private static final float VISUAL_BOUNDS_RADIUS = 256.0f;
    /**
     * Number of consecutive server ticks without tracking before the zone discards itself.
     */
    private static final int MAX_ORPHAN_TICKS = 20;
    /**
     * Fallback lifetime from the start time when neither a death time nor an end time is set.
     */
    private static final int HARD_CAP_TICKS = 4400;

    /**
     * The owner is stored as a string, with the empty string meaning no owner. parseUuid turns
     * blank or malformed text into null.
     */
    private static final EntityDataAccessor<String> OWNER_UUID =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> CURRENT_RADIUS =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FADE_ALPHA =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Integer> BLOOM_COLOR =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Long> START_TIME =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Integer> OUTPUT_LEVEL =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> OUTPUT_TIME =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.LONG);
    /**
     * Like OUTPUT_TIME and the overdrive stamps, this defaults to -1. In tick, a negative death or
     * end time counts as unset.
     */
    private static final EntityDataAccessor<Long> DEATH_TIME =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> END_TIME =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> OVERDRIVE_START =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> OVERDRIVE_END =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Float> DOME_YAW =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.FLOAT);

    /**
     * A value of 0 means no own wall radius, and wallRadius then falls back to the shared layout
     * radius.
     */
    private static final EntityDataAccessor<Float> WALL_RADIUS =
            SynchedEntityData.defineId(GiftBereichZoneEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Server-side counter that is neither synced nor saved, so it starts again from 0 after a
     * reload.
     */
    private int orphanTicks;

    public GiftBereichZoneEntity(EntityType<? extends GiftBereichZoneEntity> type, Level level) {
        super(type, level);
        // blocksBuilding false keeps the marker from blocking block placement inside the zone.
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Returns null when any argument is null or the entity type cannot create an instance.
     * Otherwise it fills owner, colour, start time and an expanding state with radius 0 and alpha
     * 1 before addFreshEntity, so the entity enters the world with those values set.
     */
    public static GiftBereichZoneEntity spawn(ServerLevel level, Vec3 center, UUID ownerUuid, int bloomColor) {
        if (level == null || center == null || ownerUuid == null) {
            return null;
        }

        GiftBereichZoneEntity zone = BleachEntities.GIFT_BEREICH_ZONE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (zone == null) {
            return null;
        }

        zone.setOwnerUUID(ownerUuid);
        zone.setBloomColor(bloomColor);
        zone.setStartTime(level.getGameTime());
        zone.updateVisual(center, 0.0f, PHASE_EXPANDING, 1.0f);
        level.addFreshEntity(zone);
        return zone;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_UUID, "");
        builder.define(PHASE, PHASE_EXPANDING);
        builder.define(CURRENT_RADIUS, 0.0f);
        builder.define(FADE_ALPHA, 1.0f);
        builder.define(BLOOM_COLOR, DEFAULT_DOME_COLOR);
        builder.define(START_TIME, 0L);
        builder.define(OUTPUT_LEVEL, 0);
        builder.define(OUTPUT_TIME, -1L);
        builder.define(DEATH_TIME, -1L);
        builder.define(END_TIME, -1L);
        builder.define(DOME_YAW, 180.0f);
        builder.define(OVERDRIVE_START, -1L);
        builder.define(OVERDRIVE_END, -1L);
        builder.define(WALL_RADIUS, 0.0f);
    }

    /**
     * Moves the zone and writes radius, phase and alpha through the clamping setters. A null
     * centre leaves the position unchanged.
     */
    public void updateVisual(Vec3 center, float radius, int phase, float fadeAlpha) {
        if (center != null) {
            this.setPos(center);
            // On the first tick or earlier, the previous-position fields are also overwritten, so
            // the first rendered frames start at the centre rather than interpolating in from the
            // prior spot. Later calls leave them alone, so movement is interpolated.
            if (this.tickCount <= 1) {
                this.resetOldPosition(center);
            }
        }

        setCurrentRadius(radius);
        setPhase(phase);
        setFadeAlpha(fadeAlpha);
    }

    public void setOwnerUUID(UUID uuid) {
        this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
    }

    public UUID getOwnerUUID() {
        return parseUuid(this.entityData.get(OWNER_UUID));
    }

    public int getPhase() {
        int value = this.entityData.get(PHASE);
        return Mth.clamp(value, PHASE_EXPANDING, PHASE_FADING);
    }

    private void setPhase(int phase) {
        this.entityData.set(PHASE, Mth.clamp(phase, PHASE_EXPANDING, PHASE_FADING));
    }

    public float getCurrentRadius() {
        return Mth.clamp(this.entityData.get(CURRENT_RADIUS), 0.0f, MAX_RADIUS);
    }

    private void setCurrentRadius(float radius) {
        this.entityData.set(CURRENT_RADIUS, Mth.clamp(radius, 0.0f, MAX_RADIUS));
    }

    public float getFadeAlpha() {
        return Mth.clamp(this.entityData.get(FADE_ALPHA), 0.0f, 1.0f);
    }

    private void setFadeAlpha(float fadeAlpha) {
        this.entityData.set(FADE_ALPHA, Mth.clamp(fadeAlpha, 0.0f, 1.0f));
    }

    public long getStartTime() {
        return this.entityData.get(START_TIME);
    }

    public void setStartTime(long startTime) {
        this.entityData.set(START_TIME, startTime);
    }

    /**
     * Works from level game time on either side. Example: start 1000, game time 1040, partialTick
     * 0.5 gives 40.5 / 20 = 2.025 seconds.
     */
    public float ageSeconds(float partialTick) {
        return ((float) (this.level().getGameTime() - getStartTime()) + partialTick) / 20f;
    }

    public int getOutputLevel() {
        return this.entityData.get(OUTPUT_LEVEL);
    }

    public long getOutputTime() {
        return this.entityData.get(OUTPUT_TIME);
    }

    /**
     * The level is clamped to 0..2, so 3 is stored as 2 and -1 as 0.
     */
    public void setOutput(int level, long time) {
        this.entityData.set(OUTPUT_LEVEL, Mth.clamp(level, 0, 2));
        this.entityData.set(OUTPUT_TIME, time);
    }

    public long getDeathTime() {
        return this.entityData.get(DEATH_TIME);
    }

    public void setDeathTime(long deathTime) {
        this.entityData.set(DEATH_TIME, deathTime);
    }

    public long getEndTime() {
        return this.entityData.get(END_TIME);
    }

    public void setEndTime(long endTime) {
        this.entityData.set(END_TIME, endTime);
    }

    public long getOverdriveStart() {
        return this.entityData.get(OVERDRIVE_START);
    }

    public long getOverdriveEnd() {
        return this.entityData.get(OVERDRIVE_END);
    }

    public void setOverdrive(long startTime, long endTime) {
        this.entityData.set(OVERDRIVE_START, startTime);
        this.entityData.set(OVERDRIVE_END, endTime);
    }

    public float getDomeYaw() {
        return this.entityData.get(DOME_YAW);
    }

    public void setDomeYaw(float domeYaw) {
        this.entityData.set(DOME_YAW, domeYaw);
    }

    /**
     * Wall radius for this zone, as set via {@link #setWallRadius}. Falls back
     * to the shared layout radius when none is set.
     */
    public float wallRadius() {
        // A positive own value wins and is capped at MAX_RADIUS.
        float own = this.entityData.get(WALL_RADIUS);
        if (own > 0.0f) {
            return Math.min(own, MAX_RADIUS);
        }
        // The fallback is cached in a static field shared by all zones and fetched only while it
        // is non-positive, so a non-positive result from GiftBereichTimeline.radius() is asked for
        // again on the next call. The cached value is returned without the MAX_RADIUS cap.
        if (layoutRadius <= 0.0f) {
            layoutRadius = GiftBereichTimeline.radius();
        }
        return layoutRadius;
    }

    /**
     * The value -1 marks the shared layout radius as not yet fetched.
     */
    private static volatile float layoutRadius = -1f;

    public void setWallRadius(float radius) {
        this.entityData.set(WALL_RADIUS, Mth.clamp(radius, 0.0f, MAX_RADIUS));
    }

    /**
     * Zone centre. The dome follows the entity position directly.
     */
    public Vec3 centre() {
        return this.position();
    }

    public int getBloomColor() {
        return sanitizeColor(this.entityData.get(BLOOM_COLOR));
    }

    public void setBloomColor(int bloomColor) {
        this.entityData.set(BLOOM_COLOR, sanitizeColor(bloomColor));
    }

    @Override
    public void tick() {
        // Keep the zone as a static marker without physics, gravity or motion.
        this.noPhysics = true;
        this.setNoGravity(true);
        super.tick();
        // The flags are reasserted after super.tick, and velocity and fall distance are zeroed, so
        // nothing in the base tick can leave the marker moving or falling.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;

        // Re-register every tick so the zone registry cannot miss this entity.
        if (!this.isRemoved()) {
            // This runs on both client and server, before the server-only checks below.
            net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones.register(this);
        }

        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The orphan counter resets whenever the ability still tracks this zone. Twenty
        // consecutive untracked ticks lead to a discard.
        if (GiftBereichAbility.isTrackedZone(this)) {
            this.orphanTicks = 0;
        } else {
            this.orphanTicks++;
            if (this.orphanTicks >= MAX_ORPHAN_TICKS) {
                this.discard();
            }
        }

        // Hard cap so a stale zone is always cleaned up.
        long now = serverLevel.getGameTime();
        long deathTime = getDeathTime();
        long endTime = getEndTime();
        // A death time takes priority over an end time, which takes priority over the start cap.
        // Examples: death 5000 gives 5800; no death but end 6000 gives 6200; neither, with start
        // 1000, gives 5400.
        long hardEnd = deathTime >= 0
                ? deathTime + 800L
                : endTime >= 0 ? endTime + 20L * 10 : getStartTime() + HARD_CAP_TICKS;

        if (now > hardEnd) {
            this.discard();
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Registration on add covers zones loaded from save or received by a client before their
        // first tick.
        net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones.register(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Each removal route unregisters, so the registry drops the zone whichever path runs.
        net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones.unregister(this);
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones.unregister(this);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        net.mcreator.bleachcraft.ability.deathdealing.GiftBereichZones.unregister(this);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Keys missing from the saved data fall back to the defaults in defineSynchedData. Phase,
        // radii, alpha and colour get the same clamping as their setters.
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
        this.entityData.set(PHASE, Mth.clamp(input.getIntOr("Phase", PHASE_EXPANDING), PHASE_EXPANDING, PHASE_FADING));
        this.entityData.set(CURRENT_RADIUS, Mth.clamp(input.getFloatOr("CurrentRadius", 0.0f), 0.0f, MAX_RADIUS));
        this.entityData.set(FADE_ALPHA, Mth.clamp(input.getFloatOr("FadeAlpha", 1.0f), 0.0f, 1.0f));
        this.entityData.set(BLOOM_COLOR, sanitizeColor(input.getIntOr("BloomColor", DEFAULT_DOME_COLOR)));
        this.entityData.set(START_TIME, input.getLongOr("StartTime", 0L));
        this.entityData.set(OUTPUT_LEVEL, input.getIntOr("OutputLevel", 0));
        this.entityData.set(OUTPUT_TIME, input.getLongOr("OutputTime", -1L));
        this.entityData.set(DEATH_TIME, input.getLongOr("DeathTime", -1L));
        this.entityData.set(END_TIME, input.getLongOr("EndTime", -1L));
        this.entityData.set(DOME_YAW, input.getFloatOr("DomeYaw", 180.0f));
        this.entityData.set(OVERDRIVE_START, input.getLongOr("OverdriveStart", -1L));
        this.entityData.set(OVERDRIVE_END, input.getLongOr("OverdriveEnd", -1L));
        this.entityData.set(WALL_RADIUS, Mth.clamp(input.getFloatOr("WallRadius", 0.0f), 0.0f, MAX_RADIUS));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
        output.putInt("Phase", getPhase());
        output.putFloat("CurrentRadius", getCurrentRadius());
        output.putFloat("FadeAlpha", getFadeAlpha());
        output.putInt("BloomColor", getBloomColor());
        output.putLong("StartTime", getStartTime());
        output.putInt("OutputLevel", getOutputLevel());
        output.putLong("OutputTime", getOutputTime());
        output.putLong("DeathTime", getDeathTime());
        output.putLong("EndTime", getEndTime());
        output.putFloat("DomeYaw", getDomeYaw());
        output.putLong("OverdriveStart", getOverdriveStart());
        output.putLong("OverdriveEnd", getOverdriveEnd());
        // The raw value is written, so an unset 0 stays 0 rather than being replaced by the
        // fallback from wallRadius().
        output.putFloat("WallRadius", this.entityData.get(WALL_RADIUS));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Together with isInvulnerable, damage is ignored.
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
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, compared with (2 × 256)² = 262144, so the zone
        // renders within 512 blocks.
        return distance < (VISUAL_BOUNDS_RADIUS * 2d) * (VISUAL_BOUNDS_RADIUS * 2d);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        double r = VISUAL_BOUNDS_RADIUS;
        return new AABB(getX() - r, getY() - r, getZ() - r,
                getX() + r, getY() + r, getZ() + r);
    }

    /**
     * Both the xo and xOld field sets are overwritten, so every previous-position reader sees the
     * new position.
     */
    private void resetOldPosition(Vec3 pos) {
        this.xo = pos.x;
        this.yo = pos.y;
        this.zo = pos.z;
        this.xOld = pos.x;
        this.yOld = pos.y;
        this.zOld = pos.z;
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The alpha byte is dropped. If every channel is below 16, the default is returned. Example:
     * 0xFF0A0A0A becomes 0x0A0A0A, and since every channel is below 16 the result is 0x8B008B. For
     * 0x102000, red is 0x10 = 16, so the colour is kept.
     */
    private static int sanitizeColor(int color) {
        int rgb = color & 0x00FFFFFF;
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        return red < 16 && green < 16 && blue < 16 ? DEFAULT_DOME_COLOR : rgb;
    }
}
