/*
 * A stationary, invulnerable portal entity that runs through startup, active and despawn phases
 * keyed to its tick count, and hands players who step into its center to PortalTravelService. Its
 * settings live in synched entity data, so clients size, fade and animate it the same way the
 * server does. Callers place the entity and then call configure or configureStaticDangaiPortal,
 * which pin whatever position it has at that moment. Each server tick keeps it pinned, updates the
 * phase, discards it when it expires or when its travel service no longer owns it, and tests for
 * entrants while it is enterable. Garganta portals admit only their caster through a box rotated
 * by the portal's yaw, and a pending travel holds them open; static Dangai portals stay idle under
 * a label nameplate.
 */
package net.mcreator.bleachcraft.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.portal.GargantaTravelService;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.portal.ShadowsTravelService;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Implements GeoEntity so GeckoLib drives the animations from the synced phase and portal type.
 * All timing is measured against Entity.tickCount rather than a separate counter.
 */
public class DimensionalPortalEntity extends Entity implements GeoEntity {
    /**
     * Phase values are stored in PHASE and saved as PortalPhase. updatePhase derives them from
     * tickCount, and predicate maps them to animations.
     */
    private static final int PHASE_STARTUP = 0;
    private static final int PHASE_IDLE = 1;
    private static final int PHASE_DESPAWN = 2;
    private static final float DEFAULT_RENDER_SCALE = 1.0F;
    private static final float DANGAI_RENDER_SCALE = 1.0F;
    /**
     * Unscaled garganta entry box, in blocks, in the portal's own frame: the half width runs along
     * the yaw's right axis, the half depth along its forward axis, and the Y limits are relative
     * to the entity's feet. At scale 1 the box is 5.53125 wide and 4.0 tall.
     */
    private static final double GARGANTA_HITBOX_HALF_WIDTH = 2.765625D;
    private static final double GARGANTA_HITBOX_HALF_DEPTH = 0.375D;
    private static final double GARGANTA_HITBOX_MIN_Y = -0.375D;
    private static final double GARGANTA_HITBOX_MAX_Y = 3.625D;

    /**
     * Settings are kept in synched data so that clients see the same type, timings, yaw and scale
     * used for rendering and sizing. The target coordinates are stored as floats, so configure
     * narrows the doubles it receives.
     */
    private static final EntityDataAccessor<Integer> TYPE_INDEX = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> CASTER_UUID = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> TARGET_DIMENSION = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> TARGET_X = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TARGET_Y = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TARGET_Z = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> STARTUP_TICKS = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTIVE_TICKS = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DESPAWN_TICKS = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PORTAL_YAW = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RENDER_SCALE = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RENDER_SCALE_Y = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> STATIC_DANGAI_PORTAL = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DANGAI_PORTAL_ID = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DANGAI_PORTAL_LABEL = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.STRING);
    /**
     * Can only be set on garganta portals. While it is true, tick holds tickCount inside the
     * active window and isEnterable returns false.
     */
    private static final EntityDataAccessor<Boolean> GARGANTA_TRAVEL_PENDING = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Scenic portals are visual only: they are not saved, never enterable, and skip the garganta
     * and shadows ownership checks.
     */
    private static final EntityDataAccessor<Boolean> SCENIC = SynchedEntityData.defineId(DimensionalPortalEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Startup and despawn play once; idle and spin loop. SPIN_ANIM is used only by the second
     * controller, and only for SHADOWS portals.
     */
    private static final RawAnimation STARTUP_ANIM = RawAnimation.begin().thenPlay("startup");
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation DESPAWN_ANIM = RawAnimation.begin().thenPlay("despawn");
    private static final RawAnimation SPIN_ANIM = RawAnimation.begin().thenLoop("spin");

    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Position that lockStaticPosition restores on every server tick. It is not synched, but it is
     * saved whenever hasLockedPosition is set.
     */
    private double lockedX;
    private double lockedY;
    private double lockedZ;
    private boolean hasLockedPosition;
    /**
     * Set by closeGarganta. It blocks entry and exempts the portal from the ownership discard, so
     * the despawn can play out. It is not saved.
     */
    private boolean closingGarganta;
    /**
     * Records that travel was pending on an earlier tick, so the first tick after it clears can
     * jump straight to despawn.
     */
    private boolean wasGargantaPending;

    /**
     * With noPhysics and no gravity the portal neither falls nor collides. blocksBuilding false
     * lets blocks be placed in its space.
     */
    public DimensionalPortalEntity(EntityType<? extends DimensionalPortalEntity> type, Level world) {
        super(type, world);
        this.noPhysics = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TYPE_INDEX, PortalType.SENKAIMON.getIndex());
        builder.define(CASTER_UUID, "");
        builder.define(TARGET_DIMENSION, Level.OVERWORLD.identifier().toString());
        builder.define(TARGET_X, 0.0F);
        builder.define(TARGET_Y, 80.0F);
        builder.define(TARGET_Z, 0.0F);
        builder.define(STARTUP_TICKS, PortalType.SENKAIMON.getStartupTicks());
        builder.define(ACTIVE_TICKS, PortalType.SENKAIMON.getActiveTicks());
        builder.define(DESPAWN_TICKS, PortalType.SENKAIMON.getDespawnTicks());
        builder.define(PHASE, PHASE_STARTUP);
        builder.define(PORTAL_YAW, 0.0F);
        builder.define(RENDER_SCALE, DEFAULT_RENDER_SCALE);
        builder.define(RENDER_SCALE_Y, DEFAULT_RENDER_SCALE);
        builder.define(STATIC_DANGAI_PORTAL, false);
        builder.define(DANGAI_PORTAL_ID, -1);
        builder.define(DANGAI_PORTAL_LABEL, "");
        builder.define(GARGANTA_TRAVEL_PENDING, false);
        builder.define(SCENIC, false);
    }

    /**
     * Takes the type's own startup, active and despawn lengths and a render scale of 1 on both
     * axes.
     */
    public void configure(PortalType portalType, UUID casterUuid, ResourceKey<Level> targetDim,
                          double targetX, double targetY, double targetZ, float portalYaw) {
        configure(portalType, casterUuid, targetDim, targetX, targetY, targetZ,
                portalType.getStartupTicks(), portalType.getActiveTicks(), portalType.getDespawnTicks(),
                portalYaw, DEFAULT_RENDER_SCALE, DEFAULT_RENDER_SCALE);
    }

    /**
     * A null type falls back to SENKAIMON and a null dimension to the overworld. A null caster is
     * stored as an empty string, which getCasterUUID reads back as null. Tick counts are raised to
     * at least 1. Any earlier Dangai id, label and name are cleared and the phase restarts at
     * startup, but tickCount itself is left as it is. The current position becomes the locked
     * position, so move the entity first.
     */
    public void configure(PortalType portalType, UUID casterUuid, ResourceKey<Level> targetDim,
                          double targetX, double targetY, double targetZ,
                          int startupTicks, int activeTicks, int despawnTicks,
                          float portalYaw, float renderScale, float renderScaleY) {
        PortalType safeType = portalType == null ? PortalType.SENKAIMON : portalType;
        ResourceKey<Level> safeTarget = targetDim == null ? Level.OVERWORLD : targetDim;

        this.entityData.set(TYPE_INDEX, safeType.getIndex());
        this.entityData.set(CASTER_UUID, casterUuid == null ? "" : casterUuid.toString());
        this.entityData.set(TARGET_DIMENSION, safeTarget.identifier().toString());
        this.entityData.set(TARGET_X, (float) targetX);
        this.entityData.set(TARGET_Y, (float) targetY);
        this.entityData.set(TARGET_Z, (float) targetZ);
        this.entityData.set(STARTUP_TICKS, Math.max(1, startupTicks));
        this.entityData.set(ACTIVE_TICKS, Math.max(1, activeTicks));
        this.entityData.set(DESPAWN_TICKS, Math.max(1, despawnTicks));
        this.entityData.set(PORTAL_YAW, portalYaw);
        this.entityData.set(STATIC_DANGAI_PORTAL, false);
        this.entityData.set(DANGAI_PORTAL_ID, -1);
        this.entityData.set(DANGAI_PORTAL_LABEL, "");
        this.setCustomName(null);
        this.setCustomNameVisible(false);
        setPortalScale(renderScale, renderScaleY);
        this.entityData.set(PHASE, PHASE_STARTUP);
        this.setNoGravity(true);
        lockCurrentPosition();
        applyPortalYaw(portalYaw);
        // Rebuilds the bounding box from the new type and scales through getDimensions.
        refreshDimensions();
    }

    /**
     * Runs configure first, then marks the portal static, stores its id and label, and forces the
     * idle phase so there is no startup animation. For static portals tick returns before the
     * lifetime, ownership and entry steps, so they are never discarded or entered from tick.
     */
    public void configureStaticDangaiPortal(int portalId, String label, ResourceKey<Level> targetDim,
                                            double targetX, double targetY, double targetZ, float portalYaw) {
        // Static portals effectively never expire
        configure(PortalType.SENKAIMON, null, targetDim, targetX, targetY, targetZ,
                1, 536870911, 1, portalYaw, DANGAI_RENDER_SCALE, DANGAI_RENDER_SCALE);
        this.entityData.set(STATIC_DANGAI_PORTAL, true);
        this.entityData.set(DANGAI_PORTAL_ID, portalId);
        this.entityData.set(DANGAI_PORTAL_LABEL, label == null ? "" : label);
        // Must come after STATIC_DANGAI_PORTAL is set, because the nameplate is shown only for
        // static portals.
        updateStaticDangaiNameplate();
        setPortalScale(DANGAI_RENDER_SCALE, DANGAI_RENDER_SCALE);
        this.entityData.set(PHASE, PHASE_IDLE);
        lockCurrentPosition();
        refreshDimensions();
    }

    public PortalType getPortalType() {
        return PortalType.byIndex(this.entityData.get(TYPE_INDEX));
    }

    /**
     * Empty, blank or malformed strings give null instead of throwing. checkForEntrants then
     * treats such a garganta as having no caster, so nobody can enter it.
     */
    public UUID getCasterUUID() {
        String value = this.entityData.get(CASTER_UUID);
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
     * Returns null when the stored string does not parse as an identifier. Values read from save
     * data are stored without this check.
     */
    public ResourceKey<Level> getTargetDimension() {
        String raw = this.entityData.get(TARGET_DIMENSION);
        Identifier id = Identifier.tryParse(raw);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    public double getTargetX() {
        return this.entityData.get(TARGET_X);
    }

    public double getTargetY() {
        return this.entityData.get(TARGET_Y);
    }

    public double getTargetZ() {
        return this.entityData.get(TARGET_Z);
    }

    /**
     * The getters apply the minimum of 1 again because save data is loaded without clamping.
     */
    public int getStartupTicks() {
        return Math.max(1, this.entityData.get(STARTUP_TICKS));
    }

    public int getActiveTicks() {
        return Math.max(1, this.entityData.get(ACTIVE_TICKS));
    }

    public int getDespawnTicks() {
        return Math.max(1, this.entityData.get(DESPAWN_TICKS));
    }

    /**
     * Example: startup 20, active 100 and despawn 20 give 140. tick discards the portal once
     * tickCount reaches that value.
     */
    public int getTotalLifetime() {
        return getStartupTicks() + getActiveTicks() + getDespawnTicks();
    }

    public float getPortalYaw() {
        return this.entityData.get(PORTAL_YAW);
    }

    /**
     * The 0.1 floor keeps sizing and hitbox math from using a zero or negative scale.
     */
    public float getRenderScale() {
        return Math.max(0.1F, this.entityData.get(RENDER_SCALE));
    }

    public float getRenderScaleY() {
        return Math.max(0.1F, this.entityData.get(RENDER_SCALE_Y));
    }

    public boolean isStaticDangaiPortal() {
        return this.entityData.get(STATIC_DANGAI_PORTAL);
    }

    public int getDangaiPortalId() {
        return this.entityData.get(DANGAI_PORTAL_ID);
    }

    public String getDangaiPortalLabel() {
        return this.entityData.get(DANGAI_PORTAL_LABEL);
    }

    /**
     * Fades in linearly over startup and out over despawn, then takes the smaller of the two.
     * Example with startup 20, active 100 and despawn 20: at age 130, despawnAge is 10 and fadeOut
     * is 1 - 10/20 = 0.5; at age 10, fadeIn is 0.5. Static portals always return full opacity.
     */
    public float getRenderAlpha(float partialTicks) {
        if (isStaticDangaiPortal()) return 1.0F;
        float age = this.tickCount + partialTicks;
        float fadeIn = clamp(age / getStartupTicks(), 0.0F, 1.0F);
        float despawnAge = age - getStartupTicks() - getActiveTicks();
        float fadeOut = despawnAge <= 0.0F ? 1.0F : clamp(1.0F - (despawnAge / getDespawnTicks()), 0.0F, 1.0F);
        return clamp(Math.min(fadeIn, fadeOut), 0.0F, 1.0F);
    }

    public void setScenic() {
        this.entityData.set(SCENIC, true);
    }

    public boolean isScenic() {
        return this.entityData.get(SCENIC);
    }

    @Override
    public boolean shouldBeSaved() {
        // Scenic portals are left out when the chunk is saved, so they do not survive a reload.
        return !isScenic() && super.shouldBeSaved();
    }

    /**
     * Enterable only while tickCount is in [startup, startup + active), and only if the portal is
     * not scenic, not awaiting garganta travel and not closing. Example: startup 20 and active 100
     * allow ticks 20 to 119.
     */
    public boolean isEnterable() {
        return !isScenic()
                && !this.entityData.get(GARGANTA_TRAVEL_PENDING)
                && !closingGarganta
                && this.tickCount >= getStartupTicks()
                && this.tickCount < getStartupTicks() + getActiveTicks();
    }

    /**
     * Ignored for other portal types, so only a garganta can be held open by the pending flag.
     */
    public void setGargantaTravelPending(boolean pending) {
        if (getPortalType() == PortalType.GARGANTA) {
            this.entityData.set(GARGANTA_TRAVEL_PENDING, pending);
        }
    }

    /**
     * For other types, moves tickCount forward to the end of the active window without ever moving
     * it back. The despawn phase follows, and the portal is discarded after the despawn ticks.
     */
    public void closePortal() {
        if (getPortalType() == PortalType.GARGANTA) {
            closeGarganta();
            return;
        }
        this.tickCount = Math.max(this.tickCount, getStartupTicks() + getActiveTicks());
        updatePhase();
    }

    /**
     * Clears the pending flag before the jump, so tick does not pull tickCount back into the
     * active window. Unlike closePortal, it sets tickCount unconditionally. If travel had been
     * pending, tick's branch for a cleared flag resets tickCount to this same value once.
     */
    public void closeGarganta() {
        if (getPortalType() != PortalType.GARGANTA) {
            return;
        }
        this.closingGarganta = true;
        this.entityData.set(GARGANTA_TRAVEL_PENDING, false);
        this.tickCount = getStartupTicks() + getActiveTicks();
        updatePhase();
    }

    @Override
    public void tick() {
        // Gravity is forced off before and after super.tick and motion is zeroed, so the base tick
        // cannot move the portal. The yaw is re-applied on both sides.
        setNoGravity(true);
        super.tick();
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0F;
        applyPortalYaw(getPortalYaw());
        if (getPortalType() == PortalType.GARGANTA) {
            // Hold the garganta open while travel is pending, then jump straight to despawn
            if (this.entityData.get(GARGANTA_TRAVEL_PENDING)) {
                // Capping tickCount one tick before the active window ends keeps the portal in the
                // idle phase and delays despawn for as long as travel is pending. Example: startup
                // 20 and active 100 cap it at 119.
                this.tickCount = Math.min(this.tickCount, getStartupTicks() + getActiveTicks() - 1);
                this.wasGargantaPending = true;
            } else if (this.wasGargantaPending) {
                // First tick after pending clears: the rest of the active window is skipped.
                this.tickCount = getStartupTicks() + getActiveTicks();
                this.wasGargantaPending = false;
            }
        }

        // Position locking, lifetime, ownership and entry run only on the server; clients follow
        // the synced phase.
        if (!this.level().isClientSide()) {
            lockStaticPosition();
            // Static Dangai portals are held in idle and return here, before any lifetime or entry
            // step.
            if (isStaticDangaiPortal()) {
                if (this.entityData.get(PHASE) != PHASE_IDLE) {
                    this.entityData.set(PHASE, PHASE_IDLE);
                }
                return;
            }
            // A garganta that GargantaTravelService.ownsOpening no longer reports is removed at
            // once. Closing and scenic gargantas are exempt, so a closing one finishes its
            // despawn.
            if (getPortalType() == PortalType.GARGANTA && !closingGarganta && !isScenic() && !GargantaTravelService.ownsOpening(this)) {
                discard();
                return;
            }
            // Shadows openings are checked only before the despawn window, so one that has started
            // despawning finishes even without an owner.
            if (getPortalType() == PortalType.SHADOWS && !isScenic()
                    && this.tickCount < getStartupTicks() + getActiveTicks()
                    && !ShadowsTravelService.ownsOpening(this)) {
                discard();
                return;
            }
            // The phase is updated before the lifetime check, so the despawn phase is synced on
            // every tick between the end of the active window and the discard.
            updatePhase();
            if (this.tickCount >= getTotalLifetime()) {
                discard();
                return;
            }

            // Entry is tested only while the portal is enterable, so players are never sent to
            // PortalTravelService during startup or despawn ticks.
            if (isEnterable() && this.level() instanceof ServerLevel serverLevel) {
                checkForEntrants(serverLevel);
            }
        }
    }

    private void updatePhase() {
        int newPhase = PHASE_STARTUP;
        if (this.tickCount >= getStartupTicks() + getActiveTicks()) {
            newPhase = PHASE_DESPAWN;
        } else if (this.tickCount >= getStartupTicks()) {
            newPhase = PHASE_IDLE;
        }

        if (this.entityData.get(PHASE) != newPhase) {
            this.entityData.set(PHASE, newPhase);
        }
    }

    /**
     * Garganta portals look up only the caster's online player and require them to be in this
     * level and inside the rotated hitbox. Other types gather live, non-spectator players who
     * overlap a widened box, then apply the tighter center check. The loop stops at the first
     * player PortalTravelService accepts, so at most one player enters per tick.
     */
    private void checkForEntrants(ServerLevel serverLevel) {
        if (getPortalType() == PortalType.GARGANTA) {
            UUID casterUuid = getCasterUUID();
            ServerPlayer player = casterUuid == null ? null : serverLevel.getServer().getPlayerList().getPlayer(casterUuid);
            if (player != null && player.level() == serverLevel && containsPlayer(player)) {
                PortalTravelService.tryEnterPortal(this, player);
            }
            return;
        }

        // The inflated box is only a coarse filter; containsPlayer makes the final decision.
        AABB entryBox = getEntrySearchBox();
        List<ServerPlayer> entrants = new ArrayList<>(1);
        for (ServerPlayer player : serverLevel.players()) {
            if (player == null || !player.isAlive() || player.isSpectator()) {
                continue;
            }
            if (player.getBoundingBox().intersects(entryBox)) {
                entrants.add(player);
            }
        }

        for (ServerPlayer player : entrants) {
            if (containsPlayer(player) && PortalTravelService.tryEnterPortal(this, player)) {
                break;
            }
        }
    }

    private AABB getEntrySearchBox() {
        return this.getBoundingBox().inflate(1.2D, 0.8D, 1.2D);
    }

    @SuppressWarnings("null")
    public boolean containsPlayer(Player player) {
        if (player == null) {
            return false;
        }
        // Uses the player's feet position plus half the bounding-box height as the body center.
        return isInsideCenter(player.getX(), player.getY(), player.getBbHeight(), player.getZ());
    }

    private boolean isInsideCenter(double playerX, double playerY, float playerHeight, double playerZ) {
        if (getPortalType() == PortalType.GARGANTA) {
            return isInsideGargantaHitbox(playerX, playerY, playerHeight, playerZ);
        }

        // Other portal types accept a vertical cylinder of radius 0.95 around the entity. Its band
        // starts 0.35 above the base and ends 0.35 below the top, capped at 3.7 above the base.
        // Example: a height of 4.0 gives Y+0.35 to Y+3.65, and a 1.8-tall player standing at Y has
        // a center of Y+0.9, which is inside.
        double dx = playerX - this.getX();
        double dz = playerZ - this.getZ();
        double horizontalDistance = Math.sqrt((dx * dx) + (dz * dz));
        double centerY = playerY + (playerHeight * 0.5D);
        double minY = this.getY() + 0.35D;
        double maxY = this.getY() + Math.min(this.getBbHeight() - 0.35D, 3.7D);
        return horizontalDistance <= 0.95D && centerY >= minY && centerY <= maxY;
    }

    private boolean isInsideGargantaHitbox(double playerX, double playerY, float playerHeight, double playerZ) {
        double dx = playerX - this.getX();
        double dz = playerZ - this.getZ();

        // Rotates the player's offset into the portal's frame: localX runs along the opening's
        // width and localZ through it. Example at yaw 90: the right axis is (0, 1) and forward is
        // (-1, 0), so dx 2, dz 0 gives localX 0 and localZ -2, outside the 0.45 half depth.
        double yaw = Math.toRadians(getPortalYaw());
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);

        double localX = dx * rightX + dz * rightZ;
        double localZ = dx * forwardX + dz * forwardZ;
        double horizontalScale = getRenderScale();
        double verticalScale = getRenderScaleY();
        double halfWidth = GARGANTA_HITBOX_HALF_WIDTH * horizontalScale;
        // The depth has a floor of 0.45, so at scale 1 the 0.375 constant is raised to 0.45.
        double halfDepth = Math.max(0.45D, GARGANTA_HITBOX_HALF_DEPTH * horizontalScale);
        double centerY = playerY + (playerHeight * 0.5D);
        // The vertical limits scale with the Y render scale only, while the width and depth use
        // the horizontal scale.
        double minY = this.getY() + GARGANTA_HITBOX_MIN_Y * verticalScale;
        double maxY = this.getY() + GARGANTA_HITBOX_MAX_Y * verticalScale;

        return Math.abs(localX) <= halfWidth && Math.abs(localZ) <= halfDepth
                && centerY >= minY && centerY <= maxY;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput valueInput) {
        this.entityData.set(TYPE_INDEX, valueInput.getIntOr("PortalType", PortalType.SENKAIMON.getIndex()));
        this.entityData.set(CASTER_UUID, valueInput.getStringOr("CasterUUID", ""));
        this.entityData.set(TARGET_DIMENSION, valueInput.getStringOr("TargetDimension", Level.OVERWORLD.identifier().toString()));
        this.entityData.set(TARGET_X, valueInput.getFloatOr("TargetX", 0.0F));
        this.entityData.set(TARGET_Y, valueInput.getFloatOr("TargetY", 80.0F));
        this.entityData.set(TARGET_Z, valueInput.getFloatOr("TargetZ", 0.0F));
        this.entityData.set(STARTUP_TICKS, valueInput.getIntOr("StartupTicks", PortalType.SENKAIMON.getStartupTicks()));
        this.entityData.set(ACTIVE_TICKS, valueInput.getIntOr("ActiveTicks", PortalType.SENKAIMON.getActiveTicks()));
        this.entityData.set(DESPAWN_TICKS, valueInput.getIntOr("DespawnTicks", PortalType.SENKAIMON.getDespawnTicks()));
        this.entityData.set(PHASE, valueInput.getIntOr("PortalPhase", PHASE_STARTUP));
        this.entityData.set(PORTAL_YAW, valueInput.getFloatOr("PortalYaw", 0.0F));
        this.entityData.set(RENDER_SCALE, clampPortalScale(valueInput.getFloatOr("RenderScale", DEFAULT_RENDER_SCALE)));
        this.entityData.set(RENDER_SCALE_Y, clampPortalScale(valueInput.getFloatOr("RenderScaleY", DEFAULT_RENDER_SCALE)));
        this.entityData.set(STATIC_DANGAI_PORTAL, valueInput.getBooleanOr("StaticDangaiPortal", false));
        this.entityData.set(DANGAI_PORTAL_ID, valueInput.getIntOr("DangaiPortalId", -1));
        this.entityData.set(DANGAI_PORTAL_LABEL, valueInput.getStringOr("DangaiPortalLabel", ""));
        // Rebuilds the nameplate from the loaded flag and label.
        updateStaticDangaiNameplate();

        if (valueInput.getBooleanOr("HasLockedPosition", false)) {
            lockedX = valueInput.getDoubleOr("LockedX", getX());
            lockedY = valueInput.getDoubleOr("LockedY", getY());
            lockedZ = valueInput.getDoubleOr("LockedZ", getZ());
            hasLockedPosition = true;
        } else {
            // Saves without a locked position pin the entity where it loaded.
            lockCurrentPosition();
        }
        applyPortalYaw(this.entityData.get(PORTAL_YAW));
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput valueOutput) {
        valueOutput.putInt("PortalType", this.entityData.get(TYPE_INDEX));
        valueOutput.putString("CasterUUID", this.entityData.get(CASTER_UUID));
        valueOutput.putString("TargetDimension", this.entityData.get(TARGET_DIMENSION));
        valueOutput.putFloat("TargetX", this.entityData.get(TARGET_X));
        valueOutput.putFloat("TargetY", this.entityData.get(TARGET_Y));
        valueOutput.putFloat("TargetZ", this.entityData.get(TARGET_Z));
        valueOutput.putInt("StartupTicks", this.entityData.get(STARTUP_TICKS));
        valueOutput.putInt("ActiveTicks", this.entityData.get(ACTIVE_TICKS));
        valueOutput.putInt("DespawnTicks", this.entityData.get(DESPAWN_TICKS));
        valueOutput.putInt("PortalPhase", this.entityData.get(PHASE));
        valueOutput.putFloat("PortalYaw", this.entityData.get(PORTAL_YAW));
        valueOutput.putFloat("RenderScale", this.entityData.get(RENDER_SCALE));
        valueOutput.putFloat("RenderScaleY", this.entityData.get(RENDER_SCALE_Y));
        valueOutput.putBoolean("StaticDangaiPortal", this.entityData.get(STATIC_DANGAI_PORTAL));
        valueOutput.putInt("DangaiPortalId", this.entityData.get(DANGAI_PORTAL_ID));
        valueOutput.putString("DangaiPortalLabel", this.entityData.get(DANGAI_PORTAL_LABEL));
        valueOutput.putBoolean("HasLockedPosition", hasLockedPosition);
        if (hasLockedPosition) {
            valueOutput.putDouble("LockedX", lockedX);
            valueOutput.putDouble("LockedY", lockedY);
            valueOutput.putDouble("LockedZ", lockedZ);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (TYPE_INDEX.equals(key) || RENDER_SCALE.equals(key) || RENDER_SCALE_Y.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        PortalType type = getPortalType();
        return EntityDimensions.scalable(type.getWidth() * getRenderScale(), type.getHeight() * getRenderScaleY());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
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
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // Rendered only within 128 blocks; the argument is a squared distance.
        return distanceSq < 128.0D * 128.0D;
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("portal", 0, this::predicate));
        controllers.add(new AnimationController<>("spin", 0, event -> {
            if (getPortalType() != PortalType.SHADOWS) {
                return PlayState.STOP;
            }
            event.setAnimation(SPIN_ANIM);
            return PlayState.CONTINUE;
        }));
    }

    /**
     * Any phase other than startup or despawn, including unexpected saved values, shows idle.
     */
    private PlayState predicate(AnimationTest<DimensionalPortalEntity> event) {
        int phase = this.entityData.get(PHASE);
        if (phase == PHASE_STARTUP) {
            event.setAnimation(STARTUP_ANIM);
        } else if (phase == PHASE_DESPAWN) {
            event.setAnimation(DESPAWN_ANIM);
        } else {
            event.setAnimation(IDLE_ANIM);
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animatableCache;
    }

    private void lockCurrentPosition() {
        lockedX = this.getX();
        lockedY = this.getY();
        lockedZ = this.getZ();
        hasLockedPosition = true;
    }

    /**
     * Takes the current position as the lock if none exists. When the entity has moved, it snaps
     * back and also overwrites both sets of previous-position fields, so the snap does not
     * register as motion.
     */
    private void lockStaticPosition() {
        if (!hasLockedPosition) {
            lockCurrentPosition();
        }
        setDeltaMovement(Vec3.ZERO);
        if (this.getX() != lockedX || this.getY() != lockedY || this.getZ() != lockedZ) {
            setPos(lockedX, lockedY, lockedZ);
            this.xo = lockedX;
            this.yo = lockedY;
            this.zo = lockedZ;
            this.xOld = lockedX;
            this.yOld = lockedY;
            this.zOld = lockedZ;
        }
    }

    /**
     * Sets the current and previous yaw to the same value and the pitch to zero, so no rotation is
     * interpolated between ticks.
     */
    private void applyPortalYaw(float yaw) {
        setYRot(yaw);
        this.yRotO = yaw;
        setXRot(0.0F);
        this.xRotO = 0.0F;
    }

    /**
     * Both axes are clamped independently to 0.1 to 8 before they are synced.
     */
    private void setPortalScale(float renderScale, float renderScaleY) {
        this.entityData.set(RENDER_SCALE, clampPortalScale(renderScale));
        this.entityData.set(RENDER_SCALE_Y, clampPortalScale(renderScaleY));
    }

    /**
     * Shows the trimmed label as a visible custom name only for static portals with a non-blank
     * label; every other case clears the name.
     */
    private void updateStaticDangaiNameplate() {
        if (!isStaticDangaiPortal()) {
            this.setCustomName(null);
            this.setCustomNameVisible(false);
            return;
        }

        String label = getDangaiPortalLabel();
        if (label == null || label.isBlank()) {
            this.setCustomName(null);
            this.setCustomNameVisible(false);
            return;
        }

        this.setCustomName(Component.literal(label.trim()));
        this.setCustomNameVisible(true);
    }

    /**
     * Example: 12 becomes 8, and 0 becomes 0.1.
     */
    private static float clampPortalScale(float value) {
        return clamp(value, 0.1F, 8.0F);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
