/*
 * Cosmetic, invulnerable entity that stays pinned to a living owner, runs a three-phase activate,
 * idle and deactivate timeline, and then removes itself. The server drives it. spawn places it on
 * the owner and calls beginSequence. On each server tick, anchorToOwner re-pins position and yaw,
 * and advancePhase counts phaseTick and switches phases. The phase, the phase start game time, the
 * idle length and the owner UUID are synced data. The client rebuilds the phase tick from the
 * start time, and that tick feeds getRenderAlpha and the GeckoLib animation predicate.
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

public class SakanadeBankaiFlowerEntity extends Entity implements GeoEntity {

    /**
     * Values stored in the synced PHASE field; advancePhase runs its deactivate branch for any
     * value other than 0 or 1.
     */
    public static final int PHASE_ACTIVATE = 0;
    public static final int PHASE_IDLE = 1;
    public static final int PHASE_DEACTIVATE = 2;

    /** Length of the activate phase in ticks. */
    public static final int T_ACTIVATE = 10;
    /** Length of the deactivate phase in ticks. */
    public static final int T_DEACTIVATE = 12;
    /**
     * Fallback idle length used before any value is set and when a save lacks IdleTicks; 200 ticks
     * is ten seconds at the standard 20 ticks per second.
     */
    public static final int T_IDLE_DEFAULT = 200;

    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(SakanadeBankaiFlowerEntity.class,
            EntityDataSerializers.INT);
    /**
     * Holds the game time at which the current phase began (game time minus phase tick), so
     * clients can derive the tick without a per-tick update.
     */
    private static final EntityDataAccessor<Long> PHASE_START = SynchedEntityData.defineId(SakanadeBankaiFlowerEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> IDLE_TICKS = SynchedEntityData.defineId(SakanadeBankaiFlowerEntity.class,
            EntityDataSerializers.INT);
    /**
     * Owner stored as a string; the empty default makes getOwnerUUID return null, so anchorToOwner
     * does nothing and the flower stays where it was placed.
     */
    private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(SakanadeBankaiFlowerEntity.class,
            EntityDataSerializers.STRING);

    private static final RawAnimation ACTIVATE_ANIM = RawAnimation.begin().thenPlay("activate");
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation DEACTIVATE_ANIM = RawAnimation.begin().thenPlay("deactivate");

    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server-side counter within the current phase; only PHASE_START is synced, and clients
     * recompute the tick from it.
     */
    private int phaseTick;

    public SakanadeBankaiFlowerEntity(EntityType<? extends SakanadeBankaiFlowerEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.blocksBuilding = false; // pass-through, never collide
        this.setNoGravity(true); // never fall / settle onto the ground
    }

    /** Spawns the flower at {@code owner} and adds it to the world. */
    public static SakanadeBankaiFlowerEntity spawn(ServerLevel level, Entity owner, int idleTicks) {
        // Returns null when the level or owner is missing or the type fails to create an instance,
        // so callers must check the result.
        if (level == null || owner == null)
            return null;
        final var type = BleachEntities.SAKANADE_BANKAI_FLOWER.get();
        final var flower = type.create(level, EntitySpawnReason.TRIGGERED);
        if (flower == null)
            return null;
        flower.setPos(owner.getX(), owner.getY(), owner.getZ());
        // Pin old position to the current one so the first tick doesn't interpolate from elsewhere.
        flower.resetOldPosition(owner.position());
        // Runs before addFreshEntity so the first synced state already reads activate at tick 0
        // with the owner set.
        flower.beginSequence(owner.getUUID(), idleTicks);
        flower.applyOwnerYaw(owner);
        level.addFreshEntity(flower);
        return flower;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, PHASE_ACTIVATE);
        builder.define(PHASE_START, 0L);
        builder.define(IDLE_TICKS, T_IDLE_DEFAULT);
        builder.define(OWNER_UUID, "");
    }

    public int getPhase() {
        return this.entityData.get(PHASE);
    }

    /** Tick within the current phase; the server reads its field, the client derives it from the synced phase start. */
    public int getPhaseTick() {
        if (!this.level().isClientSide())
            return this.phaseTick;
        // Clamped to the range 0 to Integer.MAX_VALUE; for example, start 1000 at game time 1007
        // gives 7, and a start ahead of the client clock gives 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, this.level().getGameTime() - this.entityData.get(PHASE_START)));
    }

    private void setPhaseTick(int tick) {
        this.phaseTick = tick;
        // For example, game time 500 and tick 3 store a start of 497, so the client's subtraction
        // reproduces tick 3.
        this.entityData.set(PHASE_START, this.level().getGameTime() - tick);
    }

    public int getIdleTicks() {
        // The floor of 1 keeps getIdleTicks()-1 at 0 or more in advancePhase, so idle always lasts
        // at least one tick.
        return Math.max(1, this.entityData.get(IDLE_TICKS));
    }

    public UUID getOwnerUUID() {
        final String raw = this.entityData.get(OWNER_UUID);
        // A blank or malformed string yields null instead of throwing.
        if (raw == null || raw.isBlank())
            return null;
        try {
            return UUID.fromString(raw);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /** True while the flower is in its idle or deactivate phase. */
    public boolean isMistActive() {
        final int phase = this.getPhase();
        return phase == PHASE_IDLE || phase == PHASE_DEACTIVATE;
    }

    /** Client fade source: full opacity while activate/idle, fading out across deactivate. */
    public float getRenderAlpha(float partialTicks) {
        if (this.getPhase() != PHASE_DEACTIVATE)
            return 1.0F;
        // For example, phase tick 6 with partialTicks 0.5 gives 6.5/12 ≈ 0.54, so alpha is ≈ 0.46;
        // from tick 12 on, the clamp holds alpha at 0.
        final float fade = (this.getPhaseTick() + Math.max(0.0F, partialTicks)) / (float) T_DEACTIVATE;
        return 1.0F - Math.max(0.0F, Math.min(1.0F, fade));
    }

    public void beginSequence(UUID owner, int idleTicks) {
        // A null owner is stored as the empty string, which disables anchoring and owner-loss
        // removal.
        this.entityData.set(OWNER_UUID, owner == null ? "" : owner.toString());
        this.entityData.set(IDLE_TICKS, Math.max(1, idleTicks));
        this.entityData.set(PHASE, PHASE_ACTIVATE);
        this.setPhaseTick(0);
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
        // Only the server moves the timeline; clients just read the synced phase and start time.
        if (this.level().isClientSide() || !(this.level() instanceof final ServerLevel serverLevel))
            return;
        // Re-anchoring runs before the phase advance, so position and yaw are current for the tick
        // in which the phase changes.
        this.anchorToOwner(serverLevel);
        this.advancePhase();
    }

    /** Re-anchors to the owner's position and yaw each tick; discards if the owner is gone or dead. */
    private void anchorToOwner(ServerLevel level) {
        final UUID ownerUuid = this.getOwnerUUID();
        if (ownerUuid == null)
            return;
        final Entity owner = level.getEntity(ownerUuid);
        // Discards when the UUID is not found in this ServerLevel, when it belongs to a non-living
        // entity, or when the owner is dead.
        if (!(owner instanceof LivingEntity living) || !living.isAlive()) {
            this.discard();
            return;
        }
        this.setPos(owner.getX(), owner.getY(), owner.getZ());
        // Old and current positions are set equal, so render interpolation has no gap to cross and
        // the flower snaps to the owner.
        this.resetOldPosition(owner.position());
        this.applyOwnerYaw(owner);
    }

    private void advancePhase() {
        final int phase = this.getPhase();
        final int tick = this.getPhaseTick();
        // Three-state advancer: ACTIVATE->IDLE at T_ACTIVATE-1, IDLE->DEACTIVATE at getIdleTicks()-1, DEACTIVATE->discard at T_DEACTIVATE-1.
        if (phase == PHASE_ACTIVATE) {
            // Each phase runs from tick 0 up to its limit minus 1. With T_ACTIVATE 10, the switch
            // happens on the tenth server tick, so the full lifetime is 10 + idleTicks + 12 ticks,
            // which is 222 for the default idle length.
            if (tick >= T_ACTIVATE - 1)
                this.setPhase(PHASE_IDLE);
            else
                this.phaseTick = tick + 1;
            return;
        }
        if (phase == PHASE_IDLE) {
            if (tick >= this.getIdleTicks() - 1)
                this.setPhase(PHASE_DEACTIVATE);
            else
                this.phaseTick = tick + 1;
            return;
        }
        // Any phase value other than activate or idle ends here and is discarded after
        // T_DEACTIVATE ticks.
        if (tick >= T_DEACTIVATE - 1)
            this.discard();
        else
            this.phaseTick = tick + 1;
    }

    private void setPhase(int phase) {
        this.entityData.set(PHASE, phase);
        // Resetting to tick 0 also re-bases PHASE_START, so the client fade and the animation
        // restart with the new phase.
        this.setPhaseTick(0);
    }

    /** Mirrors the owner's yaw; pitch is zeroed. */
    private void applyOwnerYaw(Entity owner) {
        // A null owner keeps the current yaw. Pitch is always forced to 0, so the flower never
        // tilts.
        final float yaw = owner == null ? this.getYRot() : owner.getYRot();
        this.yRotO = yaw;
        this.setYRot(yaw);
        this.xRotO = 0.0F;
        this.setXRot(0.0F);
    }

    /** Pins the previous-position fields to the anchor so re-anchoring never interpolates. */
    private void resetOldPosition(Vec3 position) {
        // Both old-position field sets are written so no interpolation path keeps a stale
        // position.
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.xOld = position.x;
        this.yOld = position.y;
        this.zOld = position.z;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.entityData.set(PHASE, input.getIntOr("Phase", PHASE_ACTIVATE));
        // setPhaseTick re-bases the start on the current game time, so a loaded entity resumes at
        // the saved tick; for example, tick 40 loaded at game time 9000 gives a start of 8960.
        this.setPhaseTick(Math.max(0, input.getIntOr("PhaseTick", 0)));
        this.entityData.set(IDLE_TICKS, Math.max(1, input.getIntOr("IdleTicks", T_IDLE_DEFAULT)));
        this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Phase", this.getPhase());
        // On the server this returns the phaseTick field, the same value that
        // readAdditionalSaveData restores.
        output.putInt("PhaseTick", this.getPhaseTick());
        output.putInt("IdleTicks", this.getIdleTicks());
        output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Together with isInvulnerable and the pickable, push and collision overrides below, this
        // leaves the entity unaffected by hits, pushes, pistons and collisions.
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
        // 65536 is 256 squared, so the flower renders within 256 blocks of the camera.
        return distance < 65536.0;
    }

    // One controller selecting activate/idle/deactivate by the synced PHASE field.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 makes the animation change as soon as the synced phase changes.
        controllers.add(new AnimationController<>("flower", 0, this::predicate));
    }

    private PlayState predicate(AnimationTest<SakanadeBankaiFlowerEntity> event) {
        final int phase = this.getPhase();
        // Any phase that is neither activate nor deactivate plays the looping idle animation; the
        // predicate always returns CONTINUE, so the controller never stops.
        if (phase == PHASE_ACTIVATE)
            event.setAnimation(ACTIVATE_ANIM);
        else if (phase == PHASE_DEACTIVATE)
            event.setAnimation(DEACTIVATE_ANIM);
        else
            event.setAnimation(IDLE_ANIM);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // The cache is created once per instance at field initialisation and returned unchanged.
        return this.animatableCache;
    }

}
