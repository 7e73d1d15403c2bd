/*
 * Runs a six-legged melee monster whose every state, from idling and walking to attacks, bridges,
 * pins and death, is a named animation clip that the server chooses and replicates through synced
 * entity data. Each server tick, brain() picks targets and attacks, actionTick() advances the
 * active clip's scripted phases, and movementTick(), driven by the priority-0 goal, steers the
 * body while a target or clip is active. Contacts are judged by sampling the animated pose into
 * boxes and sweeping them between ticks. Each leg has its own health, and a severed leg sets a bit
 * in the synced mask that limits which gaits and attacks are allowed. Pose, geometry and clearance
 * caches are keyed by tick, clip sequence, mask, yaw and clip time, and updateMovementBlend()
 * drops two of them each tick.
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.BawaPickingContext;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.control.NativeRepeatedDamage;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabHost;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowClassification;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.combat.BreakoutCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionAnimatable;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionAnimationController;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

public final class SpiderHollowEntity extends Monster implements GeoEntity, HollowClassified, ScriptedActionAnimatable, TacticalCombatant, CombatActionImmunity, CombatControlProtection, ControlledGrabHost {
	/**
	 * Clip timing is replicated as a start tick, entry seconds, hold ticks and playback rate, and
	 * animationSeconds() rebuilds clip time from them on either side; FROM and FROM_SECONDS keep
	 * the clip and time being left for the entry blend.
	 */
	private static final EntityDataAccessor<String> CLIP=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> FROM=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Long> START=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.LONG);
	/**
	 * Incremented by every begin(), so caches and blending notice a restart even when the same
	 * clip is started again.
	 */
	private static final EntityDataAccessor<Integer> SEQUENCE=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.INT);
	/**
	 * Bit i set means leg i is severed; damageLimb() sets the bit as 1<<limb, so a value of 63
	 * means all six legs are gone.
	 */
	private static final EntityDataAccessor<Integer> MASK=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.INT);
	/**
	 * Entity id of the pinned player, or -1 when nothing is held; isGrabActive() tests for a value
	 * of at least zero.
	 */
	private static final EntityDataAccessor<Integer> VICTIM=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.INT);
	/**
	 * Number of ticks after START during which clip time stays at ENTRY, used to line a combo
	 * stab's first contact up with the planned contact tick.
	 */
	private static final EntityDataAccessor<Integer> HOLD=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> RATE=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> ENTRY=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> FROM_SECONDS=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	/**
	 * Authoritative facing for poses, contacts and movement; tickHeadTurn() and lockFacing() copy
	 * it into the vanilla rotations instead of the other way round.
	 */
	private static final EntityDataAccessor<Float> YAW=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	/**
	 * Set while a breakout is queued or running; it makes rejectsCombatControl() true and keeps
	 * hyper armor refreshed in actionTick().
	 */
	private static final EntityDataAccessor<Boolean> ARMORED=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.BOOLEAN);
	/**
	 * Anchor for gait time: seconds equal GAIT_PHASE plus the ticks since GAIT_TICK times the rate
	 * over 20, so the phase only has to be written when speed or gait changes.
	 */
	private static final EntityDataAccessor<Float> GAIT_PHASE=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Long> GAIT_TICK=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Boolean> LOOP=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.BOOLEAN);
	/**
	 * Encoded snapshot of the pose shown when the current clip began; an empty string makes
	 * evaluatePose() fall back to sampling FROM at FROM_SECONDS.
	 */
	private static final EntityDataAccessor<String> ENTRY_POSE=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Float> BLEND_TICKS=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	/**
	 * Weight from 0 to 1 of the walking overlay that evaluatePose() lays over an attack clip while
	 * the body is moving.
	 */
	private static final EntityDataAccessor<Float> MOVE_BLEND=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> MOVE_RATE=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<String> MOVE_GAIT=SynchedEntityData.defineId(SpiderHollowEntity.class,EntityDataSerializers.STRING);
	/**
	 * decodedEntry remembers which encoded string entryPose was decoded from, so the snapshot is
	 * decoded once per clip rather than every frame.
	 */
	private String decodedEntry="";
	private NumericPoseSampler.Pose entryPose;
	/**
	 * Server-side memo of animationPose(0), valid for one tick, clip sequence, gait phase and move
	 * blend.
	 */
	private NumericPoseSampler.Pose sampledPose;
	private long sampledTick=Long.MIN_VALUE;
	private int sampledSequence;
	private float sampledGait;
	private float sampledBlend;
	private final AnimatableInstanceCache cache=GeckoLibUtil.createInstanceCache(this);
	private final CombatTactics tactics=new CombatTactics(CombatMemory.Style.SPIDER);
	private final MeleePressure pressure=new MeleePressure(SpiderTuning.PRESSURE);
	/**
	 * Indexed the same way as the MASK bits; a leg reaching zero here is severed.
	 */
	private final float[] legHealth={18,18,18,18,18,18};
	/**
	 * Filled in the constructor, with parts[i] built from the value i-1, the same -1 to 5 range
	 * that region() takes.
	 */
	private final SpiderPart[] parts=new SpiderPart[7];
	/**
	 * Players already damaged by the current clip; begin() clears it, so each victim is hit at
	 * most once per clip.
	 */
	private final Set<UUID> consumed=new HashSet<>();
	/**
	 * Keys of the form attacker UUID, colon, swing number, so one melee swing damages a limb once;
	 * brain() drops entries 80 ticks old.
	 */
	private final Map<String,Long> limbSwings=new HashMap<>();
	/**
	 * Kept in insertion order so hurtServer() can drop the oldest entry first once there are more
	 * than 128.
	 */
	private final Map<UUID,Long> projectileContacts=new LinkedHashMap<>();
	/**
	 * Per-region boxes from region(): key -1 holds the body and keys 0 to 5 the legs, rebuilt when
	 * any of the geometry* keys below changes.
	 */
	private final Map<Integer,List<BawaBox>> geometry=new HashMap<>();
	private long geometryTick=Long.MIN_VALUE;
	private int geometrySequence;
	private int geometryMask;
	private Vec3 geometryOrigin=Vec3.ZERO;
	private float geometryYaw;
	private double geometrySeconds;
	/**
	 * The next* fields hold game ticks before which that action may not start again.
	 */
	private long nextAttack;
	private long nextRush;
	private long nextPounce;
	private long nextArmor;
	private long emergencyRequested;
	private long unseen;
	/**
	 * Tick at which a pending handoff may be played; brain() compares it with the current game
	 * time.
	 */
	private long handoffAt;
	private long nextSpeciesDecision;
	private long combatStanceUntil;
	/**
	 * attackIntention is re-chosen every 4 ticks; pendingAttack holds a stab waiting for its
	 * combat-stance bridge clip; gaitAfterBridge and gaitResume hold the gait and entry seconds to
	 * play once an idle-to-gait bridge ends.
	 */
	private String attackIntention="";
	private String pendingAttack="";
	private String pendingBridge="";
	private String comboNext="";
	private String gaitAfterBridge="";
	private float gaitResume;
	/**
	 * Cache for clearGeometry() when it is asked about the current pose, reused while tick,
	 * sequence, mask, heading and clip seconds all match.
	 */
	private long clearanceTick=Long.MIN_VALUE;
	private int clearanceSequence;
	private int clearanceMask;
	private double clearanceSeconds;
	private float clearanceYaw;
	private List<BawaBox> clearanceGeometry=List.of();
	/**
	 * comboEntry is the number of seconds into the next stab at which a combo continues,
	 * comboCount counts strikes in this chain, and actionDuration is the tick age at which a clip
	 * is treated as done.
	 */
	private float comboEntry;
	private int comboCount;
	private int actionDuration;
	private int stationaryGaitTicks;
	/**
	 * Set when a leg with index 3 or more was damaged last, and passed to SpiderLimbController
	 * when picking a gait.
	 */
	private boolean lastRight;
	private boolean roared;
	private boolean emergency;
	private boolean emergencyOwned;
	/**
	 * flightCancelled makes a pounce land without trying to pin; flightObstructed makes
	 * flightTick() drop straight down instead of following the arc.
	 */
	private boolean flightCancelled;
	private boolean flightObstructed;
	private boolean running;
	private Vec3 direction=Vec3.ZERO;
	private Vec3 flightOrigin=Vec3.ZERO;
	private Vec3 landing=Vec3.ZERO;
	/**
	 * Pose, origin, clip time and yaw from the previous contact sample, so stab contacts are swept
	 * from the last tick's tip to this tick's tip.
	 */
	private Vec3 previousOrigin=Vec3.ZERO;
	private double previousSeconds;
	private float previousContactYaw;
	private NumericPoseSampler.Pose previousPose;
	private float previousYaw;
	private float currentYaw;
	/**
	 * The stab step starts at stabOrigin and walks toward stabDestination, never more than 1.25
	 * blocks away horizontally.
	 */
	private Vec3 stabOrigin=Vec3.ZERO;
	private Vec3 stabDestination=Vec3.ZERO;
	/**
	 * Damage taken during a committed strike; once it reaches 12, commitmentBroken ends that
	 * strike's protection.
	 */
	private float commitmentDamage;
	private boolean commitmentBroken;
	/**
	 * Local gait phase kept by updateMovementBlend() during attacks, compared against the synced
	 * anchor to decide when a resync is needed.
	 */
	private float moveGaitPhase;
	private float moveAnchorPhase;

	public SpiderHollowEntity(EntityType<? extends SpiderHollowEntity> type,Level level) {
		super(type,level);
		xpReward=0;
		setCanPickUpLoot(false);
		moveControl=new SmoothGroundMoveControl<>(this,7,2,7,10);
		// Parts are built before any server clip is begun, so tick() and setId() can rely on every
		// slot being filled.
		for(int i=0;i<parts.length;i++)parts[i]=new SpiderPart(this,i-1);
		if(!level.isClientSide()) {
			// The setId override ran during the super constructor while parts was still null;
			// calling it again now gives the parts the ids id+1 through id+7.
			setId(getId());
			// Starts the idle clip on the server only, which captures the first entry pose and
			// moves SEQUENCE from 0 to 1.
			begin("combat_idle",0,true,0,0);
		}
	}

	public static AttributeSupplier.Builder attributes(){return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH,50).add(Attributes.MOVEMENT_SPEED,0.1).add(Attributes.ATTACK_DAMAGE,4).add(Attributes.FOLLOW_RANGE,48).add(Attributes.STEP_HEIGHT,1);}
	@Override protected PathNavigation createNavigation(Level level){return new CombatGroundNavigation(this,level);}
	/**
	 * VICTIM starts at -1 so no pin is active, and BLEND_TICKS starts at the same 3-tick blend
	 * that begin() uses for most clips.
	 */
	@Override protected void defineSynchedData(SynchedEntityData.Builder b){super.defineSynchedData(b);b.define(CLIP,"combat_idle");b.define(FROM,"combat_idle");b.define(START,0L);b.define(SEQUENCE,0);b.define(MASK,0);b.define(VICTIM,-1);b.define(HOLD,0);b.define(RATE,1.0F);b.define(ENTRY,0.0F);b.define(FROM_SECONDS,0.0F);b.define(YAW,0.0F);b.define(ARMORED,false);b.define(LOOP,true);b.define(GAIT_PHASE,0.0F);b.define(GAIT_TICK,0L);b.define(ENTRY_POSE,"");b.define(BLEND_TICKS,3.0F);b.define(MOVE_BLEND,0.0F);b.define(MOVE_GAIT,"walk");b.define(MOVE_RATE,0.0F);}
	/**
	 * The priority-0 goal holds the MOVE, LOOK and JUMP flags and calls movementTick() every tick
	 * while a target is valid, a clip is active or the mob is controlled, which keeps the stroll
	 * and look goals from running during a fight.
	 */
	@Override protected void registerGoals(){goalSelector.addGoal(0,new Goal(){{setFlags(EnumSet.of(Flag.MOVE,Flag.LOOK,Flag.JUMP));}@Override public boolean canUse(){return valid(getTarget())||active()||controlled();}@Override public boolean requiresUpdateEveryTick(){return true;}@Override public void tick(){movementTick();}});goalSelector.addGoal(1,new FloatGoal(this));goalSelector.addGoal(7,new WaterAvoidingRandomStrollGoal(this,1));goalSelector.addGoal(9,new RandomLookAroundGoal(this));}
	/**
	 * Runs on the server only: while idle, walking or in a clip's PURSUE phase, the vanilla yaw
	 * leads and is copied into YAW; in any other clip phase the body is pinned to YAW so the
	 * strike keeps its planned heading.
	 */
	@Override protected void tickHeadTurn(float ignored){if(level().isClientSide()||isNoAi())return;if(!active()||SpiderCombatFlow.movement(animationClip(),animationSeconds(0),age())==SpiderCombatFlow.Movement.PURSUE){yBodyRot=getYRot();yHeadRot=getYRot();entityData.set(YAW,getYRot());}else lockFacing();}
	public CombatTactics tactics(){return tactics;}
	public int missingMask(){return entityData.get(MASK);}
	public float limbHealth(int limb){return legHealth[limb];}
	public SpiderLimbController.Eligibility eligibility(){return SpiderLimbController.eligibility(missingMask());}
	@Override public HollowClassification hollowClassification(){return new HollowClassification(HollowRank.DEMI_HOLLOW,BossCategory.ORDINARY);} 
	@Override public String animationClip(){return entityData.get(CLIP);} 
	@Override public String animationKey(){return "animation.hollow_spider."+animationClip();} 
	@Override public int animationSequence(){return entityData.get(SEQUENCE);} 
	@Override public boolean animationLooping(){return entityData.get(LOOP);} 
	/**
	 * Gait clips count from the gait anchor, and other clips from START minus HOLD; for example,
	 * ENTRY 0.2, START 100, current tick 110, HOLD 4 and rate 1 give 0.2+(10-4)/20 = 0.5 seconds,
	 * and during the first 4 ticks the max(0, …) keeps the value at 0.2.
	 */
	@Override public double animationSeconds(float partial){
		if(gaitClip())return entityData.get(GAIT_PHASE)+Math.max(0,level().getGameTime()-entityData.get(GAIT_TICK)+partial)*entityData.get(RATE)/20.0;
		return entityData.get(ENTRY)+Math.max(0,level().getGameTime()-entityData.get(START)+partial-entityData.get(HOLD))*entityData.get(RATE)/20.0;
	}
	/**
	 * On the client the yaw is interpolated between the previous and current synced YAW, and the
	 * origin between the last and current position, for smooth rendering and picking; the server
	 * returns the exact values.
	 */
	public float poseYaw(float partial){return level().isClientSide()?Mth.rotLerp(Math.clamp(partial,0,1),previousYaw,currentYaw):entityData.get(YAW);}public Vec3 poseOrigin(float partial){return level().isClientSide()?new Vec3(Mth.lerp(partial,xo,getX()),Mth.lerp(partial,yo,getY()),Mth.lerp(partial,zo,getZ())):position();}
	/**
	 * Server calls at partial 0 can come many times per tick from contact, clearance and geometry
	 * checks, so the pose is memoized until the tick, sequence, gait phase or move blend changes.
	 */
	public NumericPoseSampler.Pose animationPose(float partial){if(!level().isClientSide()&&partial==0){long now=level().getGameTime();float gait=entityData.get(GAIT_PHASE);float blend=entityData.get(MOVE_BLEND);if(sampledPose!=null&&sampledTick==now&&sampledSequence==animationSequence()&&sampledGait==gait&&sampledBlend==blend)return sampledPose;sampledTick=now;sampledSequence=animationSequence();sampledGait=gait;sampledBlend=blend;sampledPose=evaluatePose(0);return sampledPose;}return evaluatePose(partial);}
	/**
	 * For BLEND_TICKS ticks after START the sampled pose is blended from the entry pose, for
	 * example weight 0.5 at age 1.5 of 3 ticks; after that, an attack with a move blend above zero
	 * gets the gait overlay at a phase that advances with MOVE_RATE.
	 */
	private NumericPoseSampler.Pose evaluatePose(float partial){NumericPoseSampler.Pose pose=SpiderPose.sample(animationClip(),animationSeconds(partial));double age=level().getGameTime()-entityData.get(START)+partial;if(age<entityData.get(BLEND_TICKS)){String encoded=entityData.get(ENTRY_POSE);if(entryPose==null||!encoded.equals(decodedEntry)){decodedEntry=encoded;entryPose=encoded.isEmpty()?SpiderPose.sample(entityData.get(FROM),entityData.get(FROM_SECONDS)):SpiderPoseSnapshot.decode(encoded);}pose=SpiderPose.INSTANCE.blend(entryPose,pose,Math.clamp(age/entityData.get(BLEND_TICKS),0,1));}if(active()&&entityData.get(MOVE_BLEND)>0)pose=SpiderPose.movingAttack(pose,entityData.get(MOVE_GAIT),entityData.get(GAIT_PHASE)+Math.max(0,level().getGameTime()-entityData.get(GAIT_TICK)+partial)*entityData.get(MOVE_RATE)/20.0,entityData.get(MOVE_BLEND));return pose;}
	/**
	 * Walk, run and crawl clips whose time follows the gait anchor instead of the action timing.
	 */
	private boolean gaitClip(){String clip=animationClip();return clip.equals("walk")||clip.equals("run")||clip.startsWith("walk_missing")||clip.startsWith("run_missing")||clip.startsWith("crawl_");}
	private long age(){return Math.max(0,level().getGameTime()-entityData.get(START));}
	/**
	 * Anything other than idle or a gait counts as active, including bridges, roar, reactions and
	 * death.
	 */
	private boolean active(){String c=animationClip();return !c.equals("combat_idle")&&!c.equals("walk")&&!c.equals("run")&&!c.startsWith("walk_missing")&&!c.startsWith("run_missing")&&!c.startsWith("crawl_");}
	private boolean controlled(){return tactics.controlled(this);}
	/**
	 * Only living, non-creative, non-spectator players in the same level count as targets; other
	 * mobs never do.
	 */
	private boolean valid(@Nullable LivingEntity e){return e instanceof Player p&&p.isAlive()&&!p.isRemoved()&&p.level()==level()&&!p.isCreative()&&!p.isSpectator();}
	@Override public boolean canAttack(LivingEntity e){return valid(e)&&super.canAttack(e);}
	/**
	 * turn() moves YAW by at most limit degrees per call and then pins the vanilla rotations to
	 * it; stopTravel() cancels pathing and horizontal motion but keeps vertical velocity, so a
	 * falling body still falls.
	 */
	private float yaw(Vec3 target){return FishboneCombatReach.facing(position(),target);}private void turn(Vec3 target,float limit){entityData.set(YAW,Mth.approachDegrees(entityData.get(YAW),yaw(target),limit));lockFacing();}private void lockFacing(){setYRot(entityData.get(YAW));yBodyRot=yHeadRot=getYRot();}private void stopTravel(){getNavigation().stop();moveControl.setWait();setSpeed(0);setZza(0);setXxa(0);setDeltaMovement(0,getDeltaMovement().y,0);}
	/**
	 * The current pose is captured before CLIP changes so the client blends from exactly what was
	 * on screen; rush_end and pounce_release blend in 2 ticks, clips containing "damaged" in 2.8,
	 * all others in 3. Per-clip contact state is reset here, and stab clips also plan their step
	 * destination, falling back to the current spot.
	 */
	private void begin(String clip,int duration,boolean loop,float entry,int hold){if(level().isClientSide())return;NumericPoseSampler.Pose captured=animationPose(0);entityData.set(ENTRY_POSE,SpiderPoseSnapshot.encode(captured));entityData.set(BLEND_TICKS,clip.equals("rush_end")||clip.equals("pounce_release")?2:clip.contains("damaged")?2.8F:3);entityData.set(FROM,animationClip());entityData.set(FROM_SECONDS,(float)animationSeconds(0));entityData.set(CLIP,clip);entityData.set(START,level().getGameTime());entityData.set(SEQUENCE,animationSequence()+1);entityData.set(RATE,1.0F);entityData.set(ENTRY,entry);entityData.set(HOLD,hold);entityData.set(LOOP,loop);if(loop)entityData.set(GAIT_PHASE,entry);entityData.set(GAIT_TICK,level().getGameTime());actionDuration=duration;consumed.clear();previousPose=null;previousSeconds=entry;previousOrigin=position();previousContactYaw=entityData.get(YAW);if(clip.startsWith("stab_")){commitmentDamage=0;commitmentBroken=false;stabOrigin=position();Vec3 planned=plannedStabRoot(clip);stabDestination=planned==null?position():planned;}if(clip.startsWith("stab_")||clip.equals("rush_start")||clip.equals("pounce_start"))tactics.memory.beginStrike();CombatTactics.audit(this,"spider_action",clip+" mask="+missingMask()+" sequence="+animationSequence()+" hold="+hold);}
	/**
	 * From idle with the target more than √20 ≈ 4.5 blocks away, a 10-tick bridge clip plays first
	 * and actionTick() enters the gait at the stored resume time. Otherwise the new gait keeps the
	 * old normalized phase, and the rate follows real speed: moving 0.1 blocks per tick is 2
	 * blocks/s, so with a gait of 4 blocks/s it plays at half its base rate, capped at 1.5×.
	 */
	private void locomotion(boolean run){SpiderLimbController.Movement gait=SpiderLimbController.movement(missingMask(),run,lastRight);if(animationClip().equals("combat_idle")&&valid(getTarget())&&position().distanceToSqr(getTarget().position())>20){SpiderLimbController.Handoff bridge=SpiderLimbController.handoff(gait.clip(),animationSeconds(0)/SpiderPose.INSTANCE.durationSeconds("combat_idle"),false);gaitAfterBridge=gait.clip();gaitResume=(float)(bridge.resumePhase()*SpiderPose.INSTANCE.durationSeconds(gait.clip()));begin(bridge.clip(),10,false,0,0);return;}if(!animationClip().equals(gait.clip())){double phase=animationSeconds(0)/SpiderPose.INSTANCE.durationSeconds(animationClip());begin(gait.clip(),0,true,(float)((phase%1)*SpiderPose.INSTANCE.durationSeconds(gait.clip())),0);}double speed=position().subtract(new Vec3(xo,yo,zo)).multiply(1,0,1).length()*20;float rate=(float)(gait.playbackRate()*Math.clamp(speed/Math.max(0.01,gait.blocksPerSecond()),0,1.5));float phase=(float)animationSeconds(0);entityData.set(GAIT_PHASE,phase);entityData.set(GAIT_TICK,level().getGameTime());entityData.set(RATE,rate);}
	/**
	 * Checks run in a fixed order: control, immobilized gait, the BRACE phase, then the ANTICIPATE
	 * phase. Before the commitment tick, the anticipate phase turns up to 6° per tick toward the
	 * predicted target, but only if the stance stays clear, and it replans the step on even ticks.
	 * The body steps at most 0.2 blocks toward the destination while within 1.25 blocks of the
	 * stab origin. A retreat-only spider backs off 5 blocks, and any other state pursues at half
	 * gait speed, reduced to 65% during clips.
	 */
	private void movementTick(){if(controlled()&&!rejectsCombatControl()){stopTravel();return;}if(!valid(getTarget()))return;SpiderLimbController.Movement gait=SpiderLimbController.movement(missingMask(),runningGait(),lastRight);if(gait.immobilized()){stopTravel();return;}SpiderCombatFlow.Movement policy=SpiderCombatFlow.movement(animationClip(),animationSeconds(0),age());if(active()&&policy==SpiderCombatFlow.Movement.BRACE){stopTravel();return;}if(active()&&policy==SpiderCombatFlow.Movement.ANTICIPATE){CombatMemory.Observation seen=tactics.seen(this);if(seen!=null&&animationSeconds(0)*20<SpiderTuning.commitment(animationClip())){Vec3 aim=SpiderCombatFlow.predict(seen,level().getGameTime(),Math.max(2,SpiderTuning.firstContact(animationClip())-(int)(animationSeconds(0)*20)));float proposed=Mth.approachDegrees(entityData.get(YAW),yaw(aim),6);if(stanceClear(position(),proposed)){entityData.set(YAW,proposed);lockFacing();}if(age()%2==0){Vec3 replanned=plannedStabRoot(animationClip());if(replanned!=null&&replanned.subtract(stabOrigin).horizontalDistance()<=1.25)stabDestination=replanned;}}Vec3 delta=stabDestination.subtract(position());if(delta.horizontalDistanceSqr()>0.0025&&position().subtract(stabOrigin).horizontalDistance()<1.25&&safeGround(position().add(delta.normalize().scale(Math.min(0.2,delta.length()))),1)&&terrainClear(position().add(delta.normalize().scale(Math.min(0.2,delta.length()))))&&CombatGroundNavigation.clearAllies(this,position().add(delta.normalize().scale(Math.min(0.2,delta.length())))))((SmoothGroundMoveControl)moveControl).combatStep(stabDestination,entityData.get(YAW),eligibility().intact()?2.75:Math.min(1.75,gait.blocksPerSecond()/2.0));else stopTravel();return;}if(eligibility().retreatOnly()){Vec3 away=position().subtract(getTarget().position()).multiply(1,0,1).normalize().scale(5).add(position());if(safeGround(away,1))((SmoothGroundMoveControl)moveControl).combatStep(away,yaw(getTarget().position()),gait.blocksPerSecond()/2.0);return;}tactics.pursue(this,getTarget(),gait.blocksPerSecond()/2.0*(active()?0.65:1),false);}
	/**
	 * SpiderTuning gets the previous running flag so it can apply its own switching rule; an
	 * intact spider also breaks into a run when the observed target moves faster than 0.075
	 * horizontally and is more than 3.25 blocks away.
	 */
	private boolean runningGait(){running=valid(getTarget())&&SpiderTuning.runningGait(distanceTo(getTarget()),running);CombatMemory.Observation seen=tactics.seen(this);if(eligibility().intact()&&valid(getTarget())&&seen!=null&&seen.visible()&&seen.velocity().horizontalDistance()>0.075&&distanceTo(getTarget())>3.25)running=true;return running;}
	/**
	 * The client shifts currentYaw into previousYaw before super.tick() and reads the new YAW
	 * afterwards, giving poseYaw() a one-tick span to interpolate; parts are updated on both sides
	 * after movement.
	 */
	@Override public void tick(){if(level().isClientSide())previousYaw=currentYaw;super.tick();if(level() instanceof ServerLevel server&&isAlive()&&!isNoAi())brain(server);if(!level().isClientSide())updateMovementBlend();if(level().isClientSide())currentYaw=entityData.get(YAW);for(SpiderPart part:parts)part.update();}
	private long moveAnchorTick=Long.MIN_VALUE;
	private boolean moveGaitTracked;
	/**
	 * Thresholds for resyncing the gait overlay: a phase drift of more than 0.02 seconds or a rate
	 * change of more than 0.1 triggers a new anchor.
	 */
	private static final float MOVE_PHASE_TOLERANCE=0.02F;
	private static final float MOVE_RATE_TOLERANCE=0.1F;
	/**
	 * The blend weight is horizontal speed over 0.1 blocks per tick, zero while bracing, and it
	 * moves toward that target by 0.25 per tick, so a full fade takes 4 ticks. During clips the
	 * phase is advanced locally and re-anchored only when the gait, the zero-ness of the rate, the
	 * rate by more than 0.1, the predicted phase by more than 0.02, or an outside GAIT_TICK write
	 * changes, which keeps synced-data traffic low. The clearance and geometry caches are then
	 * dropped because the body moved.
	 */
	private void updateMovementBlend(){double speed=position().subtract(new Vec3(xo,yo,zo)).horizontalDistance();float weight=active()&&SpiderCombatFlow.movement(animationClip(),animationSeconds(0),age())!=SpiderCombatFlow.Movement.BRACE?(float)Math.clamp(speed/0.1,0,1):0;entityData.set(MOVE_BLEND,Mth.approach(entityData.get(MOVE_BLEND),weight,0.25F));if(active()){SpiderLimbController.Movement movement=SpiderLimbController.movement(missingMask(),false,lastRight);float advance=(float)(speed/Math.max(0.01,movement.blocksPerSecond())*movement.playbackRate());long now=level().getGameTime();float syncedPhase=entityData.get(GAIT_PHASE);float syncedRate=entityData.get(MOVE_RATE);float rate=advance*20;long syncedTick=entityData.get(GAIT_TICK);boolean moved=syncedTick!=moveAnchorTick;if(syncedPhase!=moveAnchorPhase||moved&&!moveGaitTracked)moveGaitPhase=syncedPhase;moveGaitPhase+=advance;double predicted=syncedPhase+Math.max(0,now-syncedTick)*syncedRate/20.0;if(moved||!movement.clip().equals(entityData.get(MOVE_GAIT))||(rate==0)!=(syncedRate==0)||Math.abs(rate-syncedRate)>MOVE_RATE_TOLERANCE||Math.abs(predicted-moveGaitPhase)>MOVE_PHASE_TOLERANCE){entityData.set(MOVE_GAIT,movement.clip());entityData.set(MOVE_RATE,rate);entityData.set(GAIT_PHASE,moveGaitPhase);entityData.set(GAIT_TICK,now);moveAnchorPhase=moveGaitPhase;moveAnchorTick=now;}moveGaitTracked=true;}else moveGaitTracked=false;clearanceTick=Long.MIN_VALUE;geometryTick=Long.MIN_VALUE;}

	/**
	 * The target box is moved to where the target is predicted at first contact (the remaining
	 * ticks if a clip is already running, at least 2), and roots 0, 0.25, 0.5, 0.85 and 1.25
	 * blocks toward that point are tried in order; the first one that reaches the target with safe
	 * ground, a clear stance and no allies in the way wins, and null means none did or the target
	 * is not visible.
	 */
	private Vec3 plannedStabRoot(String clip){CombatMemory.Observation seen=tactics.seen(this);if(seen==null||!seen.visible()||!valid(getTarget()))return null;Vec3 aim=SpiderCombatFlow.predict(seen,level().getGameTime(),Math.max(2,active()?SpiderTuning.firstContact(clip)-(int)(animationSeconds(0)*20):SpiderTuning.firstContact(clip)));AABB target=getTarget().getBoundingBox().move(aim.subtract(getTarget().position()));float facing=yaw(aim);Vec3 toward=aim.subtract(position()).multiply(1,0,1).normalize();for(double travel:new double[]{0,0.25,0.5,0.85,1.25}){Vec3 root=position().add(toward.scale(travel));if(SpiderPose.canStab(clip,root,facing,target,missingMask())&&safeGround(root,1)&&stanceClear(root,facing)&&CombatGroundNavigation.clearAllies(this,root))return root;}return null;}
	/**
	 * A randomly chosen side is tried before the other, each only if the missing legs still allow
	 * it; the target is predicted 9 ticks ahead when there is an observation, and an empty string
	 * means neither side can connect.
	 */
	private String reachableStab(float desired){
		String preferred=random.nextBoolean()?"stab_left":"stab_right";
		String other=preferred.equals("stab_left")?"stab_right":"stab_left";
		CombatMemory.Observation seen=tactics.seen(this);
		AABB target=seen==null?getTarget().getBoundingBox():getTarget().getBoundingBox().move(SpiderCombatFlow.predict(seen,level().getGameTime(),9).subtract(getTarget().position()));
		for(String clip:new String[]{preferred,other}) {
			if(!eligibility().allows(clip)) continue;
			Vec3 root=plannedStabRoot(clip);
			if(root!=null&&SpiderPose.canStab(clip,root,desired,target,missingMask())&&stanceClear(root,desired))return clip;
		}
		return "";
	}
	public boolean breakoutActive(){return entityData.get(ARMORED)||emergency||emergencyOwned;}
	/**
	 * True only inside the clip's committed window, and only until 12 damage or an interrupt sets
	 * commitmentBroken.
	 */
	private boolean committedProtection(){return !commitmentBroken&&SpiderCombatFlow.committed(animationClip(),animationSeconds(0));}

	private void brain(ServerLevel server){
		long now=server.getGameTime();
		// A flight clip losing its target or falling under control is interrupted, and
		// actionTick() still runs so the flight can come down this tick.
		if((animationClip().equals("pounce_air")||animationClip().equals("jump"))&&(!valid(getTarget())||controlled())) {interrupt();actionTick(server);return;}
		// While this spider owns a breakout it renews its claim on the current target with the
		// coordinator every tick.
		if(emergencyOwned&&valid(getTarget()))BreakoutCoordinator.in(server).request(this,Set.of(getTarget().getUUID()));
		pressure.expire(now);limbSwings.values().removeIf(t->now-t>=80);
		// Calling setTarget(null) on an invalid target also ends the encounter through the
		// override. A new target is searched every 10 ticks, spread out by entity id, for the
		// nearest valid player within 32 blocks in line of sight; without one the spider keeps its
		// gait while still moving, or settles into idle.
		if(!valid(getTarget())){if(getTarget()!=null)setTarget(null);else if(emergency||emergencyOwned||isGrabActive())cancelEncounter();if((tickCount+getId())%10==0)setTarget(server.getNearestPlayer(getX(),getY(),getZ(),32,e->e instanceof LivingEntity l&&valid(l)&&hasLineOfSight(l)));if(!valid(getTarget())){if(position().subtract(new Vec3(xo,yo,zo)).horizontalDistanceSqr()>0.00001)locomotion(false);else if(gaitClip())begin("combat_idle",0,true,0,0);return;}}
		// The target is dropped beyond 48 blocks or after more than 200 consecutive ticks out of
		// sight.
		if(distanceTo(getTarget())>48||(!CombatTactics.sees(this,getTarget())&&++unseen>200)){setTarget(null);cancelEncounter();return;}
		if(CombatTactics.sees(this,getTarget()))unseen=0;boolean decision=tactics.update(this,getTarget());if(CombatControlService.isHardCc(this)){interrupt();stopTravel();return;}
		// A queued breakout gives up after 120 ticks or once no armored attack remains. Until then
		// armor is refreshed, and the attack starts only after the cooldown and with coordinator
		// consent, which turns emergency into emergencyOwned and sets an 80-tick armor cooldown.
		if(emergency){if(now-emergencyRequested>120||SpiderLimbController.armoredAttack(missingMask()).isEmpty()){clearArmor();finish(10);return;}CombatArmorService.grantHyperArmor(this,2,"spider_breakout");float desired=yaw(getTarget().position());String stab=reachableStab(desired);String attack=SpiderCombatFlow.breakout(missingMask(),stab,distanceTo(getTarget()),eligibility().intact()&&distanceTo(getTarget())>=4.5&&safeCorridor(forward(desired).scale(8)));if(now>=nextArmor&&!attack.isEmpty()&&BreakoutCoordinator.in(server).request(this,Set.of(getTarget().getUUID()))){emergency=false;emergencyOwned=true;nextArmor=now+80;comboCount=0;turn(getTarget().position(),180);startAttack(attack);CombatTactics.audit(this,"spider_breakout","started "+attack);}return;}
		if(controlled()&&!rejectsCombatControl()){if(active())interrupt();stopTravel();return;}
		// A gait clip with no movement for 12 ticks in a row falls back to idle.
		if(gaitClip()&&position().subtract(new Vec3(xo,yo,zo)).horizontalDistanceSqr()<0.00001){if(++stationaryGaitTicks>=12){begin("combat_idle",0,true,0,0);stationaryGaitTicks=0;}}else stationaryGaitTicks=0;
		if(active()){actionTick(server);return;}
		// During the attack cooldown the spider only moves or idles.
		if(now<nextAttack){if(position().subtract(new Vec3(xo,yo,zo)).horizontalDistanceSqr()>0.00001)locomotion(runningGait());else if(!animationClip().equals("combat_idle"))begin("combat_idle",0,true,0,0);return;}
		if(eligibility().retreatOnly()){locomotion(false);return;}
		// No decision is made without a visible observation; aim and facing use the target's
		// position predicted 9 ticks ahead.
		CombatMemory.Observation seen=tactics.seen(this);if(seen==null||!seen.visible())return;Vec3 attackAim=SpiderCombatFlow.predict(seen,now,9);float desired=yaw(attackAim);String stab=reachableStab(desired);boolean contact=!stab.isEmpty();
		// When the target is seen swinging at a stab-reachable spider, a breakout is queued with a
		// 12% chance on ticks where tactics reported a decision.
		if(decision&&now>=nextArmor&&seen.swinging()&&contact&&random.nextFloat()<0.12f){queueBreakout("observed pressure");return;}
		// The roar plays once per encounter (cancelEncounter resets it), only when allowed and
		// with no stab in reach; it lasts 44 ticks.
		if(!roared&&eligibility().roar()&&!contact){roared=true;begin("roar",44,false,0,0);return;}
		// While a stab is pending no new attack is chosen; once handoffAt is reached the stored
		// bridge plays as a 10-tick clip.
		if(!pendingAttack.isEmpty()){if(now>=handoffAt){begin(pendingBridge,10,false,0,0);pendingBridge="";}return;}
		// Intentions are re-chosen every 4 ticks: a reachable stab within 50° of the current
		// facing comes first; otherwise an intact spider 5 to 10 blocks away rushes a retreating
		// target down a clear 8-block corridor, or pounces with a 12% chance if a landing can be
		// planned.
		if(now>=nextSpeciesDecision){nextSpeciesDecision=now+4;attackIntention="";if(contact&&Math.abs(Mth.wrapDegrees(desired-entityData.get(YAW)))<50)attackIntention=stab;else if(eligibility().intact()&&distanceTo(getTarget())>=5&&distanceTo(getTarget())<=10){if(now>=nextRush&&seen.retreating()&&safeCorridor(forward(desired).scale(8)))attackIntention="rush_start";else if(now>=nextPounce&&random.nextFloat()<0.12&&planLanding(seen))attackIntention="pounce_start";}}
		// A stab intention is checked again each tick against the present root and predicted
		// target box, because the choice may be up to 4 ticks old.
		String attack=attackIntention;if(attack.startsWith("stab_")){Vec3 root=plannedStabRoot(attack);if(!contact||root==null||!SpiderPose.canStab(attack,root,desired,getTarget().getBoundingBox().move(attackAim.subtract(getTarget().position())),missingMask()))attack="";}
		// The attack needs memory readiness (9 for stabs, 13 for other attacks, with the pounce
		// flag) and a reserved lane. A walking, not running, spider outside its 80-tick combat
		// stance plays a handoff clip first and leaves the stab in pendingAttack, which
		// actionTick() starts after 10 ticks.
		if(!attack.isEmpty()&&tactics.memory.readyForContact(now,attack.startsWith("stab")?9:13,attack.equals("pounce_start"))&&tactics.reserve(this,getTarget(),plannedLane(attack))){turn(attackAim,8);comboCount=0;if(attack.startsWith("stab")&&gaitClip()&&!running&&now>=combatStanceUntil){SpiderLimbController.Handoff h=SpiderLimbController.handoff(animationClip(),animationSeconds(0)/SpiderPose.INSTANCE.durationSeconds(animationClip()),true);pendingAttack=attack;begin(h.clip(),10,false,0,0);}else startAttack(attack);}else if(position().subtract(new Vec3(xo,yo,zo)).horizontalDistanceSqr()>0.00001)locomotion(runningGait());
	}
	/**
	 * A stab needs its side allowed and a rush or pounce needs every leg, otherwise the spider
	 * recovers for 24 ticks. The clip lasts its own length rounded to ticks, rush and pounce set
	 * cooldowns of 100 and 160 ticks, and a pounce starts with clean flight flags.
	 */
	private void startAttack(String attack){if(attack.startsWith("stab_")&&!eligibility().allows(attack)||(attack.startsWith("rush_")||attack.startsWith("pounce_"))&&!eligibility().intact()){finish(24);return;}attackIntention="";pendingAttack="";combatStanceUntil=level().getGameTime()+80;comboCount++;int duration=(int)Math.round(SpiderPose.INSTANCE.durationSeconds(attack)*20);begin(attack,duration,false,0,0);if(attack.equals("rush_start"))nextRush=level().getGameTime()+100;else if(attack.equals("pounce_start")){nextPounce=level().getGameTime()+160;flightObstructed=false;flightCancelled=false;}}
	/**
	 * Hyper armor is granted for 2 ticks and renewed every tick while armored or committed, so it
	 * lapses on its own once neither holds.
	 */
	private void actionTick(ServerLevel server){String clip=animationClip();long age=age();long now=server.getGameTime();if(entityData.get(ARMORED)||committedProtection())CombatArmorService.grantHyperArmor(this,2,"spider_breakout");
		// An idle-to-gait bridge hands over to the stored gait after 10 ticks, entering at
		// gaitResume seconds so the stride matches.
		if(clip.startsWith("combat_to_")&&!gaitAfterBridge.isEmpty()){if(age>=10){String gait=gaitAfterBridge;gaitAfterBridge="";begin(gait,0,true,gaitResume,0);}return;}
		// A stance bridge starts the pending attack after 10 ticks, or stab_left when none is
		// stored.
		if(clip.contains("_to_combat")||clip.equals("damaged_to_combat")){if(age>=10)startAttack(pendingAttack.isEmpty()?"stab_left":pendingAttack);return;}
		// The next stab enters at comboEntry seconds and is held so its first contact lands on the
		// memory's next contact tick; for example, next contact at now+12, first contact at tick 9
		// and an entry of 0.2 s (4 ticks) give a hold of 12-(9-4) = 7 ticks, added to the
		// remaining duration.
		if(clip.startsWith("combo_")){if(age>=actionDuration){String next=comboNext;comboNext="";int wait=(int)Math.max(0,tactics.memory.nextContact(false)-now-(SpiderTuning.firstContact(next)-Math.round(comboEntry*20)));begin(next,(int)Math.ceil(SpiderPose.INSTANCE.durationSeconds(next)*20-comboEntry*20)+wait,false,comboEntry,wait);comboCount++;}return;}
		// The miss audit fires once, one tick after the last contact. After 0.7 s a connected stab
		// chains, up to 3 strikes or 2 in an owned breakout; the third strike is the double stab
		// when allowed, otherwise the side alternates ("stab_left".substring(5) is "left"). Armor
		// ends at contact end unless an owned breakout continues, in which case it ends at 0.7 s.
		if(clip.startsWith("stab_")){double seconds=animationSeconds(0);sweepStab(server,clip,seconds);if(age==SpiderTuning.lastContact(clip)+1&&tactics.memory.outcome()==CombatMemory.Outcome.MISS)CombatTactics.audit(this,"spider_stab_miss",clip+" root="+position()+" step="+stabDestination+" yaw="+entityData.get(YAW)+" target="+getTarget().position()+" tip="+SpiderPose.tip(animationPose(0),clip.equals("stab_left"),position(),entityData.get(YAW)));if(!entityData.get(ARMORED)&&!committedProtection())CombatArmorService.clearIfSource(this,"spider_breakout");boolean connected=tactics.memory.outcome()==CombatMemory.Outcome.HIT||tactics.memory.outcome()==CombatMemory.Outcome.BLOCK;boolean continueArmor=emergencyOwned&&SpiderCombatFlow.armoredContinuation(comboCount,connected,valid(getTarget()));if(entityData.get(ARMORED)&&seconds>=SpiderTuning.contactEnd(clip)&&!continueArmor)clearProtection();if(seconds>=0.7&&!clip.equals("stab_both")&&comboCount<(emergencyOwned?2:3)&&connected&&valid(getTarget())&&SpiderPose.canStab(position(),entityData.get(YAW),getTarget().getBoundingBox(),missingMask())){String from=clip.substring(5);String to=comboCount==2&&eligibility().both()?"both":from.equals("left")?"right":"left";SpiderLimbController.Combo bridge=SpiderLimbController.combo(missingMask(),from,to,0.7);if(bridge!=null&&SpiderPose.canStab(bridge.next(),position(),entityData.get(YAW),getTarget().getBoundingBox(),missingMask())){comboNext=bridge.next();comboEntry=(float)bridge.resumeAt();begin(bridge.bridge(),(int)Math.round(bridge.duration()*20),false,0,0);return;}}if(continueArmor&&seconds>=0.7)clearProtection();if(age>=actionDuration)finish(4);return;}
		// The roar sound plays at tick 16. The rush tracks the target at 6° per tick for 9 ticks
		// and locks its direction at tick 11. The pounce tracks and re-plans its landing for 10
		// ticks, then at tick 13 either launches a 14-tick gravity-free flight or turns into a
		// 24-tick miss when the arc is blocked.
		switch(clip){case "roar"->{if(age==16)server.playSound(null,getX(),getY(),getZ(),BleachSounds.HOLLOW_ROAR.get(),SoundSource.HOSTILE,1f,1.1f);if(age>=44)begin("combat_idle",0,true,0,0);}case "rush_start"->{if(age<9){CombatMemory.Observation o=tactics.seen(this);if(o!=null)turn(o.position(),6);}if(age>=11){direction=forward(entityData.get(YAW));begin("rush_loop",30,true,0,0);}}case "rush_loop"->rushTick(server);case "rush_end","pounce_miss"->{if(age>=actionDuration)finish(0);}case "pounce_start"->{if(age<10){CombatMemory.Observation o=tactics.seen(this);if(o!=null){turn(o.position(),6);planLanding(o);}}if(age>=13){if(eligibility().intact()&&trajectorySafe(position(),landing)){flightOrigin=position();setNoGravity(true);begin("pounce_air",14,false,0,0);}else{flightCancelled=true;begin("pounce_miss",24,false,0,0);clearProtection();}}}
			// Pin sequence: land_grab lasts 9 ticks, then a 20-tick pin if the grab held, then
			// release, which frees the victim at tick 4 and recovers at 12. combat_to_damaged
			// hands over to the best remaining gait with a 24-tick attack cooldown.
			case "pounce_air","jump"->flightTick(server);case "pounce_land_grab"->{tickPin();if(age>=9){if(isGrabActive())begin("pounce_pin",20,true,0,0);else begin("pounce_release",12,false,0,0);}}case "pounce_pin"->{tickPin();if(age>=20)begin("pounce_release",12,false,0,0);}case "pounce_release"->{if(age>=4)releasePin();if(age>=12)finish(12);}case "combat_to_damaged"->{if(age>=10){SpiderLimbController.Movement movement=SpiderLimbController.movement(missingMask(),false,lastRight);begin(movement.clip(),0,true,0,0);nextAttack=now+24;}}default->{if(age>=actionDuration)finish(8);}}
	}
	/**
	 * Contact is tested only while the swept time span overlaps the contact window, with the ends
	 * clamped to the window's first and last poses. Each tip is swept as boxes and as a 0.2
	 * capsule from last tick's origin and yaw to this tick's, against the victim's box joined with
	 * its previous-tick box so fast movers are still caught, and line of sight is required from
	 * the head. A single stab does 4 damage and the double stab 7; if the damage changed the clip,
	 * for example through a parry, sampling stops.
	 */
	private void sweepStab(ServerLevel server,String clip,double seconds){NumericPoseSampler.Pose pose=animationPose(0);double first=SpiderTuning.contactStart(clip),last=SpiderTuning.contactEnd(clip);if(SpiderTuning.sweepsContact(clip,previousSeconds,seconds)){NumericPoseSampler.Pose from=previousPose==null||previousSeconds<first?SpiderPose.sample(clip,first):previousPose;NumericPoseSampler.Pose contact=seconds>last?SpiderPose.sample(clip,last):pose;for(ServerPlayer victim:server.getEntitiesOfClass(ServerPlayer.class,getBoundingBox().inflate(6),this::valid))if(!consumed.contains(victim.getUUID())&&contactAllowed(server,victim))for(boolean left:new boolean[]{true,false}){if(!clip.equals("stab_both")&&left!=clip.equals("stab_left"))continue;BawaBox a=SpiderPose.tipBox(from,left,previousOrigin,previousContactYaw),b=SpiderPose.tipBox(contact,left,position(),entityData.get(YAW));AABB bounds=victim.getBoundingBox().minmax(victim.getBoundingBox().move(victim.xo-victim.getX(),victim.yo-victim.getY(),victim.zo-victim.getZ()));boolean touched=SweptContact.intersects(a,b,bounds)||SweptContact.intersects(SpiderPose.tip(from,left,previousOrigin,previousContactYaw),SpiderPose.tip(contact,left,position(),entityData.get(YAW)),.2,bounds);if(!touched||!CombatGeometry.visible(server,this,SpiderPose.localPoint(pose,"head",Vec3.ZERO,position(),entityData.get(YAW)),SweptContact.closest(b.center(),bounds)))continue;consumed.add(victim.getUUID());damage(server,victim,clip.equals("stab_both")?7:4);if(!animationClip().equals(clip))return;break;}}previousSeconds=seconds;previousPose=pose;previousOrigin=position();previousContactYaw=entityData.get(YAW);}
	/**
	 * Pounce contact also waits until 4 ticks after the coordinator's next contact tick for that
	 * victim; armored attacks need coordinator consent, while ordinary ones need this spider's
	 * tactics to own the victim.
	 */
	private boolean contactAllowed(ServerLevel server,ServerPlayer victim){if(animationClip().equals("pounce_air")&&server.getGameTime()<BreakoutCoordinator.in(server).nextContactTick(victim)+4)return false;return valid(victim)&&!ControlledGrabService.isHeld(victim)&&BreakoutCoordinator.in(server).safeContact(victim,server.getGameTime())&&(entityData.get(ARMORED)?BreakoutCoordinator.in(server).canContact(this,victim):tactics.owns(this,victim));}
	/**
	 * A HIT is recorded only when health actually dropped and the outcome is neither block nor
	 * parry, and it applies a 6-tick movement-locking hitstun; blocked or accepted hits are still
	 * logged with the coordinator to space later contacts.
	 */
	private void damage(ServerLevel server,ServerPlayer victim,float amount){float health=victim.getHealth();boolean accepted=NativeRepeatedDamage.hurt(server,victim,damageSources().mobAttack(this),amount);CombatMemory.Outcome outcome=tactics.memory.outcome();if(accepted&&victim.getHealth()<health&&outcome!=CombatMemory.Outcome.BLOCK&&outcome!=CombatMemory.Outcome.PARRY){tactics.memory.contact(CombatMemory.Outcome.HIT,server.getGameTime());CombatControlService.apply(this,victim,CombatControlRequest.hitstun(6).lockMovement(true).source("spider_contact").build());}if(accepted||tactics.memory.outcome()==CombatMemory.Outcome.BLOCK)BreakoutCoordinator.in(server).recordContact(victim,server.getGameTime());CombatTactics.audit(this,"spider_contact",animationClip()+" outcome="+tactics.memory.outcome()+" health_lost="+(health-victim.getHealth()));}
	/**
	 * The rush advances 0.35 blocks per tick, cut short to the earliest swept contact fraction: at
	 * t = 0.4 it moves 0.14 blocks. It stops on unsafe ground, blocked geometry, allies or at 30
	 * ticks, with a 24-tick end after a miss and 13 otherwise.
	 */
	private void rushTick(ServerLevel server){Vec3 from=position(),to=from.add(direction.scale(.35));NumericPoseSampler.Pose pose=animationPose(0);double earliest=1;ServerPlayer touched=null;List<BawaBox> a=SpiderPose.leadingBody(pose,from,entityData.get(YAW)),b=SpiderPose.leadingBody(pose,to,entityData.get(YAW));for(ServerPlayer victim:server.getEntitiesOfClass(ServerPlayer.class,getBoundingBox().expandTowards(direction.scale(.35)).inflate(2),this::valid))for(int i=0;i<a.size();i++){double t=SweptContact.firstIntersection(a.get(i),b.get(i),victim.getBoundingBox());if(Double.isFinite(t)&&t<=earliest&&CombatGeometry.visible(server,this,a.get(i).center(),victim.getBoundingBox().getCenter())){earliest=t;touched=victim;}}to=from.add(direction.scale(.35*earliest));if(!safeGround(to,1)||!clearGeometry(pose,to)||!CombatGroundNavigation.clearAllies(this,to)||age()>=30){rushEnd(tactics.memory.outcome()==CombatMemory.Outcome.MISS?24:13);return;}move(MoverType.SELF,direction.scale(.35*earliest));if(touched!=null){if(contactAllowed(server,touched)){consumed.add(touched.getUUID());damage(server,touched,4);}if(!animationClip().equals("rush_loop"))return;rushEnd(tactics.memory.outcome()==CombatMemory.Outcome.MISS?24:13);}}private void rushEnd(int duration){clearProtection();begin("rush_end",duration,false,0,0);}
	/**
	 * Uses the Minecraft yaw convention: 0° points to +Z and 90° to -X.
	 */
	private Vec3 forward(float yaw){double a=Math.toRadians(yaw);return new Vec3(-Math.sin(a),0,Math.cos(a));}
	/**
	 * The lane reserved with tactics is the idle body grown 10.5 blocks forward for a rush, joined
	 * with the landing body for a pounce, or grown 6 blocks backward for a stab, always joined
	 * with the target box and inflated by 0.25.
	 */
	private AABB plannedLane(String attack){float yaw=yaw(getTarget().position());AABB body=SpiderPose.bodyBounds(SpiderPose.sample("combat_idle",0),position(),yaw);if(attack.equals("rush_start"))body=body.expandTowards(forward(yaw).scale(10.5));else if(attack.equals("pounce_start"))body=body.minmax(SpiderPose.bodyBounds(SpiderPose.sample("pounce_air",.7),landing,yaw));else body=body.expandTowards(forward(yaw).scale(-6));return body.minmax(getTarget().getBoundingBox()).inflate(.25);} 
	/**
	 * Replaces the vanilla jump with a scripted hop to the next path point: only for an intact,
	 * idle spider with a target, to a point at most 3 blocks away on safe ground, after 29 samples
	 * of the jump clip's root lift (pixels divided by 16) all clear. flightCancelled is set so
	 * landing never tries to pin.
	 */
	public void jumpFromGround(){if(!eligibility().intact()||active()||!valid(getTarget()))return;Path path=getNavigation().getPath();if(path==null||path.isDone())return;Vec3 target=path.getNextEntityPos(this);if(target.subtract(position()).horizontalDistance()>3||!safeGround(target,1))return;for(int i=0;i<=28;i++){double t=i/28.0;double lift=Math.max(0,SpiderPose.INSTANCE.sample("jump",t*1.4).bones().get("root").translation().y/16.0);if(!clearGeometry(SpiderPose.sample("jump",t*1.4),position().lerp(target,t).add(0,lift,0)))return;}flightOrigin=position();landing=target;flightCancelled=true;flightObstructed=false;stopTravel();setNoGravity(true);begin("jump",28,false,0,0);} 
	/**
	 * The aim is the observed position plus 6 ticks of velocity and must be 5 to 10 blocks away;
	 * feet are shifted so the head box of the mid-air pose lands on the aim, and heights 2, 1, 0
	 * and -1 blocks around the target's level (plus 0.2) are tried from the top.
	 */
	private boolean planLanding(CombatMemory.Observation seen){Vec3 aim=seen.position().add(seen.velocity().scale(6));double distance=position().distanceTo(aim);if(distance<5||distance>10)return false;Vec3 head=SpiderPose.body(SpiderPose.sample("pounce_air",.7),Vec3.ZERO,yaw(aim)).stream().filter(b->b.name().contains("#head#")).map(BawaBox::center).findFirst().orElse(Vec3.ZERO);Vec3 feet=aim.subtract(head.multiply(1,0,1));for(int dy=2;dy>=-1;dy--){Vec3 candidate=new Vec3(feet.x,seen.position().y+dy+.2,feet.z);if(safeGround(candidate,1)&&trajectorySafe(position(),candidate)){landing=candidate;return true;}}return false;}
	/**
	 * A pounce arcs as 1.5·sin(πt), peaking 1.5 blocks up at t = 0.5; a jump takes its lift from
	 * the clip's root bone, never below zero.
	 */
	private Vec3 flightPoint(Vec3 from,Vec3 to,double t){double lift=animationClip().equals("jump")?Math.max(0,SpiderPose.INSTANCE.sample("jump",t*1.4).bones().get("root").translation().y/16.0):1.5*Math.sin(Math.PI*t);return from.lerp(to,t).add(0,lift,0);}
	/**
	 * Checks the landing spot and then 15 evenly spaced arc points, each with the flight pose at
	 * t·0.7 seconds.
	 */
	private boolean trajectorySafe(Vec3 from,Vec3 to){if(!safeGround(to,1))return false;for(int i=0;i<=14;i++){double t=i/14.0;Vec3 point=flightPoint(from,to,t);if(!clearGeometry(SpiderPose.sample("pounce_air",t*.7),point))return false;}return true;} 
	/**
	 * When blocked, the body falls at no less than 0.08 per tick and becomes a miss on landing.
	 * Otherwise it is placed on the arc each tick, and as soon as the duration has passed or it
	 * touches ground it lands. A pounce that is not cancelled and overlaps a visible target deals
	 * 6 damage and captures only on a HIT with a lease and a safe pin spot, resetting VICTIM if
	 * the capture fails.
	 */
	private void flightTick(ServerLevel server){if(flightObstructed){setNoGravity(false);if(!onGround())setDeltaMovement(0,Math.min(-.08,getDeltaMovement().y),0);else begin("pounce_miss",24,false,0,0);return;}int duration=animationClip().equals("jump")?28:14;double t=Math.min(1,(double)age()/duration);Vec3 point=flightPoint(flightOrigin,landing,t);Vec3 delta=point.subtract(position());if(!clearGeometry(animationPose(0),point)){flightObstructed=true;flightCancelled=true;setNoGravity(false);setDeltaMovement(0,-.08,0);return;}setDeltaMovement(Vec3.ZERO);move(MoverType.SELF,delta);if(age()<duration&&!onGround())return;setNoGravity(false);setDeltaMovement(Vec3.ZERO);if(animationClip().equals("jump")){begin("combat_idle",0,true,0,0);return;}boolean capture=false;if(!flightCancelled&&eligibility().intact()&&valid(getTarget())&&getTarget() instanceof ServerPlayer victim&&safeGround(position(),1)&&contactAllowed(server,victim)){List<BawaBox> bounds=SpiderPose.body(animationPose(0),position(),entityData.get(YAW));if(bounds.stream().anyMatch(b->b.intersects(victim.getBoundingBox()))&&CombatGeometry.visible(server,this,position().add(0,1,0),victim.getBoundingBox().getCenter())){consumed.add(victim.getUUID());damage(server,victim,6);CombatTactics.audit(this,"spider_pin_admission","clip="+animationClip()+" outcome="+tactics.memory.outcome()+" lease="+ControlledGrabService.canCapture(this,victim)+" footprint="+pinSafe(victim)+" vehicle="+isVehicle()+" armor="+CombatArmorService.protectsMeleeAttack(victim)+" iframes="+InvincibilityFrameService.hasIFrames(victim)+" anchor="+grabAttachmentPosition(0));if(animationClip().equals("pounce_air")&&tactics.memory.outcome()==CombatMemory.Outcome.HIT&&ControlledGrabService.canCapture(this,victim)&&pinSafe(victim)){entityData.set(VICTIM,victim.getId());capture=ControlledGrabService.capture(this,victim);if(!capture)entityData.set(VICTIM,-1);}}}if(animationClip().equals("pounce_air")||animationClip().equals("jump")){clearProtection();begin(capture?"pounce_land_grab":"pounce_miss",capture?9:24,false,0,0);}}
	private boolean clearGeometry(NumericPoseSampler.Pose pose,Vec3 origin){return clearGeometry(pose,origin,entityData.get(YAW));}
	/**
	 * A null pose means the current pose, reused from the clearance cache. Boxes are shrunk by
	 * 0.015 and fail on the world border, unloaded chunks or liquid; leg boxes may touch leaves,
	 * and collisions whose top is within 0.3 of the origin count as footing, while every other
	 * overlap fails.
	 */
	private boolean clearGeometry(NumericPoseSampler.Pose pose,Vec3 origin,float heading){Level world=level();double seconds=animationSeconds(0);boolean current=pose==null;List<BawaBox> local;if(current){if(clearanceTick!=level().getGameTime()||clearanceSequence!=animationSequence()||clearanceMask!=missingMask()||clearanceYaw!=heading||clearanceSeconds!=seconds){clearanceGeometry=SpiderPose.visibleGeometry(animationPose(0),Vec3.ZERO,heading,missingMask());clearanceTick=level().getGameTime();clearanceSequence=animationSequence();clearanceMask=missingMask();clearanceYaw=heading;clearanceSeconds=seconds;}local=clearanceGeometry;}else local=SpiderPose.visibleGeometry(pose,Vec3.ZERO,heading,missingMask());for(BawaBox relative:local){BawaBox box=relative.moved(origin);AABB bounds=box.bounds().deflate(.015);if(!world.getWorldBorder().isWithinBounds(bounds)||!world.hasChunksAt(BlockPos.containing(bounds.minX,bounds.minY,bounds.minZ),BlockPos.containing(bounds.maxX,bounds.maxY,bounds.maxZ))||world.containsAnyLiquid(bounds))return false;for(VoxelShape shape:world.getBlockCollisions(this,bounds))for(AABB collision:shape.toAabbs()){boolean leg=relative.name().contains("#leg");boolean prop=leg&&world.getBlockState(BlockPos.containing(collision.getCenter())).is(BlockTags.LEAVES);boolean support=leg&&collision.maxY<=origin.y+.3;if(!prop&&!support&&box.intersects(collision))return false;}}return true;}
	/**
	 * The support block 0.3 below the feet must have collision and must not be fire, magma,
	 * cactus, powder snow or a campfire, and feet may sit at most maxDrop below the current Y.
	 */
	private boolean safeGround(Vec3 feet,double maxDrop){AABB box=getBoundingBox().move(feet.subtract(position())).deflate(.02);BlockPos support=BlockPos.containing(feet.add(0,-.3,0));return level().hasChunksAt(BlockPos.containing(box.minX,box.minY,box.minZ),BlockPos.containing(box.maxX,box.maxY,box.maxZ))&&level().getWorldBorder().isWithinBounds(box)&&level().noCollision(this,box)&&!level().containsAnyLiquid(box)&&!level().getBlockState(support).getCollisionShape(level(),support).isEmpty()&&!level().getBlockState(support).is(BlockTags.FIRE)&&!level().getBlockState(support).is(Blocks.MAGMA_BLOCK)&&!level().getBlockState(support).is(Blocks.CACTUS)&&!level().getBlockState(support).is(Blocks.POWDER_SNOW)&&!level().getBlockState(support).is(Blocks.CAMPFIRE)&&!level().getBlockState(support).is(Blocks.SOUL_CAMPFIRE)&&feet.y>=getY()-maxDrop;}
	/**
	 * Samples 20 points along delta with the current pose, failing at the first unsafe or blocked
	 * point.
	 */
	private boolean safeCorridor(Vec3 delta){for(int i=1;i<=20;i++){Vec3 point=position().add(delta.scale(i/20.0));if(!safeGround(point,1)||!clearGeometry(animationPose(0),point))return false;}return true;}
	/**
	 * Every finished action goes through here: the pin is released, armor and breakout claims are
	 * dropped, queued strings are cleared, and the cooldown is set to recovery ticks before idle
	 * begins.
	 */
	private void finish(int recovery){releasePin();clearArmor();comboCount=0;gaitAfterBridge="";attackIntention="";comboNext="";pendingBridge="";pendingAttack="";nextAttack=level().getGameTime()+recovery;tactics.finish(this,recovery);begin("combat_idle",0,true,0,0);}
	/**
	 * clearProtection() only drops armor, while clearArmor() also ends emergency ownership and
	 * frees the coordinator claim.
	 */
	private void clearProtection() {entityData.set(ARMORED,false);CombatArmorService.clearIfSource(this,"spider_breakout");}private void clearArmor(){emergency=false;emergencyOwned=false;clearProtection();if(level() instanceof ServerLevel server)BreakoutCoordinator.in(server).release(this);}
	/**
	 * retainPressure keeps accumulated pressure and the roar flag when switching between two valid
	 * targets. A spider in mid-flight keeps its clip and only has its landing disarmed, so it does
	 * not snap to idle in the air.
	 */
	private void cancelEncounter(){cancelEncounter(false);}private void cancelEncounter(boolean retainPressure){if(!retainPressure)pressure.clear();combatStanceUntil=0;running=false;if(!retainPressure)roared=false;unseen=0;gaitAfterBridge="";attackIntention="";comboNext="";pendingBridge="";pendingAttack="";releasePin();clearArmor();if(tactics!=null)tactics.reset(this);if(isAlive()&&!animationClip().equals("pounce_air")&&!animationClip().equals("jump"))begin("combat_idle",0,true,0,0);else if(animationClip().equals("pounce_air")||animationClip().equals("jump"))flightCancelled=true;}
	/**
	 * Does nothing while idle with no emergency. The limb controller chooses the reaction: a
	 * harmless landing only disarms the flight, and any other reaction stops movement and plays
	 * its clip (rush_end 24 ticks, pounce_release 12, combat_to_damaged 10), looping only for
	 * idle.
	 */
	private void interrupt(){if(!active()&&!emergency)return;SpiderLimbController.Reaction reaction=SpiderLimbController.reaction(missingMask(),animationClip(),!isAlive(),true,valid(getTarget()));clearArmor();commitmentBroken=true;gaitAfterBridge="";attackIntention="";comboNext="";pendingBridge="";pendingAttack="";releasePin();nextAttack=level().getGameTime()+10;if(reaction.harmlessLanding()){flightCancelled=true;return;}stopTravel();tactics.finish(this,reaction.clip().equals("rush_end")?24:10);begin(reaction.clip(),reaction.clip().equals("rush_end")?24:reaction.clip().equals("pounce_release")?12:reaction.clip().equals("combat_to_damaged")?10:0,reaction.clip().equals("combat_idle"),0,0);}
	@Override public void yieldToBreakout(){interrupt();}
	/**
	 * After a parry the spider stuns itself for 4 ticks with armor bypass, under the
	 * "combat_parried" source that rejectControl() lets through.
	 */
	@Override public void onAttackDefended(boolean parried){tactics.defended(this,parried);if(parried){interrupt();CombatControlService.apply(this,this,CombatControlRequest.hitstun(4).bypassArmor(true).lockMovement(true).source("combat_parried").build());}}
	@Override public boolean rejectsCombatControl(){return entityData.get(ARMORED)||committedProtection();}
	@Override public boolean rejectsCombatKnockback(){return rejectsCombatControl();}
	/**
	 * While protected, hitstun and stagger are refused; a parry or any other control type
	 * interrupts the strike and is accepted.
	 */
	@Override public boolean rejectControl(CombatControlRequest request){if(!rejectsCombatControl())return false;if(request.getSource().equals("combat_parried")||request.getType()!=CombatControlType.HITSTUN&&request.getType()!=CombatControlType.STAGGER){interrupt();return false;}return true;}
	/**
	 * Limb damage applies even through breakout armor, but pressure builds only when the spider is
	 * not armored, an armored attack is still possible and it is not under hard control; a
	 * pressure trigger retargets the attacker and queues a breakout.
	 */
	public void onConfirmedMeleeHit(ServerPlayer attacker,long swing,int comboLength,float damage,int contactedLimb){if(!isAlive())return;String key=attacker.getUUID()+":"+swing;if(limbSwings.putIfAbsent(key,level().getGameTime())!=null)return;boolean armoredHit=breakoutActive();if(contactedLimb>=0)damageLimb(contactedLimb,damage);if(!valid(attacker)||armoredHit||SpiderLimbController.armoredAttack(missingMask()).isEmpty()||CombatControlService.isHardCc(this))return;if(pressure.hit(attacker.getUUID(),swing,comboLength,level().getGameTime(),getHealth()+getAbsorptionAmount(),damage,()->random.nextInt(SpiderTuning.PRESSURE.choices()))){setTarget(attacker);tactics.noticeContact(this,attacker);queueBreakout("confirmed M1 pressure");}}
	/**
	 * interrupt() runs first because it clears armor and emergency state; armor and the flags are
	 * set after it so they survive.
	 */
	private void queueBreakout(String reason){interrupt();CombatControlService.clearHitReaction(this);pressure.clear();emergency=true;emergencyRequested=level().getGameTime();entityData.set(ARMORED,true);CombatArmorService.grantHyperArmor(this,2,"spider_breakout");CombatTactics.audit(this,"spider_breakout_request",reason);}
	/**
	 * The body is the default, and a leg wins only when it is more than 1e-6 closer, so ties go to
	 * the body.
	 */
	public int nearestLimb(Vec3 point){double bodyDistance=region(-1).stream().mapToDouble(b->b.distanceToSqr(point)).min().orElse(Double.POSITIVE_INFINITY);double best=bodyDistance;int result=-1;for(int i=0;i<6;i++){double d=region(i).stream().mapToDouble(b->b.distanceToSqr(point)).min().orElse(Double.POSITIVE_INFINITY);if(d<best-1.0E-6){best=d;result=i;}}return result;}
	/**
	 * Severed legs ignore damage. Health is floored at zero, and severing sets the mask bit (limb
	 * 2 sets bit value 4), interrupts any action and clears armor, and forces geometry to rebuild.
	 */
	private void damageLimb(int limb,float amount){if(amount<=0||(missingMask()&1<<limb)!=0)return;legHealth[limb]=Math.max(0,legHealth[limb]-amount);lastRight=limb>=3;if(legHealth[limb]<=0){entityData.set(MASK,missingMask()|1<<limb);if(isAlive())interrupt();clearArmor();geometryTick=Long.MIN_VALUE;CombatTactics.audit(this,"spider_sever",SpiderLimbController.IDS[limb]);}}
	/**
	 * Leg damage equals the health actually lost, not the raw amount; projectile hits are left to
	 * hurtServer(), which finds the leg along the projectile's path.
	 */
	public boolean hurtLimb(ServerLevel server,DamageSource source,float amount,int limb){float before=getHealth();boolean hit=hurtServer(server,source,amount);if(hit&&limb>=0&&!(source.getDirectEntity() instanceof Projectile))damageLimb(limb,Math.max(0,before-getHealth()));return hit;}
	// A projectile that already dealt damage is ignored afterwards, so one projectile cannot hit twice.
	@Override public boolean hurtServer(ServerLevel server,DamageSource source,float amount){float before=getHealth();int projectileLimb=-1;if(source.getDirectEntity() instanceof Projectile projectile){projectileContacts.values().removeIf(t->server.getGameTime()-t>1200);if(projectileContacts.containsKey(projectile.getUUID()))return false;Vec3 from=new Vec3(projectile.xo,projectile.yo,projectile.zo),to=projectile.position().add(projectile.getDeltaMovement());Optional<Vec3> hit=CombatGeometry.clip(this,from,to,.05);if(hit.isPresent())projectileLimb=nearestLimb(hit.get());}boolean accepted=super.hurtServer(server,source,amount);float lost=Math.max(0,before-getHealth());if(accepted&&lost>0&&source.getDirectEntity() instanceof Projectile projectile){projectileContacts.put(projectile.getUUID(),server.getGameTime());while(projectileContacts.size()>128)projectileContacts.remove(projectileContacts.keySet().iterator().next());}if(isAlive()&&lost>0&&source.getEntity() instanceof LivingEntity attacker&&valid(attacker)){if(!rejectsCombatControl()||!valid(getTarget()))setTarget(attacker);tactics.noticeContact(this,getTarget());}if(lost>0&&committedProtection()&&!breakoutActive()){commitmentDamage+=lost;if(commitmentDamage>=12){commitmentBroken=true;CombatArmorService.clearIfSource(this,"spider_breakout");}}if(lost>0&&projectileLimb>=0)damageLimb(projectileLimb,lost);if(isAlive()&&accepted&&lost>0&&!rejectsCombatControl())interrupt();return accepted;}
	/**
	 * On the client the pick-time partial tick is used, so hit regions match the rendered pose;
	 * all seven regions are rebuilt together when the tick, sequence, mask, origin, yaw or clip
	 * seconds change.
	 */
	public List<BawaBox> region(int limb){float partial=level().isClientSide()?BawaPickingContext.partialTick():0;Vec3 origin=poseOrigin(partial);float yaw=poseYaw(partial);if(geometryTick!=level().getGameTime()||geometrySequence!=animationSequence()||geometryMask!=missingMask()||!geometryOrigin.equals(origin)||geometryYaw!=yaw||geometrySeconds!=animationSeconds(partial)){geometry.clear();NumericPoseSampler.Pose pose=animationPose(partial);geometry.put(-1,SpiderPose.body(pose,origin,yaw));for(int i=0;i<6;i++)geometry.put(i,SpiderPose.limbBoxes(pose,origin,yaw,missingMask(),i));geometryTick=level().getGameTime();geometrySequence=animationSequence();geometryMask=missingMask();geometryOrigin=origin;geometryYaw=yaw;geometrySeconds=animationSeconds(partial);}return geometry.get(limb);}
	/**
	 * The vertical range is stretched down to the feet so legs raised off the ground still leave
	 * the movement box touching the floor.
	 */
	public AABB movementBounds(){AABB bounds=region(-1).stream().map(BawaBox::bounds).reduce(AABB::minmax).orElse(new AABB(position(),position().add(1,1,1)));return new AABB(bounds.minX,Math.min(getY(),bounds.minY),bounds.minZ,bounds.maxX,bounds.maxY,bounds.maxZ);} 
	/**
	 * Route answers are cached per tick, keyed by exact feet position and yaw, and capped at 4096
	 * entries; body bounds are cached per yaw and measured from the pose captured at the tick's
	 * first query.
	 */
	private record RouteKey(double x,double y,double z,float yaw){}
	private long routeGeometryTick=Long.MIN_VALUE;
	private NumericPoseSampler.Pose routePose;
	private final Map<Float,AABB> routeBodies=new HashMap<>();
	private final Map<RouteKey,Boolean> routeAnswers=new HashMap<>();
	public boolean routeBodyClear(Vec3 feet,float yaw){if(routeGeometryTick!=level().getGameTime()){routeBodies.clear();routeAnswers.clear();routePose=animationPose(0);routeGeometryTick=level().getGameTime();}RouteKey key=new RouteKey(feet.x,feet.y,feet.z,yaw);Boolean known=routeAnswers.get(key);if(known!=null)return known;boolean clear=routeBodyClearNow(feet,yaw);if(routeAnswers.size()<4096)routeAnswers.put(key,clear);return clear;}
	/**
	 * Body bounds always start at the feet. If the spot collides, a downward step of at most 1.125
	 * blocks is still accepted when the same body is clear at the current height.
	 */
	private boolean routeBodyClearNow(Vec3 feet,float yaw){AABB relative=routeBodies.computeIfAbsent(yaw,value->{AABB bounds=SpiderPose.bodyBounds(routePose,Vec3.ZERO,value);return new AABB(bounds.minX,Math.min(0,bounds.minY),bounds.minZ,bounds.maxX,bounds.maxY,bounds.maxZ);});AABB body=relative.move(feet).deflate(.015);if(!level().getWorldBorder().isWithinBounds(body)||!level().hasChunksAt(BlockPos.containing(body.minX,body.minY,body.minZ),BlockPos.containing(body.maxX,body.maxY,body.maxZ))||level().containsAnyLiquid(body))return false;if(level().noCollision(this,body))return true;return feet.y<getY()&&getY()-feet.y<=1.125&&level().noCollision(this,body.move(0,getY()-feet.y,0));}
	/**
	 * A stance needs both the coarse route box and the detailed idle-pose geometry to be clear at
	 * that heading.
	 */
	public boolean stanceClear(Vec3 origin,float heading){return routeBodyClear(origin,heading)&&clearGeometry(SpiderPose.sample("combat_idle",0),origin,heading);} 
	public boolean terrainClear(Vec3 origin){return clearGeometry(null,origin);}
	/**
	 * Allows a level move out of an existing overlap: the destination must be within 0.1 in height
	 * and clear, and for each body region against each obstacle, the overlap volume sampled in 8
	 * steps must never grow. Leg boxes at ground level are left out, and every step needs floor
	 * support.
	 */
	public boolean overlapEscapeClear(Vec3 destination) {
		if(Math.abs(destination.y-getY())>0.1||!terrainClear(destination)||!routeBodyClear(destination,getYRot())||!CombatGroundNavigation.clearAllies(this,destination))return false;
		ArrayList<AABB>regions=new ArrayList<>();regions.add(movementBounds().deflate(.015));
		// Leg boxes ending within 0.3 of the feet are footing and are not swept; every other
		// visible box is.
		for(BawaBox box:SpiderPose.visibleGeometry(animationPose(0),position(),getYRot(),missingMask())){AABB bounds=box.bounds().deflate(.015);if(!box.name().contains("#leg")||bounds.maxY>getY()+.3)regions.add(bounds);}
		Vec3 shift=destination.subtract(position());
		for(AABB region:regions){AABB swept=region.expandTowards(shift);if(!level().getWorldBorder().isWithinBounds(swept)||!level().hasChunksAt(BlockPos.containing(swept.minX,swept.minY,swept.minZ),BlockPos.containing(swept.maxX,swept.maxY,swept.maxZ))||level().containsAnyLiquid(swept))return false;
			// Obstacles no higher than 0.3 above the feet are ignored for regions that start above
			// the floor.
			for(VoxelShape shape:level().getBlockCollisions(this,swept))for(AABB obstacle:shape.toAabbs()){if(obstacle.maxY<=getY()+.3&&region.minY>getY()+.015)continue;double previous=overlapVolume(region,obstacle);for(int step=1;step<=8;step++){double current=overlapVolume(region.move(shift.scale(step/8.0)),obstacle);if(current>previous+1.0E-7)return false;previous=current;}}}
		for(int step=0;step<=8;step++)if(!CombatGroundNavigation.levelSupport(this,position().add(shift.scale(step/8.0))))return false;
		return true;
	}private static double overlapVolume(AABB a,AABB b){return Math.max(0,Math.min(a.maxX,b.maxX)-Math.max(a.minX,b.minX))*Math.max(0,Math.min(a.maxY,b.maxY)-Math.max(a.minY,b.minY))*Math.max(0,Math.min(a.maxZ,b.maxZ)-Math.max(a.minZ,b.minZ));}
	/**
	 * Changing away from an existing target ends the encounter, keeping pressure when both targets
	 * are valid; an invalid new target is stored as null.
	 */
	@Override public void setTarget(@Nullable LivingEntity target){if(tactics!=null&&!level().isClientSide()&&getTarget()!=target&&getTarget()!=null)cancelEncounter(valid(getTarget())&&valid(target));super.setTarget(target!=null&&!valid(target)?null:target);} 
	/**
	 * Runs only when the system property bleachcraft.spiderAudit is true: it resets the encounter,
	 * faces the target at once and starts the given attack, assuming a still, visible target when
	 * planning a pounce.
	 */
	public boolean auditAttack(String clip){if(!Boolean.getBoolean("bleachcraft.spiderAudit")||!valid(getTarget()))return false;cancelEncounter();tactics.update(this,getTarget());turn(getTarget().position(),180);if(clip.equals("pounce_start")&&!planLanding(new CombatMemory.Observation(level().getGameTime(),getTarget().position(),Vec3.ZERO,true,false,false,false)))return false;if(!tactics.reserve(this,getTarget(),plannedLane(clip)))return false;startAttack(clip);return true;}
	/**
	 * Parts take consecutive ids after the spider's own; the guards cover the setId call made
	 * during the super constructor before parts exists.
	 */
	@Override public boolean isMultipartEntity(){return true;}@Override public SpiderPart[] getParts(){return parts;}@Override public void setId(int id){super.setId(id);if(parts!=null)for(int i=0;i<parts.length;i++)if(parts[i]!=null)parts[i].setId(id+i+1);}@Override public boolean isPickable(){return false;}@Override public boolean canBeHitByProjectile(){return isAlive();}
	/**
	 * The pelvis anchor is given in model pixels and divided by 16 to get blocks before the root
	 * transform is applied.
	 */
	@Override public boolean isGrabActive(){return entityData.get(VICTIM)>=0;} @Override public Vec3 grabAttachmentPosition(float partial){Matrix4d matrix=SpiderPose.INSTANCE.rootMatrix(poseOrigin(partial),poseYaw(partial));Vector3d v=matrix.transformPosition(new Vector3d(SpiderAttachments.PIN_PELVIS.x/16.0,SpiderAttachments.PIN_PELVIS.y/16.0,SpiderAttachments.PIN_PELVIS.z/16.0));return new Vec3(v.x,v.y,v.z);}
	/**
	 * A 0.7 by 0.55 by 2.2 block prone box around the anchor, and the victim's own box moved
	 * there, must both be free of collisions.
	 */
	private boolean pinSafe(ServerPlayer victim){AABB prone=new AABB(-.35,-.05,-1.1,.35,.5,1.1).move(grabAttachmentPosition(0));return level().noCollision(this,prone)&&level().noCollision(victim,victim.getBoundingBox().move(grabAttachmentPosition(0).subtract(victim.position())));}
	/**
	 * If the grab service stops keeping the victim in place, the pin is released and the release
	 * clip plays.
	 */
	private void tickPin(){if(!ControlledGrabService.tick(this,grabAttachmentPosition(0),entityData.get(YAW))){releasePin();begin("pounce_release",12,false,0,0);}}private void releasePin(){ControlledGrabService.release(this);entityData.set(VICTIM,-1);}
	/**
	 * Only the current grab victim can ride, and it is placed at the pin anchor rather than a
	 * saddle point.
	 */
	@Override protected boolean canAddPassenger(Entity passenger){return passenger==ControlledGrabService.victim(this);}@Override public boolean showVehicleHealth(){return false;}@Override public @Nullable LivingEntity getControllingPassenger(){return null;}@Override public Vec3 getPassengerRidingPosition(Entity passenger){return grabAttachmentPosition(level().isClientSide()?1:0).add(passenger.getVehicleAttachmentPoint(this));}
	/**
	 * Losing the passenger by any route also clears the synced VICTIM id.
	 */
	@Override protected void removePassenger(Entity passenger){super.removePassenger(passenger);if(!level().isClientSide())releasePin();}@Override protected void positionRider(Entity passenger,Entity.MoveFunction move){Vec3 point=grabAttachmentPosition(0);move.accept(passenger,point.x,point.y,point.z);}

	/**
	 * Dying ends the encounter, restores gravity after a possible flight and plays the 62-tick
	 * death clip.
	 */
	@Override public void die(DamageSource source){super.die(source);if(!level().isClientSide()&&isDeadOrDying()){cancelEncounter();setNoGravity(false);stopTravel();begin("death",62,false,0,0);}}
	/**
	 * Removal waits 62 ticks to match the death clip.
	 */
	@Override protected void tickDeath(){deathTime++;if(!level().isClientSide()&&deathTime>=62){level().broadcastEntityEvent(this,(byte)60);remove(RemovalReason.KILLED);}}
	/**
	 * Pins, armor and tactics claims are released before removal so the victim and coordinator are
	 * not left holding references.
	 */
	@Override public void remove(RemovalReason reason){if(!level().isClientSide()){releasePin();clearArmor();tactics.reset(this);}super.remove(reason);} 
	/**
	 * The facing is saved from YAW rather than the vanilla rotation, and death ticks only while
	 * dying.
	 */
	@Override protected void addAdditionalSaveData(ValueOutput out){super.addAdditionalSaveData(out);out.putInt("SpiderMissing",missingMask());out.putBoolean("SpiderLastRight",lastRight);for(int i=0;i<6;i++)out.putFloat("SpiderLeg"+i,legHealth[i]);out.putInt("SpiderDeathTicks",isDeadOrDying()?deathTime:0);out.putFloat("SpiderYaw",entityData.get(YAW));}
	/**
	 * The mask is clamped to 0–63 and leg health to 0–18, and they are made to agree: a leg at
	 * zero sets its bit and a set bit forces zero. A dying spider restarts its death clip with
	 * START moved back by the saved ticks, so the animation resumes where it stopped.
	 */
	@Override protected void readAdditionalSaveData(ValueInput in){super.readAdditionalSaveData(in);int mask=Math.clamp(in.getIntOr("SpiderMissing",0),0,63);for(int i=0;i<6;i++){legHealth[i]=Math.clamp(in.getFloatOr("SpiderLeg"+i,18),0,18);if(legHealth[i]<=0)mask|=1<<i;if((mask&1<<i)!=0)legHealth[i]=0;}entityData.set(MASK,mask);lastRight=in.getBooleanOr("SpiderLastRight",false);entityData.set(YAW,in.getFloatOr("SpiderYaw",getYRot()));cancelEncounter();deathTime=in.getIntOr("SpiderDeathTicks",0);if(isDeadOrDying()){begin("death",62,false,0,0);entityData.set(START,level().getGameTime()-deathTime);}setNoGravity(false);}
	/**
	 * A single scripted controller plays whatever clip animationKey() names.
	 */
	@Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar){registrar.add(new ScriptedActionAnimationController<>("spider"));}@Override public AnimatableInstanceCache getAnimatableInstanceCache(){return cache;}
}
