/*
 * Runs a melee enemy whose behaviour is driven by named animation clips. The server is the only
 * writer of the clip state, through begin(). It syncs the clip name, start tick, duration, offset,
 * hold, loop flag, facing yaw and a blend source, so clients can sample the same numeric pose.
 * Each server tick, serverActions refreshes the target, tactics and melee pressure, then hands
 * control to one branch: the breakout roar, hitstun, the running action (tickAction) or a new
 * decision (roar, guard, combo, walk/idle). Enough confirmed player hits build pressure that
 * starts a breakout roar. Guard and defence callbacks from the guard and tactics services steer
 * the block clips.
 */
package net.mcreator.bleachcraft.entity.hollow;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.ScriptedGuardUser;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowClassification;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.combat.BreakoutCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatAttack;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneRoar;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionAnimatable;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionAnimationController;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionState;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Keeps state in two places: synched entity data, which clients read for pose, yaw and roar
 * rendering, and plain fields, which only the server uses for timing, combos and contact sweeps.
 */
public final class FishboneDEntity extends Monster
        implements GeoEntity, HollowClassified, ScriptedActionAnimatable, ScriptedGuardUser, TacticalCombatant,
        CombatControlProtection, CombatActionImmunity {
    // 0 = no breakout, 1 = waiting for the breakout slot, 2 = roaring
    private static final EntityDataAccessor<Integer> ROAR_STATE = SynchedEntityData
            .defineId(FishboneDEntity.class, EntityDataSerializers.INT);
    /**
     * Roar travel direction. It defaults to +Z and is normalized on every read by roarDirection().
     * aimRoar only overwrites it with a non-degenerate vector.
     */
    private static final EntityDataAccessor<Vector3fc> ROAR_DIRECTION = SynchedEntityData
            .defineId(FishboneDEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Offset of the captured roar origin from the entity's position, not a world point. Clients
     * add it to their interpolated position in roarOrigin(partial). It stays zero until the mouth
     * is captured 18 ticks into the roar.
     */
    private static final EntityDataAccessor<Vector3fc> ROAR_ORIGIN = SynchedEntityData
            .defineId(FishboneDEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * One tag serves as the source for the breakout hyper armor grants and clears, and for the
     * hitstun applied to roar victims, so clearIfSource only removes armor granted here.
     */
    private static final String ROAR_ARMOR = "fishbone_breakout";
    /**
     * Counts confirmed player melee hits. hit() returns true once the breakout threshold is
     * reached. It is expired every server tick and cleared whenever a breakout starts or is
     * cancelled, or the target is dropped.
     */
    private final MeleePressure pressure = new MeleePressure();
    /**
     * Game tick at which the breakout was requested. tickBreakout gives up once 240 ticks have
     * passed, which covers both the wait for a slot and the roar itself.
     */
    private long breakoutRequested;
    /**
     * Roar age on the previous tick. Damage sweeps the roar front from this age to the current
     * one, so fast and slow ticks leave no gaps.
     */
    private double previousRoarAge;
    /**
     * Server-side world position of the roar's mouth, captured once at age 18. Null means the roar
     * has not fired yet. requestBreakout prefers it over the live mouth position.
     */
    private Vec3 roarOrigin;
    /**
     * Current clip name. busy() treats every clip except idle and walk as an action that freezes
     * movement and facing.
     */
    private static final EntityDataAccessor<String> CLIP = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Game tick the current clip started, copied from action.started() so the server timer and the
     * synced value agree.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Clip length in ticks, or 0 for looping clips. Non-looping playback is clamped to it in
     * animationSeconds.
     */
    private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.INT);
    /**
     * Bumped on every begin(), even when the same clip restarts. tickBreakout compares it around
     * damage calls to notice that a callback has replaced the roar.
     */
    private static final EntityDataAccessor<Integer> SEQUENCE = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.INT);
    /**
     * Starting position inside the clip, in ticks rather than seconds; animationSeconds adds it
     * before dividing by 20. For example, the slam follow-up starts 17 ticks in.
     */
    private static final EntityDataAccessor<Float> OFFSET = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> LOOP = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Authoritative facing for the pose and for lockFacing. Clients interpolate it, and the server
     * turns it gradually during actions.
     */
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.FLOAT);
    /**
     * Clip and time that were playing when begin() switched clips. animationPose blends from this
     * pose over the first 3 ticks.
     */
    private static final EntityDataAccessor<String> FROM_CLIP = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> FROM_SECONDS = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Ticks of elapsed time swallowed before the clip advances past OFFSET. It is 6 only for a
     * slam started mid-clip after a blocked strike, and 0 otherwise.
     */
    private static final EntityDataAccessor<Integer> HOLD = SynchedEntityData.defineId(FishboneDEntity.class,
            EntityDataSerializers.INT);

    private final CombatTactics tactics = new CombatTactics(CombatMemory.Style.FISHBONE);
    /**
     * Number of slashes planned for the current combo. A follow-up is allowed while comboStep <
     * comboLimit - 1, so a limit of 1 means a single slash.
     */
    private int comboLimit = 1;
    /**
     * Set after a parry or, on a block, half the time. It ends the guard early and makes the next
     * combo exactly two strikes.
     */
    private boolean counterReady;
    /**
     * Clip phase in ticks seen by the previous contacts() call. begin() resets it to the clip
     * offset so the first sweep starts at the clip start.
     */
    private double previousPhase;
    /**
     * Server-side clip timer. finished() ends one-shot clips, and consume() lets each victim be
     * hit once per window.
     */
    private final ScriptedActionState action = new ScriptedActionState();
    private int unseenTicks;
    /**
     * Starts at -10 so a fresh entity is already more than 3 ticks past its last movement and
     * opens on idle rather than walk.
     */
    private int lastMovingTick = -10;
    private int comboStep;
    private long nextAttack;
    private long nextGuard;
    private long guardUntil;
    private boolean leadLeft;
    /**
     * Whether the first-sight roar has been used against the current target. It is reset on target
     * change so each new target can be greeted once.
     */
    private boolean roared;
    private boolean clientYawInitialized;

    /**
     * Client-only pair for smoothing YAW between ticks: previous is shifted from current before
     * super.tick, and current is reread after it.
     */
    private float previousPoseYaw;
    private float currentPoseYaw;
    /**
     * Claw contact points from the previous strike tick. begin() nulls them so a new clip never
     * sweeps from the old clip's positions.
     */
    private Vec3 previousLeft;
    private Vec3 previousRight;
    /**
     * Clip to play when the current lead-in or combo transition finishes.
     */
    private String nextClip = "idle";

    /**
     * The server starts the idle loop at once so START, FROM_CLIP and SEQUENCE hold real values
     * before the first tick. The client only reads synced data.
     */
    public FishboneDEntity(EntityType<? extends FishboneDEntity> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        this.moveControl = new SmoothGroundMoveControl<>(this, 8F, 2F);
        if (!world.isClientSide())
            this.begin("idle", true, 0F);
    }

    @Override
    protected PathNavigation createNavigation(Level world) {
        return new CombatGroundNavigation(this, world);
    }

    /**
     * Replaces the default head turn on the server. While busy, the body is pinned to YAW. While
     * controlled, nothing is changed. When idle with no steering or path, the body turns at most 8
     * degrees per tick toward the last seen target position, or toward the head without a
     * sighting.
     */
    @Override
    protected void tickHeadTurn(float yBodyRotationRest) {
        if (this.level().isClientSide() || this.isNoAi())
            return;
        if (this.busy()) {
            this.lockFacing();
            return;
        }
        if (this.controlled())
            return;
        boolean steering = this.moveControl instanceof SmoothGroundMoveControl<?> control && control.steeringNow();
        if (!steering && this.getNavigation().isDone()) {
            CombatMemory.Observation seen = this.tactics.seen(this);
            float facing = this.getTarget() == null || seen == null ? this.yHeadRot
                    : FishboneCombatReach.facing(this.position(), seen.position());
            this.yBodyRot = Mth.approachDegrees(this.yBodyRot, facing,
                    8F);
            this.setYRot(this.yBodyRot);
        } else {
            this.yBodyRot = this.getYRot();
        }
    }

    /**
     * Defaults describe a looping idle started at tick 0, with the roar aimed along +Z and no
     * breakout, matching what the constructor's begin() writes on the server.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROAR_STATE, 0);
        builder.define(ROAR_DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(ROAR_ORIGIN, new Vector3f());
        builder.define(HOLD, 0);
        builder.define(CLIP, "idle");
        builder.define(START, 0L);
        builder.define(DURATION, 0);
        builder.define(SEQUENCE, 0);
        builder.define(OFFSET, 0F);
        builder.define(LOOP, true);
        builder.define(YAW, 0F);
        builder.define(FROM_CLIP, "idle");
        builder.define(FROM_SECONDS, 0F);
    }

    @Override
    public HollowClassification hollowClassification() {
        return new HollowClassification(HollowRank.DEMI_HOLLOW, BossCategory.ORDINARY);
    }

    @Override
    public String animationClip() {
        return this.entityData.get(CLIP);
    }

    /**
     * Builds the animation resource key by prefixing the synced clip name. A clip missing from the
     * animation file therefore fails only on lookup.
     */
    @Override
    public String animationKey() {
        return "animation.hollow_fishbone_remake." + this.animationClip();
    }

    public long animationStartTick() {
        return this.entityData.get(START);
    }

    public int animationDurationTicks() {
        return this.entityData.get(DURATION);
    }

    @Override
    public int animationSequence() {
        return this.entityData.get(SEQUENCE);
    }

    @Override
    public boolean animationLooping() {
        return this.entityData.get(LOOP);
    }

    /**
     * Elapsed ticks since START (plus partial) are clamped to the duration unless looping, reduced
     * by HOLD (not below 0), offset by OFFSET, then converted to seconds. For example, a slam with
     * offset 17 and hold 6, 10 ticks in: (17 + max(0, 10 - 6)) / 20 = 1.05 s.
     */
    @Override
    public double animationSeconds(float partial) {
        double ticks = Math.max(0F, this.level().getGameTime() - this.animationStartTick() + partial);
        return (this.entityData.get(OFFSET) + Math.max(0.0, (this.animationLooping() ? ticks
                : Math.min(this.animationDurationTicks(), ticks)) - this.entityData.get(HOLD))) / 20.0;
    }

    /**
     * Blends from the previous clip's frozen pose into the current one over 3 ticks. At 1.5 ticks
     * after START, alpha = 0.5. From 3 ticks on, the current pose is returned unblended.
     */
    public NumericPoseSampler.Pose animationPose(float partial) {
        NumericPoseSampler.Pose current = FishboneDPose.INSTANCE.sample(this.animationClip(),
                this.animationSeconds(partial));
        double alpha = Math.clamp((this.level().getGameTime() - this.animationStartTick() + partial) / 3.0, 0.0, 1.0);
        if (alpha >= 1.0)
            return current;
        return FishboneDPose.INSTANCE.blend(
                FishboneDPose.INSTANCE.sample(this.entityData.get(FROM_CLIP), this.entityData.get(FROM_SECONDS)),
                current,
                alpha);
    }

    /**
     * Clients use their own interpolated pair once it has been seeded in tick(). The server, and a
     * client before its first tick, read the synced YAW directly.
     */
    public float poseYaw(float partial) {
        return this.level().isClientSide() && this.clientYawInitialized
                ? Mth.rotLerp(partial, this.previousPoseYaw, this.currentPoseYaw)
                : this.entityData.get(YAW);
    }

    /**
     * Clients interpolate between the old and current position so attached effects follow the
     * rendered model. The server uses the exact position.
     */
    public Vec3 poseOrigin(float partial) {
        return this.level().isClientSide()
                ? new Vec3(
                        Mth.lerp(partial, this.xo, this.getX()),
                        Mth.lerp(partial, this.yo, this.getY()),
                        Mth.lerp(partial, this.zo, this.getZ()))
                : this.position();
    }

    /**
     * Also true for hitstun, block, roar and death clips. Both goals and tick() treat busy as
     * "stand still and keep YAW".
     */
    public boolean busy() {
        return this.entityData.get(ROAR_STATE) > 0
                || !this.animationClip().equals("idle") && !this.animationClip().equals("walk");
    }

    public boolean breakoutRoaring() {
        return this.entityData.get(ROAR_STATE) == 2;
    }

    /**
     * Protection covers the whole wait for a breakout slot and the first 35 ticks of the roar
     * clip. After that, damage and control can interrupt the roar again.
     */
    public boolean breakoutProtected() {
        return this.entityData.get(ROAR_STATE) == 1
                || this.breakoutRoaring() && this.level().getGameTime() - this.animationStartTick() < 35L;
    }

    public double meleePressure() {
        return this.pressure.value(this.level().getGameTime());
    }

    public Vec3 roarDirection() {
        Vector3fc direction = this.entityData.get(ROAR_DIRECTION);
        return new Vec3(direction.x(), direction.y(), direction.z()).normalize();
    }

    /**
     * Needs a non-null target; both callers check or set one first. Samples the roar clip at 0.9 s
     * to find the mouth at the current yaw and aims it at the target's mid-height. The horizontal
     * forward (-sin yaw, 0, cos yaw) is the fallback: yaw 0 gives +Z. A near-zero result leaves
     * the previous direction in place.
     */
    private void aimRoar() {
        Vec3 mouth = FishboneDPose.INSTANCE.worldPoint(
                FishboneDPose.INSTANCE.sample("roar", 0.9), "Mouth", this.position(), this.poseYaw(0F));
        double yaw = Math.toRadians(this.poseYaw(0F));
        Vec3 direction = FishboneRoar.aim(this.position(), mouth,
                this.getTarget().position().add(0.0, this.getTarget().getBbHeight() * 0.5, 0.0),
                new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)));
        if (direction.lengthSqr() > 1.0e-8)
            this.entityData.set(ROAR_DIRECTION,
                    new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
    }

    /**
     * Adds the synced offset to the (possibly interpolated) body position, so clients place the
     * roar where the server captured it.
     */
    public Vec3 roarOrigin(float partial) {
        Vector3fc offset = this.entityData.get(ROAR_ORIGIN);
        return this.poseOrigin(partial).add(offset.x(), offset.y(), offset.z());
    }

    public Vec3 mouthPosition() {
        return FishboneDPose.INSTANCE.worldPoint(
                this.animationPose(0F), "Mouth", this.position(), this.poseYaw(0F));
    }

    /**
     * Control is never refused wholesale. rejectControl decides per request, depending on the
     * breakout protection window.
     */
    @Override
    public boolean rejectsCombatControl() {
        return false;
    }

    @Override
    public boolean rejectsCombatKnockback() {
        return this.breakoutProtected();
    }

    /**
     * Knockback is dropped entirely during breakout protection. Outside it, vanilla knockback
     * applies unchanged.
     */
    @Override
    public void knockback(
            double horizontalStrength, double entityX, double entityZ, DamageSource source, float damage,
            boolean attack) {
        if (!this.breakoutProtected())
            super.knockback(horizontalStrength, entityX, entityZ, source, damage, attack);
    }

    /**
     * Outside protection, every request is accepted. Inside it, a request whose source is
     * combat_parried, or any type other than hitstun or stagger, cancels the breakout and is
     * accepted. Hitstun and stagger are refused so ordinary hits cannot stop the roar.
     */
    @Override
    public boolean rejectControl(CombatControlRequest request) {
        if (!this.breakoutProtected())
            return false;
        CombatControlType type = request.getType();
        if (request.getSource().equals("combat_parried")) {
            this.cancelBreakout();
            return false;
        }
        if (type == CombatControlType.HITSTUN || type == CombatControlType.STAGGER)
            return true;
        this.cancelBreakout();
        return false;
    }

    public void onConfirmedMeleeHit(ServerPlayer attacker, long swingIdentity, int combo) {
        this.onConfirmedMeleeHit(attacker, swingIdentity, combo, 0F);
    }

    /**
     * Feeds a player's confirmed hit into melee pressure, with current health plus absorption as
     * the reserve and a 0–2 random draw. When the threshold is reached and the entity is not
     * hard-controlled or grabbed, it drops its combo and guard, freezes facing and moves to
     * ROAR_STATE 1 with brief hyper armor. It then asks the coordinator for the breakout slot.
     */
    public void onConfirmedMeleeHit(ServerPlayer attacker, long swingIdentity, int combo, float damage) {
        if (!this.isAlive() || this.entityData.get(ROAR_STATE) > 0 || !this.valid(attacker))
            return;
        if (!this.pressure.hit(attacker.getUUID(), swingIdentity, combo, this.level().getGameTime(),
                this.getHealth() + this.getAbsorptionAmount(), damage,
                () -> this.random.nextInt(3)))
            return;
        CombatControlType hard = CombatControlType.HARD_CC;
        if (CombatControlService.isControlled(this, hard) || ControlledGrabService.isHeld(this))
            return;
        // setTarget can refuse or reset state. The identity check makes sure the breakout is only
        // started against the attacker that was actually accepted.
        this.setTarget(attacker);
        if (this.getTarget() != attacker)
            return;
        this.tactics.update(this, attacker);
        this.tactics.finish(this, 0);
        this.comboStep = 0;
        this.counterReady = false;
        WeaponGuardService.stopGuard(this);
        CombatControlService.clearHitReaction(this);
        // Clearing the hit reaction may not free the entity. If movement or abilities are still
        // locked, the breakout is skipped rather than started while stunned.
        if (this.controlled())
            return;
        this.pressure.clear();
        this.begin("idle", true, 0F);
        this.stationary();
        this.entityData.set(YAW, this.yBodyRot);
        this.entityData.set(ROAR_STATE, 1);
        this.breakoutRequested = this.level().getGameTime();
        // Marks the first-sight roar as used so the breakout roar also counts as the greeting for
        // this target.
        this.roared = true;
        this.aimRoar();
        CombatArmorService.grantHyperArmor(this, 2, ROAR_ARMOR);
        this.requestBreakout();
        CombatTactics.audit(this, "breakout", "chosen M1 pressure point or damage reserve reached");
    }

    /**
     * Gathers every valid player that the roar would reach over its whole 18–26 age sweep from the
     * mouth (or the captured origin), plus the current target. It asks the level's coordinator for
     * the slot and returns whether this entity holds it. It is called again every breakout tick so
     * the set stays current.
     */
    private boolean requestBreakout() {
        ServerLevel server = (ServerLevel) this.level();
        Set<UUID> targets = new HashSet<>();
        Vec3 mouth = this.roarOrigin == null ? this.mouthPosition() : this.roarOrigin;
        for (ServerPlayer player : server.players()) {
            if (this.valid(player) && FishboneRoar.contact(mouth, this.roarDirection(), 18.0, 26.0,
                    player.getBoundingBox()) != null)
                targets.add(player.getUUID());
        }
        if (this.getTarget() != null)
            targets.add(this.getTarget().getUUID());
        return BreakoutCoordinator.in(server).request(this, targets);
    }

    /**
     * Can be called repeatedly. The coordinator release and pressure clear happen only while a
     * breakout is active, but the state, origin and roar armor are reset on every call.
     */
    private void cancelBreakout() {
        if (this.level().isClientSide())
            return;
        if (this.entityData.get(ROAR_STATE) > 0) {
            BreakoutCoordinator.in((ServerLevel) this.level()).release(this);
            this.pressure.clear();
        }
        this.entityData.set(ROAR_STATE, 0);
        this.roarOrigin = null;
        CombatArmorService.clearIfSource(this, ROAR_ARMOR);
    }

    /**
     * Runs every server tick while ROAR_STATE > 0, keeping the entity still. It aborts if the
     * target became invalid, the entity is controlled, or 240 ticks have passed since the request.
     * In state 1 it keeps topping up hyper armor until the slot is owned, then starts the roar
     * clip and switches to state 2.
     */
    private void tickBreakout(ServerLevel server) {
        long now = server.getGameTime();
        this.stationary();
        if (!this.valid(this.getTarget()) || this.controlled() || now - this.breakoutRequested > 240L) {
            this.cancelBreakout();
            this.begin("idle", true, 0F);
            return;
        }
        boolean owned = this.requestBreakout();
        if (this.entityData.get(ROAR_STATE) == 1) {
            CombatArmorService.grantHyperArmor(this, 2, ROAR_ARMOR);
            if (!owned)
                return;
            this.begin("roar", false, 0F);
            this.entityData.set(ROAR_STATE, 2);
            this.previousRoarAge = 0.0;
        }
        // Age counts from the roar clip's START. While waiting in state 1, the earlier guard
        // returns, so age is only measured once the roar has begun.
        double age = now - this.animationStartTick();
        // Armor is granted for min(2, 35 - age) ticks so it runs out exactly at age 35. For
        // example, age 34 grants 1 tick, and from 35 on the grant is cleared.
        if (age < 35.0)
            CombatArmorService.grantHyperArmor(this, Math.min(2, 35 - (int) age), ROAR_ARMOR);
        else
            CombatArmorService.clearIfSource(this, ROAR_ARMOR);
        // During the first 10 ticks the roar turns at up to 8 degrees per tick toward the target
        // and re-aims. After that, direction and facing stay fixed for the blast.
        if (age < 10.0) {
            this.entityData.set(YAW,
                    Mth.approachDegrees(this.poseYaw(0F), this.yawTo(this.getTarget()), 8F));
            this.lockFacing();
            this.aimRoar();
        }
        // The mouth position is captured once, at age 18. Storing it as an offset lets clients
        // reproduce it, and the roar sound plays at the same moment.
        if (age >= 18.0 && this.roarOrigin == null) {
            this.roarOrigin = this.mouthPosition();
            Vec3 offset = this.roarOrigin.subtract(this.position());
            this.entityData.set(ROAR_ORIGIN, new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
            server.playSound(null, this.getX(), this.getY(), this.getZ(), BleachSounds.HOLLOW_ROAR.get(),
                    SoundSource.HOSTILE, 1F, 1F);
        }
        // Damage continues while the previous age is at most 26, so the final sweep can still
        // cover the end of the window. The sequence captured here lets the loop stop as soon as a
        // hit's side effects start another clip.
        if (this.roarOrigin != null && this.previousRoarAge <= 26.0) {
            int sequence = this.animationSequence();
            for (ServerPlayer victim : server.players()) {
                if (!this.breakoutRoaring() || sequence != this.animationSequence())
                    break;
                if (!this.canAttack(victim)
                        || !BreakoutCoordinator.in(server).canContact(this, victim))
                    continue;
                Vec3 point = FishboneRoar.contact(this.roarOrigin, this.roarDirection(),
                        this.previousRoarAge, age, victim.getBoundingBox());
                // Needs a point on the roar front between the previous and current age, a clear
                // line from the origin, and an unused per-victim key within ages 18–26, so each
                // player is hit at most once per roar.
                if (point == null
                        || !CombatGeometry.visible(server, this, this.roarOrigin, point)
                        || !this.action.consume("roar_" + victim.getUUID(), now, 18, 26))
                    continue;
                // Starts a strike record before damage so that the BLOCK or hit outcome read
                // afterwards belongs to this roar contact.
                this.tactics.memory.beginStrike();
                float health = victim.getHealth() + victim.getAbsorptionAmount();
                Vec3 motion = victim.getDeltaMovement();
                boolean hit = victim.hurtServer(server, this.damageSources().mobAttack(this), 3F);
                if (!this.breakoutRoaring() || sequence != this.animationSequence())
                    break;
                boolean blocked = this.tactics.memory.outcome() == CombatMemory.Outcome.BLOCK;
                // Only a real drop in health plus absorption counts. The victim's pre-hit motion
                // is restored so the roar's own push replaces the default knockback.
                if (hit && !(victim.getHealth() + victim.getAbsorptionAmount() >= health)) {
                    victim.setDeltaMovement(motion);
                    victim.hurtMarked = true;
                    if (!blocked)
                        CombatControlService.apply(this, victim, CombatControlRequest
                                .hitstun(6).lockMovement(false).lockAbilities(true).evasiveAllowed(true)
                                .source(ROAR_ARMOR).build());
                    if (!CombatArmorService.blocksKnockback(victim, this)) {
                        Vec3 forward = new Vec3(
                                this.roarDirection().x, 0.0, this.roarDirection().z).normalize();
                        // A blocked roar keeps 35% of the push. For example, 2.8 forward becomes
                        // 0.98 and 0.28 upward becomes 0.098. A blocked roar also skips the 6-tick
                        // hitstun.
                        double scale = blocked ? 0.35 : 1.0;
                        victim.setDeltaMovement(victim.getDeltaMovement()
                                .add(forward.scale(2.8 * scale)).add(0.0, 0.28 * scale, 0.0));
                        victim.hurtMarked = true;
                    }
                    CombatTactics.audit(this, "roar contact", blocked ? "block" : "hit");
                }
            }
        }
        this.previousRoarAge = age;
        // The offset is re-synced each tick so the origin stays fixed in the world even if the
        // entity's position shifts.
        if (this.roarOrigin != null) {
            Vec3 offset = this.roarOrigin.subtract(this.position());
            this.entityData.set(ROAR_ORIGIN, new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
        }
        // The roar ends at age 52. nextAttack is set to now so a combo may start straight away.
        if (this.breakoutRoaring() && age >= 52.0) {
            this.cancelBreakout();
            this.nextAttack = now;
            this.begin("idle", true, 0F);
        }
    }

    /**
     * Counts as controlled when movement is locked or NPC abilities are blocked. Either condition
     * stops decisions and makes the goals hold the entity still.
     */
    private boolean controlled() {
        return CombatControlService.isMovementLocked(this)
                || !CombatControlService.canAct(this, CombatAction.NPC_ABILITY);
    }

    /**
     * The only writer of clip state, and it does nothing on clients. The blend source is read
     * before HOLD and CLIP are overwritten, so FROM_SECONDS reflects the old clip's timing.
     * Non-strike durations are ceil(seconds * 20 - offset - 1e-4). For example, a 1.0 s clip gives
     * 20 ticks, not 21, and with offset 10 it gives 10.
     */
    private void begin(String clip, boolean looping, float offset) {
        if (this.level().isClientSide())
            return;
        this.entityData.set(FROM_CLIP, this.animationClip());
        this.entityData.set(FROM_SECONDS, (float) this.animationSeconds(0F));
        boolean strike = clip.startsWith("claw_slash_") || clip.equals("overhead_heavy_slam");
        int hold = clip.equals("overhead_heavy_slam") && offset > 0F
                && this.tactics.memory.outcome() == CombatMemory.Outcome.BLOCK ? 6 : 0;
        this.entityData.set(HOLD, hold);
        int duration = looping ? 0
                : strike
                        ? CombatAttack.fishbone(clip, (int) offset, hold)
                                .duration(FishboneDPose.INSTANCE.durationSeconds(clip) * 20.0)
                        : (int) Math.ceil(FishboneDPose.INSTANCE.durationSeconds(clip) * 20.0
                                - offset - 1.0E-4);
        // The action timer is started before START is written because START copies
        // action.started().
        this.action.start(clip, duration, this.level().getGameTime(),
                this.getTarget() == null ? null : this.getTarget().getUUID());
        this.entityData.set(CLIP, clip);
        this.entityData.set(START, this.action.started());
        this.entityData.set(DURATION, duration);
        this.entityData.set(OFFSET, offset);
        this.entityData.set(LOOP, looping);
        this.entityData.set(SEQUENCE, this.animationSequence() + 1);
        this.previousRight = null;
        this.previousLeft = null;
        // Resetting the phase to the clip offset makes the next contacts() sweep begin where
        // playback actually starts, for example at tick 17 for a mid-clip slam.
        this.previousPhase = offset;
        if (clip.startsWith("claw_slash_") || clip.equals("overhead_heavy_slam"))
            this.tactics.memory.beginStrike();
    }

    /**
     * Clears the path, parks the move control and removes horizontal velocity while keeping
     * vertical motion, so the entity still falls or floats.
     */
    private void stationary() {
        this.getNavigation().stop();
        this.getMoveControl().setWait();
        this.setSpeed(0F);
        this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
    }

    private void lockFacing() {
        this.setYRot(this.entityData.get(YAW));
        this.yHeadRot = this.entityData.get(YAW);
        this.yBodyRot = this.entityData.get(YAW);
    }

    private void face(LivingEntity target) {
        this.entityData.set(YAW, this.yawTo(target));
        this.lockFacing();
    }

    /**
     * Converts a world direction to the game's yaw convention. A target straight along +Z gives
     * atan2(1, 0) = 90°, minus 90 = 0. A target along -X gives 180 - 90 = 90.
     */
    private float yawTo(LivingEntity target) {
        return (float) (Mth.atan2(target.getZ() - this.getZ(), target.getX() - this.getX()) * 180.0 / Math.PI
                - 90.0);
    }

    /**
     * Only living players in this level who are neither creative nor spectators count. Every
     * targeting, attack and breakout check goes through this.
     */
    private boolean valid(@Nullable LivingEntity target) {
        return target instanceof Player player && player.isAlive() && !player.isRemoved()
                && player.level() == this.level() && !player.isCreative() && !player.isSpectator();
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return this.valid(target) && super.canAttack(target);
    }

    /**
     * Invalid targets become null. On a real change (server side only), any breakout is cancelled,
     * tactics, combo, counter, roar flag and guard are reset, and a busy clip is cut back to idle.
     * tactics is null only while the superclass constructor runs, which is why it is checked.
     * Pressure survives a switch to another player and is cleared only when the target is dropped.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        LivingEntity accepted = target != null && !this.valid(target) ? null : target;
        if (this.tactics != null && !this.level().isClientSide() && this.getTarget() != accepted) {
            this.cancelBreakout();
            if (accepted == null)
                this.pressure.clear();
            this.tactics.reset(this);
            this.comboStep = 0;
            this.counterReady = false;
            this.roared = false;
            WeaponGuardService.stopGuard(this);
            if (this.isAlive() && this.busy()) {
                this.stationary();
                this.begin("idle", true, 0F);
            }
        }
        super.setTarget(accepted);
    }

    @Override
    protected void registerGoals() {
        // Top-priority goal that claims movement, look and jump whenever the entity is busy or
        // controlled. It blocks the chase, stroll and look goals and pins the entity to YAW every
        // tick.
        this.goalSelector.addGoal(0, new Goal() {
            {
                this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
            }

            @Override
            public boolean canUse() {
                return FishboneDEntity.this.busy() || FishboneDEntity.this.controlled();
            }

            @Override
            public boolean requiresUpdateEveryTick() {
                return true;
            }

            @Override
            public void tick() {
                FishboneDEntity.this.stationary();
                FishboneDEntity.this.lockFacing();
            }
        });
        this.goalSelector.addGoal(1, new FloatGoal(this));
        // Chase goal used only with a valid target while free to act. The final argument to pursue
        // is true while the attack cooldown is still running.
        this.goalSelector.addGoal(2, new Goal() {
            {
                this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            @Override
            public boolean canUse() {
                return FishboneDEntity.this.valid(FishboneDEntity.this.getTarget()) && !FishboneDEntity.this.busy()
                        && !FishboneDEntity.this.controlled();
            }

            @Override
            public boolean requiresUpdateEveryTick() {
                return true;
            }

            @Override
            public void stop() {
                FishboneDEntity.this.getNavigation().stop();
            }

            @Override
            public void tick() {
                if (FishboneDEntity.this.busy() || FishboneDEntity.this.controlled())
                    FishboneDEntity.this.stationary();
                else {
                    LivingEntity target = FishboneDEntity.this.getTarget();
                    if (target != null)
                        FishboneDEntity.this.tactics.pursue(
                                FishboneDEntity.this, target, 1.0,
                                FishboneDEntity.this.level().getGameTime() < FishboneDEntity.this.nextAttack);
                }
            }
        });
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /**
     * On clients, YAW is seeded on the first tick and the previous/current pair is rotated around
     * super.tick. On the server, a busy entity is frozen and re-faced both before and after
     * super.tick, so motion or rotation applied during the vanilla tick cannot drift the pose.
     */
    @Override
    public void tick() {
        if (this.level().isClientSide()) {
            if (!this.clientYawInitialized) {
                this.previousPoseYaw = this.currentPoseYaw = this.entityData.get(YAW);
                this.clientYawInitialized = true;
            }
            this.previousPoseYaw = this.currentPoseYaw;
        } else if (this.busy()) {
            this.stationary();
            this.lockFacing();
        }
        super.tick();
        if (this.level() instanceof ServerLevel server && this.isAlive() && !this.isNoAi())
            this.serverActions(server);
        if (this.level().isClientSide()) {
            this.currentPoseYaw = this.entityData.get(YAW);
        } else if (this.busy()) {
            this.lockFacing();
        }
    }

    /**
     * Target and tactics are refreshed and pressure expired before any branch. Breakout outranks
     * control, control outranks the running action, and only a free entity makes new decisions.
     */
    private void serverActions(ServerLevel server) {
        this.updateTarget(server);
        boolean decide = this.tactics.update(this, this.getTarget());
        this.pressure.expire(server.getGameTime());
        if (this.entityData.get(ROAR_STATE) > 0) {
            this.tickBreakout(server);
            return;
        }
        // Entering control cancels the combo and guard and plays hitstunned_start once. That clip
        // then hands over to the looping hitstun until control ends.
        if (this.controlled()) {
            if (!this.animationClip().startsWith("hitstunned_")) {
                this.tactics.finish(this, 16);
                this.comboStep = 0;
                WeaponGuardService.stopGuard(this);
                this.begin("hitstunned_start", false, 0F);
            }
            if (this.animationClip().equals("hitstunned_start") && this.action.finished(server.getGameTime()))
                this.begin("hitstunned_loop", true, 0F);
            this.stationary();
            return;
        }
        // Control has ended but a hitstun clip is still showing, so the recovery clip plays before
        // anything else.
        if (this.animationClip().equals("hitstunned_start") || this.animationClip().equals("hitstunned_loop")) {
            this.begin("hitstunned_end", false, 0F);
            return;
        }
        if (this.busy()) {
            this.tickAction(server);
            return;
        }
        LivingEntity target = this.getTarget();
        long now = server.getGameTime();
        if (this.valid(target) && CombatTactics.sees(this, target)) {
            // The first sighting triggers a roar only when neither claw can already reach. In
            // reach, the flag is still consumed and the entity goes straight to fighting.
            if (!this.roared && this.tactics.seen(this) != null) {
                this.roared = true;
                if (!this.contactReach((Player) target, "claw_slash_left", true)
                        && !this.contactReach((Player) target, "claw_slash_right", false)) {
                    this.face(target);
                    this.begin("roar", false, 0F);
                    return;
                }
            }
            // Guarding needs a fresh tactics decision, the target within 12° of the body's facing,
            // a distance under 8 blocks (64 squared), and an expired guard cooldown.
            if (decide
                    && Math.abs(Mth.wrapDegrees(this.yawTo(target) - this.yBodyRot)) <= 12F
                    && this.distanceToSqr(target) < 64.0
                    && now >= this.nextGuard
                    && this.tactics.decision() == CombatTactics.Decision.GUARD) {
                this.face(target);
                this.stationary();
                this.nextGuard = now + 40L;
                this.begin("block_start", false, 0F);
                return;
            }
            if (this.tactics.decision() != CombatTactics.Decision.WAIT && now >= this.nextAttack
                    && this.tryStartCombo((Player) target))
                return;
        }
        this.entityData.set(YAW, this.yBodyRot);
        // Squared horizontal speed above 2.2e-4 (about 0.015 blocks per tick) counts as moving.
        // Walk is kept for 3 ticks after stopping so brief pauses do not flicker to idle.
        if (this.getDeltaMovement().horizontalDistanceSqr() > 2.2E-4)
            this.lastMovingTick = this.tickCount;
        String clip = this.tickCount - this.lastMovingTick <= 3 ? "walk" : "idle";
        if (!this.animationClip().equals(clip))
            this.begin(clip, true, 0F);
    }

    /**
     * A target farther than 48 blocks, no longer valid, or unseen for 200 ticks is dropped. Unseen
     * ticks only count while it is otherwise eligible. With no target, every 10 ticks the nearest
     * valid, visible player within 32 blocks is picked.
     */
    private void updateTarget(ServerLevel server) {
        LivingEntity current = this.getTarget();
        if (current != null) {
            boolean eligible = this.valid(current) && this.distanceToSqr(current) <= 48.0 * 48.0;
            if (eligible) {
                if (CombatTactics.sees(this, current))
                    this.unseenTicks = 0;
                else
                    this.unseenTicks++;
            }
            if (!eligible || this.unseenTicks >= 200) {
                this.tactics.reset(this);
                this.setTarget(null);
                this.roared = false;
                this.unseenTicks = 0;
                this.comboStep = 0;
                WeaponGuardService.stopGuard(this);
                if (!this.animationClip().startsWith("hitstunned_"))
                    this.begin("idle", true, 0F);
            }
        }
        if (this.getTarget() == null && this.tickCount % 10 == 0)
            server.players().stream().filter(this::valid).filter(p -> this.distanceToSqr(p) <= 32.0 * 32.0)
                    .filter(p -> CombatTactics.sees(this, p))
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .ifPresent(this::setTarget);
    }

    /**
     * Picks a random lead hand, switching if only the other can reach. It then needs tactics
     * permission, reach, facing within 12° (skipped for no-AI entities) and a reserved attack
     * lane. Without counterReady, the combo is 1 strike 45% of the time; otherwise a left lead is
     * 3 or 2 strikes with equal odds and a right lead is 2.
     */
    public boolean tryStartCombo(Player target) {
        if (!(this.level() instanceof ServerLevel) || this.level().getGameTime() < this.nextAttack
                || this.busy() || this.controlled() || !this.canAttack(target)
                || !CombatTactics.sees(this, target))
            return false;
        boolean left = this.random.nextBoolean();
        if (!this.contactReach(target, left ? "claw_slash_left" : "claw_slash_right", left))
            left = !left;
        String clip = left ? "claw_slash_left" : "claw_slash_right";
        if (!this.tactics.canStart(this, 13, false)
                || !this.contactReach(target, clip, left)
                || !this.isNoAi() && Math.abs(Mth.wrapDegrees(this.yawTo(target) - this.yBodyRot)) > 12F)
            return false;
        if (!this.tactics.reserve(this, target,
                FishboneCombatReach.lane(this.position(), this.yawTo(target), left)))
            return false;
        this.comboLimit = this.counterReady ? 2
                : this.random.nextFloat() < 0.45F ? 1
                        : left && this.random.nextBoolean() ? 3 : 2;
        this.counterReady = false;
        this.setTarget(target);
        this.face(target);
        this.stationary();
        this.leadLeft = left;
        this.comboStep = 0;
        this.nextClip = clip;
        // The combo starts with a lead-in clip. tickAction plays nextClip once it finishes, if the
        // claw can still reach.
        this.begin(left ? "walk_to_combat_left_lead" : "walk_to_combat_right_lead", false, 0F);
        return true;
    }

    private boolean contactReach(Player target, String clip, boolean startLeft) {
        return FishboneCombatReach.canContact(this, this.position(), this.yawTo(target),
                target.getBoundingBox(), startLeft);
    }

    /**
     * Drives whichever non-idle clip is running. During lead-ins, combo transitions and the first
     * 9 ticks of a slash, facing tracks the last sighting at 2° per tick. The block clips then
     * hand off through the guard service, and strikes run contacts and chain into follow-ups.
     * Finished clips pick the next clip or return to idle or walk.
     */
    private void tickAction(ServerLevel server) {
        String clip = this.animationClip();
        long now = server.getGameTime();
        double phase = this.animationSeconds(0F) * 20.0;
        CombatMemory.Observation seen = this.tactics.seen(this);
        if (seen != null && seen.visible() && (clip.startsWith("walk_to_combat_") || clip.startsWith("combo_")
                || clip.startsWith("claw_slash_") && phase < 9.0)) {
            Vec3 toward = seen.position().subtract(this.position());
            this.entityData.set(YAW, Mth.approachDegrees(this.poseYaw(0F),
                    (float) (Math.atan2(toward.z, toward.x) * 180.0 / Math.PI - 90.0), 2F));
            this.lockFacing();
        }
        // When block_start ends, the guard service is asked to start guarding. If it refuses, or
        // the target has gone, the block is unwound with block_end.
        if (clip.equals("block_start")) {
            if (!this.valid(this.getTarget())) {
                this.begin("block_end", false, 0F);
                return;
            }
            if (this.action.finished(now) && !WeaponGuardService.startGuard(this))
                this.begin("block_end", false, 0F);
            return;
        }
        if (clip.equals("block_loop") || clip.equals("block_hit") || clip.equals("parry")) {
            if (this.valid(this.getTarget())) {
                this.entityData.set(YAW,
                        Mth.approachDegrees(this.poseYaw(0F), this.yawTo(this.getTarget()), 2F));
                this.lockFacing();
            }
            // The guard ends once the current reaction clip is over and the guard time has run
            // out, a counter is ready, or the target is invalid. A finished one-shot reaction
            // otherwise returns to the looping block.
            boolean reactionFinished = this.animationLooping() || this.action.finished(now);
            if (reactionFinished && (now >= this.guardUntil || this.counterReady || !this.valid(this.getTarget())))
                WeaponGuardService.stopGuard(this);
            else if (!this.animationLooping() && this.action.finished(now))
                this.begin("block_loop", true, 0F);
            return;
        }
        if (clip.equals("claw_slash_left") || clip.equals("claw_slash_right")
                || clip.equals("overhead_heavy_slam")) {
            this.contacts(server, clip, phase);
            // contacts can trigger callbacks that replace the clip or stun the entity. In that
            // case this tick's follow-up logic is abandoned.
            if (!this.animationClip().equals(clip.toString()) || this.controlled())
                return;
            // Follow-ups are decided at phase 19, after the 13–18 claw hit window, and never after
            // a miss. A three-strike left combo runs left, right, slam; two strikes run either
            // claw then slam.
            if (!clip.equals("overhead_heavy_slam") && phase >= 19.0 && this.comboStep < this.comboLimit - 1
                    && this.valid(this.getTarget()) && CombatTactics.sees(this, this.getTarget())
                    && this.tactics.memory.outcome() != CombatMemory.Outcome.MISS
                    && this.tactics.canFollow(this, 9, false)
                    && this.contactReach((Player) this.getTarget(), clip, clip.endsWith("left"))) {
                this.comboStep++;
                if (clip.equals("claw_slash_left") && this.comboStep == 1 && this.comboLimit == 3) {
                    this.nextClip = "claw_slash_right";
                    this.begin("combo_left_to_right", false, 0F);
                } else {
                    this.nextClip = "overhead_heavy_slam";
                    this.begin(clip.equals("claw_slash_left") ? "combo_left_to_slam" : "combo_right_to_slam",
                            false, 0F);
                }
                return;
            }
            if (this.action.finished(now))
                this.begin(this.leadLeft ? "combat_to_walk_left_lead" : "combat_to_walk_right_lead", false, 0F);
            return;
        }
        if (this.action.finished(now)) {
            if (clip.startsWith("walk_to_combat_")) {
                // The lead-in only turns into a strike if the claw still reaches. Otherwise the
                // attempt is cancelled with a 12-tick cooldown.
                if (this.getTarget() instanceof Player player
                        && this.contactReach(player, this.nextClip, this.nextClip.endsWith("left")))
                    this.begin(this.nextClip, false, 0F);
                else {
                    this.tactics.finish(this, 12);
                    this.nextAttack = now + 12L;
                    this.begin("idle", true, 0F);
                }
                return;
            }
            if (clip.startsWith("combo_")) {
                // Transitions already show the strike's wind-up, so the next strike starts
                // mid-clip: 17 ticks in for the slam and 10 for a claw.
                this.begin(this.nextClip, false, this.nextClip.equals("overhead_heavy_slam") ? 17F : 10F);
                return;
            }
            // After a roar the entity may attack at once; any other finished action imposes a
            // 12-tick cooldown.
            this.nextAttack = clip.equals("roar") ? now : now + 12L;
            this.tactics.finish(this, 0);
            if (clip.startsWith("combat_to_walk_") && this.valid(this.getTarget())) {
                this.lastMovingTick = this.tickCount;
                // A left-lead recovery starts walk 15.834 ticks in, presumably to line up the
                // gait. The right lead starts it at 0.
                this.begin("walk", true, clip.endsWith("left_lead") ? 15.834F : 0F);
            } else
                this.begin("idle", true, 0F);
        }
    }

    /**
     * Hit windows are phase 13–18 for claws and 24–28 for the slam. Only the part of the window
     * crossed since the last call is swept. For example, previous phase 12 and current 14 sample
     * the clip at 0.65 s and 0.70 s. Each victim is consumed once per clip, and the slam deals
     * double attack damage (6 with the default 3).
     */
    private void contacts(ServerLevel server, String clip, double phase) {
        boolean slam = clip.equals("overhead_heavy_slam");
        Vec3 left = FishboneDPose.contact(this.animationPose(0F), true, this.position(), this.poseYaw(0F));
        Vec3 right = FishboneDPose.contact(this.animationPose(0F), false, this.position(), this.poseYaw(0F));
        Vec3 oldLeft = this.previousLeft == null ? left : this.previousLeft;
        Vec3 oldRight = this.previousRight == null ? right : this.previousRight;
        this.previousLeft = left;
        this.previousRight = right;
        int first = slam ? 24 : 13;
        int last = slam ? 28 : 18;
        double before = this.previousPhase;
        this.previousPhase = phase;
        if (phase < first || before > last)
            return;
        double start = Math.max(first, before) / 20.0;
        double end = Math.min(last, phase) / 20.0;
        oldLeft = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, start), true,
                this.position(), this.poseYaw(0F));
        oldRight = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, start), false,
                this.position(), this.poseYaw(0F));
        left = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, end), true, this.position(),
                this.poseYaw(0F));
        right = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, end), false, this.position(),
                this.poseYaw(0F));
        // Stops the whole loop if a previous victim's hit stunned the entity or changed its clip.
        for (ServerPlayer victim : server.players()) {
            if (this.controlled() || !this.animationClip().equals(clip))
                return;
            if (!this.canAttack(victim) || !this.hasLineOfSight(victim))
                continue;
            boolean touch = (slam || clip.equals("claw_slash_left")) && this.touches(server, oldLeft, left, victim)
                    || (slam || clip.equals("claw_slash_right"))
                            && this.touches(server, oldRight, right, victim);
            if (!touch || !this.action.consume(
                    "hit_" + victim.getUUID(), server.getGameTime(), 0, this.animationDurationTicks()))
                continue;
            float health = victim.getHealth();
            boolean hurt = victim.hurtServer(server, this.damageSources().mobAttack(this),
                    (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * (slam ? 2F : 1F));
            // Only a real health loss records a HIT and, if the memory confirms it, applies a
            // 6-tick hitstun. Unlike the roar's, this hitstun also locks movement.
            if (!hurt || !(victim.getHealth() < health))
                continue;
            this.tactics.memory.contact(CombatMemory.Outcome.HIT, server.getGameTime());
            if (this.tactics.memory.outcome() == CombatMemory.Outcome.HIT)
                CombatControlService.apply(this, victim,
                        CombatControlRequest.hitstun(6).lockMovement(true).lockAbilities(true).evasiveAllowed(true)
                                .source("fishbone_contact").build());
        }
    }

    /**
     * Requires the swept claw segment to pass within 1.3 blocks of the victim's box. There must
     * also be a clear line along the sweep and from its end to the nearest point of the box, so
     * walls stop the claw.
     */
    private boolean touches(ServerLevel server, Vec3 from, Vec3 to, LivingEntity victim) {
        return SweptContact.intersects(from, to, 1.3, victim.getBoundingBox())
                && CombatGeometry.visible(server, this, from, to)
                && CombatGeometry.visible(server, this, to,
                        SweptContact.closest(to, victim.getBoundingBox()));
    }

    /**
     * Measures the right claw's horizontal reach from the pose at 0.75 s with the model at the
     * origin facing yaw 0. 0.5 is subtracted, with a floor of 2 blocks.
     */
    private double clawReach() {
        Vec3 contact = FishboneDPose.contact(
                FishboneDPose.INSTANCE.sample("claw_slash_right", 0.75), false, Vec3.ZERO, 0F);
        return Math.max(2.0, contact.horizontalDistance() - 0.5);
    }

    /**
     * Ignored while this entity's own breakout is running. Otherwise it drops the combo and guard,
     * stands still and waits 12 ticks before attacking again.
     */
    @Override
    public void yieldToBreakout() {
        if (this.entityData.get(ROAR_STATE) > 0)
            return;
        this.tactics.finish(this, 12);
        this.comboStep = 0;
        this.counterReady = false;
        WeaponGuardService.stopGuard(this);
        this.stationary();
        this.nextAttack = this.level().getGameTime() + 12L;
        this.begin("idle", true, 0F);
    }

    /**
     * A parry cancels any breakout and staggers the entity with a 4-tick attack cooldown. A plain
     * block is only reported to tactics.
     */
    @Override
    public void onAttackDefended(boolean parried) {
        if (parried)
            this.cancelBreakout();
        this.tactics.defended(this, parried);
        if (parried) {
            this.tactics.finish(this, 4);
            this.comboStep = 0;
            this.counterReady = false;
            this.nextAttack = this.level().getGameTime() + 4L;
            this.begin("hitstunned_start", false, 0F);
        }
    }

    /**
     * Guarding is allowed while alive and not controlled, either when free or when already in a
     * block or parry clip.
     */
    @Override
    public boolean guardsAllowed() {
        return this.isAlive() && (!this.busy()
                || this.animationClip().startsWith("block_")
                || this.animationClip().equals("parry"))
                && !this.controlled();
    }

    /**
     * A guard lasts 12–24 ticks (nextInt(13) gives 0–12), and the next guard is allowed 40 ticks
     * after it ends. This overrides the shorter cooldown set when block_start was chosen.
     */
    @Override
    public void onGuardStarted() {
        this.stationary();
        this.guardUntil = this.level().getGameTime() + 12L + this.random.nextInt(13);
        this.nextGuard = this.guardUntil + 40L;
        this.begin("block_loop", true, 0F);
    }

    /**
     * A parry always readies a counter; a plain block does so half the time.
     */
    @Override
    public void onGuardHit(boolean parried) {
        if (this.isAlive()) {
            this.counterReady = parried || this.random.nextFloat() < 0.5F;
            this.begin(parried ? "parry" : "block_hit", false, 0F);
        }
    }

    @Override
    public void onGuardStopped() {
        if (this.isAlive() && (this.animationClip().startsWith("block_")
                || this.animationClip().equals("parry")))
            this.begin("block_end", false, 0F);
    }

    /**
     * Real damage taken outside a guard and outside breakout protection interrupts everything. It
     * cancels the breakout, plays hitstun and applies a 16-tick self hitstun that bypasses armor
     * and zeroes motion. The attack cooldown is 16 ticks.
     */
    @Override
    public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        float before = this.getHealth();
        boolean hit = super.hurtServer(server, source, amount);
        if (hit && this.getHealth() < before && this.isAlive() && !WeaponGuardService.isGuarding(this)
                && !this.breakoutProtected()) {
            this.cancelBreakout();
            this.tactics.finish(this, 16);
            this.counterReady = false;
            this.stationary();
            this.begin("hitstunned_start", false, 0F);
            this.nextAttack = server.getGameTime() + 16L;
            CombatControlService.apply(this, this,
                    CombatControlRequest.hitstun(16).lockMovement(true).lockAbilities(true)
                            .zeroMotion(true).evasiveAllowed(false).bypassArmor(true)
                            .source("fishbone_damage").build());
        }
        return hit;
    }

    /**
     * The death clip is started after clearing combat state. setTarget(null) may itself start
     * idle, so begin("death") comes last.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!this.level().isClientSide() && this.isDeadOrDying()) {
            this.cancelBreakout();
            this.tactics.reset(this);
            WeaponGuardService.stopGuard(this);
            this.setTarget(null);
            this.stationary();
            this.begin("death", false, 0F);
        }
    }

    /**
     * Replaces the default death countdown so removal waits 68 ticks, matching the clamp used when
     * a dying entity is loaded.
     */
    @Override
    protected void tickDeath() {
        this.deathTime++;
        if (this.deathTime >= 68 && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Releases the breakout slot, tactics reservation and guard before removal so other entities
     * are not left waiting on this one.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide()) {
            this.cancelBreakout();
            this.tactics.reset(this);
            WeaponGuardService.stopGuard(this);
        }
        super.remove(reason);
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel world) {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("FishboneDeathTicks", this.isDeadOrDying() ? this.deathTime : 0);
        output.putFloat("FishboneYaw", this.poseYaw(0F));
    }

    /**
     * Loading never resumes combat. Breakout, guard, tactics and target are cleared. A dying
     * entity replays the death clip with START backdated by the saved death ticks (clamped to
     * 0–68) so the animation continues where it left off.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.cancelBreakout();
        WeaponGuardService.stopGuard(this);
        this.tactics.reset(this);
        this.setTarget(null);
        this.roared = false;
        this.entityData.set(YAW, input.getFloatOr("FishboneYaw", this.getYRot()));
        if (this.isDeadOrDying()) {
            this.deathTime = Math.clamp(input.getIntOr("FishboneDeathTicks", this.deathTime), 0, 68);
            this.begin("death", false, 0F);
            this.entityData.set(START, this.level().getGameTime() - this.deathTime);
        } else
            this.begin("idle", true, 0F);
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new ScriptedActionAnimationController<>("fishbone_d"));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * 50 health and 3 attack damage. Claws deal 3 and the slam doubles it to 6; the roar deals a
     * fixed 3.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 50.0).add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.ARMOR, 0.0);
    }
}
