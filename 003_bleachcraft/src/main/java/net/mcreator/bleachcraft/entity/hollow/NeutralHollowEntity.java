/*
 * Runs one member of a paired hollow mob as a state machine on the server, and mirrors that state
 * to clients through synced entity data so they can rebuild poses. Each server tick,
 * customServerAiStep keeps or drops the remembered aggressor, asks the tactics and duo coordinator
 * what to do, and starts or advances an action: punches with a planned step and a swept hand
 * contact, cero beams that charge and then steer, and armored breakouts. tick then updates gait
 * and yaw sync and resolves punch contact. Action changes go through clip(), which records the
 * outgoing pose for a cross-fade, and cancelAction() resets all per-action state. Partner state is
 * shared through NeutralDuoCoordinator and BreakoutCoordinator.
 */
package net.mcreator.bleachcraft.entity.hollow;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.classification.HollowClassification;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.hollow.animation.NeutralDuoPose;
import net.mcreator.bleachcraft.entity.hollow.combat.BreakoutCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.DuoActionClock;
import net.mcreator.bleachcraft.entity.hollow.combat.DuoBeamContacts;
import net.mcreator.bleachcraft.entity.hollow.combat.DuoCeroAim;
import net.mcreator.bleachcraft.entity.hollow.combat.DuoPunchMotion;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.entity.hollow.combat.NeutralDuoCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public abstract class NeutralHollowEntity extends PathfinderMob
        implements GeoEntity, HollowClassified, TacticalCombatant, CombatControlProtection, CombatActionImmunity {
    /**
     * The ordinal of each constant is what travels in PHASE, so client and server must agree on
     * this order; combatAction() clamps any out-of-range ordinal to the last constant.
     */
    public enum Action {
        IDLE, PUNCH, RETREAT, CERO_START, CERO_CHARGE, CERO_FIRE, RECOVERY, WAITING, ENRAGE, INTERACT, DEAD
    }

    /**
     * Every accessor is registered against this class, so its slot follows the superclass slots; a
     * default must be defined in defineSynchedData for each one.
     */
    private static <T> EntityDataAccessor<T> data(EntityDataSerializer<T> type) {
        return SynchedEntityData.defineId(NeutralHollowEntity.class, type);
    }

    /**
     * CLIP names the sampled clip. FROM_CLIP, FROM_SECONDS, FROM_AIM, FROM_GAIT and
     * FROM_GAIT_BLEND snapshot the outgoing clip whenever clip() switches, so animationPose can
     * blend out of it over three ticks.
     */
    private static final EntityDataAccessor<String> CLIP = data(EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> FROM_CLIP = data(EntityDataSerializers.STRING);
    /**
     * START holds the game tick on which the current clip began, and every actionAge() is measured
     * from it.
     */
    private static final EntityDataAccessor<Long> START = data(EntityDataSerializers.LONG);
    /**
     * CONTACT_DUE holds the tick from which a punch may land. It separates STRIKE from RECOVER
     * movement and sets the startup span that punch playback time is warped over.
     */
    private static final EntityDataAccessor<Long> CONTACT_DUE = data(EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DURATION = data(EntityDataSerializers.INT);
    /**
     * SEQUENCE rises on every clip() call, so restarting the same clip still invalidates the
     * cached pose. DUO_SEQUENCE instead carries an id handed out for coordinated attacks.
     */
    private static final EntityDataAccessor<Integer> SEQUENCE = data(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = data(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DUO_SEQUENCE = data(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COMBINED = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ARMORED = data(EntityDataSerializers.BOOLEAN);
    /**
     * DIRECTION mirrors lockedDirection for clients, and is only written while that vector is
     * non-negligible.
     */
    private static final EntityDataAccessor<org.joml.Vector3fc> DIRECTION = data(EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> LOOP = data(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> REVERSE = data(EntityDataSerializers.BOOLEAN);
    /**
     * YAW is the synced body yaw. syncYaw throttles it, so clients may lag the server by up to
     * YAW_SYNC_EPSILON degrees while turning.
     */
    private static final EntityDataAccessor<Float> YAW = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RATE = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FROM_SECONDS = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FROM_AIM = data(EntityDataSerializers.FLOAT);
    /**
     * GAIT is a stride phase that keeps growing with horizontal movement. GAIT_BLEND, from 0 to 1,
     * weights how strongly that stride drives the legs.
     */
    private static final EntityDataAccessor<Float> GAIT = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> GAIT_BLEND = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FROM_GAIT = data(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FROM_GAIT_BLEND = data(EntityDataSerializers.FLOAT);

    private final NeutralHollowDefinition definition;
    private final NeutralHollowBehavior behavior = new NeutralHollowBehavior();
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final CombatTactics tactics;
    private final MeleePressure pressure;
    /**
     * Holds every beam entity this mob owns during a cero. In a combined cero the two feeders come
     * first and the main beam is added last, which steerBeam depends on when it calls getLast().
     */
    private final List<CeroEntity> beams = new ArrayList<>();
    /**
     * UUIDs already hit by the current punch. It is cleared at each new strike, so a victim takes
     * at most one hit per swing.
     */
    private final Set<UUID> struck = new HashSet<>();
    private UUID interactionPlayer;
    private boolean armored;
    private boolean combined;
    private boolean emergency;
    private boolean pendingPressure;
    private boolean enraged;
    private boolean nextLeft;
    private boolean clientYawInitialized;
    private boolean defeatedDuoPartner;
    private boolean duoDeathProcessed;
    /**
     * Number of follow-up punches still allowed in the current chain; the count drops by one when
     * a chained punch starts.
     */
    private int localRemaining;
    /**
     * nextAttack, nextCero, nextArmor and nextAssistArmor are game ticks before which the matching
     * action may not start.
     */
    private long nextAttack;
    private long nextCero;
    private long nextArmor;
    private long nextAssistArmor;
    private long pressureRequested;
    /**
     * Raised on every new action and on every cancel. The beam adapter captures its value, so a
     * beam left from an older action stops counting as active.
     */
    private long sequenceToken;
    private Vec3 stepStart;
    private Vec3 stepDestination;
    /**
     * A zero vector means no direction is locked; readers test lengthSqr() > .01 rather than
     * comparing with zero.
     */
    private Vec3 lockedDirection = Vec3.ZERO;
    private Vec3 previousHand;
    private Vec3 lockedPoint;
    private Vec3 initialBeamDirection = Vec3.ZERO;
    private double beamMergeDistance = 3.0;
    private float previousYaw;
    private float currentYaw;
    private float previousGait;
    private float currentGait;
    private float previousGaitBlend;
    private float currentGaitBlend;
    private Vec3 firingPosition;
    private Vec3 firingTarget;
    private long nextFiringSearch;
    /**
     * Long.MIN_VALUE never equals a real game tick, so the first animationPose call always samples
     * fresh.
     */
    private long poseTick = Long.MIN_VALUE;
    private long planTick = Long.MIN_VALUE;
    /**
     * Starts far before any real tick, so no contact reads as resolved on the current tick. Its
     * size still leaves room to subtract it from a tick without overflow.
     */
    private long lastResolvedContact = -4_611_686_018_427_387_904L;
    private int poseSequence;
    private float poseAim;
    private float poseGait;
    private float poseGaitBlend;
    /**
     * Pose memo for partial-tick 0. It stays valid only while poseTick, poseSequence, poseAim,
     * poseGait and poseGaitBlend all still match.
     */
    private net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler.Pose cachedPose;
    private Vec3 plannedEnd;
    private Vec3 plannedFrom;
    private Vec3 plannedTarget;
    /**
     * geometryPose, geometryPosition, geometryYaw and cachedGeometry cache the posed collision
     * cubes used by blocksFiringLane. They are rebuilt only when the pose object, position or yaw
     * changes.
     */
    private net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler.Pose geometryPose;
    private Vec3 geometryPosition;
    private float geometryYaw;
    private java.util.List<BawaBox> cachedGeometry;
    /**
     * Horizontal distance actually moved during the current strike. move() caps further strike
     * motion at DuoTuning.punchTravel minus this value.
     */
    private double attackTravelled;
    private net.minecraft.world.phys.AABB previousVictimBox;
    private boolean branchDeclared;
    private boolean escapingWater;
    /**
     * plannedClip, plannedFrom, plannedTarget, planTick and plannedEnd memoise plannedPunchEnd for
     * up to two ticks.
     */
    private String plannedClip;
    private CombatMemory.Outcome outcome = CombatMemory.Outcome.MISS;
    /**
     * Body yaw held on the server and read by lockedBodyYaw there, so server logic never sees the
     * epsilon-throttled synced value. lastTickYaw lets tick detect when yaw has stopped changing.
     */
    private float serverBodyYaw;
    private float lastTickYaw;

    /**
     * Picks the tactics style and melee pressure from the definition and installs the smooth move
     * control. A water malus of -1 makes water unpathable until customServerAiStep lifts it for
     * escape. On the server START is stamped with the spawn tick so the idle clip ages from spawn.
     */
    protected NeutralHollowEntity(EntityType<? extends NeutralHollowEntity> type, Level level, NeutralHollowDefinition definition) {
        super(type, level); this.definition = definition;
        this.tactics = new CombatTactics(DuoTuning.pesche(definition)?CombatMemory.Style.PESCHE:CombatMemory.Style.DONDOCHAKKA);
        this.pressure = new MeleePressure(DuoTuning.pressure(definition));
        this.moveControl = new SmoothGroundMoveControl<>(this, DuoTuning.meleeTurn(definition), 4f, 12.0, 16.0);
        setPathfindingMalus(PathType.WATER, -1f);
        this.xpReward = 0; this.setCanPickUpLoot(false); this.setPersistenceRequired();
        if (!level.isClientSide()) entityData.set(START, level.getGameTime());
    }

    @Override protected PathNavigation createNavigation(Level level) { return new CombatGroundNavigation(this, level); }

    /**
     * Defaults: an idle clip that loops at rate 1, a beam direction of +Z, and zero for every
     * tick, aim and gait value.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data); data.define(CLIP, "idle"); data.define(START, 0L); data.define(DURATION, 0);
        data.define(SEQUENCE,0); data.define(COMBINED,false); data.define(ARMORED,false); data.define(DIRECTION,new Vector3f(0,0,1));
        data.define(LOOP,true); data.define(YAW,0f); data.define(RATE,1f); data.define(AIM,0f); data.define(REVERSE,false); data.define(PHASE,0);
        data.define(DUO_SEQUENCE,0); data.define(FROM_CLIP,"idle"); data.define(FROM_SECONDS,0f); data.define(FROM_AIM,0f); data.define(CONTACT_DUE,0L);
        data.define(GAIT,0f); data.define(GAIT_BLEND,0f); data.define(FROM_GAIT,0f); data.define(FROM_GAIT_BLEND,0f);
    }

    public NeutralHollowDefinition getDefinition() { return definition; }
    @Override public HollowClassification hollowClassification() { return definition.classification(); }
    public String animationClip() { return entityData.get(CLIP); }
    public String animationKey() { return definition.animationKey(animationClip()); }
    public long animationStartTick() { return entityData.get(START); }
    public int animationDurationTicks() { return entityData.get(DURATION); }
    public int animationSequence() { return entityData.get(SEQUENCE); }
    public boolean animationLooping() { return entityData.get(LOOP); }
    /**
     * Clients read the synced yaw and the server reads serverBodyYaw, so both sides place hands,
     * mouth and geometry from the same body yaw the sync carries.
     */
    public float lockedBodyYaw() { return level().isClientSide() ? entityData.get(YAW) : serverBodyYaw; }
    /**
     * Sends yaw when it differs from the synced value by more than the epsilon, or exactly once it
     * settles. Example: yaw 10.3 against synced 10.0 is a .3 gap and is held back while turning;
     * once yaw stays 10.3 for a tick it is sent exactly.
     */
    private void syncYaw(float yaw, boolean settled) {
        serverBodyYaw = yaw; float synced = entityData.get(YAW);
        if (Math.abs(net.minecraft.util.Mth.wrapDegrees(yaw - synced)) > YAW_SYNC_EPSILON || settled && yaw != synced) entityData.set(YAW,yaw);
    }
    public float animationRate() { return entityData.get(RATE); }
    public boolean reversePlayback() { return entityData.get(REVERSE); }
    public Action combatAction() { return Action.values()[Math.clamp(entityData.get(PHASE), 0, Action.values().length - 1)]; }
    public int duoSequence() { return entityData.get(DUO_SEQUENCE); }
    public long actionAge() { return level().getGameTime() - animationStartTick(); }
    /**
     * Converts action age into clip time. The age is floored at 0 and, for non-looping clips,
     * capped at the duration. Punches use DuoActionClock.punchSeconds over a startup span of at
     * least 8 ticks; other clips run at rate/20 seconds per tick, so age 10 at rate 1.15 gives
     * .575 s. Reverse playback maps time to length minus time modulo length: with length 1.0 s,
     * .25 s becomes .75 s.
     */
    public double animationSeconds(float partial) {
        double ticks = Math.max(0, actionAge() + partial); if (!animationLooping()) ticks = Math.min(animationDurationTicks(), ticks);
        double seconds = combatAction()==Action.PUNCH ? DuoActionClock.punchSeconds(ticks,(int)Math.max(8,contactTick()-animationStartTick()),animationRate()) : ticks * animationRate() / 20.0;
        if (reversePlayback()) { double length=NeutralDuoPose.sampler(definition).durationSeconds(animationClip()); seconds=length-seconds%length; }
        return seconds;
    }
    /**
     * Builds the final pose in three steps: sample the clip at the current time and aim, then
     * drive the legs with gait, then cross-fade from the FROM snapshot. Gait is negated for
     * reversed clips, and on clients it is interpolated between tick samples once initialised. The
     * fade weight is (age+partial)/3 clamped to 0..1, so at age 1 with partial .5 the pose is half
     * old, half new. Only partial-0 results are cached.
     */
    public net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler.Pose animationPose(float partial) {
        if (partial == 0 && poseTick == level().getGameTime() && poseSequence == animationSequence()
                && poseAim == entityData.get(AIM) && poseGait == entityData.get(GAIT)
                && poseGaitBlend == entityData.get(GAIT_BLEND)) return cachedPose;
        var pose = NeutralDuoPose.pose(definition, animationClip(), animationSeconds(partial), entityData.get(AIM));
        double alpha = Math.clamp((actionAge() + partial) / 3.0, 0, 1);
        double g=level().isClientSide()&&clientYawInitialized?net.minecraft.util.Mth.lerp(partial,previousGait,currentGait):entityData.get(GAIT);
        double b=level().isClientSide()&&clientYawInitialized?net.minecraft.util.Mth.lerp(partial,previousGaitBlend,currentGaitBlend):entityData.get(GAIT_BLEND);
        pose=NeutralDuoPose.legs(definition,pose,reversePlayback()?-g:g,b);
        var result=pose;
        if (alpha<1) { var from=NeutralDuoPose.legs(definition,NeutralDuoPose.pose(definition,entityData.get(FROM_CLIP),entityData.get(FROM_SECONDS),entityData.get(FROM_AIM)),entityData.get(FROM_GAIT),entityData.get(FROM_GAIT_BLEND)); result=NeutralDuoPose.sampler(definition).blend(from,pose,alpha); }
        if (partial == 0) { poseTick = level().getGameTime(); poseSequence = animationSequence(); poseAim = entityData.get(AIM); poseGait = entityData.get(GAIT); poseGaitBlend = entityData.get(GAIT_BLEND); cachedPose = result; } return result;
    }
    public long contactTick() { return entityData.get(CONTACT_DUE); }
    public long lastResolvedContact() { return lastResolvedContact; }
    /**
     * Maps the synced action to a movement mode for the move control. A punch counts as STRIKE
     * until ceil(3/rate) ticks past contact, which is 3 ticks at rate 1.15 (ceil 2.61), and
     * RECOVER after. A solo cero may still reposition for its first 12 ticks of CERO_START; a
     * combined one braces at once.
     */
    public DuoActionClock.Movement movementPolicy() {
        return switch (combatAction()) {
            case PUNCH -> level().getGameTime()<=contactTick()+(int)Math.ceil(3f/animationRate())?DuoActionClock.Movement.STRIKE:DuoActionClock.Movement.RECOVER;
            case RETREAT -> DuoActionClock.Movement.RETREAT;
            case CERO_START -> combinedAction()||actionAge()>=12?DuoActionClock.Movement.BRACE:DuoActionClock.Movement.POSITION;
            case CERO_CHARGE,CERO_FIRE -> DuoActionClock.Movement.BRACE;
            case IDLE,WAITING -> DuoActionClock.Movement.APPROACH;
            case RECOVERY -> DuoActionClock.Movement.RECOVER;
            default -> DuoActionClock.Movement.STOP;
        };
    }
    /**
     * Clients interpolate between the yaw samples stored in tick; before the first sample, and on
     * the server, the locked yaw is used directly.
     */
    public float poseYaw(float partial) { return level().isClientSide()&&clientYawInitialized?net.minecraft.util.Mth.rotLerp(partial,previousYaw,currentYaw):lockedBodyYaw(); }
    public UUID aggressorId() { return behavior.aggressor(); }
    public int angerTicks() { return behavior.angerTicks(level().getGameTime()); }
    public boolean enraged() { return enraged; }
    public boolean armoredAction() { return level().isClientSide() ? entityData.get(ARMORED) : armored; }
    public boolean combinedAction() { return level().isClientSide() ? entityData.get(COMBINED) : combined; }
    public void joinDuoSequence(int sequence) { entityData.set(DUO_SEQUENCE, sequence); }
    public Vec3 ceroDirection() { var v = entityData.get(DIRECTION); return new Vec3(v.x(), v.y(), v.z()); }
    /**
     * Only the attack, recovery and waiting phases count; IDLE, INTERACT, ENRAGE and DEAD do not.
     */
    public boolean inCombatAction() { return switch (combatAction()) { case PUNCH, RETREAT, CERO_START, CERO_CHARGE,
            CERO_FIRE, RECOVERY, WAITING -> true; default -> false; }; }
    public CombatTactics tactics() { return tactics; }
    private NeutralDuoCoordinator coordinator() { return NeutralDuoCoordinator.in((ServerLevel) level()); }
    private boolean pesche() { return DuoTuning.pesche(definition); }
    public boolean escapingWater() { return escapingWater; }
    /**
     * Hard control covers HARD_CC and being grabbed. controlled() below is broader: any movement
     * lock, or loss of the NPC_ABILITY action.
     */
    public boolean hardControlled() { return CombatControlService.isControlled(this, CombatControlType.HARD_CC)||ControlledGrabService.isHeld(this); }
    private boolean controlled() { return CombatControlService.isMovementLocked(this) || !CombatControlService.canAct(this, CombatAction.NPC_ABILITY); }
    /**
     * Other neutral hollows, creative and spectator players, removed or dead entities, and
     * entities in another level can never be targets.
     */
    private boolean valid(@Nullable LivingEntity target) {
        return target!=null&&target!=this&&!target.isRemoved()&&target.level()==level()&&target.isAlive()
                &&!(target instanceof NeutralHollowEntity)
                &&(!(target instanceof Player player)||!player.isCreative()&&!player.isSpectator());
    }
    /**
     * The null check covers calls that arrive before this class's field initialisers have run.
     * behavior must also permit this UUID at the current tick.
     */
    @Override public boolean canAttack(LivingEntity target) { return behavior != null && valid(target) && behavior.permits(target.getUUID(), level().getGameTime()) && super.canAttack(target); }
    /**
     * A target that fails canAttack is replaced by null rather than kept.
     */
    @Override public void setTarget(@Nullable LivingEntity target) { super.setTarget(target==null||canAttack(target)?target:null); }
    @Override protected boolean considersEntityAsAlly(Entity other) { return other instanceof NeutralHollowEntity || super.considersEntityAsAlly(other); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    /**
     * Server only. During any action the body and head snap to the entity yaw. While chasing,
     * pathing or steering, the body follows the yaw. When idle, the body eases 7 degrees a tick
     * toward the head and pulls the entity yaw along with it.
     */
    @Override protected void tickHeadTurn(float ignored) {
        if (level().isClientSide() || isNoAi()) return;
        if (inCombatAction() || combatAction()==Action.INTERACT || combatAction()==Action.ENRAGE) yBodyRot=yHeadRot=getYRot();
        else if (getTarget()!=null||!getNavigation().isDone()||((SmoothGroundMoveControl<?>)getMoveControl()).steeringNow()) yBodyRot=getYRot();
        else { yBodyRot = Mth.approachDegrees(yBodyRot,yHeadRot,7f); setYRot(yBodyRot); }
    }

    /**
     * The priority-0 goal has no tick body; it only claims MOVE and LOOK whenever there is a
     * target, a non-idle action or control, which keeps the stroll and look goals from moving the
     * mob while customServerAiStep drives it. The priority-6 goal does the same while idle with a
     * partner, leaving motion to coordinator().idle. Floating is allowed only when not
     * hard-controlled and either free to act or protected.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new Goal() {
            { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            @Override public boolean canUse() { return getTarget() != null || combatAction() != Action.IDLE || controlled(); }
            @Override public boolean requiresUpdateEveryTick() { return true; }
        });
        goalSelector.addGoal(1, new FloatGoal(this) { @Override public boolean canUse() { return super.canUse() && !hardControlled() && (!controlled() || protectedNow()); } });
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new Goal() { { setFlags(EnumSet.of(Flag.MOVE,Flag.LOOK)); }
            @Override public boolean canUse(){return !level().isClientSide()&&getTarget()==null&&combatAction()==Action.IDLE&&coordinator().partner(NeutralHollowEntity.this)!=null;}
            @Override public boolean requiresUpdateEveryTick(){return true;} });
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /**
     * The single place where the action changes, and server only. The outgoing clip, time, aim and
     * gait are snapshotted before CLIP and START are overwritten, because animationSeconds reads
     * them. The pose cache is then dropped and SEQUENCE bumped. Aim resets to 0 for anything but a
     * punch. Starting a cero plays the trigger sound; firing stops the charge sound and plays the
     * shot, which a combined cero plays only when pesche() holds.
     */
    private void clip(String clip, int ticks, boolean loop, float rate, boolean reverse, Action phase) {
        if (level().isClientSide()) return;
        entityData.set(FROM_CLIP, animationClip());
        entityData.set(FROM_SECONDS, (float)animationSeconds(0));
        entityData.set(FROM_AIM, entityData.get(AIM));
        entityData.set(FROM_GAIT, reversePlayback()?-entityData.get(GAIT):entityData.get(GAIT));
        entityData.set(FROM_GAIT_BLEND, entityData.get(GAIT_BLEND));
        poseTick=Long.MIN_VALUE;
        entityData.set(CLIP, clip); entityData.set(START, level().getGameTime()); entityData.set(DURATION, ticks);
        entityData.set(LOOP, loop); entityData.set(RATE, rate); entityData.set(REVERSE, reverse); entityData.set(PHASE, phase.ordinal());
        entityData.set(SEQUENCE, animationSequence() + 1);
        if(!clip.startsWith("punch_")) entityData.set(AIM,0f);
        CombatTactics.audit(this,"action",phase+" "+clip+" rate="+rate+" duo="+duoSequence());
        if (phase == Action.CERO_START) ceroSound(BleachSounds.CERO_TRIGGER.get(),ceroOrigin(),2f,ceroPitch());
        else if (phase == Action.CERO_FIRE) { stopCeroCharge(); if (!combined||pesche()) ceroSound(BleachSounds.CERO_BASIC.get(),ceroOrigin(),combined?3f:2.5f,ceroPitch()); }
    }

    /**
     * Halts pathing and input and zeroes horizontal velocity while keeping vertical velocity, so
     * the mob can still fall.
     */
    private void stationary() {
        getNavigation().stop(); getMoveControl().setWait(); setSpeed(0);
        setZza(0); setXxa(0); setDeltaMovement(0, getDeltaMovement().y, 0);
    }

    private void face(Vec3 target, float turn) {
        faceYaw(FishboneCombatReach.facing(position(), target), turn);
    }

    /**
     * Turns at most `turn` degrees per call. Head, body, synced yaw and the move control's facing
     * are all set together so they cannot drift apart.
     */
    private void faceYaw(float desired, float turn) {
        float yaw = Mth.approachDegrees(getYRot(), desired, turn); setYRot(yaw);
        yHeadRot=yBodyRot=yaw; syncYaw(yaw,false); ((SmoothGroundMoveControl<?>)getMoveControl()).actionFacing(yaw);
    }
    /**
     * Alarm forwarded from the partner: it switches target without resetting tactics and records
     * contact with the new target.
     */
    public void provokeFromPartner(LivingEntity target) {
        if (!valid(target)) return; behavior.provoke(target.getUUID(), level().getGameTime());
        if (getTarget()!=target){cancelAction("aggressor changed"); setTarget(target); tactics.noticeContact(this,target);}
    }
    /**
     * Alarm carrying a known position: it resets tactics when the target changes, then shares the
     * reported position with tactics.
     */
    public void receiveThreat(LivingEntity target, Vec3 knownPosition) {
        if (!valid(target)) return; behavior.provoke(target.getUUID(), level().getGameTime());
        if (getTarget()!=target) {cancelAction("partner alarm"); setTarget(target); tactics.reset(this);}
        tactics.communicateThreat(this,target,knownPosition);
    }
    /**
     * Used when this mob is provoked itself: a target change also tells the coordinator the
     * current action was interrupted, before the aggressor is recorded.
     */
    private void provoke(LivingEntity target) {
        if (!valid(target)) return;
        if (getTarget() != target) { coordinator().interrupted(this); cancelAction("aggressor changed"); tactics.reset(this); }
        behavior.provoke(target.getUUID(), level().getGameTime()); setTarget(target); tactics.noticeContact(this,target);
    }

    /**
     * Damage whose attacker or direct source is another neutral hollow is ignored entirely. After
     * real damage, unless protected or enraging, the current action is cancelled; the coordinator
     * decides whether the shared reservation survives, and the next attack waits at least 6 ticks.
     * A valid living attacker then becomes the target and the partner is told.
     */
    @Override public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
        if (source.getEntity() instanceof NeutralHollowEntity || source.getDirectEntity() instanceof NeutralHollowEntity) return false;
        boolean hurt = super.hurtServer(server, source, amount);
        if (hurt && isAlive()) {
            if (!protectedNow() && combatAction()!=Action.ENRAGE){boolean retained=coordinator().interruptedActor(this);cancelAction("damage interrupt",retained);nextAttack=Math.max(nextAttack,server.getGameTime()+6);}
            if (source.getEntity() instanceof LivingEntity target && valid(target)) { provoke(target); coordinator().teammateHit(this,target); }
        }
        return hurt;
    }

    /**
     * If vanilla sight fails, it retries from chest height (half the box height, at most 1.8
     * blocks up) to the target's box centre against block colliders only.
     */
    @Override public boolean hasLineOfSight(Entity target) {
        if (super.hasLineOfSight(target)) return true; Vec3 chest = position().add(0, Math.min(1.8,getBbHeight()*.5),0);
        return lineClear(chest, target.getBoundingBox().getCenter());
    }

    /**
     * An attack is eligible if a punch is ready now, or if a cero is ready while the duo is in its
     * ranged phase, is assisting, or is not cooperating with the target more than 9 blocks away.
     */
    public boolean eligibleAttack() {
        if (!valid(getTarget())) return false; boolean ranged=coordinator().phase(this)==NeutralDuoCoordinator.Phase.RANGED||(!coordinator().cooperating(this)&&distanceTo(getTarget())>9);
        return readyFor(false) || (ranged||coordinator().assisting(this)) && ordinaryCeroReady();
    }
    /**
     * A plain cero needs the target visible and at least 18 blocks from its observed position, and
     * is used only when a punch is not ready.
     */
    public boolean ordinaryCeroReady() { var seen=tactics.seen(this); return seen!=null&&seen.visible()&&position().distanceTo(seen.position())>=18&&!readyFor(false)&&readyFor(true); }
    /**
     * Shared gates: a valid target, IDLE phase, cooldown passed, tactics willing to commit, not
     * controlled, and an observation no older than 9 ticks (pesche) or 11. A cero also needs the
     * predicted feet within 18 degrees of facing, nextCero passed, range at most 28 and a clear
     * lane. A punch needs a planned end, line of sight, and a contact yaw the mob can turn to
     * within the startup ticks.
     */
    public boolean readyFor(boolean cero) {
        LivingEntity target = getTarget(); long now = level().getGameTime(); var seen = tactics.seen(this);
        if (!valid(target) || combatAction() != Action.IDLE || now < nextAttack || !tactics.mayCommit(this) || controlled() || seen == null || !seen.visible() || now - seen.tick() > (pesche() ? 9 : 11)) return false;
        if (cero) { float goal=FishboneCombatReach.facing(position(),DuoPunchMotion.predictedFeet(seen,now,0)); return Math.abs(net.minecraft.util.Mth.wrapDegrees(goal-getYRot()))<=18f && now>=nextCero && distanceTo(target)<=28 && clearBeamLane(target,null); }
        Vec3 end=plannedPunchEnd(); if(end==null||!hasLineOfSight(target))return false;
        net.minecraft.world.phys.AABB victim=punchTarget(DuoTuning.startup(definition,enraged));
        String clip=nextLeft?"punch_left":"punch_right"; float pitch=NeutralDuoPose.aim(definition,clip,end,FishboneCombatReach.facing(end,victim.getCenter()),victim);
        float yaw=NeutralDuoPose.punchYaw(definition,clip,end,victim,pitch);
        return DuoPunchMotion.canAlign(yaw-getYRot(),DuoTuning.startup(definition,enraged),DuoTuning.meleeTurn(definition));
    }
    /**
     * Shifts the target's current box by its predicted feet minus its position, giving where it
     * should stand after untilContact ticks. Without an observation the current box is used.
     */
    private net.minecraft.world.phys.AABB punchTarget(int untilContact) {
        var seen=tactics.seen(this); var current=getTarget().getBoundingBox();
        return seen==null?current:current.move(tactics.duoPredictedFeet(this,seen,untilContact).subtract(getTarget().position()));
    }
    /**
     * Reuses the last plan for under 2 ticks if the clip is the same and neither the mob nor the
     * predicted target has moved 0.2 blocks (squared .04). Otherwise it replans. When the current
     * hand cannot reach while idle or waiting, it tries the other hand and flips nextLeft to
     * match.
     */
    private Vec3 plannedPunchEnd() {
        var seen=tactics.seen(this); if(seen==null||getTarget()==null)return null; long now=level().getGameTime();
        String clip=nextLeft?"punch_left":"punch_right"; var victim=punchTarget(DuoTuning.startup(definition,enraged)); Vec3 predicted=victim.getCenter();
        if(clip.equals(plannedClip)&&now-planTick<2&&plannedFrom!=null&&plannedFrom.distanceToSqr(position())<.04&&plannedTarget.distanceToSqr(predicted)<.04)return plannedEnd;
        planTick=now; plannedClip=clip; plannedFrom=position(); plannedTarget=predicted;
        plannedEnd=punchStep(clip,victim,DuoTuning.punchTravel(definition),true);
        if(plannedEnd==null&&(combatAction()==Action.IDLE||combatAction()==Action.WAITING)) {
            String alt=nextLeft?"punch_right":"punch_left"; Vec3 altEnd=punchStep(alt,victim,DuoTuning.punchTravel(definition),true);
            if(altEnd!=null){nextLeft=!nextLeft;plannedClip=alt;plannedEnd=altEnd;}
        }
        return plannedEnd;
    }
    public boolean movingPunchPlanAvailable() { return getTarget()!=null&&plannedPunchEnd()!=null; }
    /**
     * Aims for the clip's approach point, flattened to horizontal and capped at the budget, then
     * tries the full step, half of it, and standing still. The first grounded spot clear of blocks
     * and allies wins, provided the clip can contact from there when that is required. Example:
     * budget 2 with the point 3 blocks off tries 2, then 1, then 0 blocks.
     */
    private Vec3 punchStep(String clip, net.minecraft.world.phys.AABB victim, double budget, boolean requireContact) {
        Vec3 desired=NeutralDuoPose.approach(definition,clip,position(),victim); Vec3 delta=desired.subtract(position()).multiply(1,0,1);
        if(delta.length()>budget)delta=delta.normalize().scale(budget); float yaw=FishboneCombatReach.facing(position(),victim.getCenter());
        for(double f:new double[]{1,.5,0}){Vec3 feet=CombatGroundNavigation.groundPosition(this,position().add(delta.scale(f)));
            if(feet!=null&&CombatGroundNavigation.clearWalk(this,feet)&&CombatGroundNavigation.clearAllies(this,feet)){float p=NeutralDuoPose.aim(definition,clip,feet,yaw,victim);float contactYaw=NeutralDuoPose.punchYaw(definition,clip,feet,victim,p);if(!requireContact||NeutralDuoPose.canContact(definition,clip,feet,contactYaw,victim,this::punchLaneClear))return feet;}}
        return null;
    }
    /**
     * Turns toward the contact yaw, which is rate-limited, and then recomputes pitch from the yaw
     * actually reached, so the arm's aim matches the real facing.
     */
    private void aimPunch(net.minecraft.world.phys.AABB victim, Vec3 contactRoot) {
        float yaw=FishboneCombatReach.facing(contactRoot,victim.getCenter());
        float pitch=NeutralDuoPose.aim(definition,animationClip(),contactRoot,yaw,victim);
        float wanted=NeutralDuoPose.punchYaw(definition,animationClip(),contactRoot,victim,pitch);
        if(Boolean.getBoolean("bleachcraft.combatAudit"))CombatTactics.audit(this,"punch aim","age="+actionAge()+" victim="+victim+" root="+position()+" endpoint="+contactRoot+" wanted="+wanted+" yaw="+getYRot()+" seen="+tactics.seen(this));
        faceYaw(wanted,DuoTuning.meleeTurn(definition));
        entityData.set(AIM,NeutralDuoPose.aim(definition,animationClip(),contactRoot,getYRot(),victim));
    }
    public boolean canBeginCombined() { var seen=tactics.seen(this); return seen!=null&&seen.visible()&&combatAction()==Action.IDLE&&!controlled()&&level().getGameTime()>=nextAttack&&valid(getTarget()); }
    /**
     * Fails on any block collider between the mouth and the target centre, or on any living
     * tactical combatant, other than the given partner, that blocksFiringLane says is in the way.
     * The search box spans the lane inflated by 0.7.
     */
    public boolean clearBeamLane(LivingEntity target,@Nullable NeutralHollowEntity partner){Vec3 from=ceroOrigin(), to=target.getBoundingBox().getCenter(); if(!lineClear(from,to))return false;
        for(var e:level().getEntities(this,new net.minecraft.world.phys.AABB(from,to).inflate(.7),entity->entity instanceof TacticalCombatant&&entity.isAlive()&&entity!=partner))if(blocksFiringLane(e,from,to))return false;return true;}
    /**
     * A broad capsule test of radius .65 comes first. A neutral hollow then blocks only if the
     * lane clips one of its posed cubes, with the geometry rebuilt only when its pose, position or
     * yaw changed. Any other combatant blocks on the broad test alone.
     */
    private static boolean blocksFiringLane(Entity ally,Vec3 from,Vec3 to){
        if(!SweptContact.intersects(from,to,.65,ally.getBoundingBox()))return false;
        if(ally instanceof NeutralHollowEntity duo){var pose=duo.animationPose(0);if(duo.geometryPose!=pose||!duo.position().equals(duo.geometryPosition)||duo.geometryYaw!=duo.lockedBodyYaw()){duo.geometryPose=pose;duo.geometryPosition=duo.position();duo.geometryYaw=duo.lockedBodyYaw();duo.cachedGeometry=NeutralDuoPose.sampler(duo.definition).allGeometry(pose,duo.geometryPosition,duo.geometryYaw);}for(var cube:duo.cachedGeometry)if(SweptContact.intersects(from,to,.65,cube.bounds())&&cube.clip(from,to,.65).isPresent())return true;return false;}
        return true;
    }
    /**
     * Accepts a spot that is directly walkable and free of allies; otherwise a path must exist
     * that reaches the spot's block.
     */
    public boolean reachable(Vec3 destination){
        if(CombatGroundNavigation.clearWalk(this,destination)&&CombatGroundNavigation.clearAllies(this,destination))return true;
        var path=getNavigation().createPath(net.minecraft.core.BlockPos.containing(destination),0);return path!=null&&path.canReach();
    }
    public void positionForCast(Vec3 destination) {
        if (combatAction()==Action.IDLE||movementPolicy()==DuoActionClock.Movement.RECOVER)
            tactics.approachContact(this,destination,DuoTuning.approachSpeed(definition));
    }
    public void companionPosition(Vec3 destination){tactics.approachContact(this,destination,.8);}
    public void companionHold(){getNavigation().stop();((SmoothGroundMoveControl<?>)getMoveControl()).combatStep(position(),getYRot(),0);}
    /**
     * Always includes the current target, plus every valid player whose box touches a capsule of
     * radius+2 along the aim from the mouth for `range` blocks. The aim is the locked direction if
     * set, or else the current aim.
     */
    public Set<UUID> affectedTargets(double range, double radius) {
        Set<UUID> result = new HashSet<>(); if (getTarget() != null) result.add(getTarget().getUUID());
        Vec3 origin = ceroOrigin(); Vec3 direction = lockedDirection.lengthSqr() > .01 ? lockedDirection : aimDirection(origin);
        for (ServerPlayer player : ((ServerLevel) level()).players()) if (valid(player) && SweptContact.intersects(origin,
                origin.add(direction.scale(range)), radius + 2, player.getBoundingBox())) result.add(player.getUUID());
        return result;
    }

    /**
     * Reserves with tactics before starting: a cero reserves its lane box inflated .65, a punch
     * the target box inflated by 1. Nothing starts if the reservation fails.
     */
    public boolean beginDuoAttack(boolean cero, boolean armor, int duo) {
        if (!readyFor(cero)) return false;
        if (!tactics.reserve(this,getTarget(),cero ? new net.minecraft.world.phys.AABB(ceroOrigin(),getTarget().getBoundingBox().getCenter()).inflate(.65) : getTarget().getBoundingBox().inflate(1)))return false;
        entityData.set(DUO_SEQUENCE, duo); beginAttack(cero, armor); return true;
    }
    /**
     * Ticks until fire for a cero are the rate-scaled start and charge phases plus 2: 20+12+2 = 34
     * at rate 1, and 18+11+2 = 31 when enraged (ceil(20/1.15)=18, ceil(12/1.15)=11). A punch waits
     * its startup.
     */
    public int attackAnticipation(boolean cero) { return cero ? phaseTicks(20)+phaseTicks(12)+2 : DuoTuning.startup(definition,enraged); }
    /**
     * Tick at which this mob's contact ends. For a punch that is 3 rate-scaled ticks after
     * contact, plus one more punch length while an armored chain remains; for a firing cero, the
     * clip end. Otherwise it is estimated from the start tick, adding 12 ticks when a retreat
     * comes first.
     */
    public long contactWindowEnd() {
        if (combatAction()==Action.PUNCH) return contactTick()+(long)Math.ceil(3f/animationRate())+(armored&&localRemaining>0?DuoTuning.punchTicks(definition,enraged):0);
        if (combatAction()==Action.CERO_FIRE) return animationStartTick()+animationDurationTicks();
        return animationStartTick()+attackAnticipation(true)+DuoTuning.ceroFireTicks(definition)+(combatAction()==Action.RETREAT?12:0);
    }
    /**
     * Earliest tick the partner may treat this action's contact as due; it differs from
     * contactWindowEnd for the cero phases.
     */
    public long coordinatedContactEnd() {
        if(combatAction()==Action.PUNCH)return contactWindowEnd();
        if(combatAction()==Action.CERO_FIRE)return animationStartTick()+1;
        if(combatAction()==Action.CERO_CHARGE)return animationStartTick()+animationDurationTicks()+1;
        return animationStartTick()+(combatAction()==Action.RETREAT?12:0)+phaseTicks(20)+phaseTicks(12)+1;
    }
    /**
     * An armored chain continues only after a swing that neither missed nor was parried.
     */
    public boolean armoredContinuationPending() { return armored && combatAction()==Action.PUNCH && localRemaining>0 && outcome!=CombatMemory.Outcome.MISS && outcome!=CombatMemory.Outcome.PARRY; }
    /**
     * Starts normally and then pushes punch contact to notBefore so the two members land in order.
     */
    public boolean stageDuoAttack(boolean cero, int duo, long notBefore) {
        if (!beginDuoAttack(cero, false, duo)) return false;
        deferPunchContact(cero, notBefore); return true;
    }
    /**
     * Needs both armor cooldowns passed and a visible target seen mid-swing.
     */
    public boolean assistArmorReady() { var seen=tactics.seen(this); return level().getGameTime()>=Math.max(nextArmor,nextAssistArmor)&&seen!=null&&seen.visible()&&seen.swinging(); }
    private void consumeAssistArmor() { nextAssistArmor=level().getGameTime()+DuoTuning.cooldown(DuoTuning.assistArmorCooldown(definition),enraged); }
    /**
     * True while assisting and the target is swinging with an attack habit of at least .5.
     */
    public boolean sustainedAssistPressure(){var seen=tactics.seen(this);return coordinator().assisting(this)&&seen!=null&&seen.swinging()&&tactics.memory.attackHabit(seen.tick(),0)>=.5;}
    /**
     * Requires IDLE, assisting, armor ready, and a ready move: a plain cero (or sustained pressure
     * plus cero readiness) when pesche() holds, otherwise a punch. It then passes a random roll
     * weighted by the target's attack habit before cancelling into WAITING and requesting armor.
     */
    public boolean tryAssistBreakout() {
        if (combatAction()!=Action.IDLE||!coordinator().assisting(this)||!assistArmorReady()
                ||(pesche()?!(ordinaryCeroReady()||sustainedAssistPressure()&&readyFor(true)):!readyFor(false)))return false;
        var seen=tactics.seen(this);
        if(random.nextDouble()>=DuoTuning.assistArmorChance(tactics.memory.attackHabit(seen.tick(),0)))return false;
        CombatTactics.audit(this,"assist breakout","staged counter against observed sustained M1s");
        consumeAssistArmor(); queueBreakout("assist breakout"); requestArmored(); return true;
    }
    /**
     * When pesche() holds, the armored move adds a 12-tick retreat before the cero anticipation.
     */
    public int armoredAnticipation() { return pesche()?12+attackAnticipation(true):attackAnticipation(false); }
    /**
     * Armored counter on a shared schedule. A punch counter also needs the mob on the ground; the
     * assist cooldown is spent only once the reservation succeeds.
     */
    public boolean stageArmoredCounter(int duo,long notBefore){
        boolean cero=pesche();
        if(!assistArmorReady()||!readyFor(cero)||(!cero&&!onGround()))return false;
        if(!tactics.reserve(this,getTarget(),getTarget().getBoundingBox().inflate(1)))return false;
        consumeAssistArmor();entityData.set(DUO_SEQUENCE,duo);emergency=false;beginArmoredMove();deferPunchContact(cero,notBefore);return true;
    }
    /**
     * Only punches are delayed. Contact moves to notBefore and the clip is lengthened to keep
     * ceil(15/rate) ticks after it; example: a start at tick 100 with notBefore 110 at rate 1
     * gives a 25-tick duration.
     */
    private void deferPunchContact(boolean cero, long notBefore) {
        if (!cero) { if (notBefore > contactTick()) { entityData.set(CONTACT_DUE, notBefore);
            entityData.set(DURATION, (int)(notBefore - animationStartTick()) + (int)Math.ceil(15f / animationRate())); } }
    }

    /**
     * Resets the per-strike outcome, hit set and armor flags and bumps the token before starting
     * either move. A cero turns toward the observation by 8 or 5 degrees first and clears the
     * locked direction.
     */
    private void beginAttack(boolean cero, boolean armor) {
        armored = armor; combined=false; struck.clear(); outcome=CombatMemory.Outcome.MISS; tactics.memory.beginStrike(); sequenceToken++;
        if (cero) face(tactics.seen(this)!=null?tactics.seen(this).position():getTarget().position(),pesche()?8f:5f);
        if (cero) { lockedDirection = Vec3.ZERO; clip("cero_start", phaseTicks(20), false, castRate(), false, Action.CERO_START); }
        else beginPunch();
    }

    private float castRate() { return enraged ? 1.15f : 1f; }
    /**
     * Divides a base tick count by the cast rate and rounds up, so 20 ticks becomes 18 when
     * enraged.
     */
    private int phaseTicks(int ticks) { return (int)Math.ceil(ticks / castRate()); }

    /**
     * The plan is taken before clip() changes the phase, and the clip name is read before nextLeft
     * flips for the next swing. Contact is due after the startup. previousHand and the victim box
     * are seeded so the first sweep starts from the current hand, and travel restarts at 0.
     */
    private void beginPunch() {
        Vec3 end=plannedPunchEnd(); String name = nextLeft ? "punch_left" : "punch_right";
        float rate = DuoTuning.rate(definition, enraged); nextLeft = !nextLeft;
        clip(name, DuoTuning.punchTicks(definition, enraged), false, rate, false, Action.PUNCH);
        entityData.set(CONTACT_DUE, level().getGameTime() + DuoTuning.startup(definition,enraged));
        Vec3 contactRoot=end==null?position():end; aimPunch(punchTarget(DuoTuning.startup(definition,enraged)),contactRoot); previousHand = handPosition();
        previousVictimBox=getTarget().getBoundingBox(); stepStart=position(); attackTravelled=0; branchDeclared=false;
        stepDestination = end == null ? position() : end; punchMovement();
    }
    /**
     * Asks the move control to reach the step destination by the tick after contact, capped by
     * strike speed and blocks per tick.
     */
    private void punchMovement() {
        getNavigation().stop();
        ((SmoothGroundMoveControl<?>)getMoveControl()).timedCombatStep(stepDestination==null?position():stepDestination,getYRot(),
                DuoTuning.strikeSpeed(definition),contactTick()+1,DuoTuning.strikeBlocksPerTick(definition));
    }

    /**
     * A combined cero uses fixed timings at rate 1, unscaled by enrage, and marks itself emergency
     * and armored with no punch chain.
     */
    public void beginCombined(int sequence) {
        entityData.set(DUO_SEQUENCE, sequence); emergency=true; armored=true; combined=true; localRemaining=0; sequenceToken++; outcome=CombatMemory.Outcome.MISS; struck.clear();
        stationary(); lockedDirection = Vec3.ZERO; clip("cero_start", 20, false, 1f, false, Action.CERO_START);
    }

    /**
     * Runs at most once. It plays the interact clip as ENRAGE for 56 ticks, holds attacks for that
     * long, and sets the enraged flag that later scales damage, rates and cooldowns.
     */
    public void beginEnrage() {
        if (enraged || !isAlive()) return; cancelAction("partner death"); pressure.clear(); enraged = true;
        nextAttack = Math.max(nextAttack, level().getGameTime() + 56); stationary();
        clip("interact", 56, false, 1f, false, Action.ENRAGE); CombatTactics.audit(this,"enrage","25% damage, 15% attack speed");
    }

    /**
     * Ignored while enraging, armored, already pending, hard-controlled, or when the attacker is
     * invalid. Only when the pressure tracker reports its threshold does the attacker become the
     * target and a breakout get queued.
     */
    public void onConfirmedMeleeHit(ServerPlayer attacker, long identity, int comboLength, float damage) {
        if (!isAlive() || combatAction()==Action.ENRAGE || armored || pendingPressure || !valid(attacker)||hardControlled()) return;
        if (!pressure.hit(attacker.getUUID(), identity, comboLength, level().getGameTime(),
                getHealth()+getAbsorptionAmount(), damage, () -> random.nextInt(3))) return;
        CombatTactics.audit(this,"pressure breakout","confirmed M1 threshold; health="+getHealth()+" cooldown remaining="+Math.max(0,nextArmor-level().getGameTime()));
        provoke(attacker); queueBreakout("pressure breakout");
    }

    /**
     * Cancels the current action, keeping the shared reservation if the coordinator says so, and
     * enters WAITING on a looping idle clip. The 2-tick hyper armor here is refreshed every tick
     * by customServerAiStep for as long as protectedNow holds.
     */
    private void queueBreakout(String reason) {
        boolean retained=coordinator().interruptedActor(this); cancelAction(reason,retained); pendingPressure = true; pressureRequested = level().getGameTime(); pressure.clear(); CombatControlService.clearHitReaction(this);
        clip("idle", 0, true, 1f, false, Action.WAITING); stationary();
        CombatArmorService.grantHyperArmor(this, 2, "neutral_duo_breakout");
    }
    /**
     * Protected while armored outside RECOVERY, or during the first 120 ticks of WAITING.
     */
    private boolean protectedNow() { return armored && combatAction() != Action.RECOVERY
            || combatAction() == Action.WAITING && level().getGameTime() - pressureRequested <= 120; }
    @Override public boolean rejectsCombatControl() { return false; }
    @Override public boolean rejectsCombatKnockback() { return protectedNow();}
    /**
     * While protected, hitstun and stagger are refused unless they come from a parry. Any other
     * control, or a parry, cancels the action and is then accepted.
     */
    @Override public boolean rejectControl(CombatControlRequest request) {
        if (!protectedNow()) return false;
        if (!request.getSource().equals("combat_parried")&&(request.getType()==CombatControlType.HITSTUN||request.getType()==CombatControlType.STAGGER)) return true;
        coordinator().interrupted(this); cancelAction("hard control/parry"); pendingPressure = false; return false;
    }
    @Override public void knockback(double strength,double x,double z,DamageSource source,float damage,boolean effect){if(!protectedNow())super.knockback(strength,x,z,source,damage,effect);}

    /**
     * Gated on the armor cooldown and on the coordinator not already finishing a breakout. When
     * pesche() is false it also needs ground and a punch plan. The breakout coordinator must
     * accept it over the affected targets: 28 blocks and .65 radius when pesche() holds, 8 and 2
     * otherwise.
     */
    private void requestArmored() {
        long now = level().getGameTime();
        if (now < nextArmor || coordinator().finishingBreakout(this)) return;
        if(!pesche()&&(!onGround()||plannedPunchEnd()==null))return;
        if(!BreakoutCoordinator.in((ServerLevel)level()).request(this,affectedTargets(pesche()?28:8,pesche()?.65:2)))return;
        emergency=true;beginArmoredMove();
        if(tactics.reserveBreakout(this,getTarget(),getTarget().getBoundingBox().inflate(1)))coordinator().started(this,pesche());
    }

    /**
     * Starts the 90-tick armor cooldown (enrage-scaled) and stops. When pesche() holds, it turns
     * fully toward the target and backs up to 4 blocks on a reversed 12-tick walk clip, which
     * tickAction turns into a cero. Otherwise it punches with one follow-up allowed.
     */
    private void beginArmoredMove() {
        pendingPressure = false; pressure.clear(); armored = true; combined=false; outcome=CombatMemory.Outcome.MISS; struck.clear(); sequenceToken++; CombatControlService.clearHitReaction(this); nextArmor = level().getGameTime() + DuoTuning.cooldown(90, enraged);
        stationary();
        if (pesche()) {
            face(tactics.seen(this)!=null?tactics.seen(this).position():getTarget().position(),180);
            stepStart=position(); stepDestination=safeStep(Vec3.directionFromRotation(0, lockedBodyYaw()).scale(-1), 4.0); clip("walk",12,false,1f,true,Action.RETREAT);
        } else { localRemaining=1; face(getTarget().position(),180); beginPunch(); }
    }

    /**
     * The vanilla melee hook only starts a reserved punch; damage comes later from swept contact.
     */
    @Override public boolean doHurtTarget(ServerLevel server, Entity entity) {
        if (!(entity instanceof LivingEntity target) || target != getTarget() || !readyFor(false)) return false;
        if(!tactics.reserve(this,target,target.getBoundingBox().inflate(1)))return false;
        beginAttack(false,false);coordinator().started(this,false);return true;
    }

    @Override protected void customServerAiStep(ServerLevel server) {
        super.customServerAiStep(server); if (!isAlive()) return;
        // Once in water the mob stays in escape mode, with water pathable, until it is out and on
        // ground; leaving that mode stops the current path.
        if(isInWater())escapingWater=true;
        if(escapingWater&&!isInWater()&&CombatGroundNavigation.groundPosition(this,position())!=null){escapingWater=false;getNavigation().stop();}
        setPathfindingMalus(PathType.WATER,escapingWater?0f:-1f);
        // The aggressor stays targeted while valid, still angry and within 48 blocks (2304
        // squared). Otherwise the encounter is dropped and tactics and pressure reset.
        LivingEntity target = behavior.aggressor()!=null&&server.getEntity(behavior.aggressor()) instanceof LivingEntity living?living:null;
        if (valid(target)&&angerTicks()>0&&!(distanceToSqr(target)>2304)) setTarget(target);
        else if (aggressorId() != null) { coordinator().leave(this); cancelAction("encounter invalid"); behavior.calm(); setTarget(null); tactics.reset(this); pressure.clear(); pendingPressure = false; }
        setAggressive(getTarget()!=null);

        if (getTarget() != null) {
            // Tactics update first, because its decision flag gates the random breakouts below,
            // and then the coordinator ticks.
            boolean decision=tactics.update(this,getTarget()); coordinator().tick(this);
            // Control that is not covered by protection cancels any action. Hard control always
            // drops the shared reservation, softer control lets the coordinator decide, and the
            // next attack is delayed at least 6 ticks.
            if (hardControlled()||(controlled()&&!protectedNow())) {
                if (inCombatAction()){boolean retained=hardControlled()?false:coordinator().interruptedActor(this);if(hardControlled())coordinator().interrupted(this);cancelAction("controlled",retained);nextAttack=Math.max(nextAttack,server.getGameTime()+6);} stationary();
            } else if (combatAction() == Action.WAITING) {
                // WAITING gives up after 120 ticks and returns to IDLE, keeping pendingPressure
                // only while armor is still cooling down. Until then it pursues and keeps retrying
                // the armor request.
                if (server.getGameTime() - pressureRequested > 120) { pendingPressure = server.getGameTime() < nextArmor; BreakoutCoordinator.in(server).release(this); clip("idle", 0, true, 1f, false, Action.IDLE); CombatArmorService.clearIfSource(this, "neutral_duo_breakout"); }
                else { tactics.pursue(this,getTarget(),DuoTuning.approachSpeed(definition),true); requestArmored(); }
            } else if (inCombatAction()) tickAction(server);
            else if (combatAction() == Action.IDLE) {
                // A pending breakout whose cooldown has ended re-enters WAITING; otherwise the mob
                // acts only when the coordinator is neither assembling nor holding positions.
                if (pendingPressure && server.getGameTime() >= nextArmor) { clip("idle", 0, true, 1f, false, Action.WAITING); pressureRequested=server.getGameTime(); requestArmored(); }
                else if(!coordinator().assembling(this)&&!coordinator().positionWaiting(this)) {
                boolean assisting=coordinator().assisting(this), ranged=coordinator().phase(this)==NeutralDuoCoordinator.Phase.RANGED||
                        !coordinator().cooperating(this)&&distanceTo(getTarget())>9; var positioning=tactics.positionObservation(this);
                // Distant means at least 18 blocks from the positioning observation. It moves to a
                // firing spot when ranged and not assisting, or when assisting with pesche() true,
                // no punch ready and the cero off cooldown; otherwise it pursues.
                boolean distant=positioning!=null&&position().distanceTo(positioning.position())>=18;
                if(distant&&(ranged&&!assisting||assisting&&pesche()&&!readyFor(false)&&server.getGameTime()>=nextCero)) rangedPosition(); else tactics.pursue(this,getTarget(),DuoTuning.approachSpeed(definition),false);
                boolean punchReady=readyFor(false), cero=!punchReady&&(ranged||assisting)&&ordinaryCeroReady(), ready=punchReady||cero; var seen=tactics.seen(this);
                // An assisting mob may roll for an armored breakout against a target it sees
                // pressing its partner.
                if(assisting&&!coordinator().sharedBreakout(this)&&decision&&assistArmorReady()&&(pesche()?(cero||sustainedAssistPressure()&&readyFor(true)):punchReady)
                        &&random.nextDouble()<DuoTuning.assistArmorChance(tactics.memory.attackHabit(seen.tick(),0))){
                    CombatTactics.audit(this,"assist breakout","observed M1 pressure on partner");consumeAssistArmor();queueBreakout("assist breakout");requestArmored();
                } else if(ready&&!coordinator().waitTurn(this)&&tactics.reserve(this,getTarget(),cero?new net.minecraft.world.phys.AABB(ceroOrigin(),getTarget().getBoundingBox().getCenter()).inflate(.65):getTarget().getBoundingBox().inflate(1))){
                    // After a successful reservation, a non-assisting mob facing a swinging target
                    // has a 15% chance to switch to a breakout instead of attacking; a solo punch
                    // otherwise gets a 50% chance of one chained follow-up.
                    if(!assisting&&decision&&seen!=null&&seen.swinging()&&(pesche()?!punchReady:true)&&server.getGameTime()>=nextArmor&&random.nextFloat()<.15f){coordinator().interrupted(this);cancelAction("tactical breakout");pendingPressure=true;pressureRequested=server.getGameTime();clip("idle",0,true,1f,false,Action.WAITING);requestArmored();}
                    else{beginAttack(cero,false);coordinator().started(this,cero);if(!coordinator().cooperating(this)&&!cero)localRemaining=random.nextBoolean()?1:0;}
                }
            }}
        }
        if(getTarget()==null&&combatAction()==Action.IDLE){if(!controlled()&&!hardControlled())coordinator().idle(this);else stationary();}
        if (combatAction() == Action.INTERACT || combatAction() == Action.ENRAGE) {
            stationary(); if (actionAge() >= animationDurationTicks() || combatAction()==Action.INTERACT&&(controlled()||!validInteraction())) { clip("idle", 0, true, 1f, false, Action.IDLE); interactionPlayer=null; }
        }
        // The 2-tick armor is renewed each tick while protected and removed as soon as protection
        // ends.
        if (protectedNow()) CombatArmorService.grantHyperArmor(this,2,"neutral_duo_breakout");
        else CombatArmorService.clearIfSource(this,"neutral_duo_breakout");
        if (combatAction()==Action.PUNCH||combatAction()==Action.CERO_START||combatAction()==Action.CERO_CHARGE||combatAction()==Action.CERO_FIRE)
            ((SmoothGroundMoveControl<?>)getMoveControl()).actionFacing(getYRot());
    }

    /**
     * Clients shift their current yaw and gait samples into previous ones for interpolation, with
     * both set on the first tick. The server adds .4 gait per block moved, capped at one block a
     * tick, so .25 blocks adds .1. The blend moves .2 a tick toward 1 while moving faster than
     * .008 and not bracing or stopped. Yaw syncs as settled when unchanged since the last tick.
     * Idle and waiting switch between run, walk and idle clips on a blend of .1.
     */
    @Override public void tick() {
        super.tick(); if (level().isClientSide()) {
            if(!clientYawInitialized){previousYaw=currentYaw=lockedBodyYaw();previousGait=currentGait=entityData.get(GAIT);previousGaitBlend=currentGaitBlend=entityData.get(GAIT_BLEND);clientYawInitialized=true;}
            else{previousYaw=currentYaw;currentYaw=lockedBodyYaw();previousGait=currentGait;currentGait=entityData.get(GAIT);previousGaitBlend=currentGaitBlend;currentGaitBlend=entityData.get(GAIT_BLEND);}
            yBodyRot=currentYaw;return;}
        if(!(level() instanceof ServerLevel server)||!isAlive())return;
        double moved=position().subtract(new Vec3(xOld,yOld,zOld)).horizontalDistance();
        boolean moving=moved>.008;entityData.set(GAIT,entityData.get(GAIT)+(float)(Math.min(moved,1)*.4));
        boolean visibleGait=movementPolicy()!=DuoActionClock.Movement.BRACE&&movementPolicy()!=DuoActionClock.Movement.STOP;
        entityData.set(GAIT_BLEND,Mth.approach(entityData.get(GAIT_BLEND),moving&&visibleGait?1f:0f,.2f));
        float bodyYaw=getYRot(); syncYaw(bodyYaw,bodyYaw==lastTickYaw); lastTickYaw=bodyYaw;
        yBodyRot=yHeadRot=getYRot(); entityData.set(COMBINED, combined); entityData.set(ARMORED, armored);
        if (lockedDirection.lengthSqr() > .01) entityData.set(DIRECTION,
                new Vector3f((float)lockedDirection.x,(float)lockedDirection.y,(float)lockedDirection.z));
        resolveMovingContact(server);
        if (combatAction()==Action.IDLE||combatAction()==Action.WAITING) {
            String need=entityData.get(GAIT_BLEND)>.1?(getTarget()!=null?"run":"walk"):"idle";
            if(!animationClip().equals(need))clip(need,0,true,1f,false,combatAction());
        }
    }

    /**
     * Sweeps from the previous hand to the current one, shifting the start by the victim's own
     * motion so a moving target is swept relative to itself. Hits may land from the contact tick
     * until .65 s of clip time plus one tick's worth. Each hit needs an untouched victim, the
     * breakout coordinator's consent, line of sight and no block between hand and victim. Once
     * past .65 s, the outcome is reported to the coordinator exactly once.
     */
    private void resolveMovingContact(ServerLevel server) {
        if (combatAction()!=Action.PUNCH) return; Vec3 hand=handPosition(); long now=server.getGameTime();
        net.minecraft.world.phys.AABB victimBox=valid(getTarget())?getTarget().getBoundingBox():null;
        Vec3 sweepStart=previousHand==null?hand:victimBox==null?previousHand:DuoPunchMotion.relativeSweepStart(previousHand,previousVictimBox,victimBox);
        if (now>=contactTick()&&animationSeconds(0)<=.65+animationRate()/20.0&&valid(getTarget())) { LivingEntity victim=getTarget();
            if(Boolean.getBoolean("bleachcraft.combatAudit"))CombatTactics.audit(this,"punch sweep","age="+actionAge()+" seconds="+animationSeconds(0)+" hand="+hand+" previous="+previousHand+" yaw="+getYRot()+" root="+position()+" travelled="+attackTravelled+" intersect="+SweptContact.intersects(sweepStart,hand,NeutralDuoPose.contactRadius(definition),victim.getBoundingBox()));
            if (!struck.contains(victim.getUUID()) && SweptContact.intersects(sweepStart,hand,NeutralDuoPose.contactRadius(definition),victim.getBoundingBox()) && BreakoutCoordinator.in(server).safeContact(victim,now) && (!armored||BreakoutCoordinator.in(server).canContact(this,victim))&&hasLineOfSight(victim)&&lineClear(hand,SweptContact.closest(hand,victim.getBoundingBox()))) { struck.add(victim.getUUID()); resolveContact(server, victim, DuoTuning.punch(definition)); }
        }
        previousHand=hand;previousVictimBox=victimBox;
        if (combatAction()==Action.PUNCH&&!branchDeclared&&animationSeconds(0)>.65){branchDeclared=true;if(Boolean.getBoolean("bleachcraft.combatAudit"))CombatTactics.audit(this,"punch window",outcome+" hand="+hand+" root="+position()+" destination="+stepDestination+" travelled="+attackTravelled+" victim="+(getTarget()==null?"none":getTarget().getBoundingBox())+" aim="+entityData.get(AIM));coordinator().contactFinished(this,outcome);}
    }

    /**
     * Holds and faces when the target is visible 18 to 26 blocks away with a clear lane. Otherwise
     * it searches rings of 20, 24 and 18 blocks at angles up to 180 degrees off the current
     * bearing. A spot is kept only if grounded, with a clear mouth-to-torso line, reachable and
     * unblocked by allies, and costs distance plus .015 per degree: 5 blocks at 60 degrees costs
     * 5.9. The search reruns when the target moves 1.5 blocks or every 40 ticks when idle.
     */
    private void rangedPosition() {
        var seen=tactics.positionObservation(this); if(seen==null){tactics.pursue(this,getTarget(),DuoTuning.approachSpeed(definition),false);return;}
        double range=position().distanceTo(seen.position()); long now=level().getGameTime();
        if(firingPosition!=null&&position().distanceToSqr(firingPosition)<1)face(seen.position(),pesche()?8:5);
        if(now<nextCero){tactics.pursue(this,getTarget(),DuoTuning.approachSpeed(definition),false);return;}
        if(seen.visible()&&range>=18&&range<=26&&clearBeamLane(getTarget(),null)){companionHold();face(seen.position(),pesche()?8:5);return;}
        if(firingTarget==null||firingTarget.distanceToSqr(seen.position())>2.25||now>=nextFiringSearch&&(firingPosition==null||getNavigation().isDone())){
            firingPosition=null;firingTarget=seen.position();nextFiringSearch=now+40;Vec3 radial=position().subtract(seen.position()).multiply(1,0,1).normalize();if(radial.lengthSqr()<.01)radial=new Vec3(0,0,-1);
            double best=Double.POSITIVE_INFINITY;
            for(double r:new double[]{20,24,18})for(int angle:new int[]{0,30,-30,60,-60,90,-90,120,-120,180}){Vec3 requested=seen.position().add(radial.yRot((float)Math.toRadians(angle)).scale(r));Vec3 feet=CombatGroundNavigation.groundPosition(this,requested);if(feet==null)continue;float yaw=FishboneCombatReach.facing(feet,seen.position());Vec3 mouth=NeutralDuoPose.sampler(definition).worldPoint(NeutralDuoPose.sampler(definition).sample("idle",0),"anchor_cero",feet,yaw);Vec3 torso=seen.position().add(0,getTarget().getBbHeight()*.5,0);
                if(!lineClear(mouth,torso))continue;if(!reachable(feet))continue;boolean blocked=false;for(var e:level().getEntities(this,new net.minecraft.world.phys.AABB(mouth,torso).inflate(.7),entity->entity instanceof TacticalCombatant&&entity.isAlive()))if(blocksFiringLane(e,mouth,torso)){blocked=true;break;}if(blocked)continue;
                double cost=position().distanceTo(feet)+Math.abs(angle)*.015;if(cost<best){best=cost;firingPosition=feet;}}
            if(firingPosition==null)CombatTactics.audit(this,"path","no clear reachable firing position; using melee approach");
        }
        if(firingPosition!=null)tactics.approachContact(this,firingPosition,DuoTuning.approachSpeed(definition));else tactics.pursue(this,getTarget(),DuoTuning.approachSpeed(definition),false);
    }
    /**
     * An emergency breakout re-requests its claim every tick. A punch replans its step and aim
     * until 2 ticks before contact, with only the remaining travel budget. At the clip end it
     * chains when allowed, steps down to RECOVERY if armored, or finishes.
     */
    private void tickAction(ServerLevel server) {
        long age = actionAge(); Action phase = combatAction();
        if(emergency&&!combined)BreakoutCoordinator.in(server).request(this,affectedTargets(pesche()?28:8,pesche()?.65:2));
        if (phase == Action.PUNCH) {
            if(level().getGameTime()<contactTick()-2&&valid(getTarget())){
                var victim=punchTarget((int)(contactTick()-level().getGameTime()));var replan=punchStep(animationClip(),victim,Math.max(0,DuoTuning.punchTravel(definition)-attackTravelled),false);if(replan!=null)stepDestination=replan;
                aimPunch(victim,stepDestination==null?position():stepDestination);
            }
            if(movementPolicy()==DuoActionClock.Movement.STRIKE)punchMovement();else recoveryMovement();
            if (age >= animationDurationTicks()) {
                // A chained punch needs a follow-up left, a swing that neither missed nor was
                // parried, the target still in reach, and its contact falling no earlier than the
                // coordinator's next allowed contact on the target.
                if (localRemaining > 0 && outcome != CombatMemory.Outcome.MISS && outcome != CombatMemory.Outcome.PARRY
                        && withinPunch() && server.getGameTime() + DuoTuning.startup(definition,enraged) >= BreakoutCoordinator.in(server).nextContactTick(getTarget())) {
                    localRemaining--; struck.clear(); outcome = CombatMemory.Outcome.MISS; beginPunch(); return;
                }
                if (armored) { localRemaining=0;coordinator().contactFinished(this,outcome); armored=false;clip("idle",24,false,1f,false,Action.RECOVERY); }
                else finishAction();
            }
        } else if (phase == Action.RETREAT) {
            // A smoothstep ease along the retreat, where t=(age+1)/12: age 2 gives t=.25 and ease
            // .15625, and age 5 gives .5 and .5. After 12 ticks the cero starts.
            double t = Math.clamp((age+1) / 12.0, 0, 1); double ease = t * t * (3 - 2 * t);
            if(stepDestination!=null)commandStep(stepStart.lerp(stepDestination,ease),1.5);
            if (age >= 12) { lockedDirection = Vec3.ZERO; clip("cero_start", phaseTicks(20), false, castRate(), false, Action.CERO_START); }
        } else if (phase == Action.CERO_START || phase == Action.CERO_CHARGE) {
            if(movementPolicy()==DuoActionClock.Movement.POSITION)tactics.approachContact(this,firingPosition==null?position():firingPosition,DuoTuning.approachSpeed(definition)*.4);else stationary();
            // The aim point is re-predicted for the fire tick through the start and most of the
            // charge; for the last 8 charge ticks only the yaw follows the locked direction.
            if (phase == Action.CERO_START || age < animationDurationTicks() - 8) {
                int untilFire=(int)Math.max(0,animationDurationTicks()-age)+(phase==Action.CERO_START?(combined?24:phaseTicks(12)):0);
                lockedPoint = ceroAimPoint(untilFire);
                face(lockedPoint, pesche()?12:10); lockedDirection = lockedPoint.subtract(ceroOrigin()).normalize();
            } else if (lockedDirection.horizontalDistanceSqr() > .0001) faceYaw(FishboneCombatReach.facing(Vec3.ZERO,lockedDirection),pesche()?12:10);
            if (age % 3 == 0) { Vec3 origin=ceroOrigin(); server.sendParticles(ParticleTypes.END_ROD,origin.x,origin.y,origin.z,2,.15,.15,.15,0); }
            if (age >= animationDurationTicks()) {
                // Start leads to charge, and charge to fire, which emits the beam and sets the
                // cero cooldown; the cooldown differs for an assisting solo cero.
                if (phase == Action.CERO_START) clip("cero_charge", combined ? 24 : phaseTicks(12), true, combined ? 1f : castRate(), false, Action.CERO_CHARGE);
                else { clip("cero_fire", combined ? 40 : DuoTuning.ceroFireTicks(definition),false,combined?1f:castRate(),false,Action.CERO_FIRE); emitBeam(server); nextCero=server.getGameTime()+DuoTuning.cooldown(DuoTuning.ceroCooldown(definition,!combined&&coordinator().assisting(this)),enraged); }
            }
        } else if (phase == Action.CERO_FIRE) {
            // Steers while firing, then discards the beams and recovers, reporting the outcome to
            // the coordinator.
            stationary(); if (age < animationDurationTicks()) { steerBeam(); return; }
            discardBeams(); armored=false; clip("cero_recover", combined?30:phaseTicks(16),false,combined?1f:castRate(),false,Action.RECOVERY);
            coordinator().contactFinished(this,outcome);
        } else if (phase == Action.RECOVERY) { recoveryMovement(); if (age >= animationDurationTicks()) finishAction(); }
    }

    private void recoveryMovement() {
        if(getTarget()!=null&&!coordinator().positionWaiting(this))tactics.pursue(this,getTarget(),DuoTuning.approachSpeed(definition),true);
    }
    private void commandStep(Vec3 destination,double speed){getNavigation().stop();((SmoothGroundMoveControl<?>)getMoveControl()).combatStep(destination,getYRot(),speed);}
    /**
     * On the server during a strike or retreat, a horizontal step whose landing is missing, more
     * than a block lower, or blocked keeps only its vertical part. Strike steps are also scaled to
     * the remaining travel: .3 left against a .5 request scales it by .6.
     */
    @Override public void move(MoverType type, Vec3 requested) {
        boolean strike=!level().isClientSide()&&combatAction()==Action.PUNCH&&movementPolicy()==DuoActionClock.Movement.STRIKE;
        Vec3 before=position();
        boolean retreat=!level().isClientSide()&&combatAction()==Action.RETREAT;
        if((strike||retreat)&&requested.horizontalDistanceSqr()>1e-5){Vec3 ground=CombatGroundNavigation.groundPosition(this,position().add(requested));if(ground==null||position().y-ground.y>1||!CombatGroundNavigation.clearWalk(this,ground)||!CombatGroundNavigation.clearAllies(this,ground))requested=new Vec3(0,requested.y,0);}
        if(strike){double remaining=Math.max(0,DuoTuning.punchTravel(definition)-attackTravelled);double horizontal=requested.horizontalDistance();if(horizontal>remaining&&horizontal>0)requested=new Vec3(requested.x*remaining/horizontal,requested.y,requested.z*remaining/horizontal);}
        super.move(type, requested); if(strike)attackTravelled+=position().subtract(before).horizontalDistance();
    }
    private boolean withinPunch() { return valid(getTarget()) && NeutralDuoPose.canContact(definition, position(), lockedBodyYaw(), getTarget().getBoundingBox(), this::punchLaneClear); }
    private Vec3 handPosition() {
        return NeutralDuoPose.sampler(definition).worldPoint(animationPose(0),NeutralDuoPose.hand(definition,animationClip().endsWith("left")),position(),lockedBodyYaw());
    }
    public Vec3 ceroOrigin() {
        return NeutralDuoPose.sampler(definition).worldPoint(animationPose(0),"anchor_cero",position(),lockedBodyYaw());
    }
    /**
     * Falls back from a predicted point, to the last locked point, to the target's centre, to one
     * block ahead of the body.
     */
    private Vec3 ceroAimPoint(int untilFire) {
        var seen=tactics.seen(this);
        return seen!=null&&seen.visible()&&getTarget()!=null?DuoCeroAim.target(seen,level().getGameTime(),untilFire,getTarget().getBbHeight())
                :lockedPoint!=null?lockedPoint:getTarget()!=null?getTarget().getBoundingBox().getCenter()
                :ceroOrigin().add(Vec3.directionFromRotation(0,lockedBodyYaw()));
    }
    private Vec3 aimDirection(Vec3 origin) { return ceroAimPoint(0).subtract(origin).normalize(); }

    /**
     * Skips when no beam exists or when a combined cero runs on the member whose pesche() is
     * false, since the other member steers. It aims from the midpoint of both mouths and turns the
     * body, then steers again from the moved mouths because turning changes them. The partner is
     * turned and given the same direction, and the feeders are re-pointed at the merge point.
     */
    private void steerBeam() {
        if((combined&&!pesche())||beams.isEmpty()) return; NeutralHollowEntity partner=combined?coordinator().partner(this):null; Vec3 source=ceroOrigin();
        if(partner!=null)source=source.add(partner.ceroOrigin()).scale(.5);var seen=tactics.seen(this);
        if(seen!=null&&seen.visible())lockedPoint=ceroAimPoint(1); Vec3 previous=lockedDirection;
        Vec3 proposed=DuoCeroAim.steer(previous,initialBeamDirection,lockedPoint==null?previous:lockedPoint.subtract(source),
                DuoTuning.ceroTurn(definition,combined),25,6);
        faceYaw(FishboneCombatReach.facing(Vec3.ZERO,proposed),pesche()?12:10);
        if(partner!=null)partner.faceYaw(getYRot(),10); source=ceroOrigin();
        if(partner!=null)source=source.add(partner.ceroOrigin()).scale(.5);
        lockedDirection=DuoCeroAim.steer(previous,initialBeamDirection,lockedPoint==null?previous:lockedPoint.subtract(source),
                DuoTuning.ceroTurn(definition,combined),25,6); Vec3 origin=source; if(partner!=null) {
            partner.lockedDirection=lockedDirection; if(lockedPoint!=null)beamMergeDistance=DuoCeroAim.mergeDistance(source,lockedPoint); origin=source.add(lockedDirection.scale(beamMergeDistance));
            if(beams.size()>=3)for(int i=0;i<2;i++)beams.get(i).updateNpcFeeder(i==0?ceroOrigin():partner.ceroOrigin(),origin);
        }
        beams.getLast().updateNpcBeam(origin,lockedDirection);
    }
    /**
     * A combined cero spawns two non-damaging feeder beams from both mouths to a merge point, then
     * the damaging beam from that point; only the member with pesche() true spawns. The main beam
     * is live only while its token matches, the mob is firing and not hard-controlled, and it hits
     * only players that pass the contact throttle and both coordinators.
     */
    private void emitBeam(ServerLevel server) {
        NeutralHollowEntity partner = combined ? coordinator().partner(this) : null;
        if(combined&&!pesche())return;
        Vec3 origin = ceroOrigin(); float damage=combined?16:DuoTuning.cero(definition); float erosion=combined?1.25f:.65f; int duration=combined?32:28;
        Vec3 direction = lockedDirection.lengthSqr() > .01 ? lockedDirection : aimDirection(origin);
        if (partner != null) origin = origin.add(partner.ceroOrigin()).scale(.5);
        if(lockedPoint!=null)direction=lockedPoint.subtract(origin).normalize();
        if(partner!=null){beamMergeDistance=lockedPoint==null?3:DuoCeroAim.mergeDistance(origin,lockedPoint);Vec3 merge=origin.add(direction.scale(beamMergeDistance));for(Vec3 source:new Vec3[]{ceroOrigin(),partner.ceroOrigin()}){var feeder=CeroEntity.spawnStyledExplicit(server,this,source,merge.subtract(source).normalize(),0,0,.3f,.3f,(float)source.distanceTo(merge),0,animationDurationTicks(),0,0xcb73ff,1,.3f,true);if(feeder!=null){feeder.npcCombat(new CeroEntity.NpcCombatAdapter(){public boolean active(){return isAlive()&&combatAction()==Action.CERO_FIRE;}public boolean eligible(LivingEntity victim){return false;}public void contact(ServerLevel level,LivingEntity victim){}});beams.add(feeder);}}origin=merge;}
        initialBeamDirection=direction;lockedDirection=direction;
        long token = sequenceToken;
        var beam = CeroEntity.spawnStyledExplicit(server,this,origin,direction,0,0,.45f,erosion,duration,0,animationDurationTicks(),0,pesche()?0xb881ff:0xf1d35c,1,.6f,true);
        DuoBeamContacts contacts = new DuoBeamContacts(14);
        if (beam != null) {
            beam.setBeamDamageOncePerTarget(false).npcCombat(new CeroEntity.NpcCombatAdapter() {
                @Override public boolean active() { return isAlive() && sequenceToken == token && combatAction()==Action.CERO_FIRE && !hardControlled(); }
                @Override public boolean eligible(LivingEntity victim) {
                    BreakoutCoordinator coordinator = BreakoutCoordinator.in(server); long now=server.getGameTime();
                    return valid(victim)&&victim instanceof net.minecraft.world.entity.player.Player&&contacts.ready(victim.getUUID(),now)
                            &&coordinator.safeContact(victim,now)&&coordinator().beamContactAllowed(NeutralHollowEntity.this,victim,now)
                            &&(!armored||coordinator.canContact(NeutralHollowEntity.this,victim));
                }
                @Override public void contact(ServerLevel level, LivingEntity victim) {
                    if (contacts.take(victim.getUUID(), level.getGameTime())) { resolveContact(level,victim,damage);
                        if(lastResolvedContact==level.getGameTime())ceroSound(BleachSounds.CERO_SHORT.get(),victim.getBoundingBox().getCenter(),1.2f,1.3f); }
                }
            }); beams.add(beam);
        }
    }

    /**
     * Ignores victims the breakout coordinator marks unsafe or, when armored, not granted. Enrage
     * multiplies damage by 1.25. The parry check comes after the hurt call, which can report a
     * defense through onAttackDefended. Real health loss records a HIT unless already BLOCK,
     * applies hitstun unless the victim was guarding, logs the contact, and knocks back unless
     * armor blocks it.
     */
    private void resolveContact(ServerLevel server, LivingEntity victim, float damage) {
        BreakoutCoordinator coordinator=BreakoutCoordinator.in(server); if(!coordinator.safeContact(victim,server.getGameTime()))return;
        if(armored&&!coordinator.canContact(this,victim))return; boolean guarded=WeaponGuardService.isGuarding(victim); float before=victim.getHealth()+victim.getAbsorptionAmount();
        boolean hit = victim.hurtServer(server,damageSources().mobAttack(this),damage*(enraged?1.25f:1f));
        if(outcome==CombatMemory.Outcome.PARRY)return;
        if (hit && before>victim.getHealth()+victim.getAbsorptionAmount()) {
            if(outcome!=CombatMemory.Outcome.BLOCK)outcome=CombatMemory.Outcome.HIT;
            if(!guarded)CombatControlService.apply(this,victim,CombatControlRequest.hitstun(6).lockMovement(true).lockAbilities(true).evasiveAllowed(true).source("neutral_duo_contact").build());
            lastResolvedContact=server.getGameTime();coordinator.recordContact(victim,lastResolvedContact);tactics.memory.contact(outcome,lastResolvedContact);coordinator().contactResolved(this);
            if(!CombatArmorService.blocksKnockback(victim,this))victim.knockback(.45,getX()-victim.getX(),getZ()-victim.getZ(),damageSources().mobAttack(this),damage,true);
        }
        CombatTactics.audit(this,"contact",outcome+" victim="+victim.getUUID());
    }

    /**
     * A parry cancels this mob and, in a combined cero, the partner too, each with a 4-tick parry
     * hitstun and a 4-tick attack hold.
     */
    @Override public void onAttackDefended(boolean parried) {
        outcome=parried?CombatMemory.Outcome.PARRY:CombatMemory.Outcome.BLOCK; tactics.defended(this,parried);
        if(parried){boolean both=combined;var partner=both?coordinator().partner(this):null;coordinator().interrupted(this);cancelAction("parried");nextAttack=level().getGameTime()+4;CombatControlService.apply(this,this,CombatControlRequest.hitstun(4).source("combat_parried").build());
            if(partner!=null){partner.cancelAction("combined parried");partner.nextAttack=level().getGameTime()+4;CombatControlService.apply(this,partner,CombatControlRequest.hitstun(4).source("combat_parried").build());}}
    }
    @Override public void yieldToBreakout() {coordinator().interrupted(this);cancelAction("yield to breakout");nextAttack=Math.max(nextAttack,level().getGameTime()+12);}
    @Override public void yieldToBreakout(UUID breaker) {coordinator().preempted(this,breaker);cancelAction("yield to breakout");nextAttack=Math.max(nextAttack,level().getGameTime()+12);}

    /**
     * Cancels and holds attacks at least 16 ticks.
     */
    public void cancelDuoAction(String reason){cancelAction(reason);nextAttack=Math.max(nextAttack,level().getGameTime()+16);}
    private void discardBeams() { beams.forEach(Entity::discard); beams.clear(); initialBeamDirection=Vec3.ZERO; }
    private void cancelAction(String reason){cancelAction(reason,false);}
    private void ceroSound(net.minecraft.sounds.SoundEvent sound,Vec3 at,float volume,float pitch){if(level() instanceof ServerLevel server)server.playSound(null,at.x,at.y,at.z,sound,net.minecraft.sounds.SoundSource.HOSTILE,volume,pitch);}
    private float ceroPitch(){return combined?.8f:pesche()?1.08f:.86f;}
    /**
     * Stops the charge sound for players within 96 blocks (9216 squared), but leaves it playing if
     * a partner in a solo cero is still charging.
     */
    private void stopCeroCharge(){if(!(level() instanceof ServerLevel server))return;var partner=coordinator().partner(this);if(!combined&&partner!=null&&partner!=this&&(partner.combatAction()==Action.CERO_START||partner.combatAction()==Action.CERO_CHARGE))return;
        var stop=new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(BleachSounds.CERO_TRIGGER.getId(),net.minecraft.sounds.SoundSource.HOSTILE);for(ServerPlayer player:server.players())if(player.distanceToSqr(this)<=9216)player.connection.send(stop);}
    /**
     * Clears all per-action state. The shared reservation and tactics are released unless asked to
     * keep them, and the clip returns to idle unless dying.
     */
    private void cancelAction(String reason,boolean preserveSharedReservation) {
        if(!level().isClientSide()&&(combatAction()==Action.CERO_START||combatAction()==Action.CERO_CHARGE))stopCeroCharge();
        firingTarget=null;firingPosition=null;nextFiringSearch=0;plannedTarget=null;plannedFrom=null;plannedEnd=null;planTick=Long.MIN_VALUE;
        discardBeams(); lockedPoint=null; lockedDirection=Vec3.ZERO; pendingPressure=false; emergency=false; combined=false; armored=false; localRemaining=0;
        sequenceToken++; previousHand=null;previousVictimBox=null; struck.clear(); interactionPlayer=null; CombatArmorService.clearIfSource(this,"neutral_duo_breakout"); entityData.set(COMBINED,false); entityData.set(ARMORED,false);
        if (!level().isClientSide()){if(!preserveSharedReservation){BreakoutCoordinator.in((ServerLevel)level()).release(this);tactics.finish(this,0);}if(!isDeadOrDying())clip("idle",0,true,1f,false,Action.IDLE);}
    }
    /**
     * The coordinator decides whether the outcome is shared; if not, tactics and breakout claims
     * are released here. The clip then follows current gait.
     */
    private void finishAction() {
        var result=outcome;discardBeams();armored=false;boolean shared=coordinator().finished(this,result);emergency=false;combined=false;
        if(!shared){tactics.finish(this,0);BreakoutCoordinator.in((ServerLevel)level()).release(this);}clip(entityData.get(GAIT_BLEND)>.1?(getTarget()!=null?"run":"walk"):"idle",0,true,1,false,Action.IDLE);nextAttack=Math.max(nextAttack,level().getGameTime());
    }
    /**
     * Probes every .25 blocks up to the distance and stops at the first probe that is ungrounded,
     * drops more than a block, or is blocked, returning the last good spot; 4 blocks means up to
     * 16 probes.
     */
    private Vec3 safeStep(Vec3 direction, double distance) {
        Vec3 selected = position();
        for (double d = .25; d <= distance + .001; d += .25) {
            Vec3 candidate = CombatGroundNavigation.groundPosition(this, position().add(direction.scale(d)));
            if (candidate == null || position().y-candidate.y>1||!CombatGroundNavigation.clearWalk(this, candidate) || !CombatGroundNavigation.clearAllies(this, candidate)) break;
            selected = candidate;
        }
        return selected;
    }
    private void moveStep(Vec3 desired) {
        Vec3 ground = CombatGroundNavigation.groundPosition(this, desired);
        if (ground != null && position().y-ground.y<=1&&CombatGroundNavigation.clearWalk(this, ground) && CombatGroundNavigation.clearAllies(this, ground)) move(MoverType.SELF, ground.subtract(position()));
    }
    /**
     * Tests block colliders only and ignores fluids; the line is clear only when nothing is hit.
     */
    private boolean lineClear(Vec3 from,Vec3 to){return level().clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).getType()==net.minecraft.world.phys.HitResult.Type.MISS;}
    public boolean punchLaneClear(Vec3 from,Vec3 to){return lineClear(from,to);}
    /**
     * The interacting player must be online, alive, not spectating and within 8 blocks.
     */
    private boolean validInteraction(){var player=interactionPlayer==null?null:((ServerLevel)level()).getPlayerByUUID(interactionPlayer);return player!=null&&player.isAlive()&&!player.isSpectator()&&distanceToSqr(player)<=64;}

    /**
     * Name tags and spawn eggs in either hand go to the default handling. Interaction is refused
     * when dead, angry, acting or controlled. A main-hand use starts a 56-tick INTERACT clip
     * facing the player.
     */
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack item=player.getItemInHand(hand),offhand=player.getItemInHand(InteractionHand.OFF_HAND);
        if(item.is(Items.NAME_TAG)||item.getItem() instanceof SpawnEggItem||(hand==InteractionHand.MAIN_HAND&&(offhand.is(Items.NAME_TAG)||offhand.getItem() instanceof SpawnEggItem)))
            return super.mobInteract(player,hand);
        if(isDeadOrDying()||angerTicks()>0||inCombatAction()||controlled())return super.mobInteract(player,hand);
        if(combatAction()==Action.INTERACT)return InteractionResult.SUCCESS;
        if(hand!=InteractionHand.MAIN_HAND)return super.mobInteract(player,hand);
        if(!level().isClientSide()){interactionPlayer=player.getUUID();stationary();face(player.position(),180);clip("interact",56,false,1,false,Action.INTERACT);}
        return InteractionResult.SUCCESS;
    }
    /**
     * Death is handled once: the partner is told, everything is cancelled and calmed, and the
     * 64-tick death clip plays.
     */
    @Override public void die(DamageSource source) {
        super.die(source);if(!level().isClientSide()&&dead)setAggressive(false);
        if(!level().isClientSide()&&dead&&!duoDeathProcessed){duoDeathProcessed=true;coordinator().died(this,source);cancelAction("death");pendingPressure=false;pressure.clear();behavior.calm();setTarget(null);clip("death",64,false,1,false,Action.DEAD);stationary();}
    }
    public boolean defeatedDuoPartner(){return defeatedDuoPartner;}
    public void markDuoPartnerDefeated(){defeatedDuoPartner=true;}
    /**
     * Returns the partner-defeated flag and clears it, so a victory is consumed once.
     */
    public boolean consumeDuoVictory(){boolean ready=defeatedDuoPartner;defeatedDuoPartner=false;return ready;}
    @Override public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) { if(!level().isClientSide()&&tactics!=null){coordinator().leave(this);cancelAction("removed");pressure.clear();pendingPressure=false;}super.remove(reason);}
    /**
     * Counts death ticks and, after 64, broadcasts the event and removes the entity.
     */
    @Override protected void tickDeath(){this.deathTime++;if(this.deathTime>=64&&!this.level().isClientSide()&&!this.isRemoved()){this.level().broadcastEntityEvent(this,(byte)60);this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);}}
    @Override protected boolean shouldDropLoot(ServerLevel level) { return false; }
    @Override public boolean shouldDropExperience() { return false; }

    /**
     * Anger is saved as an absolute end tick, so the remaining time survives the reload.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output); if (aggressorId()!=null) output.putString("NeutralHollowAggressor", aggressorId().toString());
        output.putLong("NeutralHollowAngerUntil", level().getGameTime()+angerTicks());
        output.putFloat("NeutralHollowYaw",getYRot());
        output.putInt("NeutralHollowDeathTicks", isDeadOrDying() ? deathTime : 0);
        output.putBoolean("NeutralDuoEnraged", enraged); output.putBoolean("NeutralDuoPartnerDefeated",defeatedDuoPartner);
    }

    /**
     * Restores anger clamped to 0..600 ticks, cancels any action, and resets stats, with health
     * capped at 500. A dead mob resumes its death clip by backdating START by the saved death
     * ticks.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input); UUID aggressor=null; try { String id=input.getStringOr("NeutralHollowAggressor",""); if(!id.isEmpty())aggressor=UUID.fromString(id);}catch(IllegalArgumentException ignored){}
        behavior.restore(aggressor,Math.clamp(input.getLongOr("NeutralHollowAngerUntil",0)-level().getGameTime(),0,600),level().getGameTime()); cancelAction("reload"); pendingPressure=false; pressure.clear(); setTarget(null);
        enraged=input.getBooleanOr("NeutralDuoEnraged",false); defeatedDuoPartner=input.getBooleanOr("NeutralDuoPartnerDefeated",false); duoDeathProcessed=isDeadOrDying();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(definition.movementSpeed()); getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(DuoTuning.punch(definition)); setHealth(Math.min(getHealth(),500f));
        serverBodyYaw=lastTickYaw=input.getFloatOr("NeutralHollowYaw",getYRot());entityData.set(YAW,serverBodyYaw);
        if(isDeadOrDying()){behavior.calm();deathTime=Math.clamp(input.getIntOr("NeutralHollowDeathTicks",deathTime),0,64);clip("death",64,false,1,false,Action.DEAD);entityData.set(START,level().getGameTime()-deathTime);}
        setPersistenceRequired();
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        c.add(new NeutralHollowAnimationController());
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    public static AttributeSupplier.Builder createAttributes(NeutralHollowDefinition definition) {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH,definition.maxHealth())
                .add(Attributes.ATTACK_DAMAGE,definition.attackDamage()).add(Attributes.MOVEMENT_SPEED,definition.movementSpeed())
                .add(Attributes.FOLLOW_RANGE,48).add(Attributes.STEP_HEIGHT,definition.stepHeight()).add(Attributes.ARMOR,0).add(Attributes.KNOCKBACK_RESISTANCE,0);
    }
    private static final float YAW_SYNC_EPSILON = .5f;
}
