/*
 * Runs a player-hunting Demi-Hollow mob whose behaviour is expressed as an animation clip. The
 * server picks the clip and writes it into synced entity data. Clients sample and blend poses from
 * that data, and the server samples the same poses to place claw and mouth hit points. Each server
 * tick runs updateTarget, the tactics update and pressure expiry, then one branch: the breakout
 * roar, control-induced hitstun, the current clip's tickAction, or a new roar, guard, combo, bite
 * or walk decision. Every clip change goes through begin, which bumps SEQUENCE so code can tell
 * when a callback restarted the action.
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
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowMeleeSounds;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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

/** Ordinary Demi-Hollow Fishbone D. */
public final class FishboneDEntity extends Monster implements GeoEntity, HollowClassified,
		ScriptedActionAnimatable, ScriptedGuardUser, TacticalCombatant, CombatControlProtection,
		CombatActionImmunity {

	/**
	 * Breakout phase: 0 means none, 1 means requested and waiting for BreakoutCoordinator
	 * ownership, 2 means the roar clip is playing. Any non-zero value makes busy() true.
	 */
	private static final EntityDataAccessor<Integer> ROAR_STATE = SynchedEntityData.defineId(FishboneDEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Unit aim of the roar cone. The default +Z matches the forward vector aimRoar builds for yaw
	 * 0.
	 */
	private static final EntityDataAccessor<Vector3fc> ROAR_DIRECTION = SynchedEntityData.defineId(
			FishboneDEntity.class, EntityDataSerializers.VECTOR3);
	/**
	 * Stored as an offset from the entity position rather than a world point, so clients can add
	 * it to their interpolated poseOrigin.
	 */
	private static final EntityDataAccessor<Vector3fc> ROAR_ORIGIN = SynchedEntityData.defineId(
			FishboneDEntity.class, EntityDataSerializers.VECTOR3);
	/**
	 * Source tag passed to every breakout armor grant and clear, so they refer to the same grant.
	 */
	private static final String ROAR_ARMOR = "fishbone_breakout";
	/**
	 * Fed by onConfirmedMeleeHit, expired every server tick in serverActions, and cleared when a
	 * breakout starts, is cancelled, or the target is dropped.
	 */
	private final MeleePressure pressure = new MeleePressure();
	/**
	 * Tick of the last startBreakout. tickBreakout aborts once more than 240 ticks pass from here.
	 */
	private long breakoutRequested;
	/**
	 * Damaging hits in a chain where no gap exceeds 40 ticks. hurtServer starts a breakout at two.
	 */
	private int roarHits;
	/**
	 * Half of Long.MIN_VALUE keeps now - lastRoarHit from overflowing on the first hit, while
	 * still being far above 40.
	 */
	private long lastRoarHit = Long.MIN_VALUE / 2;
	/**
	 * Earliest tick another damage-triggered breakout may start.
	 */
	private long nextRoarAt;
	/**
	 * Roar age seen on the previous breakout tick. Each tick's roar sweep covers the interval from
	 * this age to the current one.
	 */
	private double previousRoarAge;
	/**
	 * Server-only mouth point, fixed at roar age 18 and null outside a roar.
	 */
	private Vec3 roarOrigin;
	/**
	 * The fields from here to FROM_SECONDS mirror the scripted action to clients. They hold the
	 * clip name, start tick, length in ticks (0 while looping), a counter bumped by each begin,
	 * the start offset in ticks and the loop flag.
	 */
	private static final EntityDataAccessor<String> CLIP =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Long> START =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> DURATION =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> SEQUENCE =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> OFFSET =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> LOOP =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Authoritative body yaw while busy. lockFacing copies it into the entity rotations, and
	 * clients interpolate it in poseYaw.
	 */
	private static final EntityDataAccessor<Float> YAW =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Clip and time that were playing when begin last ran. animationPose blends from them into the
	 * new clip over three ticks.
	 */
	private static final EntityDataAccessor<String> FROM_CLIP =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Float> FROM_SECONDS =
			SynchedEntityData.defineId(FishboneDEntity.class, EntityDataSerializers.FLOAT);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Ticks a clip stays frozen at its offset before advancing; animationSeconds subtracts it.
	 * Only a blocked overhead slam begun with a positive offset sets it, to 6.
	 */
	private static final EntityDataAccessor<Integer> HOLD = SynchedEntityData.defineId(FishboneDEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Shared combat state: it supplies target memory, decisions, lane reservation and the last
	 * strike outcome to the combo, guard, bite and roar code.
	 */
	private final CombatTactics tactics = new CombatTactics(CombatMemory.Style.FISHBONE);
	/**
	 * Strikes planned for the current combo, from 1 to 3, set by tryStartCombo.
	 */
	private int comboLimit = 1;
	/**
	 * Set by onGuardHit. It ends the guard once the reaction finishes and makes the next combo
	 * exactly two strikes.
	 */
	private boolean counterReady;
	/**
	 * Clip phase in ticks at the previous contacts call. begin resets it to the clip offset.
	 */
	private double previousPhase;
	private final ScriptedActionState action = new ScriptedActionState();
	private int unseenTicks;
	/**
	 * Starts at -10 so tickCount - lastMovingTick exceeds 3 at spawn and the idle clip is kept.
	 */
	private int lastMovingTick = -10;
	private int comboStep;
	private long nextAttack;
	private long nextGuard;
	private long guardUntil;
	private long nextBite;
	private boolean biteLanded;
	private boolean leadLeft;
	private boolean roared;
	private boolean clientYawInitialized;
	private float previousPoseYaw;
	private float currentPoseYaw;
	/**
	 * Last sampled claw points, cleared by begin so a new clip never sweeps from the old one's
	 * pose.
	 */
	private Vec3 previousLeft;
	private Vec3 previousRight;
	/**
	 * Strike clip begun after a walk_to_combat_ or combo_ transition clip finishes.
	 */
	private String nextClip = "idle";

	/**
	 * Only the server writes the opening idle clip, because begin returns early on clients;
	 * clients receive it through synced data.
	 */
	public FishboneDEntity(EntityType<? extends FishboneDEntity> type, Level level) {
		super(type, level);
		xpReward = 0;
		setCanPickUpLoot(false);
		moveControl = new SmoothGroundMoveControl<>(this, 8f, 2f);
		if (!level.isClientSide())
			begin("idle", true, 0);
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new CombatGroundNavigation(this, level);
	}

	/**
	 * Server-side body turning. While busy the synced yaw wins, and under control the rotation is
	 * left alone. With no target, no steering and no path, the body eases at most 8 degrees per
	 * tick toward the head yaw. Otherwise the body snaps to the entity yaw.
	 */
	@Override
	protected void tickHeadTurn(float ignored) {
		if (level().isClientSide() || isNoAi())
			return;
		if (busy()) {
			lockFacing();
			return;
		}
		if (controlled())
			return;
		boolean steering = moveControl instanceof SmoothGroundMoveControl<?> control && control.steeringNow();
		if (getTarget() == null && !steering && getNavigation().isDone()) {
			CombatMemory.Observation seen = tactics.seen(this);
			float facing = getTarget() != null && seen != null
					? FishboneCombatReach.facing(position(), seen.position()) : yHeadRot;
			yBodyRot = Mth.approachDegrees(yBodyRot, facing, 8f);
			setYRot(yBodyRot);
		} else
			yBodyRot = getYRot();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(ROAR_STATE, 0);
		data.define(ROAR_DIRECTION, new Vector3f(0f, 0f, 1f));
		data.define(ROAR_ORIGIN, new Vector3f());
		data.define(HOLD, 0);
		data.define(CLIP, "idle");
		data.define(START, 0L);
		data.define(DURATION, 0);
		data.define(SEQUENCE, 0);
		data.define(OFFSET, 0f);
		data.define(LOOP, true);
		data.define(YAW, 0f);
		data.define(FROM_CLIP, "idle");
		data.define(FROM_SECONDS, 0f);
	}

	@Override
	public HollowClassification hollowClassification() {
		return new HollowClassification(HollowRank.DEMI_HOLLOW, BossCategory.ORDINARY);
	}

	@Override
	public String animationClip() {
		return entityData.get(CLIP);
	}

	@Override
	public String animationKey() {
		// For example, clip roar gives animation.hollow_fishbone_remake.roar.
		return "animation.hollow_fishbone_remake." + animationClip();
	}

	public long animationStartTick() {
		return entityData.get(START);
	}

	public int animationDurationTicks() {
		return entityData.get(DURATION);
	}

	@Override
	public int animationSequence() {
		return entityData.get(SEQUENCE);
	}

	@Override
	public boolean animationLooping() {
		return entityData.get(LOOP);
	}

	/**
	 * Converts elapsed ticks to clip seconds. For a non-looping clip started at tick 100 with
	 * duration 20, at tick 110 partial 0.5 the elapsed time is 10.5 ticks, giving 0.525 s. With
	 * HOLD 6 the result is (offset + 4.5) / 20. Elapsed time is clamped to the duration, so a
	 * finished clip rests on its last frame.
	 */
	@Override
	public double animationSeconds(float partial) {
		double ticks = Math.max(0, level().getGameTime() - animationStartTick() + partial);
		return (entityData.get(OFFSET) + Math.max(0,
				(animationLooping() ? ticks : Math.min(animationDurationTicks(), ticks)) - entityData.get(HOLD))) / 20.0;
	}

	/**
	 * Blends in the pose the previous clip had when begin ran. Alpha rises linearly over three
	 * ticks; for example, 1.5 ticks after the start the two poses are mixed half and half.
	 */
	public NumericPoseSampler.Pose animationPose(float partial) {
		NumericPoseSampler.Pose pose = FishboneDPose.INSTANCE.sample(animationClip(), animationSeconds(partial));
		double alpha = Math.clamp((level().getGameTime() - animationStartTick() + partial) / 3.0, 0, 1);
		return alpha >= 1 ? pose : FishboneDPose.INSTANCE.blend(FishboneDPose.INSTANCE.sample(
				entityData.get(FROM_CLIP), entityData.get(FROM_SECONDS)), pose, alpha);
	}

	/**
	 * Clients interpolate between the yaws captured before and after tick(). The server, and a
	 * client that has not yet ticked, read YAW directly.
	 */
	public float poseYaw(float partial) {
		return level().isClientSide() && clientYawInitialized
				? Mth.rotLerp(partial, previousPoseYaw, currentPoseYaw) : entityData.get(YAW);
	}

	public Vec3 poseOrigin(float partial) {
		return level().isClientSide()
				? new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()))
				: position();
	}

	/**
	 * Anything other than idle or walk, or any breakout phase, counts as an action that freezes
	 * movement and facing.
	 */
	public boolean busy() {
		return entityData.get(ROAR_STATE) > 0
				|| !animationClip().equals("idle") && !animationClip().equals("walk");
	}

	public boolean breakoutRoaring() {
		return entityData.get(ROAR_STATE) == 2;
	}

	/**
	 * True while waiting for ownership and for the first 35 ticks of the roar clip. During that
	 * span knockback, hitstun and stagger are refused, and damage does not trigger the
	 * self-hitstun.
	 */
	public boolean breakoutProtected() {
		return entityData.get(ROAR_STATE) == 1
				|| breakoutRoaring() && level().getGameTime() - animationStartTick() < 35;
	}

	public double meleePressure() {
		return pressure.value(level().getGameTime());
	}

	public Vec3 roarDirection() {
		Vector3fc direction = entityData.get(ROAR_DIRECTION);
		return new Vec3(direction.x(), direction.y(), direction.z()).normalize();
	}

	/**
	 * Aims from the mouth point sampled at 0.9 s of the roar clip toward the middle of the
	 * target's height, with the body's forward vector as a reference. A result with squared length
	 * at most 1e-8 is ignored, so the previous direction stays. Callers only reach this with a
	 * target set.
	 */
	private void aimRoar() {
		Vec3 mouth = FishboneDPose.INSTANCE.worldPoint(
				FishboneDPose.INSTANCE.sample("roar", 0.9), "Mouth", position(), poseYaw(0));
		double yaw = Math.toRadians(poseYaw(0));
		Vec3 direction = FishboneRoar.aim(position(), mouth,
				getTarget().position().add(0, getTarget().getBbHeight() * 0.5, 0),
				new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)));
		if (direction.lengthSqr() > 1.0e-8)
			entityData.set(ROAR_DIRECTION,
					new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
	}

	public Vec3 roarOrigin(float partial) {
		Vector3fc offset = entityData.get(ROAR_ORIGIN);
		return poseOrigin(partial).add(offset.x(), offset.y(), offset.z());
	}

	public Vec3 mouthPosition() {
		return FishboneDPose.INSTANCE.worldPoint(animationPose(0), "Mouth", position(), poseYaw(0));
	}

	@Override
	public boolean rejectsCombatControl() {
		return false;
	}

	@Override
	public boolean rejectsCombatKnockback() {
		return breakoutProtected();
	}

	@Override
	public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean effect) {
		if (!breakoutProtected())
			super.knockback(strength, x, z, source, damage, effect);
	}

	/**
	 * Outside protection every request passes. A parry cancels the breakout and is accepted,
	 * hitstun and stagger are refused, and any other control type cancels the breakout and is
	 * accepted.
	 */
	@Override
	public boolean rejectControl(CombatControlRequest request) {
		if (!breakoutProtected())
			return false;
		var type = request.getType();
		if (request.getSource().equals("combat_parried")) {
			cancelBreakout();
			return false;
		}
		if (type == CombatControlType.HITSTUN || type == CombatControlType.STAGGER)
			return true;
		cancelBreakout();
		return false;
	}

	public void onConfirmedMeleeHit(ServerPlayer attacker, long swingIdentity, int comboLength) {
		onConfirmedMeleeHit(attacker, swingIdentity, comboLength, 0.0f);
	}

	/**
	 * pressure.hit gets the attacker, swing id, combo length, tick, current health plus absorption
	 * and damage, plus a supplier of random values 0 to 2. A true result starts a breakout unless
	 * hard CC or a grab holds the entity.
	 */
	public void onConfirmedMeleeHit(ServerPlayer attacker, long swingIdentity, int comboLength,
			float damage) {
		if (!isAlive() || entityData.get(ROAR_STATE) > 0 || !valid(attacker))
			return;
		if (!pressure.hit(attacker.getUUID(), swingIdentity, comboLength, level().getGameTime(),
				getHealth() + getAbsorptionAmount(), damage, () -> random.nextInt(3)))
			return;
		if (!CombatControlService.isControlled(this, CombatControlType.HARD_CC)
				&& !ControlledGrabService.isHeld(this))
			startBreakout(attacker, "chosen M1 pressure point or damage reserve reached");
	}

	/**
	 * Drops out if setTarget refused the attacker. Combat state is cleared before the controlled
	 * check, so a controlled entity still loses its combo and guard. Otherwise it freezes at its
	 * current body yaw in state 1 and asks for ownership; tickBreakout moves to state 2 once
	 * ownership is granted.
	 */
	private void startBreakout(LivingEntity attacker, String why) {
		setTarget(attacker);
		if (getTarget() != attacker)
			return;
		tactics.update(this, attacker);
		tactics.finish(this, 0);
		comboStep = 0;
		counterReady = false;
		WeaponGuardService.stopGuard(this);
		CombatControlService.clearHitReaction(this);
		if (controlled())
			return;
		pressure.clear();
		roarHits = 0;
		begin("idle", true, 0);
		stationary();
		entityData.set(YAW, yBodyRot);
		entityData.set(ROAR_STATE, 1);
		breakoutRequested = level().getGameTime();
		roared = true;
		// For a request at tick 1000, the next damage-triggered roar is allowed from tick 1092.
		nextRoarAt = breakoutRequested + 52 + 40;
		aimRoar();
		CombatArmorService.grantHyperArmor(this, 2, ROAR_ARMOR);
		requestBreakout();
		CombatTactics.audit(this, "breakout", why);
	}

	/**
	 * Collects every valid player the cone reaches between roar ages 18 and 26, adds the current
	 * target, and asks the level's coordinator. The return value says whether this entity owns the
	 * breakout. Before the origin is fixed, the live mouth position is used.
	 */
	private boolean requestBreakout() {
		ServerLevel server = (ServerLevel) level();
		Set<UUID> targets = new HashSet<>();
		Vec3 mouth = roarOrigin == null ? mouthPosition() : roarOrigin;
		for (ServerPlayer player : server.players()) {
			if (valid(player) && FishboneRoar.contact(mouth, roarDirection(), 18, 26,
					CombatGeometry.combatBox(player)) != null)
				targets.add(player.getUUID());
		}
		if (getTarget() != null)
			targets.add(getTarget().getUUID());
		return BreakoutCoordinator.in(server).request(this, targets);
	}

	/**
	 * Callable in any state. The coordinator is released and pressure cleared only when a breakout
	 * was active; the phase, origin and armor are reset every time.
	 */
	private void cancelBreakout() {
		if (level().isClientSide())
			return;
		if (entityData.get(ROAR_STATE) > 0) {
			BreakoutCoordinator.in((ServerLevel) level()).release(this);
			pressure.clear();
		}
		entityData.set(ROAR_STATE, 0);
		roarOrigin = null;
		CombatArmorService.clearIfSource(this, ROAR_ARMOR);
	}

	/**
	 * Runs every server tick while ROAR_STATE is non-zero and keeps the entity still throughout.
	 * Ticks are counted by roar-clip age. Ages below 10 turn toward the target and re-aim, age 18
	 * fixes the origin and plays the sound, and hits are swept while the previous age is at most
	 * 26. Hyper armor lasts until age 35, and the roar ends at age 52.
	 */
	private void tickBreakout(ServerLevel server) {
		long now = server.getGameTime();
		stationary();
		// Aborts on a lost or invalid target, on control, or after more than 240 ticks, which also
		// covers waiting forever for ownership.
		if (!valid(getTarget()) || controlled() || now - breakoutRequested > 240) {
			cancelBreakout();
			begin("idle", true, 0);
			return;
		}
		// Ownership is requested again every tick with a freshly built target set.
		boolean owned = requestBreakout();
		if (entityData.get(ROAR_STATE) == 1) {
			CombatArmorService.grantHyperArmor(this, 2, ROAR_ARMOR);
			if (!owned)
				return;
			begin("roar", false, 0);
			entityData.set(ROAR_STATE, 2);
			previousRoarAge = 0;
		}
		double age = now - animationStartTick();
		// The grant shrinks near the end: age 33 grants 2, age 34 grants 1, and from 35 the armor
		// is cleared.
		if (age < 35)
			CombatArmorService.grantHyperArmor(this, Math.min(2, 35 - (int) age), ROAR_ARMOR);
		else
			CombatArmorService.clearIfSource(this, ROAR_ARMOR);
		if (age < 10) {
			entityData.set(YAW, Mth.approachDegrees(poseYaw(0), yawTo(getTarget()), 8f));
			lockFacing();
			aimRoar();
		}
		if (age >= 18 && roarOrigin == null) {
			roarOrigin = mouthPosition();
			Vec3 offset = roarOrigin.subtract(position());
			entityData.set(ROAR_ORIGIN, new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
			server.playSound(null, getX(), getY(), getZ(), BleachSounds.HOLLOW_ROAR.get(), SoundSource.HOSTILE, 1,
					1);
		}
		// A sweep starting at age 26 still runs, so the cone's far end at age 26 is always tested.
		if (roarOrigin != null && previousRoarAge <= 26) {
			int sequence = animationSequence();
			for (ServerPlayer victim : server.players()) {
				// Hurting a victim can run callbacks that cancel or restart the action, for
				// example a parry. A changed SEQUENCE or phase ends the loop.
				if (!breakoutRoaring() || sequence != animationSequence())
					break;
				if (!canAttack(victim)
						|| !BreakoutCoordinator.in(server).canContact(this, victim))
					continue;
				Vec3 point = FishboneRoar.contact(roarOrigin, roarDirection(), previousRoarAge, age,
						CombatGeometry.combatBox(victim));
				if (point == null || !CombatGeometry.visible(server, this, roarOrigin, point)
						|| !action.consume("roar_" + victim.getUUID(), now, 18, 26))
					continue;
				tactics.memory.beginStrike();
				float health = victim.getHealth() + victim.getAbsorptionAmount();
				Vec3 motion = victim.getDeltaMovement();
				boolean hit = victim.hurtServer(server, damageSources().mobAttack(this), 3f);
				if (!breakoutRoaring() || sequence != animationSequence())
					break;
				boolean blocked = tactics.memory.outcome() == CombatMemory.Outcome.BLOCK;
				// Counts only when health plus absorption fell. Restoring the pre-hit motion
				// discards vanilla knockback before the roar's own push.
				if (hit && victim.getHealth() + victim.getAbsorptionAmount() < health) {
					victim.setDeltaMovement(motion);
					victim.hurtMarked = true;
					if (!blocked)
						CombatControlService.apply(this, victim, CombatControlRequest.hitstun(6)
								.lockMovement(false).lockAbilities(true).evasiveAllowed(true)
								.source("fishbone_breakout").build());
					if (!CombatArmorService.blocksKnockback(victim, this)) {
						// Flat push along the roar: 2.8 horizontal and 0.28 up, or 0.98 and 0.098
						// when blocked.
						Vec3 forward = new Vec3(roarDirection().x, 0, roarDirection().z).normalize();
						double scale = blocked ? 0.35 : 1;
						victim.setDeltaMovement(victim.getDeltaMovement().add(forward.scale(2.8 * scale))
								.add(0, 0.28 * scale, 0));
						victim.hurtMarked = true;
					}
					CombatTactics.audit(this, "roar contact", blocked ? "block" : "hit");
				}
			}
		}
		previousRoarAge = age;
		if (roarOrigin != null) {
			// The origin offset is re-synced every tick because the entity position, and so the
			// offset, can change while the world point stays fixed.
			Vec3 offset = roarOrigin.subtract(position());
			entityData.set(ROAR_ORIGIN, new Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
		}
		// nextAttack = now lets the entity act again right after the roar.
		if (breakoutRoaring() && age >= 52) {
			cancelBreakout();
			nextAttack = now;
			begin("idle", true, 0);
		}
	}

	/**
	 * True when movement is locked or NPC abilities are barred, under any control type.
	 */
	private boolean controlled() {
		return CombatControlService.isMovementLocked(this)
				|| !CombatControlService.canAct(this, CombatAction.NPC_ABILITY);
	}

	/**
	 * The single way to change clips, server only. It captures the outgoing clip for blending,
	 * computes the duration, restarts the action timer, increments SEQUENCE and resets the
	 * swept-contact history to the new offset.
	 */
	private void begin(String clip, boolean loop, float offset) {
		if (level().isClientSide())
			return;
		entityData.set(FROM_CLIP, animationClip());
		entityData.set(FROM_SECONDS, (float) animationSeconds(0));
		boolean strike = isStrike(clip);
		int hold = clip.equals("melee_overhead_slam") && offset > 0
				&& tactics.memory.outcome() == CombatMemory.Outcome.BLOCK ? 6 : 0;
		entityData.set(HOLD, hold);
		// Looping clips get 0. Strikes get their length from CombatAttack. Other clips get their
		// length minus the offset, rounded up. For a 1.5 s clip at offset 10: 30 - 10 = 20, and
		// the 1e-4 keeps float noise such as 20.0000001 from rounding up to 21.
		int duration = loop ? 0 : strike
				? CombatAttack.fishbone(clip, (int) offset, hold)
						.duration(FishboneDPose.INSTANCE.durationSeconds(clip) * 20.0)
				: (int) Math.ceil(FishboneDPose.INSTANCE.durationSeconds(clip) * 20 - offset - 1.0e-4);
		action.start(clip, duration, level().getGameTime(),
				getTarget() == null ? null : getTarget().getUUID());
		entityData.set(CLIP, clip);
		entityData.set(START, action.started());
		entityData.set(DURATION, duration);
		entityData.set(OFFSET, offset);
		entityData.set(LOOP, loop);
		entityData.set(SEQUENCE, animationSequence() + 1);
		previousRight = null;
		previousLeft = null;
		previousPhase = offset;
		if (isStrike(clip)) {
			tactics.memory.beginStrike();
			if (level() instanceof ServerLevel server) {
				// Maps the strike to its slot in the FISHBONE combo list: left claw 0, right claw
				// 1, slam 2.
				int index = clip.equals("melee_claw_left") ? 0 : clip.equals("melee_claw_right") ? 1 : 2;
				HollowVfx.meleeStep(this, HollowForm.FISHBONE, clip, action.started(), duration, 1f);
				HollowMeleeSounds.swing(server, this, HollowForm.FISHBONE, index,
						HollowForm.FISHBONE.combo.get(index));
			}
		}
		biteLanded = false;
	}

	private static boolean isStrike(String clip) {
		return clip.equals("melee_claw_left") || clip.equals("melee_claw_right")
				|| clip.equals("melee_overhead_slam");
	}

	/**
	 * Keeps vertical velocity so gravity and falling still apply.
	 */
	private void stationary() {
		getNavigation().stop();
		getMoveControl().setWait();
		setSpeed(0);
		setDeltaMovement(0, getDeltaMovement().y, 0);
	}

	private void lockFacing() {
		setYRot(entityData.get(YAW));
		yBodyRot = yHeadRot = entityData.get(YAW);
	}

	private void face(LivingEntity target) {
		entityData.set(YAW, yawTo(target));
		lockFacing();
	}

	/**
	 * Converts atan2 of the offset into the game's yaw, where 0 faces +Z. A target due +Z gives 90
	 * - 90 = 0, and one due +X gives -90.
	 */
	private float yawTo(LivingEntity target) {
		return (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * 180 / Math.PI - 90);
	}

	/**
	 * Only living, present, non-creative, non-spectator players in the same level qualify, so the
	 * mob never targets other mobs.
	 */
	private boolean valid(@Nullable LivingEntity target) {
		return target instanceof Player p && p.isAlive() && !p.isRemoved() && p.level() == level()
				&& !p.isCreative() && !p.isSpectator();
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return valid(target) && super.canAttack(target);
	}

	/**
	 * Invalid targets become null. tactics is null only while the superclass constructor runs, so
	 * that check skips the reset during construction. A real target change on the server drops any
	 * breakout, combo, guard and roar flag, and returns a busy entity to idle.
	 */
	@Override
	public void setTarget(@Nullable LivingEntity target) {
		LivingEntity accepted = target != null && !valid(target) ? null : target;
		if (tactics != null && !level().isClientSide() && getTarget() != accepted) {
			cancelBreakout();
			if (accepted == null)
				pressure.clear();
			tactics.reset(this);
			comboStep = 0;
			counterReady = false;
			roared = false;
			WeaponGuardService.stopGuard(this);
			if (isAlive() && busy()) {
				stationary();
				begin("idle", true, 0);
			}
		}
		super.setTarget(accepted);
	}

	@Override
	protected void registerGoals() {
		// Highest priority. It holds MOVE, LOOK and JUMP while busy or controlled, so no lower
		// goal can move or turn the entity.
		goalSelector.addGoal(0, new Goal() {
			{
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
			}

			@Override
			public boolean canUse() {
				return busy() || controlled();
			}

			@Override
			public boolean requiresUpdateEveryTick() {
				return true;
			}

			@Override
			public void tick() {
				stationary();
				lockFacing();
			}
		});
		goalSelector.addGoal(1, new FloatGoal(this));
		// Chases a valid target through tactics.pursue, passing whether the attack cooldown is
		// still running.
		goalSelector.addGoal(2, new Goal() {
			{
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				return valid(getTarget()) && !busy() && !controlled();
			}

			@Override
			public boolean requiresUpdateEveryTick() {
				return true;
			}

			@Override
			public void stop() {
				getNavigation().stop();
			}

			@Override
			public void tick() {
				if (busy() || controlled()) {
					stationary();
					return;
				}
				LivingEntity target = getTarget();
				if (target != null)
					tactics.pursue(FishboneDEntity.this, target, 1.0,
							level().getGameTime() < nextAttack);
			}
		});
		// Wandering and looking around run only when neither custom goal holds the flags.
		goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1));
		goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16));
		goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}

	/**
	 * On the server, facing is locked both before and after super.tick, so vanilla rotation inside
	 * the tick cannot drift a busy entity. On clients the yaw is captured on both sides of the
	 * tick for poseYaw.
	 */
	@Override
	public void tick() {
		if (level().isClientSide()) {
			if (!clientYawInitialized) {
				previousPoseYaw = currentPoseYaw = entityData.get(YAW);
				clientYawInitialized = true;
			}
			previousPoseYaw = currentPoseYaw;
		} else if (busy()) {
			stationary();
			lockFacing();
		}
		super.tick();
		if (level() instanceof ServerLevel server && isAlive() && !isNoAi())
			serverActions(server);
		if (level().isClientSide())
			currentPoseYaw = entityData.get(YAW);
		else if (busy())
			lockFacing();
	}

	/**
	 * Branch order matters. The breakout takes precedence over control, control over the current
	 * action, and an unfinished hitstun clip is closed with hitstunned_end once control lifts.
	 */
	private void serverActions(ServerLevel server) {
		updateTarget(server);
		boolean decide = tactics.update(this, getTarget());
		pressure.expire(server.getGameTime());
		if (entityData.get(ROAR_STATE) > 0) {
			tickBreakout(server);
			return;
		}
		if (controlled()) {
			if (!animationClip().startsWith("hitstunned_")) {
				tactics.finish(this, 16);
				comboStep = 0;
				WeaponGuardService.stopGuard(this);
				begin("hitstunned_start", false, 0);
			}
			if (animationClip().equals("hitstunned_start") && action.finished(server.getGameTime()))
				begin("hitstunned_loop", true, 0);
			stationary();
			return;
		}
		if (animationClip().equals("hitstunned_start") || animationClip().equals("hitstunned_loop")) {
			begin("hitstunned_end", false, 0);
			return;
		}
		if (busy()) {
			tickAction(server);
			return;
		}
		LivingEntity target = getTarget();
		long now = server.getGameTime();
		if (valid(target) && CombatTactics.sees(this, target)) {
			// The first sighting of a target plays a roar unless either claw already reaches it.
			if (!roared && tactics.seen(this) != null) {
				roared = true;
				if (contactReach((Player) target, "melee_claw_left", true)
						|| contactReach((Player) target, "melee_claw_right", false))
					;
				else {
					face(target);
					begin("roar", false, 0);
					return;
				}
			}
			// A guard needs a fresh decision tick, the target within 12 degrees of the body and
			// within 8 blocks (64 squared), and the guard cooldown passed.
			if (decide && Math.abs(Mth.wrapDegrees(yawTo(target) - yBodyRot)) <= 12
					&& distanceToSqr(target) < 64 && now >= nextGuard
					&& tactics.decision() == CombatTactics.Decision.GUARD) {
				face(target);
				stationary();
				nextGuard = now + 40;
				begin("block_start", false, 0);
				return;
			}
			if (tactics.decision() != CombatTactics.Decision.WAIT && now >= nextAttack
					&& tryStartCombo((Player) target))
				return;
			if (tryStartBite((Player) target))
				return;
		}
		// The walk clip stays for 3 ticks after the last horizontal movement above about 0.015
		// blocks per tick, which avoids flicker at stops.
		entityData.set(YAW, yBodyRot);
		if (getDeltaMovement().horizontalDistanceSqr() > 0.00022)
			lastMovingTick = tickCount;
		String clip = tickCount - lastMovingTick <= 3 ? "walk" : "idle";
		if (!animationClip().equals(clip))
			begin(clip, true, 0);
	}

	/**
	 * Drops the target when it turns invalid, moves beyond 48 blocks, or stays unseen for 200
	 * ticks. Every 10 ticks without a target, it picks the nearest visible valid player within 32
	 * blocks.
	 */
	private void updateTarget(ServerLevel server) {
		LivingEntity current = getTarget();
		if (current != null) {
			boolean eligible = valid(current) && distanceToSqr(current) <= 48.0 * 48.0;
			if (eligible)
				if (CombatTactics.sees(this, current))
					unseenTicks = 0;
				else
					unseenTicks++;
			if (!eligible || unseenTicks >= 200) {
				tactics.reset(this);
				setTarget(null);
				roared = false;
				unseenTicks = 0;
				comboStep = 0;
				WeaponGuardService.stopGuard(this);
				if (!animationClip().startsWith("hitstunned_"))
					begin("idle", true, 0);
			}
		}
		if (getTarget() == null && tickCount % 10 == 0) {
			server.players().stream().filter(this::valid).filter(p -> distanceToSqr(p) <= 32.0 * 32.0)
					.filter(p -> CombatTactics.sees(this, p))
					.min(Comparator.comparingDouble(this::distanceToSqr)).ifPresent(this::setTarget);
		}
	}

	/**
	 * Picks a random lead claw and switches sides if only the other claw reaches. Facing must be
	 * within 12 degrees unless AI is off, and tactics must grant the start and the lane.
	 */
	public boolean tryStartCombo(Player target) {
		if (!(level() instanceof ServerLevel) || level().getGameTime() < nextAttack || busy()
				|| controlled() || !canAttack(target) || !CombatTactics.sees(this, target))
			return false;
		boolean left = random.nextBoolean();
		if (!contactReach(target, left ? "melee_claw_left" : "melee_claw_right", left))
			left = !left;
		String clip = left ? "melee_claw_left" : "melee_claw_right";
		if (!tactics.canStart(this, 4, false)
				|| !contactReach(target, clip, left)
				|| (!isNoAi() && Math.abs(Mth.wrapDegrees(yawTo(target) - yBodyRot)) > 12)
				|| !tactics.reserve(this, target, FishboneCombatReach.lane(position(), yawTo(target), left)))
			return false;
		// For a counter the limit is 2. Otherwise there is a 0.45 chance of a single strike; the
		// rest go to two strikes, or, with a left lead, are split evenly between two and three. A
		// left lead thus gives 0.45, 0.275 and 0.275.
		comboLimit = counterReady ? 2
				: random.nextFloat() < 0.45f ? 1 : (left && random.nextBoolean() ? 3 : 2);
		counterReady = false;
		setTarget(target);
		face(target);
		stationary();
		leadLeft = left;
		comboStep = 0;
		nextClip = clip;
		begin(clip, false, 0);
		return true;
	}

	/**
	 * Only between 4.5 and 10 blocks, with a 5 percent chance per call, and then not again for 200
	 * ticks.
	 */
	private boolean tryStartBite(Player target) {
		long now = level().getGameTime();
		if (now < nextBite || now < nextAttack || busy() || controlled() || !canAttack(target)
				|| !CombatTactics.sees(this, target))
			return false;
		double distance = Math.sqrt(distanceToSqr(target));
		if (distance < 4.5 || distance > 10.0 || random.nextFloat() > 0.05f)
			return false;
		if (!isNoAi() && Math.abs(Mth.wrapDegrees(yawTo(target) - yBodyRot)) > 12)
			return false;
		nextBite = now + 200;
		face(target);
		stationary();
		begin("rending_bite", false, 0);
		HollowVfx.ability(this, "demi_rending_bite", target, null);
		level().playSound(null, getX(), getY() + getBbHeight() * 0.45, getZ(),
				SoundEvents.POLAR_BEAR_WARNING, SoundSource.HOSTILE, 0.78F, 1.45F);
		return true;
	}

	/**
	 * Fires once per bite. It deals 2.5 times attack damage (7.5 at the base 3) within 12 blocks.
	 * A blocked bite still records a HIT contact but skips the hitstun, slowness and push.
	 */
	private void biteLands(ServerLevel server) {
		biteLanded = true;
		if (!(getTarget() instanceof Player victim) || !valid(victim) || distanceTo(victim) > 12
				|| !CombatGeometry.canSee(this, victim))
			return;
		tactics.memory.beginStrike();
		float health = victim.getHealth() + victim.getAbsorptionAmount();
		Vec3 motion = victim.getDeltaMovement();
		boolean hurt = victim.hurtServer(server, damageSources().mobAttack(this),
				(float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.5f);
		if (!hurt || controlled() || !animationClip().equals("rending_bite"))
			return;
		boolean blocked = tactics.memory.outcome() == CombatMemory.Outcome.BLOCK;
		if (victim.getHealth() + victim.getAbsorptionAmount() >= health)
			return;
		victim.setDeltaMovement(motion);
		victim.hurtMarked = true;
		tactics.memory.contact(CombatMemory.Outcome.HIT, server.getGameTime());
		if (blocked)
			return;
		CombatControlService.apply(this, victim, CombatControlRequest.hitstun(8)
				.lockMovement(true).lockAbilities(true).evasiveAllowed(true)
				.source("fishbone_bite").build());
		victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 18, 0, false, false, true),
				this);
		if (!CombatArmorService.blocksKnockback(victim, this)) {
			// A horizontal push of 0.72 away plus 0.08 up. It is skipped when the two are almost
			// stacked, because the direction would be undefined.
			Vec3 away = victim.position().subtract(position()).multiply(1, 0, 1);
			if (away.lengthSqr() > 1.0E-4)
				victim.setDeltaMovement(victim.getDeltaMovement()
						.add(away.normalize().scale(0.72)).add(0, 0.08, 0));
			victim.hurtMarked = true;
		}
		server.playSound(null, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
				victim.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 0.7F, 0.85F);
	}

	private boolean contactReach(Player target, String clip, boolean left) {
		return FishboneCombatReach.canContact(this, position(), yawTo(target),
				target.getBoundingBox(), left);
	}

	/**
	 * Advances whichever clip is running. It handles tracking during windups, the bite timing,
	 * guard transitions, combo chaining and the cleanup when transition clips end.
	 */
	private void tickAction(ServerLevel server) {
		String clip = animationClip();
		long now = server.getGameTime();
		double phase = animationSeconds(0) * 20.0;
		CombatMemory.Observation seen = tactics.seen(this);
		// Windups keep turning toward the last observed position at 2 degrees per tick: claws
		// before phase 3, the slam before phase 8, and transition clips throughout.
		if (seen != null && seen.visible()
				&& (clip.startsWith("walk_to_combat_") || clip.startsWith("combo_")
						|| (clip.startsWith("melee_claw_") && phase < 3)
						|| (clip.equals("melee_overhead_slam") && phase < 8))) {
			Vec3 toward = seen.position().subtract(position());
			entityData.set(YAW, Mth.approachDegrees(poseYaw(0),
					(float) (Math.atan2(toward.z, toward.x) * 180 / Math.PI - 90), 2f));
			lockFacing();
		}
		if (clip.equals("rending_bite")) {
			if (valid(getTarget()) && !biteLanded && phase < 4) {
				entityData.set(YAW, Mth.approachDegrees(poseYaw(0), yawTo(getTarget()), 4f));
				lockFacing();
			}
			// The bite lands once at phase 4; biteLanded stays set until the next begin.
			if (!biteLanded && phase >= 4)
				biteLands(server);
			if (!animationClip().equals("rending_bite") || controlled())
				return;
			if (action.finished(now)) {
				nextAttack = now + 24;
				tactics.finish(this, 0);
				begin("idle", true, 0);
			}
			return;
		}
		if (clip.equals("block_start")) {
			if (!valid(getTarget())) {
				begin("block_end", false, 0);
				return;
			}
			if (action.finished(now) && !WeaponGuardService.startGuard(this))
				begin("block_end", false, 0);
			return;
		}
		if (clip.equals("block_loop") || clip.equals("block_hit") || clip.equals("parry")) {
			if (valid(getTarget())) {
				entityData.set(YAW, Mth.approachDegrees(poseYaw(0), yawTo(getTarget()), 2f));
				lockFacing();
			}
			// A looping block counts as finished at once. The guard stops when the time runs out,
			// a counter is ready or the target is gone; otherwise a finished hit or parry reaction
			// returns to block_loop.
			boolean reactionFinished = animationLooping() || action.finished(now);
			if (reactionFinished && (now >= guardUntil || counterReady || !valid(getTarget())))
				WeaponGuardService.stopGuard(this);
			else if (!animationLooping() && action.finished(now))
				begin("block_loop", true, 0);
			return;
		}
		if (isStrike(clip)) {
			contacts(server, clip, phase);
			if (!animationClip().equals(clip) || controlled())
				return;
			// From phase 10 a strike chains if the combo has room, the target is still seen and
			// reachable, and the last strike did not miss. A three-strike left lead goes left,
			// right, slam; a two-strike combo goes lead, slam.
			if (!clip.equals("melee_overhead_slam") && phase >= 10 && comboStep < comboLimit - 1
					&& valid(getTarget()) && CombatTactics.sees(this, getTarget())
					&& tactics.memory.outcome() != CombatMemory.Outcome.MISS
					&& tactics.canFollow(this, 9, false)
					&& contactReach((Player) getTarget(), clip, clip.endsWith("left"))) {
				comboStep++;
				begin(clip.equals("melee_claw_left") && comboStep == 1 && comboLimit == 3
						? "melee_claw_right" : "melee_overhead_slam", false, 0);
			} else if (action.finished(now)) {
				nextAttack = now + 12;
				tactics.finish(this, 0);
				comboStep = 0;
				begin("idle", true, 0);
			}
			return;
		}
		if (action.finished(now))
			if (clip.startsWith("walk_to_combat_")) {
				if (getTarget() instanceof Player player
						&& contactReach(player, nextClip, nextClip.endsWith("left")))
					begin(nextClip, false, 0);
				else {
					tactics.finish(this, 12);
					nextAttack = now + 12;
					begin("idle", true, 0);
				}
			} else if (clip.startsWith("combo_")) {
				begin(nextClip, false, nextClip.equals("overhead_heavy_slam") ? 17 : 10);
			} else {
				nextAttack = clip.equals("roar") ? now : now + 12;
				tactics.finish(this, 0);
				if (clip.startsWith("combat_to_walk_") && valid(getTarget())) {
					lastMovingTick = tickCount;
					// A left-lead exit starts the walk cycle 15.834 ticks in instead of at 0.
					begin("walk", true, clip.endsWith("left_lead") ? 15.834F : 0);
				} else
					begin("idle", true, 0);
			}
	}

	/**
	 * Hit frames are ticks 4 to 9 for claws and 9 to 14 for the slam. Claw points are resampled at
	 * the exact window-clamped times, so a large phase jump cannot skip the window. For example, a
	 * jump from phase 3 to 5 sweeps from 0.2 s to 0.25 s.
	 */
	private void contacts(ServerLevel server, String clip, double phase) {
		boolean slam = clip.equals("melee_overhead_slam");
		Vec3 left = FishboneDPose.contact(animationPose(0), true, position(), poseYaw(0));
		Vec3 right = FishboneDPose.contact(animationPose(0), false, position(), poseYaw(0));
		Vec3 oldLeft = previousLeft == null ? left : previousLeft;
		Vec3 oldRight = previousRight == null ? right : previousRight;
		previousLeft = left;
		previousRight = right;
		int first = slam ? 9 : 4;
		int last = slam ? 14 : 9;
		double before = previousPhase;
		previousPhase = phase;
		if (phase < first || before > last)
			return;
		double start = Math.max(first, before) / 20.0;
		double end = Math.min(last, phase) / 20.0;
		oldLeft = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, start), true, position(), poseYaw(0));
		oldRight = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, start), false, position(),
				poseYaw(0));
		left = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, end), true, position(), poseYaw(0));
		right = FishboneDPose.contact(FishboneDPose.INSTANCE.sample(clip, end), false, position(), poseYaw(0));
		for (ServerPlayer victim : server.players()) {
			if (controlled() || !animationClip().equals(clip))
				break;
			if (!canAttack(victim) || !CombatGeometry.canSee(this, victim))
				continue;
			// The slam tests both hands; each claw tests only its own hand.
			boolean touch = ((slam || clip.equals("melee_claw_left"))
					&& touches(server, oldLeft, left, victim))
					|| ((slam || clip.equals("melee_claw_right"))
							&& touches(server, oldRight, right, victim));
			// Gated by action.consume with a per-victim key spanning the whole clip.
			if (touch && action.consume("hit_" + victim.getUUID(), server.getGameTime(), 0,
					animationDurationTicks())) {
				float health = victim.getHealth();
				boolean hurt = victim.hurtServer(server, damageSources().mobAttack(this),
						(float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (slam ? 2 : 1));
				if (hurt && victim.getHealth() < health) {
					tactics.memory.contact(CombatMemory.Outcome.HIT, server.getGameTime());
					int index = clip.equals("melee_claw_left") ? 0
							: clip.equals("melee_claw_right") ? 1 : 2;
					HollowForm form = HollowForm.FISHBONE;
					HollowVfx.meleeHit(this, form, clip, victim, animationDurationTicks(), 1f);
					HollowMeleeSounds.hit(server, this, form, form.combo.get(index), victim);
					if (tactics.memory.outcome() == CombatMemory.Outcome.HIT)
						CombatControlService.apply(this, victim, CombatControlRequest.hitstun(6)
								.lockMovement(true).lockAbilities(true).evasiveAllowed(true)
								.source("fishbone_contact").build());
				}
			}
		}
	}

	/**
	 * Needs a 1.3-radius sweep to meet the victim's combat box, line of sight along the sweep, and
	 * line of sight from its end to the nearest box point.
	 */
	private boolean touches(ServerLevel server, Vec3 from, Vec3 to, LivingEntity victim) {
		return SweptContact.intersects(from, to, 1.3, CombatGeometry.combatBox(victim))
				&& CombatGeometry.visible(server, this, from, to)
				&& CombatGeometry.visible(server, this, to,
						SweptContact.closest(to, CombatGeometry.combatBox(victim)));
	}

	/**
	 * Takes the right claw tip at 0.3 s in the entity's local frame (zero origin, yaw 0) and uses
	 * its horizontal distance less 0.5, but never less than 2. A tip at 3.1 gives 2.6, and a tip
	 * at 2.2 gives 2.0.
	 */
	private double clawReach() {
		Vec3 contact = FishboneDPose.contact(FishboneDPose.INSTANCE.sample("melee_claw_right", 0.3), false,
				Vec3.ZERO, 0);
		return Math.max(2.0, contact.horizontalDistance() - 0.5);
	}

	/**
	 * Does nothing while this entity's own breakout is pending or running. Otherwise it abandons
	 * the current action with a 12-tick attack delay.
	 */
	@Override
	public void yieldToBreakout() {
		if (entityData.get(ROAR_STATE) > 0)
			return;
		tactics.finish(this, 12);
		comboStep = 0;
		counterReady = false;
		WeaponGuardService.stopGuard(this);
		stationary();
		nextAttack = level().getGameTime() + 12;
		begin("idle", true, 0);
	}

	/**
	 * A parried attack also cancels any breakout and plays the hitstun clip with a 14-tick attack
	 * delay.
	 */
	@Override
	public void onAttackDefended(boolean parried) {
		if (parried)
			cancelBreakout();
		tactics.defended(this, parried);
		if (parried) {
			tactics.finish(this, 14);
			comboStep = 0;
			counterReady = false;
			nextAttack = level().getGameTime() + 14;
			begin("hitstunned_start", false, 0);
		}
	}

	@Override
	public boolean guardsAllowed() {
		return isAlive() && (!busy() || animationClip().startsWith("block_")
				|| animationClip().equals("parry")) && !controlled();
	}

	@Override
	public void onGuardStarted() {
		stationary();
		// Guard time is 12 to 24 ticks, and the next guard is allowed 40 ticks after it ends.
		guardUntil = level().getGameTime() + 12 + random.nextInt(13);
		nextGuard = guardUntil + 40;
		begin("block_loop", true, 0);
	}

	@Override
	public void onGuardHit(boolean parried) {
		if (!isAlive())
			return;
		counterReady = parried || random.nextFloat() < 0.5F;
		begin(parried ? "parry" : "block_hit", false, 0);
	}

	@Override
	public void onGuardStopped() {
		if (isAlive() && (animationClip().startsWith("block_") || animationClip().equals("parry")))
			begin("block_end", false, 0);
	}

	/**
	 * Only damage that lowered health, while the entity is neither guarding nor protected,
	 * triggers the self-hitstun. It gives 16 ticks of locked control that bypass armor, then
	 * counts toward a damage breakout.
	 */
	@Override
	public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
		float before = getHealth();
		boolean hit = super.hurtServer(server, source, amount);
		if (hit && getHealth() < before && isAlive() && !WeaponGuardService.isGuarding(this)
				&& !breakoutProtected()) {
			cancelBreakout();
			tactics.finish(this, 16);
			counterReady = false;
			stationary();
			begin("hitstunned_start", false, 0);
			nextAttack = server.getGameTime() + 16;
			CombatControlService.apply(this, this, CombatControlRequest.hitstun(16)
					.lockMovement(true).lockAbilities(true).zeroMotion(true)
					.evasiveAllowed(false).bypassArmor(true).source("fishbone_damage").build());
			long now = server.getGameTime();
			// Hits at ticks 100 and 130 make two and may start a breakout. Hits at 100 and 150
			// reset the count, so the total is one.
			if (now - lastRoarHit > 40)
				roarHits = 0;
			lastRoarHit = now;
			roarHits++;
			if (roarHits >= 2 && now >= nextRoarAt && entityData.get(ROAR_STATE) == 0
					&& source.getEntity() instanceof LivingEntity attacker && valid(attacker)
					&& !CombatControlService.isControlled(this, CombatControlType.HARD_CC)
					&& !ControlledGrabService.isHeld(this))
				startBreakout(attacker, "blows within the roar window");
		}
		return hit;
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		if (!level().isClientSide() && isDeadOrDying()) {
			cancelBreakout();
			tactics.reset(this);
			WeaponGuardService.stopGuard(this);
			setTarget(null);
			stationary();
			begin("death", false, 0);
		}
	}

	/**
	 * Keeps the body for 68 ticks, long enough for the death clip, then sends the death event and
	 * removes the entity.
	 */
	@Override
	protected void tickDeath() {
		++deathTime;
		if (deathTime >= 68 && !level().isClientSide() && !isRemoved()) {
			level().broadcastEntityEvent(this, (byte) 60);
			remove(Entity.RemovalReason.KILLED);
		}
	}

	/**
	 * Removal for any reason frees the coordinator slot, tactics and the guard.
	 */
	@Override
	public void remove(Entity.RemovalReason reason) {
		if (!level().isClientSide()) {
			cancelBreakout();
			tactics.reset(this);
			WeaponGuardService.stopGuard(this);
		}
		super.remove(reason);
	}

	@Override
	protected boolean shouldDropLoot(ServerLevel level) {
		return false;
	}

	@Override
	public boolean shouldDropExperience() {
		return false;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// Death progress and yaw are the only saved state; all combat state restarts on load.
		output.putInt("FishboneDeathTicks", isDeadOrDying() ? deathTime : 0);
		output.putFloat("FishboneYaw", poseYaw(0));
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.setBaseValue(0.25);
		// Clears transient combat state and resets movement speed to 0.25.
		cancelBreakout();
		WeaponGuardService.stopGuard(this);
		tactics.reset(this);
		setTarget(null);
		roared = false;
		entityData.set(YAW, input.getFloatOr("FishboneYaw", getYRot()));
		if (isDeadOrDying()) {
			deathTime = Math.clamp(input.getIntOr("FishboneDeathTicks", deathTime), 0, 68);
			begin("death", false, 0);
			// Backdating START by deathTime resumes the death clip where it was saved, and the
			// clamp keeps it within 0 to 68.
			entityData.set(START, level().getGameTime() - deathTime);
		} else
			begin("idle", true, 0);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new ScriptedActionAnimationController<>("fishbone_d"));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	/**
	 * 50 health, 3 attack damage, 0.25 speed, a 32-block follow range, a one-block step and no
	 * armor.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 50.0)
				.add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.MOVEMENT_SPEED, 0.25)
				.add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.STEP_HEIGHT, 1.0)
				.add(Attributes.ARMOR, 0.0);
	}
}
