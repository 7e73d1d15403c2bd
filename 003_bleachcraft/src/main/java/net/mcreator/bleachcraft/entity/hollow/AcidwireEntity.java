/*
 * Runs a multipart hostile mob whose behaviour is a sequence of scripted animation clips decided
 * on the server and copied to clients through synced entity data. Each server tick, serverActions
 * refreshes the target and tactics, then does exactly one of these: runs the breakout state
 * machine, cancels the current action while under crowd control, advances the current clip in
 * tickAction, or picks a claw, rush or grab. Every clip change goes through begin(), which stores
 * the outgoing clip for crossfading and bumps a sequence counter that in-flight contact loops
 * check. Hitboxes, claw sweeps, grab anchors and the victim's seat are all sampled from
 * AcidwirePose at the clip's current time, so gameplay contact follows the animation.
 */
package net.mcreator.bleachcraft.entity.hollow;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.control.NativeRepeatedDamage;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabHost;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowClassification;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireBreakout;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.AcidwireGrab;
import net.mcreator.bleachcraft.entity.hollow.combat.BreakoutCoordinator;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatAttack;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatGroundNavigation;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatMemory;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionAnimatable;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionAnimationController;
import net.mcreator.bleachcraft.entity.hollow.combat.ScriptedActionState;
import net.mcreator.bleachcraft.entity.hollow.combat.SmoothGroundMoveControl;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4d;
import org.jspecify.annotations.Nullable;

public final class AcidwireEntity extends Monster implements GeoEntity, HollowClassified, ScriptedActionAnimatable, CombatActionImmunity, ControlledGrabHost, TacticalCombatant, CombatControlProtection {
	/**
	 * Synced ordinal of AcidwireBreakout.Phase. breakingOut() treats any value above 0 as an
	 * active breakout, so the default 0 and the Phase.NONE stored by clearBreakout must both mean
	 * no breakout.
	 */
	private static final EntityDataAccessor<Integer> BREAKOUT = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> GRAB_BREAKOUT = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * When true, animationSeconds plays the clip backwards from its end. It is set only for the
	 * retreat walk, and every begin() clears it.
	 */
	private static final EntityDataAccessor<Boolean> REVERSE = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Source tag for hyper armor, so clearIfSource removes only the armor granted by the breakout.
	 */
	private static final String BREAKOUT_ARMOR = "acidwire_breakout";
	/**
	 * Counts confirmed melee hits from players; when hit() returns true, onConfirmedMeleeHit
	 * starts an armored breakout.
	 */
	private final MeleePressure pressure = new MeleePressure(AcidwireTuning.BREAKOUT_PRESSURE);
	/**
	 * Game time when the breakout began; tickBreakout abandons it once 240 ticks have passed since
	 * then.
	 */
	private long breakoutRequested;
	/**
	 * The retreat is measured from this point along retreatDirection, the reverse of the locked
	 * body yaw, so the lane stays fixed even when the yaw is turned later.
	 */
	private Vec3 breakoutOrigin = Vec3.ZERO;
	private Vec3 retreatDirection = Vec3.ZERO;
	private long retreatStarted;
	/**
	 * Once a retreat step falls short, the retreat stops moving for the rest of the phase, though
	 * BRACE still begins at 20 ticks.
	 */
	private boolean retreatBlocked;
	/**
	 * Makes BRACE fix rushDirection and rushDestination only once, at age 7, so later turning does
	 * not move the lunge target.
	 */
	private boolean lungeLocked;

	/**
	 * Why the last safeBreakoutDestination call stopped short of its goal; it is reset to empty at
	 * the start of each call, so empty means the whole path was accepted.
	 */
	private String breakoutPathFailure = "";

	public String breakoutPathFailure() {
		return this.breakoutPathFailure;
	}

	/**
	 * Scripted-action state copied to clients. begin() writes the clip, start tick, duration,
	 * sequence and loop flag together; START is also backdated when a dying entity is loaded.
	 */
	private static final EntityDataAccessor<String> CLIP = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.INT);
	/**
	 * Incremented by every begin(), even when the same clip restarts. Loops that deal damage
	 * compare it before and after each hit to see whether a reaction changed the action.
	 */
	private static final EntityDataAccessor<Integer> SEQUENCE = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> LOOP = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Locked body yaw that the pose, the hitboxes and lockFacing all use; server code turns it
	 * gradually with Mth.approachDegrees during windups.
	 */
	private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Network id of the grabbed player, or -1 for none; isGrabActive tests for a value of at least
	 * 0.
	 */
	private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.INT);
	/**
	 * Game time and the victim's offset from this entity at capture; grabAttachmentPosition slides
	 * the victim from that spot to the mouth anchor over 4 ticks.
	 */
	private static final EntityDataAccessor<Long> CAPTURE_START = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Float> CAPTURE_X = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_Y = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_Z = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Server-side clip timer that also gates one-shot events through consume keys and totals the
	 * damage taken during a rush.
	 */
	private final ScriptedActionState action = new ScriptedActionState();
	private final CombatTactics tactics = new CombatTactics(CombatMemory.Style.ACIDWIRE);
	/**
	 * RATE scales clip playback and HOLD delays it by that many ticks. The FROM fields keep the
	 * outgoing clip, its time and its claw pitch so animationPose can crossfade for 3 ticks after
	 * a switch.
	 */
	private static final EntityDataAccessor<Float> RATE = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> HOLD = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> FROM_CLIP = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Float> FROM_SECONDS = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Extra pitch applied to the claw pose so claws and the rush lunge aim up or down at the
	 * target.
	 */
	private static final EntityDataAccessor<Float> CLAW_PITCH = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);

	private static final EntityDataAccessor<Float> FROM_PITCH = SynchedEntityData.defineId(AcidwireEntity.class, EntityDataSerializers.FLOAT);

	/**
	 * Claw side for the next strike; it flips after each claw and is randomised whenever a target
	 * is dropped or acquired.
	 */
	private boolean nextLeft;
	/**
	 * Number of attacks started in the current sequence. Rush and grab refuse to start at 3, and
	 * claw follow-ups stop at 3.
	 */
	private int comboCount;
	/**
	 * Game-time cooldowns; an action may start only once the current game time reaches the
	 * relevant value.
	 */
	private long nextAttack;
	private long nextRush;
	private long nextGrab;
	/**
	 * Clip time in ticks seen by the previous clawContacts call, so each call sweeps only the
	 * newly played interval. begin() resets it to 0.
	 */
	private double previousPhase;
	private Vec3 rushDirection = Vec3.ZERO;
	private Vec3 rushDestination = Vec3.ZERO;
	private final AcidwireParts parts = new AcidwireParts(this);
	private int unseenTicks;
	/**
	 * Starts at -10 so a freshly spawned mob is not counted as moving: tickCount 0 minus -10 gives
	 * 10, which is above the 3-tick window.
	 */
	private int lastMovingTick = -10;
	/**
	 * Client-only pair used to interpolate the synced yaw between ticks; it is set up on the first
	 * client tick.
	 */
	private boolean clientYawInitialized;
	private float previousPoseYaw;
	private float currentPoseYaw;

	public AcidwireEntity(EntityType<? extends AcidwireEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setCanPickUpLoot(false);
		this.moveControl = new SmoothGroundMoveControl<>(this, 10.0F, 2.5F);
		// The server starts the 76-tick spawn clip; serverActions keeps the mob still until that
		// clip ends and then switches to idle.
		if (!level.isClientSide()) {
			begin("spawn", 76, false);
		}
		// Sets the id again so the setId override passes it on to the body parts.
		if (!level.isClientSide())
			this.setId(this.getId());
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new CombatGroundNavigation(this, level);
	}

	@Override
	protected void tickHeadTurn(float ignored) {
		if (level().isClientSide() || this.isNoAi())
			return;
		if (busy()) {
			lockFacing();
			return;
		}
		if (controlled())
			return;
		boolean steering = moveControl instanceof SmoothGroundMoveControl<?> control && control.steeringNow();
		if (!steering && getNavigation().isDone()) {
			CombatMemory.Observation seen = tactics.seen(this);
			float facing = getTarget() == null || seen == null ? yHeadRot : FishboneCombatReach.facing(position(), seen.position());
			yBodyRot = Mth.approachDegrees(yBodyRot, facing, 10.0F);
			setYRot(yBodyRot);
		} else {
			yBodyRot = getYRot();
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		data.define(BREAKOUT, 0);
		data.define(GRAB_BREAKOUT, false);
		data.define(REVERSE, false);
		data.define(CLAW_PITCH, 0.0F);
		data.define(FROM_PITCH, 0.0F);
		super.defineSynchedData(data);

		data.define(RATE, 1.0F);
		data.define(HOLD, 0);
		data.define(FROM_CLIP, "idle");
		data.define(FROM_SECONDS, 0.0F);

		data.define(CLIP, "spawn");
		data.define(START, 0L);
		data.define(DURATION, 76);
		data.define(SEQUENCE, 0);
		data.define(LOOP, false);
		data.define(YAW, 0.0F);
		data.define(VICTIM, -1);
		data.define(CAPTURE_START, 0L);
		data.define(CAPTURE_X, 0.0F);
		data.define(CAPTURE_Y, 0.0F);
		data.define(CAPTURE_Z, 0.0F);
	}

	@Override
	public HollowClassification hollowClassification() {
		return new HollowClassification(HollowRank.DEMI_HOLLOW, BossCategory.ORDINARY);
	}

	@Override
	public String animationClip() {
		return this.entityData.get(CLIP);
	}

	@Override
	public String animationKey() {
		return "animation.acidwire." + animationClip();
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

	public float lockedBodyYaw() {
		return this.entityData.get(YAW);
	}

	public float poseYaw(float partialTick) {
		// On the client, once it is set up, this interpolates between the yaw recorded on the
		// previous tick and the current tick. On the server, or before setup, it returns the
		// synced locked yaw directly.
		return level().isClientSide() && clientYawInitialized ? Mth.rotLerp(partialTick, previousPoseYaw, currentPoseYaw) : lockedBodyYaw();
	}

	public int grabbedVictimId() {
		return this.entityData.get(VICTIM);
	}

	public float clawAimPitch() {
		return this.entityData.get(CLAW_PITCH);
	}

	public int patternSlot() {
		// Exposes the combo counter, which is reset to 0 whenever a sequence finishes or the
		// target changes.
		return comboCount;
	}

	public double rushDamageTaken() {
		// Rush damage counted since the last resetDamage; rejectsCombatControl compares it with
		// the 12-point threshold.
		return action.damage();
	}

	@Override
	public double animationSeconds(float partialTick) {
		double elapsed = Math.max(0.0F, level().getGameTime() - animationStartTick() + partialTick);
		if (!animationLooping())
			elapsed = Math.min(animationDurationTicks(), elapsed);
		double seconds = Math.max(0.0, elapsed - this.entityData.get(HOLD)) * this.entityData.get(RATE) / 20.0;
		return this.entityData.get(REVERSE) ? Math.max(0.0, AcidwirePose.INSTANCE.durationSeconds(animationClip()) - seconds) : seconds;
	}

	public NumericPoseSampler.Pose animationPose(float partialTick) {
		// For the first 3 ticks after a switch, the new pose is blended from the stored outgoing
		// clip: 1.5 ticks in, alpha is 0.5. grab_release instead blends over 4 ticks from grab_eat
		// at 3.0 s, since the drop happens from that pose.
		NumericPoseSampler.Pose pose = AcidwirePose.combatPose(animationClip(), animationSeconds(partialTick), this.entityData.get(CLAW_PITCH));
		if (animationClip().equals("grab_release")) {
			double alpha = Math.clamp((level().getGameTime() - animationStartTick() + partialTick) / 4.0F, 0.0F, 1.0F);
			return AcidwirePose.INSTANCE.blend(AcidwirePose.INSTANCE.sample("grab_eat", 3.0), pose, alpha);
		}
		double alpha = Math.clamp((level().getGameTime() - animationStartTick() + partialTick) / 3.0, 0.0, 1.0);
		return alpha >= 1.0 ? pose : AcidwirePose.INSTANCE.blend(AcidwirePose.combatPose(this.entityData.get(FROM_CLIP), this.entityData.get(FROM_SECONDS), this.entityData.get(FROM_PITCH)), pose, alpha);
	}

	public Vec3 poseOrigin(float partialTick) {
		// Clients interpolate between the previous and current tick position for smooth rendering.
		// The server always uses the exact current position, so server hit tests ignore
		// partialTick here.
		return level().isClientSide() ? new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ())) : position();
	}

	public List<BawaBox> hitboxes(float partialTick) {
		// World-space hitboxes and bone points come from the current sampled pose, so they follow
		// the animation, the position and the yaw.
		return AcidwirePose.hitboxes(animationPose(partialTick), poseOrigin(partialTick), poseYaw(partialTick));
	}

	public Vec3 animationAnchor(String bone, float partialTick) {
		return AcidwirePose.INSTANCE.worldPoint(animationPose(partialTick), bone, poseOrigin(partialTick), poseYaw(partialTick));
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public AcidwirePart[] getParts() {
		// parts may still be null if the superclass constructor calls these overrides, because
		// field initializers run only after it returns.
		return parts == null ? new AcidwirePart[0] : parts.parts();
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		if (parts != null)
			parts.setIds(id);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		if (parts != null)
			parts.update();
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean canBeHitByProjectile() {
		return this.isAlive();
	}

	public boolean hurtFromPart(AcidwirePart part, ServerLevel level, DamageSource source, float amount) {
		// Passes damage to this entity only when the part belongs to it.
		return part.getParent() == this && hurtServer(level, source, amount);
	}

	private boolean busy() {
		// Any clip other than idle, walk or run counts as an action, as does any breakout phase,
		// even while a breakout is playing the walk clip.
		return breakingOut() || !animationClip().equals("idle") && !animationClip().equals("walk") && !animationClip().equals("run");
	}

	public boolean breakingOut() {
		return this.entityData.get(BREAKOUT) > 0;
	}

	public AcidwireBreakout.Phase breakoutPhase() {
		// Turns the synced ordinal back into the phase; it depends on only valid ordinals being
		// written through breakoutPhase(Phase).
		return AcidwireBreakout.Phase.values()[this.entityData.get(BREAKOUT)];
	}

	private void breakoutPhase(AcidwireBreakout.Phase phase) {
		this.entityData.set(BREAKOUT, phase.ordinal());
	}

	public boolean grabBreakout() {
		return this.entityData.get(GRAB_BREAKOUT);
	}

	public boolean breakoutProtected() {
		return AcidwireBreakout.protectedPhase(breakoutPhase());
	}

	@Override
	public boolean rejectsCombatControl() {
		return !breakingOut() && animationClip().equals("rush_loop") && action.damage() < 12.0;
	}

	@Override
	public boolean rejectsCombatKnockback() {
		return breakoutProtected() || rejectsCombatControl();
	}

	@Override
	public boolean rejectControl(CombatControlRequest request) {
		if (!breakingOut())
			return false;
		CombatControlType type = request.getType();
		if (!request.getSource().equals("combat_parried") && (type == CombatControlType.HITSTUN || type == CombatControlType.STAGGER))
			return breakoutProtected();
		interruptBreakout();
		return false;
	}

	public void onConfirmedMeleeHit(ServerPlayer attacker, long swingIdentity, int comboLength, float damage) {
		// Only a live mob that is not already breaking out reacts, and only to a valid player.
		// pressure.hit receives the current health plus absorption and a random-choice callback,
		// and it decides whether this hit triggers. Hard crowd control or being held also blocks
		// the trigger.
		if (!this.isAlive() || breakingOut() || !valid(attacker))
			return;
		if (!pressure.hit(attacker.getUUID(), swingIdentity, comboLength, level().getGameTime(), getHealth() + getAbsorptionAmount(), damage, () -> random.nextInt(AcidwireTuning.BREAKOUT_PRESSURE.choices())))
			return;
		if (CombatControlService.isHardCc(this) || ControlledGrabService.isHeld(this))
			return;
		// setTarget can refuse the attacker, or reset state when the target changes, so the
		// breakout proceeds only if the attacker really became the target.
		setTarget(attacker);
		if (getTarget() != attacker)
			return;
		CombatControlService.clearHitReaction(this);
		// Checked after clearing the hit reaction, because that may be what was keeping the mob
		// under control.
		if (controlled())
			return;
		// A roll from 0 to 99 picks between a grab breakout and a rush breakout.
		boolean grab = AcidwireBreakout.chooseGrab(random.nextInt(100));
		tactics.update(this, attacker);
		tactics.finish(this, 0);
		comboCount = 0;
		releaseGrab();
		pressure.clear();
		stationary();
		face(attacker);
		action.resetDamage();
		// Switches to idle before storing the phase, so the crossfade starts from the interrupted
		// clip and REVERSE is cleared.
		begin("idle", 0, true);
		this.entityData.set(GRAB_BREAKOUT, grab);
		breakoutPhase(AcidwireBreakout.Phase.WAITING);
		breakoutRequested = level().getGameTime();
		breakoutOrigin = position();
		// The retreat goes straight backwards from the yaw that face(attacker) just locked.
		retreatDirection = forward(lockedBodyYaw()).scale(-1.0);
		retreatBlocked = false;
		lungeLocked = false;
		protectBreakout();
		requestBreakout();
		CombatTactics.audit(this, "breakout", "M1 pressure triggered armored " + (grabBreakout() ? "grab" : "rush"));
	}

	private void protectBreakout() {
		// Armor is granted again on every tick of waiting and protected phases so it stays active
		// for the whole phase.
		CombatArmorService.grantHyperArmor(this, 2, BREAKOUT_ARMOR);
	}

	private boolean requestBreakout() {
		// Collects the players this breakout may affect and asks the coordinator for them; the
		// result tells the caller whether this mob owns the breakout. A grab only claims its
		// target. A rush also claims players within 3.5 blocks of the forward line and from 3
		// blocks behind to the travel budget plus 5 ahead, or players inside a 10-block,
		// 1.5-radius retreat lane. Either way they must be between 2 blocks below and 10 blocks
		// above the mob.
		ServerLevel server = (ServerLevel) level();
		HashSet<UUID> targets = new HashSet<>();
		if (grabBreakout()) {
			if (getTarget() != null)
				targets.add(getTarget().getUUID());
			return BreakoutCoordinator.in(server).request(this, targets);
		}
		Vec3 direction = forward(lockedBodyYaw());
		for (ServerPlayer player : server.players()) {
			if (!valid(player))
				continue;
			Vec3 relative = player.getBoundingBox().getCenter().subtract(position());
			double along = relative.dot(direction);
			// The cross product gives the sideways distance from the forward line; forward()
			// returns a unit vector, so no division is needed.
			double side = Math.abs(relative.x * direction.z - relative.z * direction.x);
			boolean retreatLane = SweptContact.intersects(breakoutOrigin, breakoutOrigin.add(retreatDirection.scale(10.0)), 1.5, player.getBoundingBox());
			if (!retreatLane && !(along >= -3.0 && along <= AcidwireBreakout.travelBudget() + 5.0 && side <= 3.5) || !(relative.y >= -2.0 && relative.y <= 10.0))
				continue;
			targets.add(player.getUUID());
		}
		if (getTarget() != null)
			targets.add(getTarget().getUUID());
		return BreakoutCoordinator.in(server).request(this, targets);
	}

	private void clearBreakout() {
		// The client never changes breakout state. The coordinator claim is released only if a
		// breakout was running; the remaining resets also run when none was.
		if (level().isClientSide())
			return;
		if (breakingOut())
			BreakoutCoordinator.in((ServerLevel) level()).release(this);
		breakoutPhase(AcidwireBreakout.Phase.NONE);
		pressure.clear();
		retreatBlocked = false;
		lungeLocked = false;
		this.entityData.set(GRAB_BREAKOUT, false);
		CombatArmorService.clearIfSource(this, BREAKOUT_ARMOR);
	}

	private void interruptBreakout() {
		// The grab flag is read before clearBreakout resets it; it decides which cooldown and
		// which miss clip follow.
		boolean grab = grabBreakout();
		clearBreakout();
		releaseGrab();
		stationary();
		finishSequence(16);
		if (grab) {
			nextGrab = level().getGameTime() + 160L;
			begin("grab_miss", 12, false);
		} else {
			nextRush = level().getGameTime() + 100L;
			begin("rush_interrupt", 16, false);
		}
	}

	private void tickBreakout(ServerLevel server) {
		// A breakout ends early if the target becomes invalid, the mob falls under control, or 240
		// ticks pass since the request. The request is repeated every tick so ownership stays
		// current.
		if (!valid(getTarget()) || controlled() || server.getGameTime() - breakoutRequested > 240L) {
			interruptBreakout();
			return;
		}
		boolean owned = requestBreakout();
		// In WAITING the mob holds still under armor until the coordinator grants ownership. A
		// grab then enters its windup; a rush records a new origin and backs away with the walk
		// clip.
		if (breakoutPhase() == AcidwireBreakout.Phase.WAITING) {
			stationary();
			protectBreakout();
			if (!owned)
				return;
			if (grabBreakout()) {
				face(getTarget());
				breakoutPhase(AcidwireBreakout.Phase.GRAB_WINDUP);
				nextGrab = server.getGameTime() + 160L;
				begin("grab_start", 22, false);
				return;
			}
			face(getTarget());
			breakoutOrigin = position();
			retreatDirection = forward(lockedBodyYaw()).scale(-1.0);
			breakoutPhase(AcidwireBreakout.Phase.RETREAT);
			retreatStarted = server.getGameTime();
			begin("walk", 20, false);
			// REVERSE is set after begin() because begin() clears it; this plays the walk
			// backwards for the retreat.
			this.entityData.set(REVERSE, true);
		}
		if (breakoutProtected())
			protectBreakout();
		// Phase ages count from the start of the latest clip, so each begin() inside the breakout
		// restarts the age.
		long age = server.getGameTime() - animationStartTick();
		if (grabBreakout()) {
			if (breakoutPhase() == AcidwireBreakout.Phase.GRAB_RECOVERY) {
				// GRAB_RECOVERY is set by finishGrab; after 24 more ticks the breakout ends and
				// attacks may start at once.
				if (age >= 24L) {
					clearBreakout();
					nextAttack = server.getGameTime();
					begin("idle", 0, true);
				}
			} else {
				CombatMemory.Observation seen = tactics.seen(this);
				// For the first 8 windup ticks the mob turns at most 6 degrees per tick toward the
				// last visible sighting. After that, tickAction drives the grab clip.
				if (breakoutPhase() == AcidwireBreakout.Phase.GRAB_WINDUP && age < 8L && seen != null && seen.visible()) {
					this.entityData.set(YAW, Mth.approachDegrees(lockedBodyYaw(), AcidwireCombatReach.facing(position(), seen.position()), 6.0F));
					lockFacing();
				}
				tickAction(server, age);
			}
			return;
		}
		if (breakoutPhase() == AcidwireBreakout.Phase.RETREAT) {
			long retreatAge = server.getGameTime() - retreatStarted;
			if (!retreatBlocked) {
				// The wanted retreat point follows retreatDistance at the current height. Terrain
				// first shortens it through safeBreakoutDestination. Then the root box sweep is
				// cut at the earliest contact with any valid player standing on the retreat side.
				Vec3 wanted = breakoutOrigin.add(retreatDirection.scale(AcidwireBreakout.retreatDistance(retreatAge)));
				wanted = new Vec3(wanted.x, getY(), wanted.z);
				Vec3 safe = safeBreakoutDestination(wanted, animationPose(0.0F));
				Vec3 delta = safe.subtract(position());
				double fraction = 1.0;
				// An identity matrix keeps the root box exactly where it is, so the sweep compares
				// the current box with the moved box.
				BawaBox rootBox = BawaBox.transformed("root", getBoundingBox(), new Matrix4d());
				BawaBox movedBox = BawaBox.transformed("root", getBoundingBox().move(delta), new Matrix4d());
				for (ServerPlayer player : server.players()) {
					if (!valid(player) || player.position().subtract(position()).dot(retreatDirection) <= 0.0)
						continue;
					double contact = SweptContact.firstIntersection(rootBox, movedBox, player.getBoundingBox());
					if (!Double.isNaN(contact))
						fraction = Math.min(fraction, contact);
				}
				safe = position().lerp(safe, fraction);
				// A shortfall of more than 0.01 blocks (0.0001 squared) from the wanted point
				// stops the retreat for the rest of this phase and switches to idle.
				boolean blocked = safe.subtract(wanted).horizontalDistanceSqr() > 0.0001;
				moveBreakout(safe);
				if (blocked) {
					retreatBlocked = true;
					begin("idle", 0, true);
				}
			}
			// BRACE always starts 20 ticks into the retreat, whether the retreat was blocked or
			// not.
			if (retreatAge >= 20L) {
				breakoutPhase(AcidwireBreakout.Phase.BRACE);
				begin("rush_start", 13, false);
			}
		} else if (breakoutPhase() == AcidwireBreakout.Phase.BRACE) {
			// For 7 ticks, BRACE turns at most 6 degrees per tick and moves the claw pitch at most
			// 0.04 per tick toward the target. At tick 7 the lunge direction and travel are fixed;
			// at tick 13 the 28-tick rush_loop starts.
			if (age < 7L) {
				this.entityData.set(YAW, Mth.approachDegrees(lockedBodyYaw(), yawTo(getTarget()), 6.0F));
				lockFacing();
				this.entityData.set(CLAW_PITCH, Mth.approach(this.entityData.get(CLAW_PITCH), AcidwireBreakout.aimPitch(position(), getTarget().getBoundingBox()), 0.04F));
			}
			if (age >= 7L && !lungeLocked) {
				rushDirection = forward(lockedBodyYaw());
				rushDestination = position().add(rushDirection.scale(AcidwireBreakout.plannedTravel(position(), rushDirection, getTarget().getBoundingBox())));
				lungeLocked = true;
			}
			if (age >= 13L) {
				breakoutPhase(AcidwireBreakout.Phase.LUNGE);
				begin("rush_loop", 28, true);
			}
		} else if (breakoutPhase() == AcidwireBreakout.Phase.LUNGE) {
			breakoutLunge(server, age);
		} else if (breakoutPhase() == AcidwireBreakout.Phase.RECOVERY) {
			turnRushRecovery();
			if (age >= 10L) {
				clearBreakout();
				nextAttack = server.getGameTime();
				begin("idle", 0, true);
			}
		}
	}

	private void moveBreakout(Vec3 destination) {
		// Moves with collision, then clears velocity and forces the on-ground flag so vanilla
		// physics adds no drift on top of the scripted step.
		Vec3 delta = destination.subtract(position());
		move(MoverType.SELF, delta);
		setDeltaMovement(Vec3.ZERO);
		setOnGround(true);
		lockFacing();
	}

	private Vec3 safeBreakoutDestination(Vec3 wanted, NumericPoseSampler.Pose pose) {
		// Walks from the current position toward the wanted point in horizontal steps of at most
		// 0.1 block, snapping each sample to ground from the previous height. The first failed
		// check stops the walk and returns the last accepted point. For a 0.35-block move this
		// gives ceil(3.5) = 4 steps of 0.0875; a zero-length move still takes 1 step.
		this.breakoutPathFailure = "";
		Vec3 origin = position();
		Vec3 last = origin;
		// During the retreat the clearance boxes are checked; other phases check the current pose
		// hitboxes. Either set is moved to each sample point.
		List<BawaBox> geometry = breakoutPhase() == AcidwireBreakout.Phase.RETREAT ? AcidwireBreakout.clearance(origin, lockedBodyYaw()) : AcidwirePose.hitboxes(pose, origin, lockedBodyYaw());
		int steps = Math.max(1, (int) Math.ceil(wanted.subtract(origin).horizontalDistance() / 0.1));
		for (int i = 1; i <= steps; i++) {
			Vec3 sample = origin.lerp(wanted, i / (double) steps);
			Vec3 next = CombatGroundNavigation.groundPosition(this, new Vec3(sample.x, last.y, sample.z), 0.005);
			if (next == null) {
				this.breakoutPathFailure = "unsupported or obstructed root";
				break;
			}
			if (last.y - next.y > 1.001) {
				this.breakoutPathFailure = "drop exceeds one block";
				break;
			}
			if (!CombatGroundNavigation.clearWalk(this, last, next, 0.005)) {
				this.breakoutPathFailure = "step corridor blocked";
				break;
			}
			if (!CombatGroundNavigation.clearAllies(this, next)) {
				this.breakoutPathFailure = "ally occupies route";
				break;
			}
			if (!clearBreakoutGeometry(geometry, next))
				break;
			last = next;
		}
		if (!this.breakoutPathFailure.isEmpty())
			CombatTactics.audit(this, "breakout_path", this.breakoutPathFailure);
		return last;
	}

	private boolean clearBreakoutGeometry(List<BawaBox> oldParts, Vec3 origin) {
		// A box fails if it reaches unloaded chunks, leaves the world border or touches liquid.
		// Boxes lying entirely within step height plus 0.1 above the feet are skipped, since
		// ground checks already cover that band. Taller boxes are trimmed to start above that band
		// and shrunk by 0.01.
		Vec3 translation = origin.subtract(position());
		for (int index = 0; index < oldParts.size(); index++) {
			AABB box = oldParts.get(index).bounds().move(translation);
			if (!level().hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)) || !level().getWorldBorder().isWithinBounds(box) || level().containsAnyLiquid(box)) {
				this.breakoutPathFailure = "geometry " + index + " crosses unloaded terrain, border, or liquid";
				return false;
			}
			double groundMargin = maxUpStep() + 0.1;
			if (box.maxY <= origin.y + groundMargin)
				continue;
			box = new AABB(box.minX, Math.max(origin.y + groundMargin, box.minY), box.minZ, box.maxX, box.maxY, box.maxZ).deflate(0.01);
			for (VoxelShape shape : level().getBlockCollisions(this, box))
				for (AABB obstacle : shape.toAabbs()) {
					double overlap = overlapVolume(box, obstacle);
					AABB old = oldParts.get(index).bounds();
					// The same box at its current position is trimmed the same way, with its
					// bottom kept at least 0.03 below its top so it never collapses.
					old = new AABB(old.minX, Math.min(old.maxY - 0.03, Math.max(getY() + groundMargin, old.minY)), old.minZ, old.maxX, old.maxY, old.maxZ).deflate(0.01);
					// Touching a block rejects the move only if the overlap is at least what the
					// box already had before moving. A part already stuck in a wall can still move
					// as long as it does not go deeper.
					if (overlap > 0.0 && overlap >= overlapVolume(old, obstacle) - 1.0E-8) {
						this.breakoutPathFailure = "geometry " + index + " meets " + obstacle;
						return false;
					}
				}
		}
		return true;
	}

	private static double overlapVolume(AABB a, AABB b) {
		// Multiplies the per-axis overlaps, each floored at 0, so separate boxes give 0. Overlaps
		// of 0.5, 1 and 0.2 give 0.1.
		return Math.max(0.0, Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX)) * Math.max(0.0, Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY)) * Math.max(0.0, Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ));
	}

	/**
	 * Pairs a player with the sweep fraction where the lunge first reaches them, so contacts can
	 * be handled in path order.
	 */
	private record Contact(ServerPlayer player, double fraction) {
	}

	private void breakoutLunge(ServerLevel server, long age) {
		// The lunge ends at 28 ticks or when less than 0.001 block of planned travel remains.
		// Otherwise this tick's step is the smaller of the remaining travel and speed(age), and
		// terrain may shorten it further.
		double remaining = rushDestination.subtract(position()).dot(rushDirection);
		if (age > 28L || remaining <= 0.001) {
			stopRush();
			return;
		}
		Vec3 origin = position();
		Vec3 wanted = origin.add(rushDirection.scale(Math.min(remaining, AcidwireBreakout.speed(age))));
		NumericPoseSampler.Pose pose = animationPose(0.0F);
		Vec3 safe = safeBreakoutDestination(wanted, pose);
		// partialTick -1 samples the pose one tick earlier, so the sweep runs from last tick's
		// pose at the old position to this tick's pose at the new one.
		List<BawaBox> from = AcidwirePose.hitboxes(animationPose(-1.0F), origin, lockedBodyYaw());
		List<BawaBox> to = AcidwirePose.hitboxes(pose, safe, lockedBodyYaw());
		ArrayList<Contact> contacts = new ArrayList<>();
		int sequence = animationSequence();
		for (ServerPlayer player : server.players()) {
			if (!canAttack(player))
				continue;
			AcidwireBreakout.Impact impact = AcidwireBreakout.firstContact(from, to, origin, safe, rushDirection, player.getBoundingBox(), candidate -> visibleRushContact(server, candidate, origin, safe, player));
			// The consume key lets each player be hit at most once during the lunge.
			if (impact != null && action.consume("breakout_contact_" + player.getUUID(), server.getGameTime(), 0, 28))
				contacts.add(new Contact(player, impact.fraction()));
		}
		// Sorting by fraction, then by UUID, fixes the hit order. The mob moves to each contact
		// point before damage is dealt, and stops handling contacts if a reaction changed the clip
		// or phase.
		contacts.sort(Comparator.comparingDouble(Contact::fraction).thenComparing(entry -> entry.player().getUUID()));
		for (Contact contact : contacts) {
			moveBreakout(origin.lerp(safe, contact.fraction()));
			// The coordinator may still suppress damage to a player during its escape window; this
			// is recorded as an audit instead.
			if (BreakoutCoordinator.in(server).canContact(this, contact.player()))
				damage(server, contact.player(), 4.0F, false);
			else
				CombatTactics.audit(this, "contact_suppressed", "breakout escape window");
			if (sequence != animationSequence() || breakoutPhase() != AcidwireBreakout.Phase.LUNGE)
				return;
		}
		moveBreakout(safe);
		// The rush stops once time runs out, terrain shortened the step, the destination is
		// reached, or a horizontal collision occurred.
		if (age >= 28L || safe.subtract(wanted).horizontalDistanceSqr() > 0.0001 || rushDestination.subtract(position()).dot(rushDirection) <= 0.001 || horizontalCollision)
			stopRush();
	}

	@Override
	public boolean isPushable() {
		return !rejectsCombatKnockback() && super.isPushable();
	}

	@Override
	public void push(Entity entity) {
		if (!rejectsCombatKnockback()) {
			super.push(entity);
		}
	}

	@Override
	public void push(double x, double y, double z) {
		if (!rejectsCombatKnockback()) {
			super.push(x, y, z);
		}
	}

	@Override
	public void knockback(double power, double x, double z, DamageSource source, float amount) {
		if (!rejectsCombatKnockback()) {
			super.knockback(power, x, z, source, amount);
		}
	}

	@Override
	public void knockback(double power, double x, double z, DamageSource source, float amount, boolean fromEffect) {
		if (!rejectsCombatKnockback()) {
			super.knockback(power, x, z, source, amount, fromEffect);
		}
	}

	private boolean controlled() {
		// Rush armor cancels control entirely. Otherwise the mob counts as controlled when its
		// movement is locked or it cannot use NPC abilities.
		return !rejectsCombatControl() && (CombatControlService.isMovementLocked(this) || !CombatControlService.canAct(this, CombatAction.NPC_ABILITY));
	}

	private void begin(String clip, int duration, boolean loop) {
		// Only the server switches clips. Rush damage resets when armor is left for any clip
		// outside the rush, so the next rush starts from 0.
		if (level().isClientSide())
			return;
		if (rejectsCombatControl() && !clip.equals("rush_start") && !clip.equals("rush_loop"))
			action.resetDamage();
		// The outgoing clip, its time and its pitch are stored before CLIP changes; animationPose
		// blends from them.
		this.entityData.set(FROM_CLIP, animationClip());
		this.entityData.set(FROM_SECONDS, (float) animationSeconds(0.0F));
		this.entityData.set(REVERSE, false);
		this.entityData.set(FROM_PITCH, this.entityData.get(CLAW_PITCH));
		boolean claw = clip.equals("claw_left") || clip.equals("claw_right");
		// Claws aim at the target for their side, rush_start aims the lunge, moving from one rush_
		// clip to another keeps the current pitch, and all other clips use 0.
		float pitch = claw && getTarget() != null ? AcidwireCombatReach.aimPitch(position(), lockedBodyYaw(), getTarget().getBoundingBox(), clip.equals("claw_left")) : 0.0F;
		if (clip.equals("rush_start") && getTarget() != null)
			pitch = AcidwireBreakout.aimPitch(position(), getTarget().getBoundingBox());
		else if (clip.startsWith("rush_") && animationClip().startsWith("rush_"))
			pitch = this.entityData.get(CLAW_PITCH);
		this.entityData.set(CLAW_PITCH, pitch);
		// Claws play at 0.85 speed after a 1-tick hold. rush_stop is retimed to fit its given
		// duration: a 1.0 s clip with duration 10 plays at rate 1.0 * 20 / 10 = 2.0.
		this.entityData.set(RATE, claw ? 0.85F : clip.equals("rush_stop") && duration > 0 ? (float) (AcidwirePose.INSTANCE.durationSeconds(clip) * 20.0 / duration) : 1.0F);
		this.entityData.set(HOLD, claw ? 1 : 0);
		if (claw || clip.equals("rush_start") || clip.equals("grab_start"))
			tactics.memory.beginStrike();
		previousPhase = 0.0;
		action.start(clip, duration, level().getGameTime(), getTarget() == null ? null : getTarget().getUUID());
		this.entityData.set(CLIP, clip);
		this.entityData.set(START, action.started());
		this.entityData.set(DURATION, duration);
		this.entityData.set(LOOP, loop);
		// The sequence number is bumped last, after all other fields are written.
		this.entityData.set(SEQUENCE, this.entityData.get(SEQUENCE) + 1);
	}

	private void stationary() {
		// Stops pathing and steering and clears horizontal velocity while keeping vertical
		// velocity, so gravity and falling still work.
		getNavigation().stop();
		getMoveControl().setWait();
		setSpeed(0.0F);
		setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
	}

	private void lockFacing() {
		// Setting the previous-tick rotations as well prevents interpolation from rendering a turn
		// back toward the old yaw.
		setYRot(lockedBodyYaw());
		yHeadRotO = yHeadRot = yBodyRotO = yBodyRot = lockedBodyYaw();
	}

	private void face(LivingEntity target) {
		this.entityData.set(YAW, yawTo(target));
		lockFacing();
	}

	private float yawTo(LivingEntity target) {
		// Converts the horizontal direction to Minecraft yaw. A target straight along +Z gives
		// atan2(1, 0) = 90 degrees, minus 90, so 0, which forward(0) maps back to (0, 0, 1).
		return (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * 180.0 / Math.PI - 90.0);
	}

	private boolean facing(LivingEntity target) {
		// True when the target lies within 60 degrees either side of the locked yaw.
		return Math.abs(Mth.wrapDegrees(yawTo(target) - lockedBodyYaw())) <= 60.0F;
	}

	private boolean valid(@Nullable LivingEntity target) {
		// Only live, unremoved players in this level who are not in creative or spectator mode
		// count as valid targets.
		return target instanceof Player player && player.isAlive() && !player.isRemoved() && player.level() == level() && !player.isCreative() && !player.isSpectator();
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return valid(target) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// Invalid targets turn into null. On the server, an actual change ends any breakout (and
		// any breakout at all when the target is cleared), resets tactics and combo, drops a
		// grabbed victim and moves any action except spawn back to idle. The tactics null check
		// covers calls made before fields are initialised.
		LivingEntity accepted = target != null && !valid(target) ? null : target;
		if (tactics != null && !level().isClientSide() && getTarget() != accepted) {
			if (breakingOut() || accepted == null)
				clearBreakout();
			tactics.reset(this);
			comboCount = 0;
			releaseGrab();
			if (isAlive() && busy() && !animationClip().equals("spawn")) {
				stationary();
				begin("idle", 0, true);
			}
		}
		super.setTarget(accepted);
	}

	@Override
	protected void registerGoals() {
		// Top-priority goal that claims move, look and jump during actions or control, so
		// strolling and looking goals cannot move or turn the mob.
		this.goalSelector.addGoal(0, new Goal() {
			{
				setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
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
				if (busy())
					lockFacing();
			}
		});
		this.goalSelector.addGoal(1, new FloatGoal(this));
		// Pursuit goal. When free with a valid target, tactics.pursue moves at speed 1.5 and is
		// told whether the attack cooldown is still running.
		this.goalSelector.addGoal(2, new Goal() {
			{
				setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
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
				if (getTarget() != null) {
					if (busy() || controlled()) {
						stationary();
						return;
					}
					LivingEntity target = getTarget();
					if (target != null)
						tactics.pursue(AcidwireEntity.this, target, 1.5, level().getGameTime() < nextAttack);
				}
			}
		});
		this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}

	@Override
	public void tick() {
		if (level().isClientSide()) {
			if (!clientYawInitialized) {
				previousPoseYaw = currentPoseYaw = lockedBodyYaw();
				clientYawInitialized = true;
			}
			previousPoseYaw = currentPoseYaw;
		}
		if (!level().isClientSide() && busy()) {
			stationary();
			lockFacing();
		}
		super.tick();
		if (level() instanceof ServerLevel server && this.isAlive()) {
			serverActions(server);
		}
		if (level().isClientSide()) {
			currentPoseYaw = lockedBodyYaw();
		} else if (busy()) {
			lockFacing();
		}
		parts.update();
	}

	private void serverActions(ServerLevel server) {
		// Spawn blocks everything until 76 ticks have passed. After that, target upkeep and
		// pressure expiry run every tick. The four branches that follow are exclusive and each
		// returns.
		long elapsed = server.getGameTime() - animationStartTick();
		if (animationClip().equals("spawn")) {
			stationary();
			if (elapsed >= 76L)
				begin("idle", 0, true);
			return;
		}
		updateTarget(server);
		tactics.update(this, getTarget());
		pressure.expire(server.getGameTime());
		if (breakingOut()) {
			tickBreakout(server);
			return;
		}
		if (controlled()) {
			// Control cancels the current action but lets rush_interrupt run out its 16 ticks
			// before returning to idle.
			if (busy() && !animationClip().equals("rush_interrupt")) {
				finishSequence(16);
				releaseGrab();
				begin("idle", 0, true);
			}
			stationary();
			if (animationClip().equals("rush_interrupt") && elapsed >= 16)
				begin("idle", 0, true);
			return;
		}
		if (busy()) {
			tickAction(server, elapsed);
			return;
		}
		if (valid(getTarget()) && server.getGameTime() >= nextAttack)
			chooseAction((Player) getTarget());
		// Checked again because chooseAction may have just started an action.
		if (!busy()) {
			this.entityData.set(YAW, yBodyRot);
			// The mob counts as moving for 3 ticks after its horizontal speed squared last
			// exceeded 0.00022. If it stops at tick 100, it shows as moving through tick 103 and
			// goes idle at 104. It runs with a target and walks without one.
			if (getDeltaMovement().horizontalDistanceSqr() > 0.00022)
				lastMovingTick = tickCount;
			boolean moving = tickCount - lastMovingTick <= 3;
			String clip = moving ? getTarget() == null ? "walk" : "run" : "idle";
			if (!animationClip().equals(clip))
				begin(clip, 0, true);
		}
	}

	private void updateTarget(ServerLevel server) {
		// The target is dropped if it becomes invalid, moves beyond 48 blocks, or stays unseen for
		// 200 ticks in a row; unseen ticks are counted only while it is otherwise eligible. Every
		// 10 ticks without a target, the nearest valid, visible player within 32 blocks is chosen.
		LivingEntity current = getTarget();
		if (current != null) {
			boolean eligible = valid(current) && distanceToSqr(current) <= 48.0 * 48.0;
			if (eligible) {
				if (CombatTactics.sees(this, current))
					unseenTicks = 0;
				else
					unseenTicks++;
			}
			if (!eligible || unseenTicks >= 200) {
				releaseGrab();
				setTarget(null);
				tactics.reset(this);
				comboCount = 0;
				nextLeft = random.nextBoolean();
				unseenTicks = 0;
				if (busy())
					begin("idle", 0, true);
			}
		}
		if (getTarget() == null && tickCount % 10 == 0) {
			server.players().stream().filter(this::valid).filter(player -> distanceToSqr(player) <= 32.0 * 32.0).filter(player -> CombatTactics.sees(this, player)).min(Comparator.comparingDouble(this::distanceToSqr)).ifPresent(player -> {
				setTarget(player);
				tactics.reset(this);
				comboCount = 0;
				nextLeft = random.nextBoolean();
				unseenTicks = 0;
			});
		}
	}

	private double clawReach() {
		// Horizontal reach of the right claw contact point at 0.45 s, sampled at the origin with
		// yaw 0, less 0.30, and never below 2 blocks.
		Vec3 point = AcidwirePose.INSTANCE.worldPoint(AcidwirePose.INSTANCE.sample("claw_right", 0.45), "contact_claw_right", Vec3.ZERO, 0.0F);
		return Math.max(2.0, point.horizontalDistance() - 0.30);
	}

	private void finishSequence(int recovery) {
		finishSequence(recovery, 0);
	}

	private void finishSequence(int recovery, int visibleRecovery) {
		// Ends the combo and sets the attack cooldown. Tactics receive the recovery minus the
		// ticks already shown, floored at 0: a claw ending at tick 20 has 8 visible ticks, so
		// tactics get 4.
		comboCount = 0;
		nextAttack = level().getGameTime() + recovery;
		tactics.finish(this, Math.max(0, recovery - visibleRecovery));
	}

	private void chooseAction(Player target) {
		// Nothing starts unless tactics decide to act and the body is within 12 degrees of the
		// target. Grab is tried first, then rush (only beyond 6 blocks, 36 squared), and a failed
		// attempt falls back to a claw.
		if (tactics.decision() == CombatTactics.Decision.WAIT || Math.abs(Mth.wrapDegrees(yawTo(target) - yBodyRot)) > 12.0F)
			return;
		if (tactics.decision() == CombatTactics.Decision.GRAB && tryStartGrab(target))
			return;
		if (tactics.decision() == CombatTactics.Decision.RUSH && distanceToSqr(target) > 36.0 && tryStartRush(target))
			return;
		tryStartClaw(target);
	}

	public boolean tryStartClaw(Player target) {
		// Fails if no side can reach, and switches sides when only the other side reaches. After
		// the flip, !nextLeft again names the side just used, so CombatAttack gets the correct
		// claw when computing the duration.
		if (!(level() instanceof ServerLevel) || busy() || controlled() || !canAttack(target) || !CombatTactics.sees(this, target) || !clawCanReach(target, true) && !clawCanReach(target, false) || level().getGameTime() < nextAttack || !tactics.canStart(this, 9, false))
			return false;
		if (!clawCanReach(target, nextLeft))
			nextLeft = !nextLeft;
		if (!tactics.reserve(this, target, AcidwireCombatReach.lane(position(), yawTo(target), target.getBoundingBox(), nextLeft)))
			return false;
		face(target);
		stationary();
		comboCount++;
		String clip = nextLeft ? "claw_left" : "claw_right";
		nextLeft = !nextLeft;
		begin(clip, CombatAttack.acidClaw(!nextLeft).duration(23.0), false);
		return true;
	}

	private boolean clawCanReach(Player target, boolean left) {
		return AcidwireCombatReach.canContact(this, position(), yawTo(target), target.getBoundingBox(), left);
	}

	public boolean tryStartRush(Player target) {
		// A rush needs the mob on the ground, the cooldowns passed, fewer than 3 combo attacks and
		// a safe first step just under 1.8 blocks ahead. The reserved area covers both bounding
		// boxes stretched 10 blocks forward and grown by 0.5. The destination lies 10 blocks past
		// the target.
		if (!(level() instanceof ServerLevel) || busy() || controlled() || !canAttack(target) || !onGround() || !CombatTactics.sees(this, target) || level().getGameTime() < nextRush || level().getGameTime() < nextAttack || comboCount >= 3)
			return false;
		float desired = yawTo(target);
		if (!safeStep(forward(desired).scale(1.7999999999999998)) || !tactics.reserve(this, target, getBoundingBox().minmax(target.getBoundingBox()).expandTowards(forward(desired).scale(10)).inflate(0.5)))
			return false;
		face(target);
		rushDirection = forward(lockedBodyYaw());
		rushDestination = target.position().add(rushDirection.scale(10.0));
		comboCount++;
		action.resetDamage();
		stationary();
		begin("rush_start", 13, false);
		return true;
	}

	public boolean tryStartGrab(Player target) {
		// Besides the cooldowns and control checks, the victim anchor of grab_start at 0.60 s,
		// placed for the yaw toward the player, must be within 2 blocks (4 squared) of the player.
		if (!(level() instanceof ServerLevel) || busy() || controlled() || !(target instanceof ServerPlayer player) || !canAttack(target) || !ControlledGrabService.canCapture(this, player) || !CombatTactics.sees(this, player) || level().getGameTime() < nextGrab || level().getGameTime() < nextAttack || comboCount >= 3 || CombatControlService.isMovementLocked(player) || !tactics.canStart(this, 12, true))
			return false;
		float yaw = yawTo(player);
		Vec3 anchor = AcidwirePose.INSTANCE.worldPoint(AcidwirePose.INSTANCE.sample("grab_start", 0.60), "anchor_victim", position(), yaw);
		if (player.position().distanceToSqr(anchor) > 4.0)
			return false;
		if (!tactics.reserve(this, player))
			return false;
		comboCount++;
		nextGrab = level().getGameTime() + 160L;
		face(player);
		stationary();
		begin("grab_start", 22, false);
		return true;
	}

	@Override
	public boolean doHurtTarget(ServerLevel server, Entity victim) {
		return victim instanceof Player player && tryStartClaw(player);
	}

	private void tickAction(ServerLevel server, long elapsed) {
		CombatMemory.Observation seen = tactics.seen(this);
		// During the first 5 ticks of a claw the locked yaw turns at most 4 degrees per tick
		// toward a visible sighting.
		if (seen != null && seen.visible() && animationClip().startsWith("claw_") && elapsed < 5) {
			Vec3 toward = seen.position().subtract(position());
			this.entityData.set(YAW, Mth.approachDegrees(lockedBodyYaw(), (float) (Math.atan2(toward.z, toward.x) * 180.0 / Math.PI - 90.0), 4.0F));
		}
		switch (animationClip()) {
			case "claw_left", "claw_right" -> {
				String attackingClip = animationClip();
				clawContacts(server, elapsed);
				// A contact's reaction may already have changed the clip or put the mob under
				// control; in either case this tick's claw handling stops.
				if (!animationClip().equals(attackingClip) || controlled())
					return;
				if (elapsed >= animationDurationTicks()) {
					// A follow-up is rolled with 80% after the first claw and 35% after the
					// second, and never at 3 or after a miss or parry. The switch to idle happens
					// first so tryStartClaw's busy() check passes.
					boolean follow = comboCount < 3 && tactics.memory.outcome() != CombatMemory.Outcome.MISS && tactics.memory.outcome() != CombatMemory.Outcome.PARRY && getTarget() instanceof Player && random.nextFloat() < (comboCount == 1 ? 0.80F : 0.35F);
					begin("idle", 0, true);
					if (follow && getTarget() instanceof Player target && tryStartClaw(target))
						return;
					finishSequence(12, Math.max(0, (int) elapsed - 12));
				}
			}
			case "rush_start" -> {
				if (elapsed >= 13) {
					begin("rush_loop", 72, true);
				}
			}
			case "rush_loop" -> rushTick(server, elapsed);
			case "rush_stop" -> {
				turnRushRecovery();
				if (elapsed >= 10) {
					begin("idle", 0, true);
					// After a rush, a claw follow-up happens only if the rush landed a hit.
					if (comboCount < 3 && tactics.memory.outcome() == CombatMemory.Outcome.HIT && getTarget() instanceof Player target && tryStartClaw(target))
						return;
					finishSequence(0);
				}
			}
			case "rush_interrupt" -> {
				if (elapsed >= 16) {
					begin("idle", 0, true);
					finishSequence(16);
				}
			}
			case "grab_start" -> {
				// A breakout grab tries to capture on each tick from 12 to 15; a miss at tick 15
				// plays grab_miss, and a success ends the armor and moves to GRAB_SEQUENCE. An
				// ordinary grab gets one attempt through the capture key at tick 12. At tick 22
				// the clip becomes the hold or the miss.
				if (grabBreakout() && breakoutPhase() == AcidwireBreakout.Phase.GRAB_WINDUP && elapsed >= 12) {
					boolean captured = elapsed <= 15 && capture();
					if (captured || elapsed >= 15) {
						breakoutPhase(AcidwireBreakout.Phase.GRAB_SEQUENCE);
						CombatArmorService.clearIfSource(this, BREAKOUT_ARMOR);
						if (!captured) {
							begin("grab_miss", 12, false);
							return;
						}
					}
				} else if (!grabBreakout() && action.consume("capture", server.getGameTime(), 12, 12)) {
					boolean captured = capture();
					if (!captured) {
						begin("grab_miss", 12, false);
						return;
					}
				}
				if (elapsed >= 22) {
					if (isGrabActive()) {
						begin("grab_hold", 4, true);
					} else {
						begin("grab_miss", 12, false);
					}
				}
				tickGrab();
			}
			case "grab_hold" -> {
				if (tickGrab() && elapsed >= 4) begin("grab_eat", 60, false);
			}
			case "grab_eat" -> {
				// Past tick 50 the victim has been dropped, so the short-circuit skips tickGrab.
				// The one-shot bite key at tick 46 deals 8 damage only if validBite holds, the
				// drop key at 50 frees the victim, and the release clip starts at 60.
				if ((elapsed > 50 || tickGrab())) {
					ServerPlayer victim = ControlledGrabService.victim(this);
					if (victim != null && action.consume("bite", server.getGameTime(), 46, 46)) {
						if (!validBite(server, victim)) {
							releaseGrab();
							begin("grab_miss", 12, false);
							return;
						}
						victim.hurtServer(server, damageSources().mobAttack(this), 8.0F);
					}
					if (action.consume("drop", server.getGameTime(), 50, 50)) {
						ControlledGrabService.drop(this);
						this.entityData.set(VICTIM, -1);
					}
					if (elapsed >= 60) begin("grab_release", 14, false);
				}
			}
			case "grab_release", "grab_miss" -> {
				if (elapsed >= animationDurationTicks()) finishGrab();
			}
			default -> {
			}
		}
	}

	/**
	 * Claw damage is active from tick 6 to 11 of clip time; time comes from animationSeconds, so
	 * HOLD and RATE apply. Only the part of that window newly played since the last call is swept,
	 * at 4 samples per tick: going from 5 to 6.7 sweeps 6 to 6.7 in ceil(2.8) = 3 samples.
	 */
	private void clawContacts(ServerLevel server, long elapsed) {
		String clip = animationClip();
		int sequence = animationSequence();
		double phase = animationSeconds(0.0F) * 20.0;
		double before = previousPhase;
		previousPhase = phase;
		if (phase < 6.0 || before > 11.0)
			return;
		double start = Math.max(6.0, before);
		double end = Math.min(11.0, phase);
		int samples = Math.max(1, (int) Math.ceil((end - start) * 4.0));
		float pitch = this.entityData.get(CLAW_PITCH);
		AcidwireCombatReach.ClawFrame from = AcidwireCombatReach.frame(clip, start / 20.0, pitch, position(), lockedBodyYaw());
		for (int step = 1; step <= samples; step++) {
			AcidwireCombatReach.ClawFrame contact = AcidwireCombatReach.frame(clip, (start + (end - start) * step / samples) / 20.0, pitch, position(), lockedBodyYaw());
			// A coarse box around both arm poses, grown by 1.35, quickly skips players before the
			// exact segment test with line-of-sight.
			AABB sweep = new AABB(from.elbow(), from.wrist()).minmax(new AABB(from.tip(), contact.elbow())).minmax(new AABB(contact.wrist(), contact.tip())).inflate(1.35);
			for (ServerPlayer player : server.players()) {
				// Stops if damage to an earlier player changed the action.
				if (sequence != animationSequence())
					return;
				// The key includes the player's UUID, so each player takes at most one claw hit
				// per clip.
				if (!player.getBoundingBox().intersects(sweep) || !canAttack(player) || !AcidwireCombatReach.intersects(from, contact, player.getBoundingBox(), (a, b) -> CombatGeometry.visible(server, this, a, b)) || !action.consume("claw_" + player.getUUID(), server.getGameTime(), 0, animationDurationTicks()))
					continue;
				damage(server, player, 4.0F, false);
			}
			from = contact;
		}
	}

	private void stopRush() {
		// Ending a breakout lunge moves it to RECOVERY and removes the armor. The rush cooldown
		// counts from the end of the 10-tick rush_stop.
		int recovery = breakingOut() ? 10 : 10;
		if (breakingOut()) {
			breakoutPhase(AcidwireBreakout.Phase.RECOVERY);
			CombatArmorService.clearIfSource(this, BREAKOUT_ARMOR);
		}
		stationary();
		nextRush = level().getGameTime() + recovery + 100L;
		begin("rush_stop", recovery, false);
		turnRushRecovery();
	}

	private void finishGrab() {
		// After a breakout grab, GRAB_RECOVERY keeps the breakout active until tickBreakout clears
		// it 24 ticks later; an ordinary grab just finishes the sequence with a 24-tick recovery.
		releaseGrab();
		begin("idle", 0, true);
		nextGrab = level().getGameTime() + 160L;
		if (grabBreakout()) {
			breakoutPhase(AcidwireBreakout.Phase.GRAB_RECOVERY);
			comboCount = 0;
			nextAttack = level().getGameTime() + 24L;
		} else {
			finishSequence(24);
		}
	}

	private void turnRushRecovery() {
		// Turns at most 24 degrees per tick toward the last sighting while recovering, so the mob
		// faces the target again after overshooting.
		CombatMemory.Observation seen = tactics.seen(this);
		if (!valid(getTarget()) || seen == null)
			return;
		float yaw = AcidwireCombatReach.facing(position(), seen.position());
		this.entityData.set(YAW, Mth.approachDegrees(lockedBodyYaw(), yaw, 24.0F));
		lockFacing();
	}

	private void rushTick(ServerLevel server, long elapsed) {
		// An ordinary rush steers at most 2 degrees per tick toward a visible target that is still
		// ahead, during its first 10 ticks only. The rush ends after 28 ticks in a breakout or 72
		// otherwise, or once the mob passes the destination.
		CombatMemory.Observation seen = tactics.seen(this);
		if (!breakingOut() && seen != null && seen.visible() && elapsed < 10 && seen.position().subtract(position()).dot(rushDirection) > 0.0) {
			Vec3 toward = seen.position().subtract(position());
			float yaw = (float) (Math.atan2(toward.z, toward.x) * 180.0 / Math.PI - 90.0);
			this.entityData.set(YAW, Mth.approachDegrees(lockedBodyYaw(), yaw, 2.0F));
		}
		if (elapsed >= (breakingOut() ? 28 : 72) || position().subtract(rushDestination).dot(rushDirection) >= 0.0) {
			stopRush();
			return;
		}
		lockFacing();
		// Each tick moves 0.6 block forward; the rush stops instead when safeStep rejects the
		// step.
		Vec3 step = forward(lockedBodyYaw()).scale(0.6);
		if (!safeStep(step)) {
			stopRush();
			return;
		}
		Vec3 origin = position();
		List<BawaBox> from = hitboxes(0.0F);
		move(MoverType.SELF, step);
		setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
		List<BawaBox> to = hitboxes(0.0F);
		AABB reach = null;
		// The corners of the first 5 hitboxes before and after the step, grown 1.45 sideways and
		// 1.90 vertically, form a coarse area that quickly skips distant players.
		for (int part = 0; part < 5 && part < from.size() && part < to.size(); part++) {
			for (BawaBox box : new BawaBox[]{from.get(part), to.get(part)})
				for (Vec3 corner : box.corners()) {
					reach = reach == null ? new AABB(corner, corner) : reach.minmax(new AABB(corner, corner));
				}
		}
		if (reach != null)
			reach = reach.inflate(1.45, 1.90, 1.45);
		for (ServerPlayer player : server.players()) {
			// Stops handling players as soon as one hit's reaction ends the rush.
			if (!animationClip().equals("rush_loop"))
				return;
			if (reach != null && !player.getBoundingBox().intersects(reach))
				continue;
			if (!canAttack(player) || breakingOut() && !BreakoutCoordinator.in(server).canContact(this, player))
				continue;
			AcidwireBreakout.Impact contact = AcidwireBreakout.firstContact(from, to, origin, position(), forward(lockedBodyYaw()), player.getBoundingBox(), candidate -> visibleRushContact(server, candidate, origin, position(), player));
			if (contact == null || !action.consume("rush_" + player.getUUID(), server.getGameTime(), 0, 72))
				continue;
			damage(server, player, 4.0F, false);
		}
		if (horizontalCollision && animationClip().equals("rush_loop"))
			stopRush();
	}

	private static Vec3 forward(float yaw) {
		// Unit horizontal vector for a Minecraft yaw: 0 gives (0, 0, 1) and 90 gives (-1, 0, 0).
		double radians = Math.toRadians(yaw);
		return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
	}

	private boolean safeStep(Vec3 step) {
		// A step is rejected if any chunk under the moved box is not loaded (block coordinate
		// shifted right by 4 gives the chunk; a box from x 15.7 to 16.3 covers chunks 0 and 1). It
		// is also rejected outside the border, on collision, in liquid, or when the block 0.6
		// below the destination has no collision shape.
		AABB moved = getBoundingBox().move(step);
		net.minecraft.core.BlockPos ground = net.minecraft.core.BlockPos.containing(position().add(step).add(0.0, -0.60, 0.0));
		if (!(level() instanceof ServerLevel server))
			return false;
		for (int x = (int) Math.floor(moved.minX) >> 4; x <= (int) Math.floor(moved.maxX) >> 4; x++)
			for (int z = (int) Math.floor(moved.minZ) >> 4; z <= (int) Math.floor(moved.maxZ) >> 4; z++)
				if (server.getChunkSource().getChunkNow(x, z) == null)
					return false;
		return level().getWorldBorder().isWithinBounds(moved) && level().noCollision(this, moved) && !level().containsAnyLiquid(moved) && !level().getBlockState(ground).getCollisionShape(level(), ground).isEmpty();
	}

	private boolean visibleContact(ServerLevel server, Vec3 contact, LivingEntity victim) {
		// Tests line of sight from the contact point to the nearest point on the victim's box.
		return CombatGeometry.visible(server, this, contact, SweptContact.closest(contact, victim.getBoundingBox()));
	}

	private boolean visibleRushContact(ServerLevel server, AcidwireBreakout.Impact contact, Vec3 from, Vec3 to, LivingEntity victim) {
		// Visibility is required from a point 2 blocks above the mob's path position at the hit
		// fraction to the contact, and from the contact to the victim, so hits cannot pass through
		// walls.
		Vec3 base = from.lerp(to, contact.fraction()).add(0.0, 2.0, 0.0);
		return CombatGeometry.visible(server, this, base, contact.point()) && visibleContact(server, contact.point(), victim);
	}

	private void damage(ServerLevel server, ServerPlayer victim, float amount, boolean bypassNativeCooldown) {
		// A hit counts only if the damage was accepted and health actually fell. Tactics then
		// record a hit, and a 6-tick hitstun is applied if memory now reports HIT.
		float health = victim.getHealth();
		boolean hit = bypassNativeCooldown ? NativeRepeatedDamage.hurt(server, victim, damageSources().mobAttack(this), amount) : victim.hurtServer(server, damageSources().mobAttack(this), amount);
		CombatTactics.audit(this, "contact_resolution", animationClip() + " accepted=" + hit + " health_lost=" + (health - victim.getHealth()) + " native_immunity=" + victim.invulnerableTime);
		if (hit && victim.getHealth() < health) {
			tactics.memory.contact(CombatMemory.Outcome.HIT, server.getGameTime());
			if (tactics.memory.outcome() == CombatMemory.Outcome.HIT) CombatControlService.apply(this, victim, CombatControlRequest.hitstun(6).lockMovement(true).lockAbilities(true).evasiveAllowed(true).source("acidwire_contact").build());
		}
	}

	private boolean validBite(ServerLevel server, ServerPlayer victim) {
		// A bite needs the same victim still riding this mob with the synced id and within 0.25
		// blocks (0.0625 squared) of the seat. The bite anchor must be within 2 blocks of the
		// victim's box, with the mouth and bite points both visible.
		if (ControlledGrabService.victim(this) != victim || victim.getVehicle() != this || !valid(victim) || victim.getId() != grabbedVictimId() || victim.position().distanceToSqr(grabAttachmentPosition(0.0F)) > 0.0625)
			return false;
		Vec3 mouth = animationAnchor("anchor_mouth_entry", 0.0F);
		Vec3 bite = animationAnchor("anchor_bite", 0.0F);
		return SweptContact.closest(bite, victim.getBoundingBox()).distanceToSqr(bite) <= 4.0 && visibleContact(server, mouth, victim) && visibleContact(server, bite, victim);
	}

	private boolean capture() {
		// A breakout grab also needs coordinator permission and a grab-reach sweep from last
		// tick's pose to this one. An ordinary grab needs line of sight and the victim anchor
		// within 2 blocks.
		if (!(getTarget() instanceof ServerPlayer player) || !canAttack(player) || !facing(player) || CombatControlService.isMovementLocked(player) || !ControlledGrabService.canCapture(this, player))
			return false;
		if (grabBreakout()) {
			if (!BreakoutCoordinator.in((ServerLevel) level()).canCapture(this, player))
				return false;
			AcidwireGrab.Reach from = AcidwireGrab.reach(animationPose(-1.0F), position(), lockedBodyYaw());
			AcidwireGrab.Reach to = AcidwireGrab.reach(animationPose(0.0F), position(), lockedBodyYaw());
			if (!AcidwireGrab.intersects(from, to, player.getBoundingBox(), (a, b) -> CombatGeometry.visible(level(), this, a, b)))
				return false;
		} else {
			Vec3 anchor = AcidwirePose.INSTANCE.worldPoint(animationPose(0.0F), "anchor_victim", position(), lockedBodyYaw());
			if (!hasLineOfSight(player) || player.position().distanceToSqr(anchor) > 4.0 || !visibleContact((ServerLevel) level(), anchor, player))
				return false;
		}
		// The victim's offset is stored before capture so the attachment starts where the victim
		// stands. If the grab service refuses the capture, the victim id is cleared again.
		Vec3 offset = player.position().subtract(position());
		this.entityData.set(VICTIM, player.getId());
		this.entityData.set(CAPTURE_START, level().getGameTime());
		this.entityData.set(CAPTURE_X, (float) offset.x);
		this.entityData.set(CAPTURE_Y, (float) offset.y);
		this.entityData.set(CAPTURE_Z, (float) offset.z);
		if (ControlledGrabService.capture(this, player))
			return true;
		this.entityData.set(VICTIM, -1);
		return false;
	}

	private boolean tickGrab() {
		// Returns true while the victim stays attached. No grab during grab_start is not yet a
		// failure, since capture can still happen later in that clip.
		if (!isGrabActive()) {
			if (!animationClip().equals("grab_start")) {
				releaseGrab();
				begin("grab_miss", 12, false);
			}
			return false;
		}
		if (ControlledGrabService.tick(this, grabAttachmentPosition(0.0F), lockedBodyYaw()))
			return true;
		releaseGrab();
		begin("grab_miss", 12, false);
		return false;
	}

	public void releaseGrab() {
		ControlledGrabService.release(this);
		this.entityData.set(VICTIM, -1);
	}

	@Override
	public boolean isGrabActive() {
		return grabbedVictimId() >= 0 && isAlive() && animationClip().startsWith("grab_");
	}

	@Override
	public Vec3 grabAttachmentPosition(float partialTick) {
		// Slides from the captured spot to the victim anchor over 4 ticks: 2 ticks after capture
		// the seat is halfway there.
		Vec3 origin = poseOrigin(partialTick);
		Vec3 anchor = AcidwirePose.INSTANCE.worldPoint(animationPose(partialTick), "anchor_victim", origin, poseYaw(partialTick));
		Vec3 captured = origin.add(this.entityData.get(CAPTURE_X), this.entityData.get(CAPTURE_Y), this.entityData.get(CAPTURE_Z));
		double alpha = Math.clamp((level().getGameTime() - this.entityData.get(CAPTURE_START) + partialTick) / 4.0F, 0.0F, 1.0F);
		return captured.lerp(anchor, alpha);
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Only the current grab victim may mount.
		return passenger == ControlledGrabService.victim(this);
	}

	@Override
	public boolean showVehicleHealth() {
		return false;
	}

	@Override
	public @Nullable LivingEntity getControllingPassenger() {
		// With no controlling passenger, the grabbed player cannot steer this mob.
		return null;
	}

	@Override
	public Vec3 getPassengerRidingPosition(Entity passenger) {
		// The client uses partialTick 1.0, the pose at the current tick; the server uses 0.0.
		return grabAttachmentPosition(level().isClientSide() ? 1.0F : 0.0F).add(passenger.getVehicleAttachmentPoint(this));
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction movement) {
		super.positionRider(passenger, movement);
		// Clears the carried player's fall distance so being carried does not add fall damage.
		passenger.fallDistance = 0.0;
	}

	@Override
	protected void removePassenger(Entity passenger) {
		// A dismount for any reason ends the grab on the server.
		super.removePassenger(passenger);
		if (!level().isClientSide())
			releaseGrab();
	}

	@Override
	public boolean hurtServer(ServerLevel server, DamageSource source, float amount) {
		float before = getHealth();
		boolean hurt = super.hurtServer(server, source, amount);
		double lost = Math.max(0.0F, before - getHealth());
		if (hurt && lost > 0.0 && isAlive()) {
			if (breakoutProtected())
				return hurt;
			if (breakingOut())
				clearBreakout();
			if (rejectsCombatControl() && !action.addActualDamage(lost, 12.0))
				return hurt;
			boolean interruptedRush = animationClip().equals("rush_loop");
			nextRush = server.getGameTime() + 100L;
			finishSequence(16);
			releaseGrab();
			stationary();
			if (!animationClip().equals("spawn"))
				begin(interruptedRush ? "rush_interrupt" : "idle", interruptedRush ? 16 : 0, !interruptedRush);
			CombatControlService.apply(this, this, CombatControlRequest.hitstun(16).lockMovement(true).lockAbilities(true).zeroMotion(true).evasiveAllowed(false).bypassArmor(true).source("acidwire_damage_interrupt").build());
			return hurt;
		}
		return hurt;
	}

	@Override
	public void yieldToBreakout() {
		if (breakingOut()) return;
		boolean rush = animationClip().startsWith("rush_");
		releaseGrab();
		stationary();
		finishSequence(16);
		if (rush) nextRush = level().getGameTime() + 100L;
		begin(rush ? "rush_interrupt" : "idle", rush ? 16 : 0, !rush);
	}

	@Override
	public void onAttackDefended(boolean parried) {
		tactics.defended(this, parried);
		if (!parried) return;
		clearBreakout();
		boolean rush = animationClip().startsWith("rush_");
		releaseGrab();
		stationary();
		nextRush = level().getGameTime() + 100L;
		finishSequence(4);
		begin(rush ? "rush_interrupt" : "idle", rush ? 16 : 0, !rush);
	}

	@Override
	public void die(DamageSource cause) {
		super.die(cause);
		if (!level().isClientSide() && isDeadOrDying()) {
			clearBreakout();
			tactics.reset(this);
			releaseGrab();
			setTarget(null);
			stationary();
			this.entityData.set(YAW, getYRot());
			begin("death", 72, false);
		}
	}

	@Override
	protected void tickDeath() {
		this.deathTime++;
		if (this.deathTime >= 72 && !level().isClientSide() && !isRemoved()) {
			level().broadcastEntityEvent(this, (byte) 60);
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (!level().isClientSide()) {
			clearBreakout();
			tactics.reset(this);
			releaseGrab();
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
		output.putInt("AcidwireDeathTicks", isDeadOrDying() ? deathTime : 0);
		output.putFloat("AcidwireDeathYaw", lockedBodyYaw());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		clearBreakout();
		releaseGrab();
		setTarget(null);
		tactics.reset(this);
		comboCount = 0;
		nextLeft = random.nextBoolean();
		this.entityData.set(YAW, input.getFloatOr("AcidwireDeathYaw", getYRot()));
		if (isDeadOrDying()) {
			deathTime = Math.clamp(input.getIntOr("AcidwireDeathTicks", deathTime), 0, 72);
			begin("death", 72, false);
			this.entityData.set(START, level().getGameTime() - deathTime);
		} else {
			begin("idle", 0, true);
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new ScriptedActionAnimationController<>("acidwire"));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	/**
	 * maxUpStep() in clearBreakoutGeometry reads this step height, giving a ground margin of 1.1.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 200.0).add(Attributes.ATTACK_DAMAGE, 4.0).add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.ARMOR, 0.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
	}
}
