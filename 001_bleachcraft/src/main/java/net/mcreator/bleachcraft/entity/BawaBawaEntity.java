/*
 * Runs a multipart boss mob that can also be an owner-ridden flying mount; a synced animation clip
 * is sampled into nine world hitbox regions that drive the part entities, the rider's seat and
 * every contact test. On the server, tick() keeps anger and the target up to date, then advances
 * at most one of burrow, ground breakout or combat flight, plus the window of any running attack,
 * while HeadbuttGoal asks an attack selector for moves when nothing is running. Enough melee
 * pressure from confirmed player hits starts an armored breakout, either a ground head slam or an
 * aerial slam driven by the combat-flight phase machine. When ridden, rider packets store an input
 * snapshot that travel() turns into ground steering or swept flight; the seat path is
 * collision-checked, and an obstructed seat stores the mount. Clients read the synced clip, start
 * tick, delay, rate, yaw, pitch and bank and interpolate them.
 */
package net.mcreator.bleachcraft.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.BawaCombat;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.BossControlPolicy;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.lockon.LockOnServerState;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.combat.terrain.ImpactCommit;
import net.mcreator.bleachcraft.entity.bawa.BawaAnimationState;
import net.mcreator.bleachcraft.entity.bawa.BawaAttackSelector;
import net.mcreator.bleachcraft.entity.bawa.BawaBossBar;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaBurrow;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatFlight;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatReach;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatTuning;
import net.mcreator.bleachcraft.entity.bawa.BawaDive;
import net.mcreator.bleachcraft.entity.bawa.BawaEngagement;
import net.mcreator.bleachcraft.entity.bawa.BawaFlightControl;
import net.mcreator.bleachcraft.entity.bawa.BawaGroundBreakout;
import net.mcreator.bleachcraft.entity.bawa.BawaGroundFooting;
import net.mcreator.bleachcraft.entity.bawa.BawaHeadbuttMotion;
import net.mcreator.bleachcraft.entity.bawa.BawaLungeMotion;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.BawaReposition;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightChunkLoader;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountRelations;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.entity.hollow.combat.BreakoutCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class BawaBawaEntity extends PathfinderMob
    implements GeoEntity, TacticalCombatant, CombatActionImmunity, CombatControlProtection,
    BossControlPolicy {
    /**
     * Number of pose regions and part entities. updateParts reads regions.get(i) for every part
     * index, so the sampled pose must yield at least this many boxes. Region 0 is used as the head
     * throughout (hitboxes(...).getFirst()); tickBodyMove treats regions 0 to 1 as the lunge front
     * and regions 1 to 8 as the sweeping body.
     */
    public static final int REGION_COUNT = 9;
    public static final float CORE_SIZE = 12.375F;
    /**
     * Degrees per tick that body yaw may move toward its goal in tickHeadTurn, ridden ground
     * steering and arrival turning; the constructor also passes it to the smooth ground move
     * control.
     */
    private static final float TURN_SPEED = 6.0F;
    /**
     * Synced clip name. With CLIP_START (game tick the clip began), POSE_DELAY, CLIP_RATE and
     * POSE_PAUSED it lets client and server compute the same clip time in animationSeconds without
     * sending that time every tick; setClip rewrites all of them together.
     */
    private static final EntityDataAccessor<String> CLIP =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> CLIP_START =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.LONG);
    /**
     * Yaw frozen while an action clip (attack, death or spawn) plays. poseYaw returns it instead
     * of live body yaw so the pose cannot turn mid-action, and lockPose copies it onto every
     * rotation field.
     */
    private static final EntityDataAccessor<Float> LOCKED_YAW =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Body yaw the server publishes every tick; clients feed it to their yaw interpolator instead
     * of using vanilla rotation directly.
     */
    private static final EntityDataAccessor<Float> BODY_YAW =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Counter bumped on every clip start, including restarts of the same attack clip and
     * reverse-slither flips, so a new attack instance differs from the old one; the dive impact
     * commit is keyed on it.
     */
    private static final EntityDataAccessor<Integer> SEQUENCE =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.INT);
    /**
     * Owner player UUID as text, empty when unbound. It is read through uuid(), which turns empty
     * or malformed text into null; isTamedMount needs both this and OWNER_CHARACTER to parse.
     */
    private static final EntityDataAccessor<String> OWNER_PLAYER =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_CHARACTER =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.STRING);
    /**
     * True while flying as a ridden mount. setMountFlying writes it along with gravity and precise
     * positioning; loading always clears it.
     */
    private static final EntityDataAccessor<Boolean> FLYING =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True while the mount travels toward its owner's seat destination; targeting, attacks and
     * breakouts back off while it is set.
     */
    private static final EntityDataAccessor<Boolean> ARRIVING =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Body pitch and roll shared by mount flight, combat flight and the ground headbutt goal.
     * Clients interpolate them; the server reads them directly in posePitch and poseBank.
     */
    private static final EntityDataAccessor<Float> PITCH =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BANK =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Random token replaced whenever a passenger is added or removed. acceptRiderInput drops
     * packets carrying any other value, so input sent for an earlier ride is ignored.
     */
    private static final EntityDataAccessor<Long> CONTROL_SESSION =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.LONG);
    /**
     * Tick at which the current rider mounted; ridingAnimationSeconds counts from it.
     */
    private static final EntityDataAccessor<Long> RIDER_START =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.LONG);
    /**
     * Ticks subtracted from clip time. pausePose adds up to one tick per game tick when movement
     * was blocked, which holds the pose still while the game clock keeps running.
     */
    private static final EntityDataAccessor<Float> POSE_DELAY =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Playback speed for clip time. Every clip change resets it to 1; the breakout lift sets 1.5
     * for its takeoff clip.
     */
    private static final EntityDataAccessor<Float> CLIP_RATE =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * While slither plays, true makes samplePose run the clip backwards for reverse crawling.
     */
    private static final EntityDataAccessor<Boolean> REVERSE_SLITHER =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * When true, animationSeconds stops adding the partial tick, so clients do not draw a pose
     * ahead of a server that is holding the clip.
     */
    private static final EntityDataAccessor<Boolean> POSE_PAUSED =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Encoded pose captured when a clip starts, empty when there is nothing to blend from.
     * samplePose blends from it into the new clip over the first 0.15 seconds.
     */
    private static final EntityDataAccessor<String> ENTRY_POSE =
        SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.STRING);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Synced combat-flight flag. travel discards all movement while it is set because
     * tickCombatFlight moves the body itself, and tickHeadTurn stops steering yaw.
     */
    private static final EntityDataAccessor<Boolean> COMBAT_FLYING =
            SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced breakout flag. GROUND_BREAKOUT and COMBAT_PHASE carry enum ordinals so clients can
     * read the phases without the server-side state objects.
     */
    private static final EntityDataAccessor<Boolean> BREAKOUT =
            SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> GROUND_BREAKOUT =
            SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COMBAT_PHASE =
            SynchedEntityData.defineId(BawaBawaEntity.class, EntityDataSerializers.INT);
    /**
     * Armor source tag, so clearIfSource removes only the hyper armor the breakout granted.
     */
    private static final String BREAKOUT_ARMOR = "bawa_breakout";

    /**
     * Tracks melee hits from players; when its threshold is crossed, onConfirmedMeleeHit starts a
     * breakout.
     */
    private final MeleePressure pressure =
            new MeleePressure(BawaCombatTuning.BREAKOUT_PRESSURE);
    /**
     * Tick of the last breakout request. A waiting aerial breakout aborts after 240 ticks and
     * falls back to the ground after 32 ticks of failed launch plans.
     */
    private long breakoutRequested;
    /**
     * Earliest tick for the next aerial launch attempt while a breakout waits; attempts are spaced
     * 8 ticks apart.
     */
    private long nextBreakoutPlan;
    private final CombatTactics tactics =
            new CombatTactics(CombatMemory.Style.BAWA);
    private final BawaCombatFlight combatFlight = new BawaCombatFlight();
    private final BawaGroundBreakout groundBreakout = new BawaGroundBreakout();
    /**
     * Alternates the breakout kind between ground and aerial; see onConfirmedMeleeHit.
     */
    private boolean preferGroundBreakout;
    /**
     * Tick before which no new combat attack may start. The end of an attack, a parry, an
     * interrupt and a cancel each push it forward by their recovery time.
     */
    private long nextCombatAttack;
    /**
     * Tick before which a combat flight may not start. Each attempt sets it 40 ticks ahead; a
     * launch or an ended flight sets it 200 ahead.
     */
    private long nextCombatFlight;
    /**
     * Marks the current attack as the aerial dive. Damage is multiplied by 1.6, recovery is 30
     * ticks, and the swept contact uses the target's own box instead of the widened hit volume.
     */
    private boolean diveStrike;
    /**
     * Head box from the previous attack tick. Contact is tested along the swept path between two
     * ticks rather than at two separate snapshots, so a fast head cannot pass through a target
     * unseen.
     */
    private BawaBox previousCombatHead;
    /**
     * Recoil route for the current ground headbutt. setClip clears it, so startGroundHeadbutt
     * assigns it after calling setClip.
     */
    private @Nullable BawaHeadbuttMotion groundHeadbuttMotion;
    /**
     * Ground point where a combat flight or breakout began. Lift and takeoff heights are measured
     * from it, LAND returns to it, and its Y sets the support plane for clearance checks.
     */
    private Vec3 combatSafeGround;
    /**
     * Count of consecutive ground headbutts. From the second one recovery grows to 30 ticks and
     * the count restarts.
     */
    private int groundChain;
    private final BawaBawaBehavior behavior = new BawaBawaBehavior();
    /**
     * Client-side smoothing of the synced yaw, pitch and bank; tick advances each one and sample
     * reads it at a partial tick.
     */
    private final BawaYawInterpolation clientYaw = new BawaYawInterpolation();
    private final BawaYawInterpolation clientPitch = new BawaYawInterpolation();
    private final BawaYawInterpolation clientBank = new BawaYawInterpolation();
    private final BawaFlightControl flightControl = new BawaFlightControl();
    /**
     * One part entity per pose region; part i follows region i of hitboxes.
     */
    private final BawaBawaPartEntity[] parts = new BawaBawaPartEntity[REGION_COUNT];
    /**
     * Ticks of slither left. It is set to 4 whenever horizontal speed is noticeable and counts
     * down otherwise, so brief stops do not flicker between slither and idle.
     */
    private int movingTicks;
    /**
     * Cached world regions and the inputs they were built from. hitboxes rebuilds only when an
     * input differs; setting cachedRegions to null forces a rebuild.
     */
    private List<BawaBox> cachedRegions;
    private Vec3 cachedOrigin;
    private String cachedClip;
    private double cachedSeconds;
    private float cachedYaw;
    private float cachedPitch;
    private float cachedBank;
    /**
     * False until the first batch of synced values arrives on a client copy; that batch snaps the
     * interpolators instead of easing from defaults.
     */
    private boolean receivedBodyYaw;
    /**
     * Head centre at the start of a strike; the mounted strike traces its line of sight from here
     * to the victim.
     */
    private @Nullable Vec3 strikeOrigin;
    /**
     * Mount record identity and generation set by bindMount and written to saves.
     */
    private @Nullable UUID boundMountId;
    private long mountGeneration;
    /**
     * Latest accepted rider input. currentRiderInput treats it as idle once it is more than 5
     * ticks old.
     */
    private BawaFlightControl.@Nullable Input riderInput;
    private long lastInputTick;
    /**
     * Highest accepted input sequence. -1 lets a fresh session start at 0; any sequence not above
     * it is rejected as old or repeated.
     */
    private int lastInputSequence = -1;
    /**
     * Arrival state: where the rider's seat should end up, the orientation to turn toward, and
     * whether the 9-block-per-tick intercept speed applies instead of 6.
     */
    private @Nullable Vec3 arrivalSeatDestination;
    private BawaPose.@Nullable Orientation arrivalOrientation;
    private boolean arrivalIntercepting;
    /**
     * Mounted headbutt state: the chosen victim (or null), whether the mounted attack clip runs,
     * and whether its single strike tick has been used.
     */
    private @Nullable UUID mountedStrikeTarget;
    private boolean mountedAttack;
    private boolean mountedStrikeConsumed;
    /**
     * Set before the passenger leaves so the dismount lookup still knows the mount was flying;
     * cleared when the lookup reads it.
     */
    private boolean dismountingFromFlight;
    /**
     * Game tick for which posePauseAdded is counted; pausePose restarts the count when the tick
     * changes.
     */
    private long posePauseTick = Long.MIN_VALUE;
    /**
     * Regions at the start of a breakout lift, handed to the clearance check while in LIFT.
     */
    private List<BawaBox> combatLiftOrigin;
    /**
     * Landing root, yaw and dive plan chosen for a breakout slam; null until TELEGRAPH finds one.
     */
    private @Nullable SlamLanding combatSlamLanding;
    private float posePauseAdded;

    /**
     * A planned slam: body root on the ground, yaw to face, and the dive path that reaches it.
     */
    private record SlamLanding(Vec3 root, float yaw, BawaDive dive) {
    }

    /**
     * Last ENTRY_POSE text and its decoded pose, so decoding happens only when the text changes.
     */
    private String cachedEntryText = "";
    private BawaPose.@Nullable Pose cachedEntryPose;
    private @Nullable BawaBossBar bossBar;
    /**
     * Tick of the last damaging player hit. Starting at half of Long.MIN_VALUE keeps "now minus
     * this" from overflowing, so the 600-tick fighting window in tick stays false until a real
     * hit; Long.MIN_VALUE itself would wrap to a negative difference and read as a recent hit.
     */
    private long lastPlayerHit = Long.MIN_VALUE / 2;
    /**
     * Picks the next AI move in HeadbuttGoal; burrow state runs in BawaBurrow.
     */
    private final BawaAttackSelector selector = new BawaAttackSelector();
    private final BawaBurrow burrow = new BawaBurrow();
    /**
     * Move now playing; tickWildAttack sends CRAWL_LUNGE and BODY_SWEEP to tickBodyMove.
     */
    private BawaAttackSelector.@Nullable Move activeMove;
    private @Nullable BawaLungeMotion lungeMotion;
    /**
     * Region boxes from the previous body-move tick, giving every region a swept contact test.
     */
    private @Nullable List<BawaBox> previousCombatRegions;
    private boolean aggressorTracked;
    private boolean aggressorWasTracked;
    /**
     * True only inside criticalStagger's knockback call; both knockback overrides ignore knockback
     * at every other time.
     */
    private boolean criticalKnockback;
    /**
     * Earliest tick for another critical head stagger, 240 ticks after the last accepted one.
     */
    private long criticalReadyAt;
    /**
     * Next tick at which HeadbuttGoal may ask the selector for a move; decisions run at most every
     * 4 ticks.
     */
    private long nextMoveDecision;
    /**
     * Stall tracking. progressTick is when progress was last recorded (contact possible, body
     * close, or distance down by over 2 blocks) and progressDistance is the distance then; 0 and
     * infinity mean no record yet.
     */
    private long progressTick;
    /**
     * Repositioning after an attack: the end tick, the current ground goal, retreat or circle, and
     * the circling side (1 or -1).
     */
    private long repositionUntil;
    private double progressDistance = Double.POSITIVE_INFINITY;
    private @Nullable Vec3 repositionGoal;
    private BawaReposition.@Nullable Kind repositionKind;
    private int repositionSide = 1;

    /**
     * Builds all nine parts before the first updateParts, starts the idle clip clock on the
     * server, and marks the mob persistent with no experience reward or loot pickup.
     */
    public BawaBawaEntity(EntityType<? extends BawaBawaEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
        this.moveControl = new SmoothGroundMoveControl<>(this, TURN_SPEED, 1.5F, 40.0D, 48.0D);
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new BawaBawaPartEntity(this, i);
        }
        if (!level.isClientSide()) {
            // Reapplies the current id now that the parts exist, so the setId override gives them
            // the ids that follow the parent's.
            this.setId(this.getId());
            this.entityData.set(CLIP_START, level.getGameTime());
        }
        this.updateParts();
    }

    /**
     * Default synced values: idle clip at rate 1, no owner, grounded, not arriving, no breakout,
     * level pitch and bank.
     */
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(COMBAT_FLYING, false);
        data.define(CLIP, "idle"); data.define(CLIP_START, 0L); data.define(LOCKED_YAW, 0.0F);
        data.define(BREAKOUT, false); data.define(COMBAT_PHASE, 0);
        data.define(GROUND_BREAKOUT, 0);
        data.define(BODY_YAW, 0.0F); data.define(SEQUENCE, 0); data.define(OWNER_PLAYER, "");
        data.define(OWNER_CHARACTER, ""); data.define(FLYING, false); data.define(ARRIVING, false);
        data.define(PITCH, 0.0F); data.define(BANK, 0.0F); data.define(CONTROL_SESSION, 0L);
        data.define(RIDER_START, 0L); data.define(POSE_DELAY, 0.0F);
        data.define(CLIP_RATE, 1.0F); data.define(REVERSE_SLITHER, false);
        data.define(POSE_PAUSED, false); data.define(ENTRY_POSE, "");
    }

    /**
     * Parts take ids directly after the parent's: parent 500 gives parts 501 to 509. The null
     * checks skip parts that are not built yet.
     */
    public void setId(int id) {
        super.setId(id);
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    this.parts[i].setId(id + i + 1);
                }
            }
        }
    }

    /**
     * Keeps part boxes in step with every position change. Checking the last part waits until all
     * nine exist, since the array is filled from index 0 upward and is still null during
     * superclass construction.
     */
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (this.parts != null && this.parts[REGION_COUNT - 1] != null) {
            this.updateParts();
        }
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public BawaBawaPartEntity[] getParts() {
        return this.parts;
    }

    /**
     * The parent body is not pickable; damage through parts arrives via hurtFromPart.
     */
    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return this.isAlive();
    }

    /**
     * No step-up while mount flying; on the ground the vanilla step height is capped at 3 blocks.
     */
    public float maxUpStep() {
        return this.isMountFlying() ? 0.0F : Math.min(3.0F, super.maxUpStep());
    }

    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Only living players outside creative and spectator mode qualify, and none while the spawn
     * clip plays, while ridden or arriving, for a pair protected by mount relations, or when the
     * behaviour refuses that player.
     */
    public boolean canAttack(LivingEntity target) {
        return !this.animationClip().equals("spawn") && !this.isVehicle()
                && !this.isArriving()
                && !BawaMountRelations.protectedPair(this, target)
                && target instanceof Player player
                && validPlayer(player)
                && this.behavior.permits(player.getUUID())
                && super.canAttack(target);
    }

    protected boolean considersEntityAsAlly(Entity other) {
        return BawaMountRelations.protectedPair(this, other)
                || super.considersEntityAsAlly(other);
    }

    public boolean isClientAuthoritative() {
        return false;
    }

    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    public boolean isFlyingVehicle() {
        return this.isMountFlying();
    }

    public boolean causeFallDamage(double distance, float modifier, DamageSource source) {
        return false;
    }

    /**
     * Every target passes canAttack first and a rejected one becomes null, so callers compare
     * getTarget() afterwards to learn whether it stuck.
     */
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(target != null && !this.canAttack(target) ? null : target);
    }

    private static boolean validPlayer(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /**
     * When the vanilla eye check fails, tries a ray from a point on the head box to the target's
     * eyes, since the long body can put the head far from the root. The fallback is skipped when
     * the target is more than 96 blocks from the head (squared 9216).
     */
    public boolean hasLineOfSight(Entity target) {
        if (target == null || target.level() != this.level()) {
            return false;
        }
        if (super.hasLineOfSight(target)) {
            return true;
        }
        BawaBox head = this.hitboxes(0.0F).getFirst();
        if (head.distanceToSqr(target.position()) > 96.0D * 96.0D) {
            return false;
        }
        Vec3 eye = head.pointAt(0.5D, 0.75D, 0.5D);
        return this.level().clip(new ClipContext(eye,
                target.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public @Nullable UUID aggressorId() {
        return this.behavior.aggressor();
    }

    /**
     * Server-side provoke: records the player as aggressor, targets them and lets tactics note
     * contact. Ignored on clients, when dead, for invalid players or other levels, and while
     * ridden or arriving.
     */
    public void engageEncounter(Player player) {
        if (this.level().isClientSide() || !this.isAlive()
                || player.level() != this.level() || !validPlayer(player)
                || this.isVehicle() || this.isArriving()) {
            return;
        }
        this.behavior.provoke(player.getUUID());
        this.setTarget(player);
        this.tactics.noticeContact(this, player);
    }

    public int angerTicks() {
        return this.behavior.angerTicks();
    }

    public int animationSequence() {
        return this.entityData.get(SEQUENCE).intValue();
    }

    public boolean breakingOut() {
        return this.entityData.get(BREAKOUT).booleanValue();
    }

    /**
     * Phase decoded from the synced ordinal, so the enum constant order must match on both sides.
     */
    public BawaGroundBreakout.Phase groundBreakoutPhase() {
        return BawaGroundBreakout.Phase.values()[
                this.entityData.get(GROUND_BREAKOUT).intValue()];
    }

    /**
     * In a ground breakout, only its protected phase ignores pressure; in an aerial breakout,
     * every flight phase except RECOVERY does.
     */
    public boolean ignoresMeleePressure() {
        return this.breakingOut()
                && (this.groundBreakout.active()
                ? this.groundBreakout.protectedPhase(this.level().getGameTime())
                : this.combatFlight.phase() != BawaCombatFlight.Phase.RECOVERY);
    }

    public BawaCombatFlight.Phase combatPhase() {
        return BawaCombatFlight.Phase.values()[
                this.entityData.get(COMBAT_PHASE).intValue()];
    }

    /**
     * Clients lack the server's breakout objects, so they treat WAITING and STRIKING of the synced
     * ground phase as protected. The server asks the active breakout object about its protected
     * window at the current tick.
     */
    public boolean breakoutProtected() {
        if (this.level().isClientSide()
                && this.groundBreakoutPhase() != BawaGroundBreakout.Phase.NONE) {
            return this.breakingOut() && (this.groundBreakoutPhase()
                    == BawaGroundBreakout.Phase.WAITING
                    || this.groundBreakoutPhase()
                    == BawaGroundBreakout.Phase.STRIKING);
        }
        return this.breakingOut() && (this.groundBreakout.active()
                ? this.groundBreakout.protectedPhase(this.level().getGameTime())
                : this.combatFlight.protectedPhase(this.level().getGameTime()));
    }

    /**
     * True while fighting on foot: a target exists, the mob is not ridden, arriving or mount
     * flying, and combat flight is off or in WAITING or RECOVERY. Also false before the flight
     * object exists. It turns on the footing checks in move and safeGroundStep.
     */
    public boolean usesCombatFooting() {
        return this.combatFlight != null && this.getTarget() != null
            && !this.isVehicle() && !this.isArriving() && !this.isMountFlying()
            && (!this.combatFlight.active()
                || this.combatFlight.phase() == BawaCombatFlight.Phase.WAITING
                || this.combatFlight.phase() == BawaCombatFlight.Phase.RECOVERY);
    }

    /**
     * Outside combat footing every step passes. Otherwise the signed forward distance of the step
     * (negative when moving backwards), both heights and the target's height go to
     * BawaGroundFooting.safeBackstep.
     */
    public boolean safeGroundStep(Vec3 from, Vec3 to) {
        if (!this.usesCombatFooting() || this.getTarget() == null) {
            return true;
        }
        // Only the forward/backward component of the step is judged.
        Vec3 forward = new Vec3(-Math.sin(Math.toRadians(this.yBodyRot)),
                0.0D, Math.cos(Math.toRadians(this.yBodyRot)));
        return BawaGroundFooting.safeBackstep(
                to.subtract(from).dot(forward), from.y, to.y,
                this.getTarget().getY());
    }

    /**
     * Two ticks of hyper armor tagged with BREAKOUT_ARMOR; callers renew it each tick while
     * protection should last.
     */
    private void protectBreakout() {
        CombatArmorService.grantHyperArmor(this, 2, BREAKOUT_ARMOR);
    }

    /**
     * Asks the level's breakout coordinator for this entity's turn against its player target;
     * false without a player target. Callers request every tick and treat the answer as whether
     * they still own the breakout.
     */
    private boolean requestBreakout() {
        return this.getTarget() instanceof Player target
                && BreakoutCoordinator.in((ServerLevel) this.level())
                        .request(this, Set.of(target.getUUID()));
    }

    /**
     * Ends breakout bookkeeping on the server: frees the coordinator slot, drops pressure if the
     * breakout was shielding it, clears the flag and removes only breakout armor.
     * ignoresMeleePressure reads the flag, so it must run before the flag is cleared.
     */
    private void clearBreakout() {
        if (this.level().isClientSide()) {
            return;
        }
        if (this.breakingOut()) {
            BreakoutCoordinator.in((ServerLevel) this.level()).release(this);
        }
        if (this.ignoresMeleePressure()) {
            this.pressure.clear();
        }
        this.entityData.set(BREAKOUT, false);
        CombatArmorService.clearIfSource(this, BREAKOUT_ARMOR);
    }

    /**
     * Called for each confirmed player melee hit. Hits are ignored during breakout protection,
     * active flight outside RECOVERY, riding, arrival, or from invalid players. Pressure decides
     * whether this hit crosses its threshold, using a random pick from the tuning's choices; hard
     * crowd control or being held blocks the breakout. After that the running combat is reset and
     * a ground or aerial slam breakout begins.
     */
    public void onConfirmedMeleeHit(ServerPlayer attacker, long swingIdentity,
            int comboLength, float damage) {
        if (!this.isAlive() || this.ignoresMeleePressure()
                || (this.combatFlight.active()
                && this.combatFlight.phase()
                        != BawaCombatFlight.Phase.RECOVERY) || this.isVehicle()
                || this.isArriving()
                || !validPlayer(attacker)) {
            return;
        }
        if (!this.pressure.hit(attacker.getUUID(), swingIdentity,
                comboLength, this.level().getGameTime(),
                this.getHealth() + this.getAbsorptionAmount(), damage,
                () -> this.random.nextInt(BawaCombatTuning.BREAKOUT_PRESSURE.choices()))) {
            return;
        }
        if (CombatControlService.isHardCc(this)
                || ControlledGrabService.isHeld(this)) {
            return;
        }
        this.behavior.provoke(attacker.getUUID());
        this.setTarget(attacker);
        // During the spawn clip canAttack refuses everyone and the target stays null, yet the
        // breakout still goes ahead; tickCombatFlight waits for the spawn clip to finish before
        // launching.
        if (this.getTarget() != attacker && !this.animationClip().equals("spawn")) {
            return;
        }
        CombatControlService.clearHitReaction(this);
        if (this.tactics.controlled(this)) {
            return;
        }
        if (this.groundBreakout.active()) {
            this.cancelGroundBreakout(false);
        }
        // Drops every running attack and movement, records the current spot as safe ground, and
        // stamps both the request and the first planning tick as now.
        this.behavior.cancelAttack();
        this.previousCombatHead = null;
        this.strikeOrigin = null;
        this.groundChain = 0;
        this.tactics.update(this, attacker);
        this.tactics.finish(this, 0);
        this.pressure.clear();
        this.getNavigation().stop();
        this.setSpeed(0.0F);
        this.setDeltaMovement(Vec3.ZERO);
        this.combatSafeGround = this.position();
        this.breakoutRequested = this.level().getGameTime();
        this.nextBreakoutPlan = this.breakoutRequested;
        // A leftover attack clip would keep the pose locked through the breakout.
        if (BawaAnimationState.isAttack(this.animationClip())) {
            this.setClip("idle");
        }
        // Alternates between the ground slam and the aerial slam; the ground
        // slam is only chosen when the head can already reach the attacker.
        BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5D,
                this.position(), this.poseOrientation(0.0F)).getFirst();
        boolean ground = this.preferGroundBreakout
                && BawaCombatReach.canContact(head, this.yBodyRot,
                        attacker.getBoundingBox())
                && this.clearContact(head, attacker);
        // Flips the preference each time. Starting false gives an aerial breakout and sets it
        // true; the next one is ground if the head reaches, which sets it false again; a ground
        // attempt that fails the reach test stays aerial and keeps preferring ground.
        this.preferGroundBreakout = !ground;
        if (ground && this.combatFlight.active()) {
            this.cancelCombatFlight(false);
        }
        this.entityData.set(BREAKOUT, true);
        // Phase ordinals are written at once so clients see the breakout this tick.
        if (ground) {
            this.groundBreakout.request(this.breakoutRequested);
            this.entityData.set(GROUND_BREAKOUT,
                    this.groundBreakout.phase().ordinal());
        } else {
            this.combatFlight.requestBreakout(this.breakoutRequested);
            this.entityData.set(COMBAT_PHASE,
                    BawaCombatFlight.Phase.WAITING.ordinal());
        }
        this.protectBreakout();
        // The coordinator's answer is not used here; the tick handlers request again and cancel if
        // the slot is not theirs.
        this.requestBreakout();
        CombatTactics.audit(this, "breakout", ground
                ? "M1 pressure triggered armored head slam"
                : "M1 pressure triggered aerial slam");
    }

    /**
     * While breaking out, hitstun and stagger are refused for as long as breakoutProtected holds,
     * unless they come from a parry. Any other control type, or a parry, is accepted and cancels
     * the breakout: a ground breakout with recovery, an aerial one by landing.
     */
    public boolean rejectControl(CombatControlRequest request) {
        if (!this.breakingOut()) {
            return false;
        }
        CombatControlType type = request.getType();
        if (!request.getSource().equals("combat_parried")
                && (type == CombatControlType.HITSTUN
                        || type == CombatControlType.STAGGER)) {
            return this.breakoutProtected();
        }
        if (this.groundBreakout.active()) {
            this.cancelGroundBreakout(true);
        } else {
            this.abortCombatDive();
        }
        return false;
    }

    public String animationClip() { return this.entityData.get(CLIP); }
    public float animationRate() { return this.entityData.get(CLIP_RATE).floatValue(); }
    public boolean backwardSlither() {
        return this.animationClip().equals("slither") && this.entityData.get(REVERSE_SLITHER).booleanValue();
    }
    /**
     * Clip time in seconds: ticks since CLIP_START minus POSE_DELAY plus the partial tick unless
     * paused, times rate, divided by 20. E.g. start 1000, now 1010, delay 2, partial 0.5, rate 1
     * gives 8.5 ticks, 0.425 s. Negative ticks clamp to 0, and non-looping clips stop at their
     * duration.
     */
    public double animationSeconds(float partialTick) {
        double ticks = Math.max(0.0F, this.level().getGameTime() - this.entityData.get(CLIP_START)
            - this.entityData.get(POSE_DELAY).floatValue()
            + (this.entityData.get(POSE_PAUSED).booleanValue() ? 0.0F : partialTick));
        double seconds = ticks * this.animationRate() / 20.0D;
        return BawaPose.INSTANCE.looping(this.animationClip()) ? seconds
            : Math.min(BawaPose.INSTANCE.durationSeconds(this.animationClip()), seconds);
    }
    public BawaPose.Pose animationPose(float partialTick) {
        return samplePose(this.animationClip(), this.animationSeconds(partialTick));
    }

    /**
     * Reverse slither samples duration minus the wrapped time: duration 2.0 and 2.5 s give 1.5 s.
     * For the first 0.15 s of the current clip the result is blended from the entry pose with
     * weight seconds / 0.15, so 0.03 s gives 20% of the new pose. The negated comparison also
     * sends NaN into the blend branch.
     */
    public BawaPose.Pose samplePose(String clip, double seconds) {
        double sampleSeconds = clip.equals(this.animationClip()) && this.backwardSlither()
                ? BawaPose.INSTANCE.durationSeconds(clip)
                        - (seconds % BawaPose.INSTANCE.durationSeconds(clip))
                : seconds;
        BawaPose.Pose target = BawaPose.INSTANCE.sample(clip, sampleSeconds);
        if (clip.equals(this.animationClip())
                && !(seconds >= 0.15D)) {
            BawaPose.Pose from = this.entryPose();
            return from == null ? target : BawaPose.INSTANCE.blend(from, target,
                    Math.clamp(seconds / 0.15D, 0.0D, 1.0D));
        }
        return target;
    }

    /**
     * Decodes ENTRY_POSE only when its text differs from the cached text; empty text means no
     * entry pose.
     */
    private BawaPose.@Nullable Pose entryPose() {
        String encoded = this.entityData.get(ENTRY_POSE);
        if (!encoded.equals(this.cachedEntryText)) {
            this.cachedEntryText = encoded;
            this.cachedEntryPose = encoded.isEmpty()
                    ? null : BawaPose.INSTANCE.decodePose(encoded);
        }
        return this.cachedEntryPose;
    }

    /**
     * While the entry blend runs, the seat comes from the blended pose so the rider follows the
     * body as drawn; otherwise the clip is sampled directly.
     */
    private BawaPose.Attachment attachmentAt(String clip, double seconds,
            Vec3 origin, BawaPose.Orientation orientation) {
        if (clip.equals(this.animationClip())
                && !(seconds >= 0.15D)
                && !this.entityData.get(ENTRY_POSE).isEmpty()) {
            return BawaPose.INSTANCE.ridingAnchor(
                    this.samplePose(clip, seconds), origin, orientation);
        }
        return BawaPose.INSTANCE.ridingAnchor(clip, seconds, origin, orientation);
    }

    public BawaPose.Attachment ridingAttachment(float partialTick) {
        return this.attachmentAt(this.animationClip(),
                this.animationSeconds(partialTick), this.poseOrigin(partialTick),
                this.poseOrientation(partialTick));
    }

    /**
     * Action clips use the locked yaw on both sides; otherwise the server uses body yaw and the
     * client its interpolated copy.
     */
    public float poseYaw(float partialTick) {
        if (this.actionClip()) return this.entityData.get(LOCKED_YAW);
        if (!this.level().isClientSide()) return this.yBodyRot;
        return this.clientYaw.sample(partialTick);
    }

    public float posePitch(float partialTick) {
        return this.level().isClientSide() ? this.clientPitch.sample(partialTick)
            : this.entityData.get(PITCH).floatValue();
    }

    public float poseBank(float partialTick) {
        return this.level().isClientSide() ? this.clientBank.sample(partialTick)
            : this.entityData.get(BANK).floatValue();
    }

    public BawaPose.Orientation poseOrientation(float partialTick) {
        return new BawaPose.Orientation(this.poseYaw(partialTick),
            this.posePitch(partialTick), this.poseBank(partialTick));
    }

    /**
     * Clients interpolate between the previous and current position at the partial tick; the
     * server uses the exact position.
     */
    private Vec3 poseOrigin(float partialTick) {
        return this.level().isClientSide()
            ? new Vec3(Mth.lerp(partialTick, this.xo, this.getX()),
                Mth.lerp(partialTick, this.yo, this.getY()),
                Mth.lerp(partialTick, this.zo, this.getZ()))
            : this.position();
    }

    public Vec3 seatWorldPosition(float partialTick) {
        return this.ridingAttachment(partialTick).position();
    }

    /**
     * Feet position that puts the player's vehicle attachment point on the seat.
     */
    public Vec3 ownerRidingFeet(Player player, float partialTick) {
        return this.seatWorldPosition(partialTick)
            .subtract(player.getVehicleAttachmentPoint(this));
    }

    public @Nullable UUID mountOwnerPlayerId() {
        return uuid(this.entityData.get(OWNER_PLAYER));
    }

    public @Nullable UUID mountOwnerCharacterId() {
        return uuid(this.entityData.get(OWNER_CHARACTER));
    }

    public @Nullable UUID mountId() { return this.boundMountId; }
    public long mountGeneration() { return this.mountGeneration; }

    public boolean isTamedMount() {
        return this.mountOwnerPlayerId() != null && this.mountOwnerCharacterId() != null;
    }

    public boolean isMountFlying() { return this.entityData.get(FLYING).booleanValue(); }
    public boolean isArriving() { return this.entityData.get(ARRIVING).booleanValue(); }
    public long riderControlSession() { return this.entityData.get(CONTROL_SESSION).longValue(); }

    /**
     * The rider should brace while flying, arriving, in an action or transition clip, or
     * slithering.
     */
    public boolean riderBraced() {
        return this.isMountFlying() || this.isArriving() || this.actionClip()
            || BawaAnimationState.isTransition(this.animationClip())
            || this.animationClip().equals("slither");
    }

    /**
     * Seconds since the rider mounted; 0 when no control session is set.
     */
    public double ridingAnimationSeconds(float partialTick) {
        return this.riderControlSession() == 0L ? 0.0D
            : Math.max(0.0F, this.level().getGameTime() - this.entityData.get(RIDER_START)
                + partialTick) / 20.0D;
    }

    /**
     * A freshly created client copy snaps all three interpolators to the spawn packet values, then
     * waits for the first data batch to snap them again.
     */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        this.clientYaw.reset(this.entityData.get(BODY_YAW));
        this.clientPitch.reset(this.entityData.get(PITCH));
        this.clientBank.reset(this.entityData.get(BANK));
        this.receivedBodyYaw = false;
    }

    /**
     * The region cache is keyed on clip, time and orientation but not the entry pose, so a new
     * entry pose clears it. The interpolator null check covers calls during construction. In
     * action clips, a clip or locked-yaw change snaps yaw to the locked value; otherwise yaw eases
     * toward the new body yaw.
     */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key.equals(ENTRY_POSE)) {
            this.cachedRegions = null;
        }
        if (!this.level().isClientSide() || this.clientYaw == null) return;
        if (this.actionClip() && (key.equals(CLIP) || key.equals(LOCKED_YAW))) {
            this.clientYaw.reset(this.entityData.get(LOCKED_YAW));
        } else if (key.equals(BODY_YAW) || key.equals(CLIP)) {
            this.clientYaw.accept(this.entityData.get(BODY_YAW));
        }
        if (key.equals(PITCH)) this.clientPitch.accept(this.entityData.get(PITCH));
        if (key.equals(BANK)) this.clientBank.accept(this.entityData.get(BANK));
    }

    /**
     * The first synced batch after spawn snaps yaw, pitch and bank instead of easing from
     * defaults.
     */
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
        super.onSyncedDataUpdated(values);
        if (this.level().isClientSide() && !this.receivedBodyYaw) {
            this.clientYaw.reset(this.actionClip()
                ? this.entityData.get(LOCKED_YAW) : this.entityData.get(BODY_YAW));
            this.clientPitch.reset(this.entityData.get(PITCH));
            this.clientBank.reset(this.entityData.get(BANK));
            this.receivedBodyYaw = true;
        }
    }

    /**
     * Replaces vanilla head turning. Action clips hold the locked yaw and clients copy
     * interpolated yaw. Ridden, arriving or combat-flying bodies keep movement and head yaw equal
     * to body yaw. Otherwise body yaw approaches movement yaw while navigating or steering, or
     * when resting faces the tactics' last seen target position, at TURN_SPEED degrees per tick.
     */
    protected void tickHeadTurn(float ignored) {
        if (this.actionClip()) { this.lockPose(); return; }
        if (this.level().isClientSide()) {
            this.yBodyRot = this.clientYaw.sample(1.0F); return;
        }
        if (this.isVehicle() || this.isArriving()
                || this.entityData.get(COMBAT_FLYING).booleanValue()) {
            this.setYRot(this.yBodyRot);
            this.yHeadRot = this.yBodyRot;
            return;
        }
        if (this.isNoAi()) {
            return;
        }
        boolean navigating = this.getTarget() != null || !this.getNavigation().isDone()
                || (this.moveControl instanceof SmoothGroundMoveControl<?> control
                        && control.steeringNow());
        CombatMemory.Observation seen = this.tactics.seen(this);
        float restingFacing = this.getTarget() != null && seen != null
                ? net.mcreator.bleachcraft.entity.hollow.combat
                        .FishboneCombatReach.facing(this.position(), seen.position())
                : this.yHeadRot;
        // With no target, the goal at rest is head yaw, so look goals slowly turn the whole body.
        this.yBodyRot = Mth.approachDegrees(this.yBodyRot,
                navigating ? this.getYRot() : restingFacing, TURN_SPEED);
        if (!navigating) {
            this.setYRot(this.yBodyRot);
        }
    }

    /**
     * World boxes for the current pose, rebuilt only when origin, clip, time, yaw, pitch or bank
     * differ from the cached inputs; callers share the cached list.
     */
    public List<BawaBox> hitboxes(float partialTick) {
        Vec3 origin = this.poseOrigin(partialTick);
        String clip = this.animationClip();
        double seconds = this.animationSeconds(partialTick);
        float yaw = this.poseYaw(partialTick);
        float pitch = this.posePitch(partialTick);
        float bank = this.poseBank(partialTick);
        if (this.cachedRegions == null || !origin.equals(this.cachedOrigin)
                || !clip.equals(this.cachedClip)
                || seconds != this.cachedSeconds || yaw != this.cachedYaw
                || pitch != this.cachedPitch || bank != this.cachedBank) {
            this.cachedRegions = BawaPose.INSTANCE.worldRegions(
                this.samplePose(clip, seconds), origin,
                new BawaPose.Orientation(yaw, pitch, bank));
            this.cachedOrigin = origin;
            this.cachedClip = clip;
            this.cachedSeconds = seconds;
            this.cachedYaw = yaw;
            this.cachedPitch = pitch;
            this.cachedBank = bank;
        }
        return this.cachedRegions;
    }

    /**
     * Attack, death and spawn clips lock movement and yaw.
     */
    private boolean actionClip() {
        return BawaAnimationState.isAttack(this.animationClip())
            || BawaAnimationState.isDeath(this.animationClip())
            || this.animationClip().equals("spawn");
    }

    /**
     * Leaving a finished transition or spawn clip for a motion or transition clip skips the blend
     * because the two poses already meet at that endpoint; the 1e-7 tolerance covers rounding when
     * time is clamped to the duration.
     */
    private boolean setClip(String clip) {
        boolean atJoinedEndpoint =
            (BawaAnimationState.isTransition(this.animationClip())
                || this.animationClip().equals("spawn"))
            && (BawaAnimationState.isMotion(clip) || BawaAnimationState.isTransition(clip))
            && this.animationSeconds(0.0F) + 1.0E-7D
                >= BawaPose.INSTANCE.durationSeconds(this.animationClip());
        return this.setClip(clip, !atJoinedEndpoint);
    }

    /**
     * Restarts only on a different clip, except attack clips, which restart even while already
     * playing so a new strike replays from the start. Non-death clips are refused when a rider
     * could not be moved into the clip's first pose; that refusal is the only false result.
     */
    private boolean setClip(String clip, boolean blendEntry) {
        if (!this.animationClip().equals(clip) || BawaAnimationState.isAttack(clip)) {
            if (!BawaAnimationState.isDeath(clip)
                    && !this.canPlaceRiderPose(clip, 0.0D,
                            this.poseOrientation(0.0F))) {
                return false;
            }
            // The current pose is captured before CLIP changes, since sampling afterwards would
            // read the new clip.
            String from = blendEntry
                    ? BawaPose.INSTANCE.encodePose(this.animationPose(0.0F)) : "";
            // Any recoil route belongs to the old clip; startGroundHeadbutt sets the new one after
            // this call.
            this.groundHeadbuttMotion = null;
            this.entityData.set(ENTRY_POSE, from);
            this.entityData.set(CLIP, clip);
            this.entityData.set(CLIP_START, this.level().getGameTime());
            this.entityData.set(POSE_DELAY, 0.0F);
            this.entityData.set(CLIP_RATE, 1.0F);
            this.entityData.set(POSE_PAUSED, false);
            this.entityData.set(REVERSE_SLITHER, false);
            // Resets the per-tick pause accounting together with the delay.
            this.posePauseTick = Long.MIN_VALUE;
            this.posePauseAdded = 0.0F;
            this.entityData.set(SEQUENCE, this.entityData.get(SEQUENCE) + 1);
        }
        return true;
    }
    /**
     * Refused while an AI or mounted attack clip plays. Otherwise BawaAnimationState.nextClip
     * chooses the clip that leads toward the desired one, which may be a transition.
     */
    public boolean requestLocomotion(String desired) {
        if (BawaAnimationState.isAttack(this.animationClip())
                && (this.mountedAttack || this.behavior.attacking())) return false;
        return this.setClip(BawaAnimationState.nextClip(this.animationClip(),
            this.animationSeconds(0.0F), desired));
    }

    /**
     * Plays the appearance clip after clearing combat, anger and target; refused when dead,
     * ridden, mount flying or arriving. super.setTarget skips the canAttack filter, which is not
     * needed to set null.
     */
    public boolean playSpawnAnimation() {
        if (!this.isAlive() || this.isVehicle() || this.isMountFlying()
                || this.isArriving()) {
            return false;
        }
        this.cancelCombatFlight(false);
        this.pressure.clear();
        this.tactics.reset(this);
        this.resetCombatMoves();
        this.behavior.calm();
        super.setTarget(null);
        this.movingTicks = 0;
        this.entityData.set(LOCKED_YAW, this.yBodyRot);
        boolean accepted = this.setClip("spawn", false);
        if (accepted) this.lockPose();
        return accepted;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world,
            DifficultyInstance difficulty, EntitySpawnReason reason,
            @Nullable SpawnGroupData group) {
        SpawnGroupData result = super.finalizeSpawn(world, difficulty, reason, group);
        this.playSpawnAnimation();
        return result;
    }

    /**
     * On the server with a player rider, sweeps the rider from where they stand to the seat for
     * this clip, time and orientation and passes only if the sweep finishes uncut; with no rider
     * nothing can block.
     */
    private boolean canPlaceRiderPose(String clip, double seconds,
            BawaPose.Orientation orientation) {
        if (!(this.level() instanceof ServerLevel server)
                || !(this.getControllingPassenger() instanceof ServerPlayer rider)) {
            return true;
        }
        Vec3 destination = BawaPose.INSTANCE.ridingAnchor(clip, seconds,
                this.position(), orientation).position()
                .subtract(rider.getVehicleAttachmentPoint(this));
        return BawaFlightCollision.resolvePassenger(server, this, rider,
                fraction -> rider.position().lerp(destination, fraction)).fraction()
                        == 1.0D;
    }

    /**
     * Freezes horizontal motion, navigation and rotation at the locked yaw. Vertical speed is kept
     * on the ground so gravity still acts, but zeroed while mount flying.
     */
    private void lockPose() {
        this.movingTicks = 0;
        this.getNavigation().stop();
        this.setSpeed(0.0F); this.setZza(0.0F); this.setXxa(0.0F);
        this.setDeltaMovement(0.0D, this.isMountFlying() ? 0.0D : this.getDeltaMovement().y, 0.0D);
        float yaw = this.entityData.get(LOCKED_YAW);
        this.setYRot(yaw); this.yBodyRot = yaw; this.yHeadRot = yaw;
    }

    /**
     * Clients build boxes at partial tick 1 (current position), the server at 0.
     */
    private void updateParts() {
        List<BawaBox> regions = this.hitboxes(this.level().isClientSide() ? 1.0F : 0.0F);
        for (int i = 0; i < this.parts.length; i++) {
            if (this.parts[i] != null) this.parts[i].updateRegion(regions.get(i));
        }
    }

    /**
     * Empty or malformed text yields null.
     */
    private static @Nullable UUID uuid(String text) {
        try { return text.isEmpty() ? null : UUID.fromString(text); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Binds ownership and mount identity, then clears all mount runtime state; an appearance clip
     * in progress keeps playing.
     */
    public void bindMount(UUID ownerPlayer, UUID character, UUID mountId,
                          long generation) {
        this.entityData.set(OWNER_PLAYER, ownerPlayer.toString());
        this.entityData.set(OWNER_CHARACTER, character.toString());
        this.boundMountId = mountId;
        this.mountGeneration = generation;
        boolean appearing = this.animationClip().equals("spawn");
        this.clearMountRuntime(appearing);
    }

    public void clearMountRuntime() {
        this.clearMountRuntime(false);
    }

    /**
     * Returns the entity to an idle, unmounted state: combat flight, pressure, tactics, anger,
     * target, moves, mounted strike, rider input and arrival are dropped, motion stops and mount
     * flight ends. Idle is set unless preserving the spawn clip or dead.
     */
    private void clearMountRuntime(boolean preserveSpawn) {
        this.cancelCombatFlight(false);
        this.pressure.clear();
        this.tactics.reset(this);
        this.behavior.calm();
        super.setTarget(null);
        this.strikeOrigin = null;
        this.resetCombatMoves();
        this.mountedStrikeConsumed = false;
        this.mountedAttack = false;
        this.mountedStrikeTarget = null;
        this.riderInput = null;
        this.lastInputSequence = -1;
        this.arrivalSeatDestination = null;
        this.arrivalOrientation = null;
        this.arrivalIntercepting = false;
        this.flightControl.reset();
        this.getNavigation().stop();
        this.setSpeed(0.0F);
        this.setZza(0.0F);
        this.setXxa(0.0F);
        this.setDeltaMovement(Vec3.ZERO);
        this.entityData.set(ARRIVING, false);
        this.setMountFlying(false);
        this.movingTicks = 0;
        if (this.isAlive() && !preserveSpawn) {
            this.setClip("idle", false);
        }
    }

    /**
     * Switches mount flight. A change of state is refused when the rider could not be placed in
     * the entry clip's pose, tested level (pitch and bank 0) when landing. Landing also zeroes
     * pitch and bank, resets flight control and releases the flight chunk loader. Returns true
     * when the state was written.
     */
    public boolean setMountFlying(boolean flying) {
        String desired = flying ? "fly" : this.movingTicks > 0
            ? "slither" : "idle";
        String entry = BawaAnimationState.nextClip(this.animationClip(),
            this.animationSeconds(0.0F), desired);
        if (flying != this.isMountFlying()
                && !this.canPlaceRiderPose(entry,
                        entry.equals(this.animationClip())
                                ? this.animationSeconds(0.0F) : 0.0D,
                        new BawaPose.Orientation(this.poseYaw(0.0F),
                                flying ? this.posePitch(0.0F) : 0.0F,
                                flying ? this.poseBank(0.0F) : 0.0F))) {
            return false;
        }
        this.entityData.set(FLYING, flying);
        this.setNoGravity(flying);
        this.setRequiresPrecisePosition(flying);
        if (!flying) {
            this.entityData.set(PITCH, 0.0F);
            this.entityData.set(BANK, 0.0F);
            this.flightControl.reset();
            BawaFlightChunkLoader.release(this);
        }
        return true;
    }

    /**
     * Starts the approach to a rider's seat from a clean runtime state. Body yaw is published at
     * once so clients start at the right heading. A rescue arrival flies and plays the fly clip
     * without an entry blend.
     */
    public void beginArrival(ServerPlayer player, Vec3 seatDestination, boolean rescue) {
        this.clearMountRuntime();
        this.entityData.set(ARRIVING, true);
        this.arrivalSeatDestination = seatDestination;
        this.entityData.set(BODY_YAW, this.yBodyRot);
        this.arrivalOrientation = this.poseOrientation(0.0F);
        this.setMountFlying(rescue);
        if (rescue) {
            this.setClip("fly", false);
        }
    }

    public void updateArrivalTarget(Vec3 seatDestination) {
        this.arrivalSeatDestination = seatDestination;
    }

    public void updateArrivalTarget(Vec3 seatDestination,
                                    BawaPose.Orientation orientation) {
        this.arrivalSeatDestination = seatDestination;
        this.arrivalOrientation = orientation;
    }

    public void updateArrivalTarget(Vec3 seatDestination,
                                    BawaPose.Orientation orientation,
                                    boolean intercepting) {
        this.updateArrivalTarget(seatDestination, orientation);
        this.arrivalIntercepting = intercepting;
    }

    /**
     * Ends arrival; addPassenger calls this when the owner boards.
     */
    public void finishArrival() {
        this.entityData.set(ARRIVING, false);
        this.arrivalSeatDestination = null;
        this.arrivalOrientation = null;
        this.arrivalIntercepting = false;
    }

    /**
     * Only the owner in humanoid form may mount a living, empty mount that is not still appearing.
     */
    public boolean canAcceptOwnerRider(ServerPlayer player) {
        return this.isAlive() && !this.animationClip().equals("spawn")
            && this.getPassengers().isEmpty()
            && BawaMountService.isOwner(this, player)
            && BawaMountService.isHumanoidEligible(player);
    }

    /**
     * Untamed entities use vanilla interaction. For the owner, checks humanoid form, the
     * appearance clip and whether the rider's feet at the seat are free of collision before
     * starting to ride; each refusal sends an action-bar message. Clients report success without
     * checks.
     */
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.isTamedMount()) return super.mobInteract(player, hand);
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer owner)
                || !BawaMountService.isOwner(this, player)) {
            return InteractionResult.FAIL;
        }
        if (!BawaMountService.isHumanoidEligible(player)) {
            owner.sendSystemMessage(Component.literal(
                "Change to a humanoid form to ride Bawa Bawa."), true);
            return InteractionResult.FAIL;
        }
        if (this.animationClip().equals("spawn")) {
            owner.sendSystemMessage(Component.literal(
                "Bawa Bawa is still appearing."), true);
            return InteractionResult.SUCCESS;
        }
        // Feet position the rider would occupy on the seat right now.
        Vec3 feet = this.seatWorldPosition(0.0F)
                .subtract(player.getVehicleAttachmentPoint(this));
        if (this.canAcceptOwnerRider(owner)
                && BawaFlightCollision.clearAt((ServerLevel) this.level(), this,
                owner, this.position(), feet)) {
            return player.startRiding(this, true, true)
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        owner.sendSystemMessage(Component.literal(
            "Bawa Bawa's seat needs more clearance."), true);
        return InteractionResult.FAIL;
    }

    /**
     * Only ServerPlayer owners pass, so boarding is settled on the server.
     */
    protected boolean canAddPassenger(Entity passenger) {
        return passenger instanceof ServerPlayer player
            && this.canAcceptOwnerRider(player);
    }

    /**
     * Only the owner player in the first passenger slot steers.
     */
    public @Nullable LivingEntity getControllingPassenger() {
        return this.getFirstPassenger() instanceof Player player
            && player.getUUID().equals(this.mountOwnerPlayerId()) ? player : null;
    }

    /**
     * The seat follows the animated riding anchor rather than a fixed offset.
     */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return this.seatWorldPosition(this.level().isClientSide() ? 1.0F : 0.0F);
    }

    /**
     * Clears fall distance on every positioning and moves the rider's chunk tracking along with a
     * fast mount.
     */
    protected void positionRider(Entity passenger, Entity.MoveFunction movement) {
        super.positionRider(passenger, movement);
        passenger.fallDistance = 0.0D;
        if (passenger instanceof ServerPlayer player && this.level() instanceof ServerLevel server) {
            server.getChunkSource().move(player);
        }
    }

    /**
     * Server-side boarding. A combat hover becomes mount flight so the body does not drop out of
     * the air. Combat, anger and arrival end, a new control session and start tick are set, and
     * input state resets. The three values are sent straight to the rider so their client has the
     * new session before its next input packet.
     */
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (this.level().isClientSide()) return;
        boolean combatHover = this.combatFlight.active();
        this.cancelCombatFlight(false);
        this.pressure.clear();
        this.tactics.reset(this);
        this.resetCombatMoves();
        if (combatHover) {
            this.setMountFlying(true);
        }
        this.behavior.calm();
        super.setTarget(null);
        this.getNavigation().stop();
        this.finishArrival();
        this.entityData.set(CONTROL_SESSION, this.random.nextLong());
        this.entityData.set(RIDER_START, this.level().getGameTime());
        this.riderInput = null;
        this.lastInputSequence = -1;
        this.lastInputTick = this.level().getGameTime();
        this.flightControl.reset();
        this.setDeltaMovement(Vec3.ZERO);
        passenger.fallDistance = 0.0D;
        if (passenger instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityDataPacket(this.getId(), List.of(
                SynchedEntityData.DataValue.create(CONTROL_SESSION, this.riderControlSession()),
                SynchedEntityData.DataValue.create(RIDER_START, this.level().getGameTime()),
                SynchedEntityData.DataValue.create(ARRIVING, false))));
        }
    }

    /**
     * Records flight state before vanilla removal runs the dismount lookup; then, on the server,
     * invalidates the session and drops rider input and any mounted strike.
     */
    protected void removePassenger(Entity passenger) {
        this.dismountingFromFlight = this.isMountFlying();
        super.removePassenger(passenger);
        if (this.level().isClientSide()) {
            return;
        }
        this.entityData.set(CONTROL_SESSION, this.random.nextLong());
        this.riderInput = null;
        this.lastInputSequence = -1;
        this.mountedAttack = false;
        this.mountedStrikeTarget = null;
        this.flightControl.reset();
    }

    /**
     * A flying or airborne mount leaves the rider where they are. On the ground it searches 16
     * directions 22.5 degrees apart at radius half width plus 1.5 (7.5 for a width of 12), trying
     * heights from 3 above to 3 below. A spot needs a loaded chunk, room for the passenger and a
     * non-empty collision shape just under the feet.
     */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        if (this.dismountingFromFlight || this.isMountFlying()
            || !this.onGround()) {
            this.dismountingFromFlight = false;
            return passenger.position();
        }
        if (!(this.level() instanceof ServerLevel server)) return passenger.position();
        double radius = this.getBbWidth() * 0.5D + 1.5D;
        for (int direction = 0; direction < 16; direction++) {
            double angle = Math.toRadians(this.poseYaw(0.0F) + direction * 22.5D);
            for (int dy = 3; dy >= -3; dy--) {
                Vec3 feet = this.position().add(Math.cos(angle) * radius, dy,
                    Math.sin(angle) * radius);
                AABB box = passenger.getBoundingBox().move(feet.subtract(passenger.position()));
                BlockPos support = BlockPos.containing(feet.add(0.0D, -0.05D, 0.0D));
                if (server.getChunkSource().getChunkNow(
                        support.getX() >> 4, support.getZ() >> 4) != null
                        && server.noCollision(passenger, box)
                        && !server.getBlockState(support).getCollisionShape(server, support).isEmpty()) {
                    return feet;
                }
            }
        }
        return passenger.position();
    }

    /**
     * Validates a rider packet: same controlling owner in humanoid form, alive, current session,
     * strictly increasing sequence, and finite axes and angles. Accepted input replaces the
     * snapshot. Down on the ground dismounts; up starts flight when no action clip plays and
     * flight could be entered.
     */
    public boolean acceptRiderInput(ServerPlayer player, long session, int sequence,
                                    float strafe, float forward, boolean up,
                                    boolean down, boolean sprint,
                                    float yaw, float pitch) {
        if (this.getControllingPassenger() != player
            || !BawaMountService.isOwner(this, player)
            || !BawaMountService.isHumanoidEligible(player)
            || !this.isAlive()
            || session != this.riderControlSession()
            || sequence <= this.lastInputSequence
            || !Float.isFinite(strafe) || !Float.isFinite(forward)
            || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return false;
        }
        // Refreshing the input tick keeps currentRiderInput from treating this snapshot as stale.
        this.lastInputSequence = sequence;
        this.lastInputTick = this.level().getGameTime();
        this.riderInput = new BawaFlightControl.Input(strafe, forward,
            up, down, sprint, yaw, pitch);
        if (down && !this.isMountFlying() && this.onGround()) {
            player.stopRiding();
            return true;
        }
        if (up && !this.actionClip() && this.setMountFlying(true)) {
            this.requestLocomotion("fly");
        }
        return true;
    }

    /**
     * Ridden ground movement comes from the latest packet, not from vanilla client input.
     */
    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
        BawaFlightControl.Input input = this.currentRiderInput();
        return new Vec3(input.strafe(), 0.0D, input.forward());
    }

    /**
     * 20% faster than the movement speed attribute.
     */
    protected float getRiddenSpeed(Player controller) {
        return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.2F;
    }

    /**
     * Input older than 5 ticks counts as idle, holding the current yaw and pitch, so a silent
     * connection stops the mount.
     */
    private BawaFlightControl.Input currentRiderInput() {
        return this.riderInput == null
            || this.level().getGameTime() - this.lastInputTick > 5L
            ? BawaFlightControl.Input.idle(this.poseYaw(0.0F), this.posePitch(0.0F))
            : this.riderInput;
    }

    /**
     * Four cases: combat flight and AI attacks freeze vanilla travel; clients run vanilla travel
     * only when not mount flying; mount flight follows arrival or rider steering through swept
     * collision; ridden ground movement steers toward the rider's yaw and then checks the rider
     * can stay on the seat.
     */
    public void travel(Vec3 input) {
        if (this.entityData.get(COMBAT_FLYING).booleanValue() && this.isAlive()
                && !this.isVehicle() && !this.isArriving()) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (!this.level().isClientSide() && this.behavior.attacking()
                && !this.mountedAttack && !this.isVehicle()) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (this.level().isClientSide()) {
            if (!this.isMountFlying()) super.travel(input);
            return;
        }
        if (this.isMountFlying() && this.isAlive()) {
            ServerPlayer rider = this.getControllingPassenger() instanceof ServerPlayer player ? player : null;
            BawaPose.Orientation oldPose = this.poseOrientation(0.0F);
            BawaPose.Orientation nextPose = oldPose;
            Vec3 movement;
            // Action clips hover in place and clear flight momentum.
            if (this.actionClip()) {
                movement = Vec3.ZERO;
                this.flightControl.reset();
            } else if (this.isArriving() && this.arrivalSeatDestination != null) {
                if (this.arrivalOrientation != null) {
                    nextPose = new BawaPose.Orientation(
                        Mth.approachDegrees(oldPose.yaw(),
                            this.arrivalOrientation.yaw(), TURN_SPEED),
                        Mth.approach(oldPose.pitch(), this.arrivalOrientation.pitch(), 4.0F),
                        Mth.approach(oldPose.bank(), this.arrivalOrientation.bank(), 4.0F));
                }
                Vec3 seatOffset = BawaPose.INSTANCE
                    .ridingAnchor(this.animationPose(0.0F), Vec3.ZERO, nextPose)
                    .position();
                movement = this.arrivalSeatDestination.subtract(seatOffset)
                    .subtract(this.position());
                // Arrival step is capped per tick: 9 blocks when intercepting, 6 otherwise.
                double speed = this.arrivalIntercepting ? 9.0D : 6.0D;
                if (movement.lengthSqr() > speed * speed) {
                    movement = movement.normalize().scale(speed);
                }
            } else {
                // Mount flight without a rider or arrival falls back to the ground.
                if (rider == null) {
                    this.setMountFlying(false);
                    super.travel(Vec3.ZERO);
                    return;
                }
                BawaFlightControl.Step step = this.flightControl.step(this.currentRiderInput(),
                    this.getDeltaMovement(), oldPose);
                movement = step.velocity();
                nextPose = step.orientation();
            }
            this.applyFlightMove((ServerLevel) this.level(), rider, movement,
                oldPose, nextPose);
            // Holding down while touching or blocked below lands the mount, then idle or slither
            // is chosen from horizontal input.
            if (rider != null && this.currentRiderInput().down()
                    && (this.verticalCollisionBelow
                    || !this.serverClearBelow((ServerLevel) this.level()))
                    && this.setMountFlying(false)) {
                this.requestLocomotion(this.currentRiderInput().forward() == 0.0F
                        && this.currentRiderInput().strafe() == 0.0F ? "idle" : "slither");
            }
            return;
        }
        // Ridden ground travel: body yaw turns toward the rider's yaw unless an action clip plays.
        if (this.isVehicle()) {
            BawaFlightControl.Input controls = this.currentRiderInput();
            Vec3 before = this.position();
            BawaPose.Orientation previousPose = this.poseOrientation(0.0F);
            if (!this.actionClip()) {
                this.yBodyRot = Mth.approachDegrees(this.yBodyRot, controls.yaw(), TURN_SPEED);
            }
            this.setYRot(this.yBodyRot);
            this.yHeadRot = this.yBodyRot;
            this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.2F);
            super.travel(this.actionClip() ? Vec3.ZERO
                : new Vec3(controls.strafe(), 0.0D, controls.forward()));
            if (this.getControllingPassenger() instanceof ServerPlayer rider) {
                this.checkGroundPassenger(rider, before, previousPose);
            }
            return;
        }
        super.travel(input);
    }

    /**
     * Tests a box 0.025 below, shrunk slightly so touching faces do not count as collisions.
     */
    private boolean serverClearBelow(ServerLevel level) {
        return level.noCollision(this,
            this.getBoundingBox().move(0.0D, -0.025D, 0.0D).deflate(0.000001D));
    }

    /**
     * After ridden ground movement, checks the rider can follow the seat from the old pose to the
     * new one. A failed seat bridge has already stored the mount. A cut-short sweep moves the body
     * back, restores rotation and pauses the clip for a tick.
     */
    private void checkGroundPassenger(ServerPlayer rider, Vec3 oldOrigin,
                                      BawaPose.Orientation oldPose) {
        Vec3 end = this.position();
        Vec3 delta = end.subtract(oldOrigin);
        BawaPose.Orientation endPose = this.poseOrientation(0.0F);
        double seconds = this.animationSeconds(0.0F);
        if (!this.safeSeatBridge((ServerLevel) this.level(), rider,
                oldOrigin, oldPose, Math.max(0.0D, seconds - 0.05D))) {
            return;
        }
        BawaFlightCollision.Result result = BawaFlightCollision.resolvePassenger(
            (ServerLevel) this.level(), this, rider,
            fraction -> {
                // When climbing more than 0.05, the sweep rises first and moves sideways after: at
                // fraction 0.25 half the rise and no horizontal move, at 0.75 full rise and half
                // the horizontal move. Otherwise it interpolates straight.
                Vec3 origin = delta.y > 0.05D ? oldOrigin.add(
                    delta.x * Math.max(0.0D, fraction * 2.0D - 1.0D),
                    delta.y * Math.min(1.0D, fraction * 2.0D),
                    delta.z * Math.max(0.0D, fraction * 2.0D - 1.0D))
                    : oldOrigin.lerp(end, fraction);
                BawaPose.Orientation orientation = new BawaPose.Orientation(
                    (float) Mth.rotLerp(fraction, oldPose.yaw(), endPose.yaw()),
                    0.0F, 0.0F);
                return this.attachmentAt(this.animationClip(),
                    Math.max(0.0D, seconds - 0.05D + 0.05D * fraction),
                    origin, orientation).position()
                    .subtract(rider.getVehicleAttachmentPoint(this));
            });
        // Any shortfall rolls the whole move back; the rider is never left partly out of the seat.
        if (result.fraction() < 1.0D) {
            this.setPos(oldOrigin);
            this.yBodyRot = oldPose.yaw();
            this.setYRot(this.yBodyRot);
            this.yHeadRot = this.yBodyRot;
            this.setDeltaMovement(Vec3.ZERO);
            this.pausePose(1.0D);
        } else {
            this.entityData.set(POSE_PAUSED, false);
        }
    }

    /**
     * Holds the clip by adding delay, at most one tick's worth per game tick however often it is
     * called. Calls with 0.4 then 0.7 in the same tick add 0.4 and 0.3, 0.7 in total. Death clips
     * never pause. A pause also ends a mounted strike and marks it used.
     */
    private void pausePose(double unadvancedFraction) {
        if (BawaAnimationState.isDeath(this.animationClip())) return;
        if (this.posePauseTick != this.level().getGameTime()) {
            this.posePauseTick = this.level().getGameTime();
            this.posePauseAdded = 0.0F;
        }
        float delay = Mth.clamp(
            (float) unadvancedFraction, 0.0F, 1.0F);
        if (delay > this.posePauseAdded) {
            this.entityData.set(POSE_DELAY,
                this.entityData.get(POSE_DELAY) + delay
                    - this.posePauseAdded);
        }
        this.posePauseAdded = Math.max(this.posePauseAdded, delay);
        this.entityData.set(POSE_PAUSED, true);
        if (this.mountedAttack) {
            this.mountedAttack = false;
            this.mountedStrikeTarget = null;
            this.mountedStrikeConsumed = true;
            this.strikeOrigin = null;
        }
    }

    /**
     * Moves the flying body while sweeping the rider's seat (or the bare seat path without a
     * rider) across the sub-tick pose change. Yaw, pitch and bank advance by the same fraction the
     * collision allowed; a partial move clears momentum and pauses the clip for the unused
     * fraction.
     */
    private void applyFlightMove(ServerLevel server, @Nullable ServerPlayer rider, Vec3 movement,
                                 BawaPose.Orientation oldPose,
                                 BawaPose.Orientation nextPose) {
        Vec3 origin = this.position();
        double seconds = this.animationSeconds(0.0F);
        // Tested at a pose 0.05 s back so the rider can first reach the seat the move starts from.
        if (rider != null && !this.safeSeatBridge(server, rider, origin,
                oldPose, Math.max(0.0D, seconds - 0.05D))) {
            return;
        }
        BawaFlightChunkLoader.tick(this, movement);
        BawaFlightCollision.Result result = BawaFlightCollision.resolve(server, this, rider, movement,
            fraction -> {
                BawaPose.Orientation between = new BawaPose.Orientation(
                    (float) Mth.rotLerp(fraction, oldPose.yaw(), nextPose.yaw()),
                    (float) Mth.lerp(fraction, oldPose.pitch(), nextPose.pitch()),
                    (float) Mth.lerp(fraction, oldPose.bank(), nextPose.bank()));
                Vec3 seat = this.attachmentAt(this.animationClip(),
                    Math.max(0.0D, seconds - 0.05D + fraction * 0.05D),
                    origin.add(movement.scale(fraction)),
                    between).position();
                return rider == null ? seat
                    : seat.subtract(rider.getVehicleAttachmentPoint(this));
            });
        // E.g. fraction 0.5 from yaw 10 to 30 leaves body yaw at 20.
        double fraction = result.fraction();
        this.yBodyRot = (float) Mth.rotLerp(fraction, oldPose.yaw(), nextPose.yaw());
        this.setYRot(this.yBodyRot);
        this.yHeadRot = this.yBodyRot;
        this.entityData.set(PITCH, (float) Mth.lerp(fraction, oldPose.pitch(), nextPose.pitch()));
        this.entityData.set(BANK, (float) Mth.lerp(fraction, oldPose.bank(), nextPose.bank()));
        this.setDeltaMovement(result.movement());
        this.move(MoverType.SELF, result.movement());
        if (fraction < 1.0D) {
            this.setDeltaMovement(Vec3.ZERO);
            this.flightControl.reset();
            this.pausePose(1.0D - fraction);
        } else {
            this.entityData.set(POSE_PAUSED, false);
        }
        this.fallDistance = 0.0D;
    }

    /**
     * Checks the rider can travel from where they stand to the seat at the given pose. If not, the
     * mount is suspended through the mount service, the rider is told, and false stops the
     * caller's move.
     */
    private boolean safeSeatBridge(ServerLevel server, ServerPlayer rider,
                                   Vec3 origin,
                                   BawaPose.Orientation pose,
                                   double seconds) {
        Vec3 start = this.attachmentAt(this.animationClip(), seconds, origin,
                pose).position().subtract(rider.getVehicleAttachmentPoint(this));
        if (BawaFlightCollision.resolvePassenger(server, this, rider,
                fraction -> rider.position().lerp(start, fraction)).fraction()
                        == 1.0D) {
            return true;
        }
        // The rider cannot reach the seat safely; store the mount instead.
        BawaMountService.suspend(rider, BawaMountService.Reason.INVALID);
        rider.sendSystemMessage(Component.literal(
                "Bawa Bawa was stored because its seat became obstructed."), true);
        return false;
    }

    /**
     * Mounted attack request from the controlling owner on a living mount with no action clip. The
     * rider must clear the headbutt seat path over 1.25 s and the first pose. The victim is the
     * lock-on target if the head at 0.5 s reaches it, otherwise the reachable candidate best
     * aligned with the rider's view with a cosine above 0.25. With no victim the headbutt still
     * plays.
     */
    public void requestMountedHeadbutt(ServerPlayer rider) {
        if (this.getControllingPassenger() != rider || !this.isAlive()
                || this.actionClip()
                || !BawaMountService.isOwner(this, rider)) {
            return;
        }
        BawaFlightCollision.Result clearance = BawaFlightCollision.resolvePassenger(
            (ServerLevel) this.level(), this, rider,
            fraction -> BawaPose.INSTANCE.ridingAnchor("headbutt",
                fraction * 1.25D, this.position(), this.poseOrientation(0.0F))
                .position().subtract(rider.getVehicleAttachmentPoint(this)));
        // Any obstruction on the seat path cancels the request silently.
        if (clearance.fraction() < 1.0D) return;
        if (!this.canPlaceRiderPose("headbutt", 0.0D,
                this.poseOrientation(0.0F))) {
            return;
        }
        BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt",
            0.5D, this.position(), this.poseOrientation(0.0F)).getFirst();
        LivingEntity locked = LockOnServerState.getLockedTarget(rider);
        LivingEntity chosen = this.mountedTargetValid(rider, locked, head)
            ? locked : null;
        if (chosen == null) {
            // Without a valid lock-on, pick the candidate best aligned with the rider's view.
            Vec3 look = rider.getLookAngle();
            double best = -1.0D;
            for (LivingEntity candidate : CombatGeometry.livingEntities(
                    this.level(), head.bounds(), entity -> entity != this)) {
                if (!this.mountedTargetValid(rider, candidate, head)) continue;
                double alignment = CombatGeometry.aimPoint(candidate,
                        rider.getEyePosition()).subtract(rider.getEyePosition())
                        .normalize().dot(look);
                if (alignment > best && alignment > 0.25D) {
                    best = alignment;
                    chosen = candidate;
                }
            }
        }
        // AI anger and target are dropped while the rider directs the strike.
        this.behavior.calm();
        super.setTarget(null);
        this.mountedAttack = true;
        this.mountedStrikeConsumed = false;
        this.mountedStrikeTarget = chosen == null ? null : chosen.getUUID();
        this.strikeOrigin = this.hitboxes(0.0F).getFirst().center();
        this.entityData.set(LOCKED_YAW, this.yBodyRot);
        this.setClip("headbutt");
        this.flightControl.reset();
        this.lockPose();
    }

    /**
     * A victim must be allowed by mount relations, overlap the head box (any region for multipart
     * targets) and have no block between head centre and target.
     */
    private boolean mountedTargetValid(ServerPlayer rider,
                                       @Nullable LivingEntity target,
                                       BawaBox head) {
        return target != null && BawaMountRelations.canMountedAttack(rider, target)
            && (CombatGeometry.multipart(target)
                ? CombatGeometry.regions(target).stream().anyMatch(head::intersects)
                : head.intersects(target.getBoundingBox()))
            && this.clearContact(head, target);
    }

    /**
     * The strike resolves once: the first tick at or after 10 marks it used, and damage lands only
     * if that tick is exactly 10 and the victim still qualifies from the recorded strike origin.
     * Damage counts as the rider's player attack. The attack ends at tick 25 or when the rider
     * leaves.
     */
    private void tickMountedAttack(ServerLevel server) {
        int elapsed = (int) (server.getGameTime() - this.entityData.get(CLIP_START));
        if (!this.mountedStrikeConsumed && elapsed >= 10) {
            this.mountedStrikeConsumed = true;
            Entity target = this.mountedStrikeTarget == null ? null
                : server.getEntity(this.mountedStrikeTarget);
            if (elapsed == 10 && this.getControllingPassenger() instanceof ServerPlayer rider
                    && target instanceof LivingEntity living) {
                BawaBox head = this.hitboxes(0.0F).getFirst();
                if (this.mountedTargetValid(rider, living, head)
                        && this.strikeOrigin != null
                        && this.clearContact(this.strikeOrigin, living)) {
                    living.hurtServer(server, this.damageSources().playerAttack(rider),
                        (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE));
                }
            }
        }
        // Ending a mounted attack requests fly or idle to match the mount state.
        if (elapsed >= 25 || !this.isVehicle()) {
            this.mountedAttack = false;
            this.mountedStrikeTarget = null;
            this.strikeOrigin = null;
            this.requestLocomotion(this.isMountFlying() ? "fly" : "idle");
        }
    }

    /**
     * Damage through a part counts only for this entity's own parts and while it is alive.
     */
    public boolean hurtFromPart(BawaBawaPartEntity part, ServerLevel level,
            DamageSource source, float amount) {
        return part.getParent() == this && this.isAlive() && this.hurtServer(level, source, amount);
    }

    /**
     * Blocked for pairs protected by mount relations. The struck region is read before damage is
     * applied. After a valid player hit the attacker is provoked and targeted, and when no attack
     * or burrow runs a stray attack clip returns to idle. Both paths apply a critical stagger when
     * health dropped from a player hit on region 0 while not ridden or arriving.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (BawaMountRelations.damageProtected(this, source)) {
            return false;
        }
        int region = this.struckRegion(source);
        float before = this.getHealth();
        // lastPlayerHit is stamped for any accepted player-sourced hit, even one that leaves
        // health unchanged.
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && source.getEntity() instanceof Player) {
            this.lastPlayerHit = level.getGameTime();
        }
        // Early-return path: no provoke, but the critical head check below still applies.
        if (!hurt || !this.isAlive() || this.breakingOut() || this.isVehicle()
                || this.isArriving()
                || !(source.getEntity() instanceof Player player)
                || !validPlayer(player)) {
            if (hurt && this.getHealth() < before && this.isAlive()
                    && !this.isVehicle() && !this.isArriving() && region == 0
                    && source.getEntity() instanceof Player) {
                this.criticalStagger(level, source);
            }
            return hurt;
        }
        this.behavior.provoke(player.getUUID());
        this.setTarget(player);
        if (source.getDirectEntity() == player) {
            this.tactics.noticeContact(this, player);
        }
        if (!this.behavior.attacking() && !this.burrow.active()) {
            this.strikeOrigin = null;
            if (BawaAnimationState.isAttack(this.animationClip())) this.setClip("idle");
        }
        if (this.getHealth() < before && this.isAlive() && !this.isVehicle()
                && !this.isArriving() && region == 0
                && source.getEntity() instanceof Player) {
            this.criticalStagger(level, source);
        }
        return hurt;
    }

    /**
     * Melee hits report their region directly. An indirect hit whose direct entity sits within 1.5
     * blocks of the head box counts as a head hit; anything else is -1, which never triggers the
     * critical.
     */
    private int struckRegion(DamageSource source) {
        int melee = BawaCombat.struckRegion(this);
        if (melee >= 0) {
            return melee;
        }
        Entity direct = source.getDirectEntity();
        if (direct != null && direct != source.getEntity()
                && this.hitboxes(0.0F).getFirst().bounds().inflate(1.5D)
                        .contains(direct.position())) {
            return 0;
        }
        return -1;
    }

    /**
     * Head-hit stagger, at most once per 240 ticks and never while underground or
     * breakout-protected. The cooldown is used up even if the stagger is refused. When applied,
     * combat stops for 30 ticks, effects play, and knockback is let through for this one call; the
     * finally block restores the flag even if knockback throws.
     */
    private void criticalStagger(ServerLevel level, DamageSource source) {
        long now = level.getGameTime();
        if (now < this.criticalReadyAt || this.burrow.underground()
                || this.breakoutProtected()) {
            return;
        }
        this.criticalReadyAt = now + 240L;
        CombatControlService.apply(this, this, CombatControlRequest.stagger(30)
                .lockMovement(true).lockAbilities(true)
                .source("boss_critical_bawa_head").build());
        // Control can be refused by other rules, so the result is checked before acting on it.
        if (!CombatControlService.isControlled(this, CombatControlType.STAGGER)) {
            return;
        }
        this.interruptCombat(30);
        BawaBox head = this.hitboxes(0.0F).getFirst();
        level.sendParticles(ParticleTypes.CRIT, head.center().x, head.center().y,
            head.center().z, 40, 2.0D, 2.0D, 2.0D, 0.4D);
        level.playSound(null, head.center().x, head.center().y, head.center().z,
            SoundEvents.RAVAGER_STUNNED, SoundSource.HOSTILE, 2.0F, 0.6F);
        if (source.getEntity() != null) {
            this.criticalKnockback = true;
            try {
                this.knockback(0.6D, source.getEntity().getX() - this.getX(),
                    source.getEntity().getZ() - this.getZ(), source, 0.0F);
            } finally {
                this.criticalKnockback = false;
            }
        }
        CombatTactics.audit(this, "critical", "head hit staggered Bawa");
    }

    /**
     * Stops every combat action and delays the next attack by the recovery ticks: ground breakout
     * cancelled, burrow surfaced harmlessly, combat flight landed, or an attack clip sent back to
     * idle.
     */
    private void interruptCombat(int recovery) {
        this.behavior.cancelAttack();
        this.previousCombatHead = null;
        this.previousCombatRegions = null;
        this.strikeOrigin = null;
        this.lungeMotion = null;
        this.activeMove = null;
        this.nextCombatAttack = this.level().getGameTime() + recovery;
        this.tactics.finish(this, recovery);
        if (this.groundBreakout.active()) this.cancelGroundBreakout(true);
        if (this.burrow.active()) {
            this.surfaceHere(true);
        }
        if (this.combatFlight.active()) {
            this.abortCombatDive();
        } else if (BawaAnimationState.isAttack(this.animationClip())
                && !this.burrow.active()) {
            this.setClip("idle");
        }
    }

    /**
     * Ignores all knockback except the one issued by criticalStagger.
     */
    public void knockback(double power, double x, double z, DamageSource source,
                          float damage) {
        if (this.criticalKnockback) {
            super.knockback(power, x, z, source, damage);
        }
    }

    public void knockback(double power, double x, double z,
                          DamageSource source, float damage, boolean fromEffect) {
        if (this.criticalKnockback) {
            super.knockback(power, x, z, source, damage, fromEffect);
        }
    }

    /**
     * Never pushed by other entities, and does not push them while underground.
     */
    public boolean isPushable() { return false; }
    protected void pushEntities() {
        if (!this.burrow.underground()) super.pushEntities();
    }

    /**
     * Vanilla melee hook used to start the headbutt: only with no attack, flight or ground
     * breakout running, not controlled, past the attack cooldown, and with tactics allowing a
     * start.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (target instanceof Player player && this.canAttack(player)
            && !this.behavior.attacking()
            && !this.combatFlight.active()
            && !this.groundBreakout.active()
            && !this.tactics.controlled(this)
            && level.getGameTime() >= this.nextCombatAttack
            && this.tactics.canStart(this, 10, false)) {
            return this.startGroundHeadbutt(player, false);
        }
        return false;
    }

    /**
     * Starts a ground headbutt if the head at 0.5 s of the clip can touch the player along a clear
     * line. The backward recoil route is planned first, and, except for an emergency breakout
     * slam, tactics must reserve the head box stretched along that recoil. Returns false with no
     * state change on any refusal before startAttack.
     */
    private boolean startGroundHeadbutt(Player player, boolean emergency) {
        // From slither, or a transition into slither, the slither variant is used.
        String clip = this.animationClip().equals("slither")
                || this.animationClip().contains("_to_slither")
            ? "headbutt_from_slither" : "headbutt";
        BawaBox anticipated = BawaPose.INSTANCE.worldRegions(clip, 0.5D,
                this.position(), this.poseOrientation(0.0F)).getFirst();
        if (!BawaCombatReach.canContact(anticipated, this.yBodyRot,
                player.getBoundingBox()) || !this.clearContact(anticipated, player)) {
            return false;
        }
        BawaHeadbuttMotion motion = this.planGroundHeadbutt();
        // Recoil vector from here to the route's last point; an empty route (no step possible)
        // gives zero.
        Vec3 recoil = motion.route().getLast().subtract(this.position());
        if (!emergency && !this.tactics.reserve(this, player,
                anticipated.bounds().expandTowards(recoil))) {
            return false;
        }
        if (!this.behavior.startAttack(player.getUUID())) return false;
        this.getNavigation().stop();
        this.setSpeed(0.0F);
        this.setDeltaMovement(Vec3.ZERO);
        this.diveStrike = false;
        this.groundChain++;
        this.activeMove = BawaAttackSelector.Move.HEADBUTT;
        this.repositionUntil = 0L;
        // Memory starts a new strike record so the contact outcome is attributed to this attack.
        this.tactics.memory.beginStrike();
        this.strikeOrigin = this.hitboxes(0.0F).getFirst().center();
        this.entityData.set(LOCKED_YAW, this.yBodyRot);
        this.setClip(clip);
        this.groundHeadbuttMotion = motion;
        // Seeds the swept contact test with the head's starting box.
        this.previousCombatHead = this.hitboxes(0.0F).getFirst();
        this.lockPose();
        return true;
    }

    /**
     * Commits the dive's terrain impact at most once per animation sequence.
     */
    private final ImpactCommit diveImpact = new ImpactCommit();

    /**
     * Per-tick driver. Clients advance interpolators and set vanilla interpolation length (2
     * flying or ridden, 1 for a grounded attack clip, else 3). The pose is locked before and after
     * super.tick so vanilla movement cannot drift an action clip. The server then publishes body
     * yaw, runs the mounted strike or AI combat, picks locomotion clips, updates parts, boss bar
     * and mount service, and logs ticks over 10 ms when auditing.
     */
    public void tick() {
        // The bleachcraft.combatAudit system property turns timing on; 0 means not measured.
        long auditStart = Boolean.getBoolean("bleachcraft.combatAudit")
                ? System.nanoTime() : 0L;
        if (this.level().isClientSide()) {
            int interpolationTicks = this.isMountFlying()
                || this.isVehicle() ? 2 : 1;
            if (this.actionClip()) {
                this.clientYaw.reset(this.entityData.get(LOCKED_YAW));
            } else {
                this.clientYaw.tick(interpolationTicks);
            }
            this.clientPitch.tick(interpolationTicks);
            this.clientBank.tick(interpolationTicks);
            if (this.getInterpolation() != null) {
                this.getInterpolation().setInterpolationLength(this.isMountFlying()
                    || this.isVehicle() ? 2 : BawaAnimationState.isAttack(
                            this.animationClip())
                            && this.combatPhase()
                            == BawaCombatFlight.Phase.GROUNDED ? 1 : 3);
            }
        }
        if (this.actionClip()) this.lockPose();
        super.tick();
        if (this.actionClip()) this.lockPose();

        if (this.level() instanceof ServerLevel server && this.isAlive()) {
            this.entityData.set(BODY_YAW, this.yBodyRot);
            if (this.mountedAttack) this.tickMountedAttack(server);
            // AI combat runs only outside a mounted strike, riding and arrival.
            if (!this.mountedAttack && !this.isVehicle() && !this.isArriving()) {
                Player target = this.behavior.aggressor() == null
                    ? null : server.getPlayerByUUID(this.behavior.aggressor());
                // The aggressor counts only while alive, not creative or spectator, and in this
                // level.
                boolean valid = target != null && validPlayer(target) && target.level() == this.level();
                this.pressure.expire(server.getGameTime());
                if (valid && this.bossBar().tracks(target)) {
                    this.aggressorWasTracked = true;
                }
                // Anger is kept while the aggressor stays within horizontal tracking range, taking
                // into account whether the boss bar tracks them now or did before.
                boolean retained = valid && BawaEngagement.retains(true,
                        Math.sqrt(target.position().subtract(this.position())
                                .horizontalDistanceSqr()), this.trackingRange(server),
                        this.aggressorWasTracked, this.bossBar().tracks(target));
                this.behavior.tickAnger(valid, retained);
                // Anger has lapsed: all combat is wound down and pitch eases back toward level by
                // 1.5 degrees per tick.
                if (this.behavior.aggressor() == null) {
                    this.preferGroundBreakout = false;
                    this.aggressorWasTracked = false;
                    this.pressure.clear();
                    this.tactics.reset(this);
                    this.setTarget(null);
                    this.strikeOrigin = null;
                    if (this.groundBreakout.active()) {
                        this.cancelGroundBreakout(true);
                    }
                    if (this.burrow.active()) {
                        this.surfaceHere(true);
                    }
                    if (this.combatFlight.active()) {
                        this.abortCombatDive();
                    } else if (BawaAnimationState.isAttack(this.animationClip())
                            && !this.burrow.active()) {
                        this.setClip("idle");
                    }
                    if (!this.combatFlight.active() && !this.isMountFlying()) {
                        this.entityData.set(PITCH, Mth.approach(
                                this.entityData.get(PITCH), 0.0F, 1.5F));
                        // Pitch changed outside the cache inputs used on the last build, so the
                        // regions are rebuilt.
                        this.cachedRegions = null;
                    }
                } else {
                    this.setTarget(target);
                }
                this.tactics.update(this, this.getTarget());
                // At most one of burrow, ground breakout and combat flight advances per tick, in
                // that priority.
                if (this.burrow.active()) {
                    this.tickBurrow(server, target);
                } else if (this.groundBreakout.active()) {
                    this.tickGroundBreakout(server, target);
                } else if (this.combatFlight.active()) {
                    this.tickCombatFlight(server, target);
                }
                // Burrow resolves its own damage, so the attack window tick is skipped while it
                // runs.
                if (this.behavior.attacking() && !this.burrow.active()) {
                    this.tickWildAttack(server, target);
                }
            } else {
                // Ridden or arriving: pressure is dropped and any combat flight, ground breakout
                // or burrow ends.
                this.pressure.clear();
                if (this.combatFlight.active()
                        || this.groundBreakout.active()) {
                    this.cancelCombatFlight(false);
                }
                if (this.burrow.active()) this.surfaceHere(true);
            }

            this.setAggressive(this.behavior.engaged()
                && !this.isTamedMount() && !this.isVehicle());
            // Flight phase is published every tick so clients follow it.
            this.entityData.set(COMBAT_PHASE, this.combatFlight.phase().ordinal());
            // Locomotion clips are chosen only when no attack, mounted strike, combat flight or
            // burrow controls the clip.
            if (!this.behavior.attacking() && !this.mountedAttack
                    && !this.combatFlight.active() && !this.burrow.active()) {
                // A squared threshold of 0.00022 is about 0.015 blocks per tick of horizontal
                // speed.
                this.movingTicks = this.getDeltaMovement().horizontalDistanceSqr() > 0.00022D
                    ? 4 : Math.max(0, this.movingTicks - 1);
                this.requestLocomotion(this.isMountFlying() ? "fly"
                    : this.movingTicks > 0 ? "slither" : "idle");
                if (this.animationClip().equals("slither") && !this.isMountFlying()) {
                    Vec3 forward = new Vec3(-Math.sin(Math.toRadians(this.yBodyRot)),
                        0.0D, Math.cos(Math.toRadians(this.yBodyRot)));
                    double travel = this.getDeltaMovement().dot(forward);
                    // Hysteresis: reversing starts below -0.015 forward speed and lasts until
                    // speed reaches 0.015, so small jitter does not flip direction.
                    boolean reverse = travel < -0.015D
                        || this.backwardSlither() && travel < 0.015D;
                    if (reverse != this.backwardSlither()) {
                        // A direction flip restarts the clip with a blend from the current pose
                        // and bumps the sequence, just like a clip change.
                        String entry = BawaPose.INSTANCE.encodePose(
                            this.animationPose(0.0F));
                        this.entityData.set(ENTRY_POSE, entry);
                        this.entityData.set(REVERSE_SLITHER, reverse);
                        this.entityData.set(CLIP_START, server.getGameTime());
                        this.entityData.set(POSE_DELAY, 0.0F);
                        this.entityData.set(SEQUENCE, this.entityData.get(SEQUENCE) + 1);
                        this.cachedRegions = null;
                    }
                }
            }
        }
        this.updateParts();
        if (this.level() instanceof ServerLevel serverLevel && !this.isRemoved()) {
            // The boss bar counts as fighting while angry or within 600 ticks of a player hit.
            boolean fighting = this.angerTicks() > 0
                || serverLevel.getGameTime() - this.lastPlayerHit < 600L;
            this.bossBar().tick(this, this.isTamedMount(), fighting);
        }
        if (this.level() instanceof ServerLevel) {
            BawaMountService.tickMount(this);
        }
        if (auditStart != 0L && !this.level().isClientSide()) {
            long elapsed = System.nanoTime() - auditStart;
            if (elapsed > 10_000_000L) {
                CombatTactics.audit(this, "tick_cost",
                        "ms=" + elapsed / 1_000_000.0D
                                + " phase=" + this.combatFlight.phase());
            }
        }
    }

    /**
     * Advances the ground breakout. It cancels with recovery when the target is gone or invalid,
     * tactics control the body, it expires, or the slot is lost outside WAITING. Armor is renewed
     * only in the protected phase. In WAITING the strike begins once the target is attackable, the
     * slot owned, tactics allow a start, the coordinator's next contact tick is within 10 ticks
     * and the body faces within 10 degrees.
     */
    private void tickGroundBreakout(ServerLevel server, @Nullable Player target) {
        long now = server.getGameTime();
        this.groundBreakout.tick(now);
        this.entityData.set(GROUND_BREAKOUT, this.groundBreakout.phase().ordinal());
        if (target == null || !validPlayer(target) || this.tactics.controlled(this)
                || this.groundBreakout.expired(now)) {
            this.cancelGroundBreakout(true);
            return;
        }
        // Losing the slot is tolerated only while still waiting.
        boolean owned = this.requestBreakout();
        if (!owned && this.groundBreakout.phase()
                != BawaGroundBreakout.Phase.WAITING) {
            this.cancelGroundBreakout(true);
            return;
        }
        if (this.groundBreakout.protectedPhase(now)) {
            this.protectBreakout();
        } else {
            CombatArmorService.clearIfSource(this, BREAKOUT_ARMOR);
        }
        if (this.groundBreakout.phase() == BawaGroundBreakout.Phase.WAITING
                && this.canAttack(target) && owned
                && this.tactics.canStart(this, 10, false)
                && now + 10L
                        >= BreakoutCoordinator.in(server).nextContactTick(target)) {
            float desired = net.mcreator.bleachcraft.entity.hollow.combat
                    .FishboneCombatReach.facing(this.position(), target.position());
            if (Math.abs(Mth.wrapDegrees(desired - this.yBodyRot)) <= 10.0F) {
                // Emergency mode skips the tactics reservation, which the breakout already
                // replaces.
                if (this.startGroundHeadbutt(target, true)) {
                    this.groundBreakout.start(now);
                    this.entityData.set(GROUND_BREAKOUT,
                            this.groundBreakout.phase().ordinal());
                    CombatTactics.audit(this, "breakout", "armored ground head slam started");
                }
            }
        }
        // A finished ground breakout ends without extra recovery.
        if (this.groundBreakout.finished(now)) {
            this.cancelGroundBreakout(false);
        }
    }

    /**
     * Ends the ground breakout and its headbutt; with recovery, the next attack waits 24 ticks.
     */
    private void cancelGroundBreakout(boolean recovery) {
        if (!this.groundBreakout.active()) {
            return;
        }
        this.clearBreakout();
        this.groundBreakout.reset();
        this.entityData.set(GROUND_BREAKOUT, 0);
        this.behavior.cancelAttack();
        this.groundHeadbuttMotion = null;
        this.previousCombatHead = null;
        this.strikeOrigin = null;
        this.groundChain = 0;
        if (BawaAnimationState.isAttack(this.animationClip())) {
            this.setClip("idle");
        }
        if (recovery) {
            this.nextCombatAttack = this.level().getGameTime() + 24L;
            this.tactics.finish(this, 24);
        }
    }

    /**
     * Resolves the current AI attack clip. It cancels with 18 ticks recovery when controlled or
     * the target is gone, unattackable or not the strike target. Body moves go to tickBodyMove.
     * The recoil runs over ticks 0 to 10 unless diving, contact is tested from tick 10 to 12 along
     * the swept head, the dive impact is committed, and at tick 25 the attack ends with recovery.
     */
    private void tickWildAttack(ServerLevel server, @Nullable Player target) {
        int elapsed = (int) (server.getGameTime() - this.entityData.get(CLIP_START));
        if (this.tactics.controlled(this) || target == null
                || !this.canAttack(target)
                || !target.getUUID().equals(this.behavior.strikeTarget())) {
            this.behavior.cancelAttack();
            this.tactics.finish(this, 18);
            this.nextCombatAttack = server.getGameTime() + 18L;
            if (this.groundBreakout.active()) {
                this.cancelGroundBreakout(true);
            }
            if (this.combatFlight.active()) this.abortCombatDive();
            else this.setClip("idle");
            this.activeMove = null;
            this.lungeMotion = null;
            this.previousCombatRegions = null;
            return;
        }
        if (this.activeMove == BawaAttackSelector.Move.CRAWL_LUNGE
                || this.activeMove == BawaAttackSelector.Move.BODY_SWEEP) {
            this.tickBodyMove(server, target, elapsed);
            return;
        }
        if (!this.diveStrike && this.groundHeadbuttMotion != null && elapsed <= 10) {
            this.moveGroundHeadbutt(this.groundHeadbuttMotion.position(elapsed));
        }
        BawaBox head = this.hitboxes(0.0F).getFirst();
        boolean contactResolved = false;
        // On the first tick the sweep starts and ends at the current head.
        BawaBox from = this.previousCombatHead == null ? head : this.previousCombatHead;
        this.previousCombatHead = head;
        // Contact needs the swept head to touch the target volume, a clear line from head to
        // target, visibility along the sweep, the coordinator's permission during a breakout, and
        // the behaviour accepting contact at this tick.
        if (elapsed >= 10 && elapsed <= 12
                && BawaCombatFlight.sweptHead(from, head, this.diveStrike
                ? target.getBoundingBox() : BawaCombatReach.hitVolume(target.getBoundingBox()))
                && this.clearContact(head, target)
                && CombatGeometry.visible(server, this, from.center(), head.center())
                && (!this.breakingOut() || BreakoutCoordinator.in(server)
                        .canContact(this, target))
                && this.behavior.takeContact(elapsed)) {
            contactResolved = true;
            float before = target.getHealth();
            boolean hurt = target.hurtServer(server, this.damageSources().mobAttack(this),
                (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE)
                    * (this.diveStrike ? 1.6D : 1.0D)));
            // Hitstun follows only a real health loss and only when memory then reports a hit.
            if (hurt && target.getHealth() < before) {
                this.tactics.memory.contact(CombatMemory.Outcome.HIT,
                        server.getGameTime());
                if (this.tactics.memory.outcome() == CombatMemory.Outcome.HIT) {
                    CombatControlService.apply(this, target,
                            CombatControlRequest.hitstun(6).lockMovement(true)
                                    .lockAbilities(true).evasiveAllowed(true)
                                    .source("bawa_contact").build());
                }
            }
        }
        // The impact commits only on a breakout dive with a planned landing.
        if (this.diveImpact.resolve(this.animationSequence(), elapsed,
                this.breakingOut() && this.behavior.attacking()
                        && this.combatFlight.phase()
                        == BawaCombatFlight.Phase.DIVE
                        && this.combatSlamLanding != null,
                contactResolved)) {
            CombatImpactService.bawaDive(server, this, this.animationSequence(),
                    this.combatSlamLanding.dive().contact());
        }
        if (elapsed >= 25 && this.behavior.attacking()) {
            this.behavior.cancelAttack();
            this.previousCombatHead = null;
            this.strikeOrigin = null;
            // Recovery is 24 in a ground breakout, 30 after a dive or the second chained headbutt,
            // 18 otherwise. Tactics get the full recovery for breakout or dive and 13 ticks less
            // otherwise, so 18 gives 5.
            int recovery = this.groundBreakout.active() ? 24
                    : this.diveStrike ? 30 : this.groundChain >= 2 ? 30 : 18;
            this.nextCombatAttack = server.getGameTime() + recovery;
            this.tactics.finish(this, this.groundBreakout.active()
                    || this.diveStrike ? recovery
                    : Math.max(0, recovery - 13));
            if (this.groundBreakout.active()) {
                this.groundChain = 0;
            }
            if (this.groundChain >= 2) this.groundChain = 0;
            this.activeMove = null;
            // After a dive the flight state machine picks the next clip, so idle and repositioning
            // follow only ground attacks.
            if (!this.combatFlight.active()) {
                this.setClip("idle");
                this.planReposition(target);
            }
        }
    }

    /**
     * Runs crawl lunge or body sweep; a lunge follows its route for its first 14 ticks. Each
     * region is tested as a swept box against the target grown by 2.5. At most one region resolves
     * per tick: the first that passes the sweep and line tests ends the loop whether or not damage
     * lands. The move ends when elapsed reaches the clip length in ticks.
     */
    private void tickBodyMove(ServerLevel server, Player target, int elapsed) {
        boolean lunge = this.activeMove == BawaAttackSelector.Move.CRAWL_LUNGE;
        if (lunge && this.lungeMotion != null && elapsed <= 14) {
            this.moveGroundHeadbutt(this.lungeMotion.position(elapsed));
        }
        List<BawaBox> regions = this.hitboxes(0.0F);
        List<BawaBox> previous = this.previousCombatRegions == null
                ? regions : this.previousCombatRegions;
        this.previousCombatRegions = regions;

        // Contact windows: lunge ticks 9 to 15 on regions 0 and 1; sweep ticks 10 to 19 on regions
        // 1 to 8.
        int first = lunge ? 9 : 10;
        int last = lunge ? 15 : 19;
        if (elapsed >= first && elapsed <= last) {
            AABB volume = target.getBoundingBox().inflate(lunge ? 2.5D : 2.5D);
            int from = lunge ? 0 : 1;
            int to = lunge ? 2 : REGION_COUNT;
            for (int i = from; i < to; i++) {
                BawaBox region = regions.get(i);
                if (!BawaCombatFlight.sweptHead(previous.get(i), region, volume)
                        || !this.clearContact(region, target)) {
                    continue;
                }
                // The behaviour limits contact within the window; a refusal stops testing other
                // regions.
                if (!this.behavior.takeContact(elapsed, first, last)) break;
                float before = target.getHealth();
                float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE)
                    * (lunge ? 1.2F : 1.0F);
                boolean hurt = target.hurtServer(server, this.damageSources().mobAttack(this), damage);
                if (hurt && target.getHealth() < before) {
                    this.tactics.memory.contact(CombatMemory.Outcome.HIT,
                            server.getGameTime());
                    // Lunge pushes along the facing, sweep away from the hitting region; a
                    // near-zero push falls back to the direction from the root. knockback pushes
                    // opposite to the given vector, so the negated components drive the target
                    // along the push.
                    Vec3 push = lunge
                        ? new Vec3(-Math.sin(Math.toRadians(this.poseYaw(0.0F))), 0.0D,
                            Math.cos(Math.toRadians(this.poseYaw(0.0F))))
                        : target.position().subtract(region.center()).multiply(1.0D, 0.0D, 1.0D);
                    if (push.lengthSqr() < 1.0E-4D) {
                        push = target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
                    }
                    if (!CombatArmorService.blocksKnockback(target, this)
                            && push.lengthSqr() > 1.0E-4D) {
                        push = push.normalize();
                        target.knockback(lunge ? 1.1D : 1.4D, -push.x, -push.z,
                            this.damageSources().mobAttack(this), damage);
                        target.setDeltaMovement(target.getDeltaMovement().add(
                            0.0D, lunge ? 0.25D : 0.4D, 0.0D));
                        target.hurtMarked = true;
                    }
                    CombatControlService.apply(this, target,
                            CombatControlRequest.hitstun(6).lockMovement(true)
                                    .lockAbilities(true).evasiveAllowed(true)
                                    .source("bawa_contact").build());
                }
                break;
            }
        }
        if (lunge && elapsed == 6) {
            server.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 2.0F, 0.55F);
        }
        if (!lunge && elapsed == 10) {
            server.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2.5F, 0.45F);
        }
        // Clip length in ticks: 1.2 s gives 24.
        if (elapsed >= Math.round(BawaPose.INSTANCE.durationSeconds(
                this.animationClip()) * 20.0D)) {
            this.behavior.cancelAttack();
            this.previousCombatRegions = null;
            this.lungeMotion = null;
            this.activeMove = null;
            this.strikeOrigin = null;
            int recovery = lunge ? 22 : 18;
            this.nextCombatAttack = server.getGameTime() + recovery;
            this.tactics.finish(this, recovery);
            this.setClip("idle");
            this.planReposition(target);
        }
    }

    /**
     * Starts a ground body move; needs ground contact and behaviour permission. A lunge faces the
     * player and builds a ground route in 0.25-block steps up to the reach. The route stops at
     * missing ground, a rise over 2 blocks, a blocked walk or an ally.
     */
    private boolean startBodyMove(Player player, BawaAttackSelector.Move move) {
        String clip = move == BawaAttackSelector.Move.CRAWL_LUNGE
                ? "crawl_lunge" : "body_sweep";
        if (!this.onGround() || !this.behavior.startAttack(player.getUUID())) {
            return false;
        }
        BawaLungeMotion motion = null;
        if (move == BawaAttackSelector.Move.CRAWL_LUNGE) {
            float yaw = net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach
                    .facing(this.position(), player.position());
            Vec3 forward = new Vec3(
                    -Math.sin(Math.toRadians(yaw)), 0.0D,
                    Math.cos(Math.toRadians(yaw)));
            Vec3 head = BawaPose.INSTANCE.worldRegions(clip, 0.5D, Vec3.ZERO,
                    yaw).getFirst().center();
            // Reach is horizontal distance minus head offset plus 2, between 0 and 14: 10 blocks
            // away with a 6-block head offset gives 6 blocks, rounded to 24 steps.
            double reach = Math.max(0.0D, Math.min(14.0D,
                    Math.sqrt(player.position().subtract(this.position())
                            .horizontalDistanceSqr())
                    - Math.sqrt(head.horizontalDistanceSqr()) + 2.0D));
            ArrayList<Vec3> route = new ArrayList<>();
            route.add(this.position());
            for (int i = 1; i <= Math.round(reach * 4.0D); i++) {
                Vec3 previous = route.getLast();
                Vec3 next = net.mcreator.bleachcraft.entity.hollow.combat
                        .CombatGroundNavigation.groundPosition(this,
                                previous.add(forward.scale(0.25D)));
                if (next == null
                        || next.y > route.getFirst().y + 2.0D
                        || !net.mcreator.bleachcraft.entity.hollow.combat
                        .CombatGroundNavigation.clearWalk(this, previous, next)
                        || !net.mcreator.bleachcraft.entity.hollow.combat
                        .CombatGroundNavigation.clearAllies(this, next)) {
                    break;
                }
                route.add(next);
            }
            // Fewer than 8 route points means under 1.75 blocks of clear ground.
            if (route.size() < 8) {
                // Too little clear ground ahead for the lunge to travel.
                this.behavior.cancelAttack();
                return false;
            }
            motion = new BawaLungeMotion(route);
            this.yBodyRot = yaw;
            this.setYRot(yaw);
            this.yHeadRot = yaw;
        }
        this.getNavigation().stop();
        this.setSpeed(0.0F);
        this.setDeltaMovement(Vec3.ZERO);
        this.repositionUntil = 0L;
        this.repositionGoal = null;
        this.tactics.memory.beginStrike();
        this.strikeOrigin = this.hitboxes(0.0F).getFirst().center();
        this.entityData.set(LOCKED_YAW, this.yBodyRot);
        this.setClip(clip);
        this.activeMove = move;
        this.lungeMotion = motion;
        this.previousCombatRegions = this.hitboxes(0.0F);
        this.lockPose();
        CombatTactics.audit(this, "attack", clip);
        return true;
    }

    /**
     * Starts the burrow facing the player with a roar; tickBurrow drives every later phase.
     */
    private boolean startBurrow(Player player) {
        if (!this.onGround() || this.burrow.active()
                || !this.behavior.startAttack(player.getUUID())) {
            return false;
        }
        this.getNavigation().stop();
        this.setSpeed(0.0F);
        this.setDeltaMovement(Vec3.ZERO);
        this.repositionUntil = 0L;
        this.repositionGoal = null;
        float yaw = net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach
                .facing(this.position(), player.position());
        this.yBodyRot = yaw;
        this.setYRot(yaw);
        this.yHeadRot = yaw;
        this.burrow.start(this.level().getGameTime());
        this.activeMove = BawaAttackSelector.Move.BURROW;
        this.entityData.set(LOCKED_YAW, yaw);
        this.setClip("burrow");
        this.lockPose();
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.6F, 0.5F);
        CombatTactics.audit(this, "attack", "burrow");
        return true;
    }

    /**
     * Height of the top motion-blocking block, ignoring leaves, in the column at this point.
     */
    private int surfaceHeight(double x, double z) {
        return this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
    }

    /**
     * Finds ground near a point: the point itself, then eight directions 45 degrees apart at radii
     * 2, 4 and 6. Falls back to the heightmap surface at the point.
     */
    private Vec3 surfaceAt(Vec3 root) {
        for (double radius : new double[] { 0.0D, 2.0D, 4.0D, 6.0D }) {
            for (int angle = 0; angle < 360;
                    angle += radius == 0.0D ? 360 : 45) {
                Vec3 probe = root.add(new Vec3(radius, 0.0D, 0.0D)
                        .yRot((float) Math.toRadians(angle)));
                Vec3 ground = net.mcreator.bleachcraft.entity.hollow.combat
                        .CombatGroundNavigation.groundPosition(this,
                                new Vec3(probe.x, this.surfaceHeight(probe.x, probe.z),
                                        probe.z));
                if (ground != null) return ground;
            }
        }
        return new Vec3(root.x, this.surfaceHeight(root.x, root.z), root.z);
    }

    /**
     * Head centre offset of the erupt pose at 0.4 s for a yaw, used to place the root so the head
     * comes up at the target.
     */
    private Vec3 eruptHeadOffset(float yaw) {
        return BawaPose.INSTANCE.worldRegions("erupt", 0.4D, Vec3.ZERO, yaw)
                .getFirst().center();
    }

    /**
     * Burrow phases: DIG throws debris and then turns off collision; TRAVEL follows the target
     * along the surface and picks a surfacing root on arrival or expiry; SURFACE grows debris,
     * then restores collision and erupts; ERUPT damages and launches targets in the eruption area
     * during its window; RECOVER waits, then plans repositioning. Losing the target while
     * travelling surfaces harmlessly.
     */
    private void tickBurrow(ServerLevel server, @Nullable Player target) {
        long now = server.getGameTime();
        boolean valid = target != null && this.canAttack(target)
                && !this.tactics.controlled(this);
        switch (this.burrow.phase()) {
            case DIG -> {
                // Debris every 4 ticks while digging.
                if (this.burrow.elapsed(now) % 4L == 0L) {
                    this.burrowDebris(server, this.hitboxes(0.0F).getFirst()
                            .center(), 12);
                }
                if (this.burrow.digFinished(now)) {
                    this.burrow.enter(BawaBurrow.Phase.TRAVEL, now);
                    // Travel underground without block collision.
                    this.noPhysics = true;
                }
            }
            case TRAVEL -> {
                if (!valid) { this.surfaceHere(true); return; }
                Vec3 destination = BawaBurrow.rootFor(target.position(),
                        this.eruptHeadOffset(this.poseYaw(0.0F)));
                Vec3 next = BawaBurrow.step(this.position(), destination, 1.15D);
                BlockPos column = BlockPos.containing(next);
                // Steps only into loaded columns inside the world border; otherwise stays put this
                // tick.
                if (this.level().hasChunkAt(column)
                        && this.level().getWorldBorder().isWithinBounds(column)) {
                    this.setPos(next.x, this.surfaceHeight(next.x, next.z), next.z);
                }
                float yaw = Mth.approachDegrees(this.yBodyRot,
                        net.mcreator.bleachcraft.entity.hollow.combat
                                .FishboneCombatReach.facing(this.position(),
                                        target.position()), 12.0F);
                this.yBodyRot = yaw;
                this.setYRot(yaw);
                this.yHeadRot = yaw;
                this.entityData.set(LOCKED_YAW, yaw);
                // Trail of debris every 3 ticks at the head's position.
                if (this.burrow.elapsed(now) % 3L == 0L) {
                    this.burrowDebris(server, this.position().add(
                            this.eruptHeadOffset(yaw)), 6);
                }
                // Surfacing aims the head's offset at the target's current position, not the
                // travel goal.
                if (BawaBurrow.arrived(this.position(), destination)
                        || this.burrow.travelExpired(now)) {
                    Vec3 point = target.position();
                    Vec3 root = this.surfaceAt(BawaBurrow.rootFor(point,
                            this.eruptHeadOffset(yaw)));
                    this.setPos(root);
                    this.burrow.surface(new Vec3(point.x, root.y, point.z), now, false);
                    server.playSound(null, point.x, point.y, point.z,
                            SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 2.5F, 0.6F);
                }
            }
            case SURFACE -> {
                Vec3 point = this.burrow.eruption();
                // Debris every 2 ticks, growing by 2 particles per tick of surfacing.
                if (point != null && this.burrow.elapsed(now) % 2L == 0L) {
                    this.burrowDebris(server, point, 10
                            + (int) this.burrow.elapsed(now) * 2);
                }
                if (this.burrow.surfaceFinished(now)) {
                    this.noPhysics = false;
                    this.burrow.enter(BawaBurrow.Phase.ERUPT, now);
                    this.setClip("erupt");
                    this.lockPose();
                    server.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3.0F, 0.45F);
                }
            }
            case ERUPT -> {
                Vec3 point = this.burrow.eruption() == null
                        ? this.hitboxes(0.0F).getFirst().center()
                        : this.burrow.eruption();
                // Terrain impact on the burrow's impact tick.
                if (this.burrow.impactTick(now)) {
                    CombatImpactService.bawaEruption(server, this,
                            this.animationSequence(), point);
                }
                // Contact is limited to window ticks 5 to 10 and to targets inside the eruption
                // area.
                if (this.burrow.contactWindow(now) && valid
                        && BawaBurrow.inEruption(point, target.position())
                        && this.behavior.attacking()
                        && this.behavior.takeContact((int) this.burrow.elapsed(now),
                                5, 10)) {
                    float before = target.getHealth();
                    float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.6F;
                    if (target.hurtServer(server, this.damageSources().mobAttack(this), damage)
                            && target.getHealth() < before) {
                        this.tactics.memory.contact(CombatMemory.Outcome.HIT,
                                now);
                        // Launch straight up at 1.25 with a 0.35 horizontal push away from the
                        // eruption point, or none at its centre.
                        if (!CombatArmorService.blocksKnockback(target, this)) {
                            Vec3 out = target.position().subtract(point).multiply(1, 0, 1);
                            out = out.lengthSqr() < 1.0E-4D ? Vec3.ZERO : out.normalize().scale(0.35D);
                            target.setDeltaMovement(out.x, 1.25D, out.z);
                            target.hurtMarked = true;
                        }
                    }
                }
                // Eruption end gives 16 ticks of recovery.
                if (this.burrow.eruptFinished(now)) {
                    this.behavior.cancelAttack();
                    this.burrow.enter(BawaBurrow.Phase.RECOVER, now);
                    this.setClip("idle");
                    this.nextCombatAttack = now + 16L;
                    this.tactics.finish(this, 16);
                }
            }
            case RECOVER -> {
                this.getNavigation().stop();
                // Recover keeps navigation stopped until the burrow reports it has recovered.
                if (this.burrow.recovered(now)) {
                    this.burrow.reset();
                    this.activeMove = null;
                    this.planReposition(target);
                }
            }
            default -> this.burrow.reset();
        }
    }

    /**
     * Ends a burrow early. A dig of 8 ticks or less is simply cancelled; otherwise the body
     * surfaces where it is and erupts, harmlessly when asked. An eruption already running only
     * stops dealing damage when harmless.
     */
    private void surfaceHere(boolean harmless) {
        if (!this.burrow.active()) return;
        long now = this.level().getGameTime();
        this.noPhysics = false;
        if (this.burrow.underground()
                || this.burrow.phase() == BawaBurrow.Phase.DIG) {
            // An early dig is simply cancelled; otherwise Bawa surfaces here
            // and erupts immediately.
            if (!this.burrow.underground()
                    && this.burrow.elapsed(now) <= 8L) {
                this.burrow.reset();
                this.activeMove = null;
                this.setClip("idle");
            } else {
                this.setPos(this.surfaceAt(this.position()));
                this.burrow.surface(this.hitboxes(0.0F).getFirst().center(),
                        now, harmless);
                this.burrow.enter(BawaBurrow.Phase.ERUPT, now);
                this.setClip("erupt");
            }
            this.behavior.cancelAttack();
            this.lockPose();
        } else if (harmless && this.burrow.phase()
                == BawaBurrow.Phase.ERUPT) {
            this.behavior.cancelAttack();
        }
    }

    /**
     * Block particles from the block under the surface at a point, capped at 60; bursts of 10 or
     * more play its break sound one time in three.
     */
    private void burrowDebris(ServerLevel server, Vec3 at, int count) {
        BlockPos below = BlockPos.containing(at.x,
                this.surfaceHeight(at.x, at.z) - 1, at.z);
        BlockState state = this.level().getBlockState(below);
        if (state.isAir()) return;
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                at.x, below.getY() + 1.1D, at.z, Math.min(60, count),
                2.2D, 0.3D, 2.2D, 0.15D);
        if (count >= 10 && this.random.nextInt(3) == 0) {
            server.playSound(null, at.x, below.getY() + 1.0D, at.z,
                    state.getSoundType().getBreakSound(),
                    SoundSource.HOSTILE, 1.4F, 0.5F);
        }
    }

    /**
     * After an attack, 25% of the time (or with no target) there is no repositioning. Otherwise
     * retreat or circling is chosen from distance against 21 blocks, with a random side and a 30
     * to 54 tick duration.
     */
    private void planReposition(@Nullable Player target) {
        if (target == null || this.random.nextFloat() < 0.25F) {
            this.repositionUntil = 0L;
            this.repositionGoal = null;
            return;
        }
        double distance = Math.sqrt(target.position().subtract(this.position())
                .horizontalDistanceSqr());
        this.repositionKind = BawaReposition.choose(distance,
                21.0D, this.random.nextDouble());
        this.repositionSide = this.random.nextBoolean() ? 1 : -1;
        this.repositionUntil = this.level().getGameTime()
                + 30L + this.random.nextInt(25);
        this.repositionGoal = null;
    }

    /**
     * Drives repositioning toward a ground goal renewed when missing, within 1 block, or every 10
     * ticks. A goal failing ground, walk, ally or footing checks flips a positive circle side
     * once; otherwise repositioning ends. Returns whether repositioning moved the body this tick.
     */
    private boolean continueReposition(Vec3 aim) {
        long now = this.level().getGameTime();
        if (now >= this.repositionUntil
                || !(this.moveControl instanceof SmoothGroundMoveControl<?> control)) {
            return false;
        }
        if (this.repositionGoal == null
                || this.position().distanceToSqr(this.repositionGoal) < 1.0D
                || now % 10L == 0L) {
            // Circling radius is at least 16 blocks; retreating moves 6 blocks away from the aim.
            double radius = Math.max(16.0D, Math.sqrt(
                    this.position().subtract(aim).horizontalDistanceSqr()));
            Vec3 wanted = this.repositionKind == BawaReposition.Kind.RETREAT
                    ? BawaReposition.retreat(this.position(), aim, 6.0D)
                    : BawaReposition.orbit(this.position(), aim, radius,
                            22 * this.repositionSide);
            Vec3 ground = net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation
                    .groundPosition(this, wanted);
            if (ground == null
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.clearWalk(this, ground)
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.clearWalk(this, ground, this.position())
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.clearAllies(this, ground)
                    || !this.safeGroundStep(this.position(), ground)) {
                // Try the opposite orbit direction once before giving up.
                if (this.repositionKind == BawaReposition.Kind.CIRCLE
                        && this.repositionSide > 0) {
                    this.repositionSide = -1;
                    this.repositionGoal = null;
                    return true;
                }
                this.repositionUntil = 0L;
                this.repositionGoal = null;
                return false;
            }
            this.repositionGoal = ground;
        }
        this.getNavigation().stop();
        control.combatStep(this.repositionGoal,
                net.mcreator.bleachcraft.entity.hollow.combat
                        .FishboneCombatReach.facing(this.position(), aim), 1.4D);
        return true;
    }

    /**
     * Tracking range derived from the entity type's client tracking range and the server view
     * distance.
     */
    private double trackingRange(ServerLevel server) {
        return BawaEngagement.trackingRange(this.getType().clientTrackingRange(),
                server.getServer().getPlayerList().getViewDistance());
    }

    /**
     * Forgets the active move, repositioning, stall tracking and decision timer, and cancels any
     * burrow with collision restored. Does nothing while selector is null.
     */
    private void resetCombatMoves() {
        if (this.selector == null) return;
        this.selector.reset();
        this.activeMove = null;
        this.lungeMotion = null;
        this.previousCombatRegions = null;
        this.repositionUntil = 0L;
        this.repositionGoal = null;
        this.progressTick = 0L;
        this.progressDistance = Double.POSITIVE_INFINITY;
        this.nextMoveDecision = 0L;
        if (this.burrow.active()) {
            this.noPhysics = false;
            this.burrow.reset();
        }
    }

    /**
     * Landing root for a dive. The aim is the last seen position led by four ticks of its
     * velocity. In a breakout the landing approaches the target from 40 blocks back along the
     * facing, snapped to ground when possible. Otherwise the root is placed so the dive's head
     * offset lands on the aim at the target's height.
     */
    private Vec3 combatLanding(Player target, float yaw) {
        CombatMemory.Observation seen = this.tactics.seen(this);
        Vec3 aim = seen == null ? target.position()
                : seen.position().add(seen.velocity().scale(4.0D));
        if (this.breakingOut()) {
            // During a breakout, land well back from the target along the
            // facing, then snap the landing to the ground if possible.
            Vec3 forward = new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D,
                    Math.cos(Math.toRadians(yaw)));
            Vec3 planned = BawaCombatReach.approach(
                    aim.subtract(forward.scale(40.0D)),
                    target.getBoundingBox().move(aim.subtract(target.position())));
            Vec3 grounded = net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation.groundPosition(this, planned);
            return grounded == null ? planned : grounded;
        }
        Vec3 head = BawaPose.INSTANCE.worldRegions("headbutt_from_fly", 0.5D,
                Vec3.ZERO, yaw).getFirst().center();
        return new Vec3(aim.x - head.x, target.getY(), aim.z - head.z);
    }

    /**
     * Starts combat flight. Outside a breakout it needs flight and attack cooldowns passed, line
     * of sight, ground contact and a supported, clear landing. Each candidate retreat needs clear
     * corridors up to the raised point, on to the retreat and, outside a breakout, down to the
     * landing. The first candidate that passes launches: a breakout enters LIFT with the pose
     * paused, otherwise the takeoff clip plays.
     */
    private boolean tryCombatFlight(ServerLevel server, Player target) {
        long now = server.getGameTime();
        boolean breakout = this.breakingOut();
        // A breakout may launch without ground contact.
        boolean launchSupported = breakout || this.onGround();
        if ((!breakout && (now < this.nextCombatFlight
                || now < this.nextCombatAttack
                || !this.hasLineOfSight(target)))
                || !launchSupported
                || this.tactics.controlled(this)) {
            return false;
        }
        // Every attempt that gets this far delays the next by 40 ticks; a launch extends it to
        // 200.
        this.nextCombatFlight = now + 40L;
        float yaw = this.poseYaw(0.0F);
        BawaPose.Orientation orientation = new BawaPose.Orientation(yaw, 0.0F, 0.0F);
        // A breakout plans its real landing later, in TELEGRAPH.
        Vec3 landing = breakout ? this.position() : this.combatLanding(target, yaw);
        if (!breakout
                && (!BawaCombatFlight.supported(server, this, landing)
                || !BawaCombatFlight.clear(server, this,
                        "headbutt_from_fly", 0.5D, landing, orientation))) {
            return false;
        }
        Vec3 away = this.position().subtract(target.position())
                .multiply(1.0D, 0.0D, 1.0D).normalize();
        // Straight above or below the target, the away direction falls back to behind the facing.
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(Math.sin(Math.toRadians(yaw)), 0.0D,
                    -Math.cos(Math.toRadians(yaw)));
        }
        // Raised height: 20 blocks for a breakout, 8 otherwise.
        Vec3 raised = this.position().add(0.0D,
                breakout ? 20.0D : 8.0D, 0.0D);
        String from = BawaAnimationState.destination(this.animationClip());
        String takeoff = from.equals("slither") ? "slither_to_fly" : "idle_to_fly";
        if (breakout && !BawaCombatFlight.takeoffClear(server, this,
                raised, takeoff, orientation, true)) {
            return false;
        }
        // Breakout candidates 0 to 2 go 30, 22.5 and 15 blocks back at 50, 37.5 and 25 up;
        // candidate 3 rises 50 and candidate 4 rises 24 straight up. Other flights try 4 back, 6
        // to one side then the other, 8 up.
        for (int candidate = 0; candidate < (breakout ? 5 : 2); candidate++) {
            double scale = 1.0D - candidate * 0.25D;
            Vec3 retreat = breakout
                    ? this.position().add(away.scale(candidate >= 3
                            ? 0.0D : 30.0D * scale))
                            .add(0.0D, candidate == 3 ? 50.0D
                                    : candidate == 4 ? 24.0D : 50.0D * scale, 0.0D)
                    : this.position().add(away.scale(4.0D))
                    .add(new Vec3(-away.z, 0.0D, away.x).scale(
                            candidate == 0 ? 6.0D : -6.0D))
                    .add(0.0D, 8.0D, 0.0D);
            if ((breakout || BawaCombatFlight.corridor(server, this,
                    this.position().add(0.0D, 0.1D, 0.0D), raised, orientation))
                    && (breakout ? BawaCombatFlight.breakoutCorridor(server, this,
                    raised, retreat, orientation)
                    : BawaCombatFlight.corridor(server, this, raised,
                    retreat, orientation))
                    && (breakout || BawaCombatFlight.corridor(server, this, retreat,
                    landing.add(0.0D, 0.1D, 0.0D), orientation))) {
                // A failed reservation ends the attempt at once rather than trying further
                // candidates.
                if (!breakout && !this.tactics.reserve(this, target,
                        BawaPose.INSTANCE.worldRegions("headbutt_from_fly",
                                0.5D, landing, orientation).getFirst().bounds())) {
                    return false;
                }
                this.combatSafeGround = this.position();
                this.combatSlamLanding = null;
                this.combatFlight.start(now, retreat, landing);
                this.groundChain = 0;
                this.nextCombatFlight = now + 200L;
                this.entityData.set(COMBAT_FLYING, true);
                this.setNoGravity(true);
                this.setRequiresPrecisePosition(true);
                this.getNavigation().stop();
                this.setSpeed(0.0F);
                this.setDeltaMovement(Vec3.ZERO);
                // The lift snapshot lets its clearance check compare against the starting regions.
                if (breakout) {
                    this.combatLiftOrigin = this.hitboxes(0.0F);
                    this.combatFlight.enter(BawaCombatFlight.Phase.LIFT, now);
                    this.entityData.set(POSE_PAUSED, true);
                } else {
                    this.setClip(takeoff);
                }
                CombatTactics.audit(this, "flight", "takeoff");
                return true;
            }
        }
        CombatTactics.audit(this, "path", "no safe aerial corridor");
        return false;
    }

    /**
     * Moves along a straight segment only if every sample is clear; with all samples clear, it
     * then moves through them one by one. Samples are 5 per block, e.g. 3.6 blocks gives 18, and
     * over 128 (beyond 25.6 blocks) the move is refused. Each sample poses the clip up to 0.05 s
     * (scaled by rate) behind current time, held in LIFT. While launch blocks are phased, launch
     * bounds replace region checks.
     */
    private boolean moveCombatFlight(ServerLevel server, Vec3 destination, float pitch) {
        this.updateLaunchPhasing(server);
        boolean phaseBlocks = this.combatFlight.phasesLaunchBlocks();
        Vec3 from = this.position();
        Vec3 movement = destination.subtract(from);
        int samples = Math.max(1, (int) Math.ceil(movement.length() * 5.0D));
        if (samples > 128) {
            return false;
        }
        float oldPitch = this.posePitch(0.0F);
        double seconds = this.animationSeconds(0.0F);
        List<BawaBox> previous = this.hitboxes(0.0F);
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            BawaPose.Orientation orientation = new BawaPose.Orientation(
                    this.poseYaw(0.0F), (float) Mth.lerp(t, oldPitch, pitch), 0.0F);
            Vec3 root = from.lerp(destination, t);
            List<BawaBox> regions = BawaPose.INSTANCE.worldRegions(
                    this.samplePose(this.animationClip(),
                            this.combatFlight.phase()
                            == BawaCombatFlight.Phase.LIFT
                            ? seconds : Math.max(0.0D,
                            seconds - (1.0D - t) * 0.05D
                                    * this.animationRate())), root, orientation);
            // Boxes must stay above the support plane: the landing height in DIVE, otherwise the
            // safe ground height, plus step height.
            double supportPlane = this.combatSafeGround == null
                    ? Double.NEGATIVE_INFINITY : (this.combatFlight.phase()
                    == BawaCombatFlight.Phase.DIVE
                    ? this.combatFlight.landing().y
                    : this.combatSafeGround.y) + this.maxUpStep();
            // The previous sample's regions are passed only during TAKEOFF and LIFT.
            if (phaseBlocks ? !BawaCombatFlight.launchBounds(
                    server, this, regions, root) : !BawaCombatFlight.clearRegions(
                    server, this, regions, root, supportPlane,
                    this.combatFlight.phase() != BawaCombatFlight.Phase.TAKEOFF
                            && this.combatFlight.phase() != BawaCombatFlight.Phase.LIFT
                            ? null : previous, this.combatFlight.phase()
                            == BawaCombatFlight.Phase.LIFT
                            ? this.combatLiftOrigin : null)) {
                return false;
            }
            previous = regions;
        }
        // Every sample is clear; move through them, stopping if movement clips.
        this.entityData.set(PITCH, pitch);
        this.entityData.set(BANK, 0.0F);
        for (int i = 1; i <= samples; i++) {
            Vec3 step = from.lerp(destination, (double) i / samples);
            if (phaseBlocks) {
                this.setPos(step);
            } else {
                this.move(MoverType.SELF, step.subtract(this.position()));
            }
            // Ending more than 0.01 from a sample means movement clipped; the flight reports
            // failure.
            if (this.position().distanceToSqr(step) > 1.0E-4D) {
                this.setDeltaMovement(Vec3.ZERO);
                this.fallDistance = 0.0D;
                CombatTactics.audit(this, "flight_path",
                        "native movement clipped at " + this.position()
                                + " expected=" + step);
                return false;
            }
        }
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0D;
        // A finished move may now be clear of launch blocks.
        this.updateLaunchPhasing(server);
        return true;
    }

    /**
     * Once the retreat phase finds every region clear, launch phasing ends and block collision
     * returns.
     */
    private void updateLaunchPhasing(ServerLevel server) {
        if (!this.combatFlight.phasesLaunchBlocks()
                || this.combatFlight.phase()
                        != BawaCombatFlight.Phase.RETREAT
                || !BawaCombatFlight.clearRegions(server, this,
                        this.hitboxes(0.0F), this.position(),
                        Double.NEGATIVE_INFINITY, null)) {
            return;
        }
        this.combatFlight.finishLaunchPhasing();
        CombatTactics.audit(this, "flight", "launch clear; block collision restored");
    }

    /**
     * Turns toward the last seen target position, or the live one without an observation.
     */
    private boolean turnBreakoutFlight(ServerLevel server, Player target) {
        CombatMemory.Observation seen = this.tactics.seen(this);
        Vec3 aim = seen == null ? target.position() : seen.position();
        float desired = net.mcreator.bleachcraft.entity.hollow.combat
                .FishboneCombatReach.facing(this.position(), aim);
        return this.turnCombatFlight(server, desired);
    }

    /**
     * Plans the headbutt recoil: up to 32 ground steps of 0.25 blocks backwards (8 blocks),
     * stopping at missing ground, a rise over 0.75, unsafe footing, a walk blocked either way, or
     * an ally.
     */
    private BawaHeadbuttMotion planGroundHeadbutt() {
        ArrayList<Vec3> route = new ArrayList<>();
        route.add(this.position());
        Vec3 backward = new Vec3(Math.sin(Math.toRadians(this.yBodyRot)), 0.0D,
                -Math.cos(Math.toRadians(this.yBodyRot)));
        for (int i = 1; i <= 32; i++) {
            Vec3 previous = route.getLast();
            Vec3 next = net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation.groundPosition(this,
                            previous.add(backward.scale(0.25D)));
            if (next == null || next.y > route.getFirst().y + 0.75D
                    || !this.safeGroundStep(previous, next)
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.clearWalk(this, previous, next)
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.clearWalk(this, next, previous)
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.clearAllies(this, next)) {
                break;
            }
            route.add(next);
        }
        return new BawaHeadbuttMotion(route);
    }

    /**
     * In combat footing, a horizontal step with no ground or failing footing becomes a fall-only
     * move and horizontal velocity is dropped. This applies to every call of move, including
     * vanilla travel.
     */
    public void move(MoverType type, Vec3 movement) {
        if (!this.level().isClientSide() && this.usesCombatFooting()
                && movement.horizontalDistanceSqr() > 1.0E-6D) {
            Vec3 ground = net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation.groundPosition(this,
                            this.position().add(movement.x, 0.0D, movement.z));
            if (ground == null || !this.safeGroundStep(this.position(), ground)) {
                movement = new Vec3(0.0D, Math.min(0.0D, movement.y), 0.0D);
                this.setDeltaMovement(new Vec3(0.0D, this.getDeltaMovement().y, 0.0D));
            }
        }
        super.move(type, movement);
    }

    /**
     * Moves toward a recoil or lunge point in 4 steps per block, each snapped to ground and
     * checked. A failed check or clipped step drops the recoil route and stops.
     */
    private void moveGroundHeadbutt(Vec3 destination) {
        Vec3 from = this.position();
        int steps = Math.max(1, (int) Math.ceil(
                from.distanceTo(destination) * 4.0D));
        for (int i = 1; i <= steps; i++) {
            Vec3 requested = from.lerp(destination, (double) i / steps);
            Vec3 next = net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation.groundPosition(this, requested);
            if (next == null || !this.safeGroundStep(this.position(), next)
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation
                            .clearWalk(this, next)
                    || !net.mcreator.bleachcraft.entity.hollow.combat
                    .CombatGroundNavigation
                            .clearAllies(this, next)) {
                this.groundHeadbuttMotion = null;
                break;
            }
            if (next.y > this.getY()) {
                // Rise first so the horizontal move is collision-checked at
                // the new height.
                this.move(MoverType.SELF, new Vec3(0.0D, next.y - this.getY(), 0.0D));
            }
            this.move(MoverType.SELF, new Vec3(next.x - this.getX(), 0.0D,
                    next.z - this.getZ()));
            if (next.y < this.getY()) {
                this.move(MoverType.SELF, new Vec3(0.0D, next.y - this.getY(), 0.0D));
            }
            this.cachedRegions = null;
            if (this.position().distanceToSqr(next) > 1.0E-4D) {
                this.groundHeadbuttMotion = null;
                break;
            }
        }
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0.0D;
    }

    /**
     * Turns at most 6 degrees per call, checking three intermediate orientations for clearance
     * (launch bounds while phasing). Returns whether yaw is now within 0.5 degrees of the goal; a
     * blocked turn leaves yaw unchanged and returns false.
     */
    private boolean turnCombatFlight(ServerLevel server, float desired) {
        this.updateLaunchPhasing(server);
        float yaw = Mth.approachDegrees(this.yBodyRot, desired, 6.0F);
        for (int i = 1; i <= 3; i++) {
            BawaPose.Orientation orientation = new BawaPose.Orientation(
                    Mth.rotLerp(i / 3.0F, this.yBodyRot, yaw), this.posePitch(0.0F), 0.0F);
            if (this.combatFlight.phasesLaunchBlocks()
                    ? !BawaCombatFlight.launchBounds(server, this,
                            BawaPose.INSTANCE.worldRegions(
                            this.samplePose(this.animationClip(),
                                    this.animationSeconds(0.0F)),
                            this.position(), orientation), this.position())
                    : !BawaCombatFlight.clear(server, this,
                    this.animationClip(), this.animationSeconds(0.0F),
                    this.position(), orientation)) {
                return false;
            }
        }
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        this.setYRot(yaw);
        this.entityData.set(BODY_YAW, yaw);
        return Math.abs(Mth.wrapDegrees(desired - yaw)) <= 0.5F;
    }

    /**
     * Tries yaw offsets 0, ±15, ±30, ±60 and ±90 and, for each, shifts the landing up to ±6 along
     * the facing. A supported ground spot is refined up to 3 times by re-approaching the target,
     * stopping when it moves less than 0.1. The first spot where the dive head at tick 10 overlaps
     * the target and the dive path is clear wins.
     */
    private @Nullable SlamLanding findBreakoutLanding(ServerLevel server, Player target) {
        for (float angle : new float[] { 0.0F, 15.0F, -15.0F, 30.0F, -30.0F,
                60.0F, -60.0F, 90.0F, -90.0F }) {
            float yaw = this.poseYaw(0.0F) + angle;
            Vec3 planned = this.combatLanding(target, yaw);
            Vec3 forward = new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D,
                    Math.cos(Math.toRadians(yaw)));
            BawaPose.Orientation orientation = new BawaPose.Orientation(yaw, 0.0F, 0.0F);
            for (double adjustment : new double[] { 0.0D, 0.5D, -0.5D,
                    1.0D, -1.0D, 2.0D, -2.0D, 4.0D, -4.0D, 6.0D, -6.0D }) {
                Vec3 ground = net.mcreator.bleachcraft.entity.hollow.combat
                        .CombatGroundNavigation.groundPosition(
                        this, planned.add(forward.scale(adjustment)));
                if (ground == null
                        || !BawaCombatFlight.supported(server, this, ground)) {
                    continue;
                }
                for (int i = 0; i < 3; i++) {
                    Vec3 revised = BawaCombatReach.approach(
                            target.position().subtract(forward.scale(40.0D)),
                            target.getBoundingBox(), "headbutt_from_fly", ground.y);
                    Vec3 projected = net.mcreator.bleachcraft.entity.hollow.combat
                            .CombatGroundNavigation.groundPosition(this, revised);
                    if (projected == null || projected.distanceToSqr(ground) < 0.01D) {
                        break;
                    }
                    ground = projected;
                }
                BawaDive plan = BawaDive.aim(this.position(), ground,
                        target.getBoundingBox().getCenter(), yaw);
                BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt_from_fly",
                        0.5D, plan.position(10.0D),
                        new BawaPose.Orientation(yaw, plan.angle(), 0.0F)).getFirst();
                if (head.intersects(target.getBoundingBox())
                        && BawaCombatFlight.diveClear(server, this, plan)) {
                    return new SlamLanding(ground, yaw, plan);
                }
            }
        }
        CombatTactics.audit(this, "flight_path",
                "no supported head-contact landing around target=" + target.position());
        return null;
    }

    private void tickCombatFlight(ServerLevel server, @Nullable Player target) {
        long now = server.getGameTime();
        long elapsed = this.combatFlight.elapsed(now);
        // Breakout handling runs before the shared phase machine.
        if (this.breakingOut()) {
            if (this.animationClip().equals("spawn")) {
                if (target == null || !validPlayer(target)
                        || target.level() != this.level()
                        || CombatControlService.isHardCc(this)) {
                    this.abortCombatDive();
                    return;
                }
                this.protectBreakout();
                // During the spawn clip the breakout only keeps its armor and waits for the clip
                // to end.
                if (this.animationSeconds(0.0F)
                        < BawaPose.INSTANCE.durationSeconds("spawn")) {
                    return;
                }
                this.setClip("idle");
                this.setTarget(target);
                this.nextBreakoutPlan = now;
            }
            // Aborts on an invalid target, control, or a wait longer than 240 ticks since the
            // request.
            if (target == null || !this.canAttack(target)
                    || this.tactics.controlled(this)
                    || this.combatFlight.phase()
                            == BawaCombatFlight.Phase.WAITING
                    && now - this.breakoutRequested > 240L) {
                this.abortCombatDive();
                return;
            }
            boolean owned = this.requestBreakout();
            if (this.breakoutProtected()) {
                this.protectBreakout();
            } else {
                CombatArmorService.clearIfSource(this, BREAKOUT_ARMOR);
            }
            if (this.combatFlight.phase()
                    == BawaCombatFlight.Phase.WAITING) {
                this.getNavigation().stop();
                this.setSpeed(0.0F);
                this.setDeltaMovement(Vec3.ZERO);
                // Launch planning retries every 8 ticks; after 32 ticks without a launch the
                // breakout ends and the body stays grounded.
                if (owned && now >= this.nextBreakoutPlan) {
                    this.nextBreakoutPlan = now + 8L;
                    if (!this.tryCombatFlight(server, target)
                            && now - this.breakoutRequested >= 32L) {
                        this.cancelCombatFlight(true);
                        this.setClip("idle");
                        CombatTactics.audit(this, "breakout",
                                "no safe launch after bounded retries; remain grounded");
                    }
                }
                return;
            }
            // Once airborne, losing the coordinator slot turns the flight into a landing.
            if (!owned) {
                this.abortCombatDive();
                return;
            }
        }
        // Outside LAND and RECOVERY, losing the target, being controlled or expiring aborts into a
        // landing; the switch below then runs the new phase.
        if (this.combatFlight.phase() != BawaCombatFlight.Phase.LAND
                && this.combatFlight.phase() != BawaCombatFlight.Phase.RECOVERY
                && (target == null || !this.canAttack(target)
                || this.tactics.controlled(this) || this.combatFlight.expired(now))) {
            this.abortCombatDive();
        }
        switch (this.combatFlight.phase()) {
            // LIFT raises 12 blocks over 4 ticks with the pose held (3 at tick 1, 12 by tick 4),
            // then plays takeoff at 1.5x speed.
            case LIFT -> {
                this.pausePose(1.0D);
                Vec3 next = this.combatSafeGround.add(0.0D,
                        12.0D * Math.min(1.0D, elapsed / 4.0D), 0.0D);
                if (!this.moveCombatFlight(server, next, 0.0F)) {
                    this.abortCombatDive();
                    return;
                }
                if (elapsed >= 4L) {
                    String from = BawaAnimationState.destination(this.animationClip());
                    this.setClip(from.equals("slither")
                            ? "slither_to_fly" : "idle_to_fly");
                    this.entityData.set(CLIP_RATE, 1.5F);
                    this.combatFlight.enter(BawaCombatFlight.Phase.TAKEOFF, now);
                }
            }
            // TAKEOFF covers 1/(remaining ticks) of the distance left each tick so it arrives on
            // the last tick: with duration 16 and elapsed 12, a quarter of what is left.
            case TAKEOFF -> {
                Vec3 raised = this.combatSafeGround.add(0.0D, this.breakingOut()
                        ? 20.0D : 8.0D, 0.0D);
                int duration = this.breakingOut() ? 16 : 24;
                Vec3 next = this.position().lerp(raised,
                        Math.min(1.0D, 1.0D / Math.max(1L, duration - elapsed)));
                if (!this.moveCombatFlight(server, next, 0.0F)) {
                    this.abortCombatDive();
                    return;
                }
                this.requestLocomotion("fly");
                if (elapsed >= duration) {
                    this.setClip("fly");
                    this.combatFlight.enter(BawaCombatFlight.Phase.RETREAT, now);
                }
            }
            // RETREAT flies toward the retreat point, 3.6 blocks per tick in a breakout or 0.8
            // otherwise, turning toward the target once 20 above the start.
            case RETREAT -> {
                if (this.breakingOut() && target != null
                        && this.getY() - this.combatSafeGround.y >= 20.0D) {
                    this.turnBreakoutFlight(server, target);
                }
                Vec3 step = this.combatFlight.retreat().subtract(this.position());
                double speed = this.breakingOut() ? 3.6D : 0.8D;
                if (step.lengthSqr() > speed * speed) {
                    step = step.normalize().scale(speed);
                }
                if (!this.moveCombatFlight(server, this.position().add(step), 0.0F)) {
                    this.abortCombatDive();
                    return;
                }
                // Ends on arrival within about 0.32 blocks, or after 40 ticks in a breakout and 16
                // otherwise.
                if (this.position().distanceToSqr(this.combatFlight.retreat()) < 0.1D
                        || elapsed >= (this.breakingOut() ? 40 : 16)) {
                    this.combatFlight.enter(BawaCombatFlight.Phase.TELEGRAPH, now);
                    server.sendParticles(ParticleTypes.CLOUD, this.getX(),
                            this.getY() + 2.0D, this.getZ(), 18, 2.0D, 1.0D, 2.0D, 0.02D);
                    server.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_ROAR,
                            SoundSource.HOSTILE, 0.7F, 0.65F);
                }
            }
            // TELEGRAPH aims and pitches. A breakout turns toward the target, then finds a slam
            // landing and turns to its yaw. Pitch eases 5 degrees per tick to 8 or the dive angle.
            case TELEGRAPH -> {
                boolean aligned = !this.breakingOut() || target == null
                        || (this.combatSlamLanding == null
                        ? this.turnBreakoutFlight(server, target)
                        : this.turnCombatFlight(server, this.combatSlamLanding.yaw()));
                if (this.breakingOut() && aligned && target != null
                        && this.combatSlamLanding == null) {
                    this.combatSlamLanding = this.findBreakoutLanding(server, target);
                    if (this.combatSlamLanding == null) {
                        this.abortCombatDive();
                        return;
                    }
                    aligned = Math.abs(Mth.wrapDegrees(
                            this.combatSlamLanding.yaw() - this.poseYaw(0.0F)))
                            <= 0.5F;
                }
                float desiredPitch = this.combatSlamLanding == null ? 8.0F
                                : this.combatSlamLanding.dive().angle();
                float pitch = Mth.approach(this.posePitch(0.0F), desiredPitch, 5.0F);
                if (!this.moveCombatFlight(server, this.position(), pitch)) {
                    this.abortCombatDive();
                    return;
                }
                if (elapsed >= 20L && target != null) {
                    // From tick 20 the dive waits for alignment and pitch; from tick 50
                    // misalignment aborts, but a pitch miss alone no longer holds it back.
                    if (!aligned || Math.abs(pitch - desiredPitch) > 0.5F) {
                        if (elapsed >= 50L) {
                            if (!aligned) {
                                this.abortCombatDive(); return;
                            }
                        } else {
                            return;
                        }
                    }
                    // Breakout dives use the planned slam root; ordinary dives recompute the
                    // landing now.
                    Vec3 landing = this.breakingOut() ? this.combatSlamLanding.root()
                            : this.combatLanding(target, this.poseYaw(0.0F));
                    BawaPose.Orientation orientation = new BawaPose.Orientation(this.poseYaw(0.0F), 0.0F, 0.0F);
                    if (landing == null || !BawaCombatFlight.supported(server, this, landing)
                            || !(this.breakingOut()
                                    ? BawaCombatFlight.diveClear(server, this, this.combatSlamLanding.dive())
                            : BawaCombatFlight.clear(server, this,
                            "headbutt_from_fly", 0.5D, landing, orientation)
                            && BawaCombatFlight.corridor(server, this, this.position(),
                            landing.add(0.0D, 0.1D, 0.0D), orientation))) {
                        this.abortCombatDive();
                        return;
                    }
                    // The contact is resolved by tickWildAttack, which sees diveStrike and the
                    // headbutt_from_fly clip.
                    if (this.breakingOut()) {
                        this.combatFlight.dive(now, this.combatSlamLanding.dive());
                    } else {
                        this.combatFlight.dive(now, this.position(), landing);
                    }
                    this.behavior.startAttack(target.getUUID());
                    this.diveStrike = true;
                    this.tactics.memory.beginStrike();
                    this.strikeOrigin = this.hitboxes(0.0F).getFirst().center();
                    this.entityData.set(LOCKED_YAW, this.poseYaw(0.0F));
                    this.setClip("headbutt_from_fly");
                    this.previousCombatHead = this.hitboxes(0.0F).getFirst();
                    CombatTactics.audit(this, "flight", "landing locked, dive");
                }
            }
            // DIVE follows the planned path.
            case DIVE -> {
                if (!this.moveCombatFlight(server, this.combatFlight.divePosition(now),
                        this.combatFlight.divePitch(now))) {
                    this.abortCombatDive();
                    return;
                }
                if (elapsed == 10L && !this.breakingOut()) {
                    Vec3 impact = this.combatSlamLanding == null ? this.position()
                            : this.combatSlamLanding.dive().contact();
                    server.sendParticles(ParticleTypes.CLOUD, impact.x, impact.y, impact.z, 24, 3.0D, 0.2D, 3.0D, 0.04D);
                }
                // At tick 25, once the attack has ended, a breakout grounds into RECOVERY while an
                // ordinary dive ends flight with recovery.
                if (elapsed >= 25L && !this.behavior.attacking()) {
                    if (this.breakingOut()) {
                        this.combatFlight.enter(BawaCombatFlight.Phase.RECOVERY, now);
                        this.entityData.set(COMBAT_FLYING, false);
                        this.setNoGravity(false);
                        this.setRequiresPrecisePosition(false);
                        this.setClip("fly_to_idle");
                    } else {
                        this.cancelCombatFlight(true);
                        this.setClip("fly_to_idle");
                    }
                }
            }
            // RECOVERY stays still with idle requested for 30 ticks, then ends flight without
            // further recovery.
            case RECOVERY -> {
                this.getNavigation().stop();
                this.setSpeed(0.0F);
                this.requestLocomotion("idle");
                if (elapsed >= 30L) {
                    this.cancelCombatFlight(false);
                    this.setClip("idle");
                }
            }
            // LAND returns to safe ground in steps of at most 0.8 and ends with recovery within
            // about 0.22 blocks, on a blocked step, or on expiry.
            case LAND -> {
                Vec3 destination = this.combatSafeGround == null ? this.position().add(0.0D, -0.4D, 0.0D) : this.combatSafeGround;
                Vec3 step = destination.subtract(this.position());
                if (step.lengthSqr() > 0.64D) {
                    step = step.normalize().scale(0.8D);
                }
                if (!this.moveCombatFlight(server, this.position().add(step), 0.0F) || (this.position().distanceToSqr(destination) < 0.05D || this.combatFlight.expired(now))) {
                    this.cancelCombatFlight(true);
                    this.setClip("fly_to_idle");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Turns an airborne flight into a landing; inactive or already landing does nothing.
     */
    private void abortCombatDive() {
        if (!this.combatFlight.active()
                || this.combatFlight.phase() == BawaCombatFlight.Phase.LAND) {
            return;
        }
        // Waiting or recovering flights are not airborne, so they just end with recovery.
        if (this.combatFlight.phase() == BawaCombatFlight.Phase.WAITING
                || this.combatFlight.phase() == BawaCombatFlight.Phase.RECOVERY) {
            this.cancelCombatFlight(true);
            this.setClip("idle");
            return;
        }
        // Breakout, protection, attack and dive state are dropped before LAND begins.
        this.clearBreakout();
        this.combatFlight.removeProtection();
        this.behavior.cancelAttack();
        this.previousCombatHead = null;
        this.strikeOrigin = null;
        this.diveStrike = false;
        this.combatFlight.enter(BawaCombatFlight.Phase.LAND, this.level().getGameTime());
        this.setClip("fly");
        this.tactics.finish(this, 30);
        CombatTactics.audit(this, "flight", "abort and land");
    }

    /**
     * Ends combat flight at once, along with any ground breakout, and resets the synced flight
     * flags.
     */
    private void cancelCombatFlight(boolean recovery) {
        if (this.combatFlight == null) return;
        if (this.groundBreakout != null && this.groundBreakout.active()) {
            this.cancelGroundBreakout(recovery);
        }
        this.clearBreakout();
        boolean active = this.combatFlight.active();
        this.combatFlight.reset();
        this.entityData.set(COMBAT_FLYING, false);
        this.entityData.set(POSE_PAUSED, false);
        this.combatLiftOrigin = null;
        this.combatSlamLanding = null;
        this.entityData.set(COMBAT_PHASE, 0);
        // Only an active flight restores gravity (kept off while mount flying), levels pitch and
        // bank and delays the next flight by 200 ticks, plus 30 ticks of attack recovery when
        // asked.
        if (active) {
            this.behavior.cancelAttack();
            this.previousCombatHead = null;
            this.diveStrike = false;
            this.setNoGravity(this.isMountFlying());
            this.setRequiresPrecisePosition(this.isMountFlying());
            this.entityData.set(PITCH, 0.0F);
            this.entityData.set(BANK, 0.0F);
            this.setDeltaMovement(Vec3.ZERO);
            this.nextCombatFlight = this.level().getGameTime() + 200L;
            if (recovery) {
                this.nextCombatAttack = this.level().getGameTime() + 30L;
                this.tactics.finish(this, 30);
            }
        }
    }

    /**
     * Reports control rejection during the first 10 ticks of a non-breakout dive.
     */
    public boolean rejectsCombatControl() {
        return !this.breakingOut()
                && this.combatFlight.phase()
                == BawaCombatFlight.Phase.DIVE
                && this.combatFlight.elapsed(this.level().getGameTime()) <= 10L;
    }

    /**
     * Only the critical stagger's own knockback gets through.
     */
    public boolean rejectsCombatKnockback() {
        return !this.criticalKnockback;
    }

    /**
     * Drops the current AI attack with 30 ticks recovery and lands any flight; a mounted strike is
     * left alone.
     */
    public void yieldToBreakout() {
        if (this.mountedAttack) {
            return;
        }
        this.behavior.cancelAttack();
        this.previousCombatHead = null;
        this.strikeOrigin = null;
        this.nextCombatAttack = this.level().getGameTime() + 30L;
        this.tactics.finish(this, 30);
        if (this.groundBreakout.active()) this.cancelGroundBreakout(true);
        if (this.combatFlight.active()) {
            this.abortCombatDive();
        } else {
            this.setClip("idle");
        }
    }

    /**
     * Tactics hear of every block or parry; a parry also cancels the attack with 30 ticks recovery
     * and lands any flight.
     */
    public void onAttackDefended(boolean parried) {
        this.tactics.defended(this, parried);
        if (parried) {
            this.behavior.cancelAttack();
            this.previousCombatHead = null;
            this.nextCombatAttack = this.level().getGameTime() + 30L;
            this.tactics.finish(this, 30);
            if (this.groundBreakout.active()) this.cancelGroundBreakout(true);
            if (this.combatFlight.active()) this.abortCombatDive();
            else if (!this.mountedAttack) this.setClip("idle");
        }
    }

    /**
     * Created on first use.
     */
    private BawaBossBar bossBar() {
        if (this.bossBar == null) this.bossBar = new BawaBossBar();
        return this.bossBar;
    }

    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossBar().startSeenBy(player);
    }

    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar().stopSeenBy(player);
    }

    /**
     * On the server, combat is wound down before removal; the boss bar is closed on either side if
     * it exists.
     */
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (!this.level().isClientSide()) {
            this.cancelCombatFlight(false);
            this.pressure.clear();
            this.tactics.reset(this);
            this.resetCombatMoves();
        }
        if (this.bossBar != null) this.bossBar.close();
        super.remove(reason);
    }

    /**
     * Line from the head box centre to the target, blocked only by collision shapes.
     */
    private boolean clearContact(BawaBox head, LivingEntity target) {
        return this.clearContact(head.center(), target);
    }

    /**
     * Multipart targets are aimed at their aim point from this origin, others at their box centre.
     */
    private boolean clearContact(Vec3 from, LivingEntity target) {
        Vec3 to = CombatGeometry.multipart(target)
                ? CombatGeometry.aimPoint(target, from)
                : target.getBoundingBox().getCenter();
        return this.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                this)).getType() == HitResult.Type.MISS;
    }
    /**
     * Picks a death clip from the current clip and whether airborne, surfaces a burrowed body
     * first, clears combat and rider state, keeps an airborne combat body floating, and locks the
     * pose before vanilla death.
     */
    public void die(DamageSource source) {
        if (!this.level().isClientSide()) {
            boolean combatAirborne = this.combatFlight.active();
            String death = BawaAnimationState.deathClip(this.animationClip(),
                this.isMountFlying() || combatAirborne);
            if (this.burrow.active()) {
                this.setPos(this.surfaceAt(this.position()));
            }
            this.cancelCombatFlight(false);
            this.pressure.clear();
            this.tactics.reset(this);
            this.resetCombatMoves();
            this.setAggressive(false);
            if (combatAirborne) this.setNoGravity(true);
            this.mountedAttack = false;
            this.mountedStrikeTarget = null;
            this.flightControl.reset();
            this.behavior.calm();
            this.strikeOrigin = null;
            this.setTarget(null);
            this.entityData.set(LOCKED_YAW, this.poseYaw(0.0F));
            this.setClip(death);
            this.lockPose();
        }
        super.die(source);
        // The mount service hears of the death only once the entity is no longer alive.
        if (!this.level().isClientSide() && !this.isAlive()) {
            BawaMountService.onMountDeath(this);
        }
    }

    protected void tickDeath() {
        this.deathTime++;
        // Removed after 70 ticks of death animation; only the server removes.
        if (this.deathTime > 70 && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    protected boolean shouldDropLoot(ServerLevel server) { return false; }
    public boolean shouldDropExperience() { return false; }

    /**
     * Anger is saved as an end tick 600 ticks ahead when engaged. A dying body saves its death
     * clip and entry pose so the animation resumes; spawn progress is saved in seconds.
     */
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (this.behavior.aggressor() != null) {
            output.putString("BawaAggressor", this.behavior.aggressor().toString());
        }
        output.putInt("BawaAngerTicks", this.angerTicks());
        output.putLong("BawaAngerUntil", this.behavior.engaged()
                ? this.level().getGameTime() + 600L : 0L);
        output.putFloat("BawaPoseYaw", this.poseYaw(0.0F));
        if (this.boundMountId != null) {
            output.putString("BawaMountId", this.boundMountId.toString());
            output.putString("BawaOwnerPlayer", this.entityData.get(OWNER_PLAYER));
            output.putString("BawaOwnerCharacter", this.entityData.get(OWNER_CHARACTER));
            output.putLong("BawaMountGeneration", this.mountGeneration);
        }
        output.putFloat("BawaPosePitch", this.posePitch(0.0F));
        output.putFloat("BawaPoseBank", this.poseBank(0.0F));
        if (this.isDeadOrDying()) {
            output.putString("BawaDeathClip", this.animationClip());
            output.putString("BawaDeathEntryPose", this.entityData.get(ENTRY_POSE));
            output.putBoolean("BawaDeathNoGravity", this.isNoGravity());
        } else if (this.animationClip().equals("spawn")) {
            output.putFloat("BawaSpawnSeconds",
                (float) this.animationSeconds(0.0F));
        }
    }

    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A saved base max health of 80 becomes 400 with the health fraction kept: 40 of 80
        // becomes 200 of 400.
        if (this.getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 80.0D) {
            float fraction = this.getHealth() / this.getMaxHealth();
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0D);
            this.setHealth(this.getMaxHealth() * fraction);
        }
        // Transient combat, flight and rider state are always cleared on load.
        this.cancelCombatFlight(false);
        this.pressure.clear();
        this.tactics.reset(this);
        this.boundMountId = uuid(input.getStringOr("BawaMountId", ""));
        this.entityData.set(OWNER_PLAYER, input.getStringOr("BawaOwnerPlayer", ""));
        this.entityData.set(OWNER_CHARACTER, input.getStringOr("BawaOwnerCharacter", ""));
        this.mountGeneration = input.getLongOr("BawaMountGeneration", 0L);
        this.entityData.set(PITCH, input.getFloatOr("BawaPosePitch", 0.0F));
        this.entityData.set(BANK, input.getFloatOr("BawaPoseBank", 0.0F));
        this.mountedAttack = false;
        this.mountedStrikeTarget = null;
        this.riderInput = null;
        this.lastInputSequence = -1;
        this.entityData.set(FLYING, false);
        this.entityData.set(ARRIVING, false);
        this.setNoGravity(false);
        UUID id = null;
        try {
            String saved = input.getStringOr("BawaAggressor", "");
            if (!saved.isEmpty()) id = UUID.fromString(saved);
        } catch (IllegalArgumentException ignored) {
        }
        // Remaining anger is clamped to 0 to 600 ticks.
        long angerUntil = input.getLongOr("BawaAngerUntil", 0L);
        this.behavior.restore(id, (int) Math.max(0L,
                Math.min(600L,
                        angerUntil - this.level().getGameTime())));
        this.aggressorWasTracked = false;
        this.aggressorTracked = false;
        this.resetCombatMoves();
        this.strikeOrigin = null;
        this.entityData.set(LOCKED_YAW, input.getFloatOr("BawaPoseYaw", this.getYRot()));
        // Body yaw, previous body yaw and the synced yaw all start at the saved pose yaw so
        // nothing interpolates from zero.
        this.yBodyRot = this.yBodyRotO = this.entityData.get(LOCKED_YAW);
        this.entityData.set(BODY_YAW, this.entityData.get(LOCKED_YAW));
        String restoredClip = "idle";
        String restoredEntry = "";
        float spawnSeconds = input.getFloatOr("BawaSpawnSeconds", -1.0F);
        if (this.isDeadOrDying()) {
            String savedDeath = input.getStringOr("BawaDeathClip", "death");
            // Unknown death clip names fall back to death; a saved entry pose is kept only if it
            // decodes.
            restoredClip = BawaAnimationState.isDeath(savedDeath) ? savedDeath : "death";
            String savedEntry = input.getStringOr("BawaDeathEntryPose", "");
            if (!savedEntry.isEmpty()) {
                try {
                    BawaPose.INSTANCE.decodePose(savedEntry);
                    restoredEntry = savedEntry;
                } catch (IllegalArgumentException ignored) {
                }
            }
            this.setNoGravity(input.getBooleanOr("BawaDeathNoGravity", false));
        } else if (Float.isFinite(spawnSeconds) && spawnSeconds >= 0.0F
                && spawnSeconds < BawaPose.INSTANCE.durationSeconds("spawn")) {
            restoredClip = "spawn";
        }
        this.entityData.set(CLIP, restoredClip);
        this.entityData.set(ENTRY_POSE, restoredEntry);
        this.entityData.set(POSE_DELAY, 0.0F);
        this.entityData.set(CLIP_RATE, 1.0F);
        this.entityData.set(POSE_PAUSED, false);
        this.entityData.set(REVERSE_SLITHER, false);
        this.cachedEntryText = "";
        this.cachedEntryPose = null;
        this.posePauseTick = Long.MIN_VALUE;
        this.posePauseAdded = 0.0F;
        // Death time is clamped to the 70-tick window tickDeath uses.
        this.deathTime = Mth.clamp(this.deathTime, 0, 70);
        // The clip clock is back-dated so playback resumes where it was: a spawn saved at 1.5 s
        // starts 30 ticks before now.
        this.entityData.set(CLIP_START, this.level().getGameTime()
            - (this.isDeadOrDying() ? this.deathTime
                : restoredClip.equals("spawn")
                    ? Math.round(spawnSeconds * 20.0F) : 0));
        this.setPersistenceRequired();
        this.updateParts();
    }

    /**
     * Registers no animation controllers.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

    protected void registerGoals() {
        // Priority -1 goal that holds move, look and jump during spawn, riding, arrival, or while
        // tamed without a target, stopping navigation so lower goals cannot move the body.
        this.goalSelector.addGoal(-1, new Goal() {
            {
                this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            public boolean canUse() {
                return BawaBawaEntity.this.animationClip().equals("spawn")
                        || BawaBawaEntity.this.isVehicle()
                        || BawaBawaEntity.this.isArriving()
                        || BawaBawaEntity.this.isTamedMount()
                            && BawaBawaEntity.this.getTarget() == null;
            }

            public void start() { BawaBawaEntity.this.getNavigation().stop(); }
        });
        this.goalSelector.addGoal(0, new HeadbuttGoal());
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.2D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }
    protected PathNavigation createNavigation(Level level) {
        return new CombatGroundNavigation(this, level);
    }

    /**
     * Combat goal, active while an attackable target exists.
     */
    private final class HeadbuttGoal extends Goal {
        HeadbuttGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        public boolean canUse() {
            return BawaBawaEntity.this.isAlive() && BawaBawaEntity.this.getTarget() != null
                    && BawaBawaEntity.this.canAttack(BawaBawaEntity.this.getTarget());
        }

        public boolean canContinueToUse() { return this.canUse(); }

        public boolean requiresUpdateEveryTick() { return true; }

        public void stop() { BawaBawaEntity.this.getNavigation().stop(); }

        /**
         * Stands still during any attack, flight, burrow, breakout or control. Otherwise aims at
         * the last seen position, or the last visible one within 12 ticks, eases pitch and tracks
         * progress. Every 4 ticks past the attack cooldown it asks the selector for a move; a
         * refused move is deferred for 10 ticks. Without a move it repositions or pursues.
         */
        public void tick() {
            LivingEntity target = BawaBawaEntity.this.getTarget();
            if (!(target instanceof Player player)) {
                BawaBawaEntity.this.getNavigation().stop();
                return;
            }
            if (BawaBawaEntity.this.behavior.attacking()
                    || BawaBawaEntity.this.combatFlight.active()
                    || BawaBawaEntity.this.burrow.active()
                    || BawaBawaEntity.this.groundBreakout.active()
                    || BawaBawaEntity.this.tactics.controlled(BawaBawaEntity.this)) {
                BawaBawaEntity.this.getNavigation().stop();
                return;
            }
            long now = BawaBawaEntity.this.level().getGameTime();
            CombatMemory.Observation seen = BawaBawaEntity.this.tactics.seen(BawaBawaEntity.this);
            if (seen == null || !seen.visible()) {
                seen = BawaBawaEntity.this.tactics.memory.lastVisible(now, 12);
            }
            Vec3 aim = seen == null ? target.position() : seen.position();
            // The target box is moved to the aim point so reach tests use the remembered position.
            AABB victim = target.getBoundingBox().move(aim.subtract(target.position()));
            float pitch = BawaCombatReach.groundPitch(
                    BawaBawaEntity.this.getY(), victim);
            // Ease the body pitch toward the target's height.
            BawaBawaEntity.this.entityData.set(PITCH, Mth.approach(
                    BawaBawaEntity.this.entityData.get(PITCH),
                    pitch, 1.5F));
            BawaBawaEntity.this.cachedRegions = null;
            float desiredYaw = net.mcreator.bleachcraft.entity.hollow.combat
                    .FishboneCombatReach.facing(BawaBawaEntity.this.position(), aim);
            // Look control is set toward the target at 6 degrees per tick.
            BawaBawaEntity.this.getLookControl().setLookAt(target, 6.0F, 0.0F);
            float yaw = BawaBawaEntity.this.yBodyRot;
            double distance = Math.sqrt(aim.subtract(BawaBawaEntity.this.position())
                    .horizontalDistanceSqr());
            BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt",
                    0.5D,
                    BawaBawaEntity.this.position(),
                    BawaBawaEntity.this.poseOrientation(0.0F)).getFirst();
            // Head contact needs facing within 10 degrees, reach, and a clear line.
            boolean headContact = Math.abs(Mth.wrapDegrees(desiredYaw - yaw))
                    <= 10.0F
                    && BawaCombatReach.canContact(head, yaw, victim)
                    && BawaBawaEntity.this.clearContact(head, target);
            List<BawaBox> regions = BawaBawaEntity.this.hitboxes(0.0F);
            boolean bodyClose = false;
            // Body regions 1 to 8 count as close within 10 blocks of the target's feet.
            for (int i = 1; i < REGION_COUNT && !bodyClose; i++) {
                bodyClose = regions.get(i).distanceToSqr(target.position())
                        <= 100.0D;
            }
            // Progress is refreshed on contact, closeness, no record yet, or a gain of more than 2
            // blocks.
            if (headContact || bodyClose
                    || BawaBawaEntity.this.progressTick == 0L
                    || distance < BawaBawaEntity.this.progressDistance
                            - 2.0D) {
                BawaBawaEntity.this.progressDistance = distance;
                BawaBawaEntity.this.progressTick = now;
            }
            // Stalled after 60 ticks without progress, or after 30 when tactics report the
            // approach blocked.
            boolean stalled = now - BawaBawaEntity.this.progressTick
                    > 60L
                    || BawaBawaEntity.this.tactics.engagement()
                            == CombatTactics.Engagement.BLOCKED
                            && now - BawaBawaEntity.this.progressTick
                                    > 30L;
            if (now >= BawaBawaEntity.this.nextCombatAttack
                    && now >= BawaBawaEntity.this.nextMoveDecision) {
                BawaBawaEntity.this.nextMoveDecision = now + 4L;
                // The situation allows a dive only on the ground and after the flight cooldown.
                BawaAttackSelector.Situation situation = new BawaAttackSelector.Situation(
                        headContact, bodyClose, distance,
                        aim.y - BawaBawaEntity.this.getY(),
                        BawaBawaEntity.this.hasLineOfSight(target),
                        Math.abs(Mth.wrapDegrees(desiredYaw - yaw))
                                <= 15.0F,
                        stalled,
                        BawaBawaEntity.this.onGround()
                                && now >= BawaBawaEntity.this.nextCombatFlight);
                BawaAttackSelector.Move move = BawaBawaEntity.this.selector.choose(
                        situation, now, BawaBawaEntity.this.random.nextDouble());
                // A started move clears stall tracking so the next approach is measured fresh.
                if (move != null && this.startMove(player, move)) {
                    BawaBawaEntity.this.selector.used(move, now);
                    BawaBawaEntity.this.progressTick = 0L;
                    BawaBawaEntity.this.progressDistance = Double.POSITIVE_INFINITY;
                    return;
                }
                if (move != null) {
                    BawaBawaEntity.this.selector.deferred(move, now, 10);
                }
            }
            // Pursuit is told whether the attack cooldown is still running.
            if (BawaBawaEntity.this.continueReposition(aim)) return;
            BawaBawaEntity.this.tactics.pursue(BawaBawaEntity.this, target,
                    1.3D,
                    now < BawaBawaEntity.this.nextCombatAttack);
        }

        /**
         * Maps a selected move to its starter; each returns whether the move began.
         */
        private boolean startMove(Player player, BawaAttackSelector.Move move) {
            return switch (move) {
                case HEADBUTT -> BawaBawaEntity.this.doHurtTarget(
                        (ServerLevel) BawaBawaEntity.this.level(), player);
                case CRAWL_LUNGE, BODY_SWEEP -> BawaBawaEntity.this.startBodyMove(player, move);
                case BURROW -> BawaBawaEntity.this.startBurrow(player);
                case DIVE -> BawaBawaEntity.this.tryCombatFlight(
                        (ServerLevel) BawaBawaEntity.this.level(), player);
            };
        }
    }

    /**
     * Base stats: 400 health, 5 attack damage, 0.25 movement speed, 3-block step, 96 follow range,
     * no armor or knockback resistance.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 400.0D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D).add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.STEP_HEIGHT, 3.0D).add(Attributes.FOLLOW_RANGE, 96.0D).add(Attributes.CAMERA_DISTANCE, 18.0D)
            .add(Attributes.ARMOR, 0.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D);
    }
}
