/*
 * Runs a hostile mob whose stats, render scale, move kit and animation controller name all come
 * from a StaticHollowDefinition. Definitions with a melee form run timed combo swings:
 * doHurtTarget starts a swing, and tickSwing tracks the target, plays the sound and lands the
 * damage. Other definitions play the kit's scripted moves as HollowNpcAction instances, which
 * tickAction advances. Both are stepped on each server tick, started by the combat goal through
 * startStep or startMove, and cut short by parries, breakouts and death. One GeckoLib controller
 * shows triggered clips until their recorded length runs out, then falls back to the synced guard,
 * walk or idle loop.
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

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.combat.guard.ScriptedGuardUser;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcAction;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcCombatGoal;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcKit;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowMeleeSounds;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.stats.ReikakuProtectionService;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class AbstractStaticHollowEntity extends Monster
		implements GeoEntity, ScriptedGuardUser, TacticalCombatant {

	private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
	private static final RawAnimation GUARD_ANIM = RawAnimation.begin().thenLoop("guard_hold");
	private static final String GUARD_HIT = "guard_block_hit";
	private static final String GUARD_PARRY = "guard_parry";
	/**
	 * Set by onGuardStarted and onGuardStopped; the client reads it in predicate to choose the
	 * guard loop over walk or idle.
	 */
	private static final EntityDataAccessor<Boolean> GUARDING = SynchedEntityData.defineId(AbstractStaticHollowEntity.class,
			EntityDataSerializers.BOOLEAN);

	// QA hook: when non-null it receives event labels as they occur.
	public static volatile BiConsumer<AbstractStaticHollowEntity, String> qaEvents;
	/**
	 * Clip name to length in ticks, filled by registerControllers and read by holdsClip. A later
	 * put for the same name overwrites the earlier length.
	 */
	private final Map<String, Integer> clipTicks = new LinkedHashMap<>();

	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
	private final StaticHollowDefinition definition;
	private final HollowNpcKit kit;

	private @Nullable HollowNpcCombatGoal combatGoal;

	// Current scripted move, if any.
	private @Nullable HollowNpcAction action;

	/**
	 * -1 means no combo swing is running; otherwise it is the index of the active step in
	 * meleeForm().combo. nextStep only grows and is reduced modulo the combo size when a swing
	 * starts.
	 */
	private int swingStep = -1;
	private int nextStep;
	/**
	 * Game tick when the current swing began; swingTicks and swingHit are measured from it as
	 * offsets.
	 */
	private long swingStart;
	private int swingTicks;
	private int swingHit;
	/**
	 * Once-per-swing latches, so the contact check and the swing sound each fire a single time
	 * even though tickSwing runs every tick.
	 */
	private boolean swingLanded;
	private boolean swingSounded;
	private @Nullable LivingEntity swingTarget;
	/**
	 * The previous walking result, passed back into MobWalkAnimation.walking on each animation
	 * query.
	 */
	private boolean walkingAnim;

	// Triggered clip currently overriding locomotion, and the tick it started:
	private @Nullable String heldClip;
	/**
	 * Set by the controller's triggerAnimation override and compared with clipTicks in holdsClip.
	 */
	private long heldSince;

	protected AbstractStaticHollowEntity(EntityType<? extends AbstractStaticHollowEntity> type, Level level,
			StaticHollowDefinition definition) {
		super(type, level);
		this.definition = definition;
		this.kit = HollowNpcKit.of(definition);
		this.xpReward = definition.experience();
		this.setCanPickUpLoot(false);
		// A flying definition starts without gravity; tick applies this again every tick while the
		// mob is alive.
		if (definition.flyingSpeed() > 0.0) {
			this.setNoGravity(true);
		}
	}

	public StaticHollowDefinition getDefinition() {
		return this.definition;
	}

	public HollowNpcKit kit() {
		return this.kit;
	}

	public float getRenderScale() {
		return this.definition.renderScale();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(GUARDING, false);
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// Players that ReikakuProtectionService.canAffect rejects cannot be attacked, and a
		// BawaBawa is never a valid target.
		if (target instanceof Player player && !ReikakuProtectionService.canAffect(this, player))
			return false;
		return !(target instanceof BawaBawaEntity) && super.canAttack(target);
	}

	// A BawaBawa is never targeted:
	@Override
	public void setTarget(@Nullable LivingEntity target) {
		super.setTarget(target instanceof BawaBawaEntity ? null : target);
	}

	@Override
	protected void registerGoals() {
		// Kept in a field so the guard and parry callbacks can notify the goal; it stays null
		// until the goal selector is built.
		this.combatGoal = new HollowNpcCombatGoal(this);

		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(2, this.combatGoal);
		this.goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));

		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	// The melee combo profile for this definition; null when it has none.
	public @Nullable HollowForm meleeForm() {
		// Definitions not listed here have no combo profile, so they attack through their kit's
		// basic move or through vanilla melee.
		return switch (this.definition) {
			case DEMI_MINDLESS -> HollowForm.BEAST_MINDLESS;
			case SCORPION -> HollowForm.BEAST_SCORPION;
			case MOSQUITO -> HollowForm.BEAST_MOSQUITO;
			case CYCLOPS -> HollowForm.BEAST_CYCLOPS;
			case ADJUCHA_TENTACLES -> HollowForm.ADJUCHAS_TENTACLES;
			case ADJUCHA_HORNED -> HollowForm.ADJUCHAS_HORNED;
			default -> null;
		};
	}

	public boolean isActing() {
		// Guarding is allowed only while this is false, so a mob cannot guard in the middle of a
		// swing or a move.
		return this.swingStep >= 0 || this.action != null;
	}

	public @Nullable HollowNpcAction currentAction() {
		return this.action;
	}

	public void startMove(HollowNpcMove move, LivingEntity target) {
		// Only the server creates actions; client calls do nothing. A new action replaces any
		// current one in the field.
		if (!(this.level() instanceof ServerLevel))
			return;
		this.action = new HollowNpcAction(this, move, target, this.level().getGameTime());
		// QA breadcrumb is the move id.
		qa("move:" + move.id());
	}

	// Combo forms, or kits without a basic, swing through doHurtTarget; otherwise
	// the kit's basic move runs.
	public int startStep(LivingEntity target) {
		HollowForm form = meleeForm();
		// Reads as (form with a non-empty combo) or (no basic move). A form with an empty combo
		// plus a kit basic therefore runs the basic move. The returned tick count is the swing
		// just set by doHurtTarget, at least 4. If doHurtTarget refused because the mob was busy,
		// it is the previous swing's length.
		if (form != null && !form.combo.isEmpty() || this.kit.basic() == null) {
			if (this.level() instanceof ServerLevel server)
				doHurtTarget(server, target);
			return Math.max(4, this.swingTicks);
		}
		startMove(this.kit.basic(), target);
		return this.kit.basic().ticks();
	}

	// Without a combo form the reach follows the kit's basic move; otherwise it is fixed.
	public double meleeReach() {
		// Example: a basic move with radius 4.0 gives a reach of 3.0; every combo form uses 1.6.
		return meleeForm() == null && kit.basic() != null ? kit.basic().radius() * 0.75 : 1.6;
	}

	// Per-definition turn rate in degrees per tick:
	public float turnRate() {
		// Used while a swing tracks its target, so larger definitions turn more slowly.
		if (definition == StaticHollowDefinition.BOSS_DEMON)
			return 8.0f;
		if (definition == StaticHollowDefinition.ADJUCHA_HORNED
				|| definition == StaticHollowDefinition.ADJUCHA_TENTACLES)
			return 14.0f;
		return 18.0f;
	}

	public void faceToward(LivingEntity target, float maxDegrees) {
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		// A squared distance under 1.0E-6 means the two entities are about 0.001 blocks apart
		// horizontally, where the heading is meaningless.
		if (dx * dx + dz * dz < 1.0E-6)
			return; // degenerate direction, skip before atan2
		// atan2 gives the angle from +X in radians. The constant converts it to degrees, and
		// subtracting 90 turns it into Minecraft yaw, where 0 faces +Z. Example: a target straight
		// along +Z gives atan2(1, 0) = 90 degrees, so the yaw is 0.
		float desired = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
		// approachDegrees moves the yaw by at most maxDegrees along the shorter way round; body
		// and head are then set to match.
		float yaw = Mth.approachDegrees(this.getYRot(), desired, maxDegrees);
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
	}

	public void qa(String event) {
		// The volatile field is read once into a local, so clearing it between the null check and
		// the call cannot cause a null dereference.
		BiConsumer<AbstractStaticHollowEntity, String> sink = qaEvents;
		if (sink != null)
			sink.accept(this, event);
	}

	public void playClip(@Nullable String clip) {
		if (clip == null || clip.isEmpty())
			return;
		// Uses the controller named after registryName, which is the same name registerControllers
		// gives it.
		triggerAnim(this.definition.registryName(), clip);
	}

	private void tickAction(ServerLevel level) {
		HollowNpcAction current = this.action;
		if (current == null)
			return;
		long now = level.getGameTime();
		// The action ends when the mob dies or when tick reports it is finished. The field is
		// cleared only if it still holds this action, so an action that replaced it during tick
		// survives.
		if (!this.isAlive() || !current.tick(level, now)) {
			if (this.action == current)
				this.action = null;
			return;
		}
		// While the move is in its rooted window, pathing stops and horizontal motion is zeroed.
		// Vertical motion is kept unless the mob has no gravity.
		if (current.roots(now - current.start())) {
			this.getNavigation().stop();
			this.setDeltaMovement(0.0, this.isNoGravity() ? 0.0 : this.getDeltaMovement().y, 0.0);
		}
	}

	// Cancels the current move and swing and stops their clips.
	private void cancelAttacks() {
		if (this.action != null) {
			this.action.cancel();
			stopTriggeredAnim(this.definition.registryName(), this.action.move.clip());
			this.action = null;
		}
		if (this.swingStep >= 0) {
			HollowForm meleeForm = meleeForm();
			if (meleeForm != null)
				stopTriggeredAnim(this.definition.registryName(), meleeForm.combo.get(this.swingStep).clip());
			this.swingStep = -1;
			this.swingTarget = null;
		}
	}

	@Override
	public void onAttackDefended(boolean parried) {
		qa(parried ? "parried_by_target" : "blocked_by_target");
		// A plain block is only logged; only a parry interrupts the attack, plays the guard-hit
		// clip and informs the combat goal.
		if (!parried)
			return;
		cancelAttacks();
		if (this.kit.guard() != null)
			playClip(GUARD_HIT);
		if (this.combatGoal != null)
			this.combatGoal.onDefended();
	}

	@Override
	public void yieldToBreakout() {
		cancelAttacks();
	}

	@Override
	public boolean guardsAllowed() {
		return this.kit.guard() != null && this.isAlive() && !isActing();
	}

	@Override
	public void onGuardStarted() {
		this.entityData.set(GUARDING, true);
		qa("guard");
		// Stops pathing so the mob holds its place while guarding.
		this.getNavigation().stop();
	}

	@Override
	public void onGuardHit(boolean parried) {
		playClip(parried ? GUARD_PARRY : GUARD_HIT);
		qa(parried ? "parry" : "block");
		if (parried && this.combatGoal != null)
			this.combatGoal.onParried(); // let the combat goal react to the parry
	}

	@Override
	public void onGuardStopped() {
		this.entityData.set(GUARDING, false);
	}

	@Override
	public void die(DamageSource damageSource) {
		// Attacks and the guard are ended before the vanilla death handling runs.
		cancelAttacks();
		WeaponGuardService.stopGuard(this);
		super.die(damageSource);
	}

	// Combo forms begin the next combo swing (round-robin); the hit itself lands
	// later in tickSwing.
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		HollowForm meleeForm = meleeForm();
		// Definitions without a combo, or non-living targets, take the vanilla immediate hit.
		if (meleeForm == null || meleeForm.combo.isEmpty() || !(target instanceof LivingEntity living)) {
			return super.doHurtTarget(level, target);
		}
		// While a swing or move is running no new swing starts; the false result tells startStep
		// the call was refused.
		if (this.swingStep >= 0 || this.action != null)
			return false;
		// Round-robin choice: with a 3-step combo, nextStep values 0, 1, 2, 3 pick steps 0, 1, 2,
		// 0.
		int idx = this.nextStep++ % meleeForm.combo.size();
		HollowForm.Step spec = meleeForm.combo.get(idx);
		this.swingStep = idx;
		this.swingStart = level.getGameTime();
		this.swingTicks = Math.max(4, spec.ticks());
		this.swingHit = spec.hitTick();
		this.swingLanded = false;
		this.swingSounded = false;
		this.swingTarget = living;
		if (spec.clip() != null)
			triggerAnim(this.definition.registryName(), spec.clip());
		HollowVfx.meleeStep(this, meleeForm, spec.clip(), this.swingStart, this.swingTicks, vfxSize(meleeForm));
		qa("step:" + spec.clip());
		return true;
	}

	private float vfxSize(HollowForm meleeForm) {
		// Scales the effects by the definition's size relative to the form's. Example: render
		// scale 2.0 against a form scale of 1.0 gives 2.0. A form scale of zero or less gives 1.0.
		return meleeForm.renderScale > 0.0f ? this.definition.renderScale() / meleeForm.renderScale : 1.0f;
	}

	private void tickSwing(ServerLevel level) {
		HollowForm meleeForm = meleeForm();
		if (this.swingStep < 0 || meleeForm == null)
			return;
		// Ticks since the swing started, compared against the step's hit tick and its total
		// length.
		long age = level.getGameTime() - this.swingStart;
		HollowForm.Step step = meleeForm.combo.get(this.swingStep);
		// commitment: keep tracking and closing until the authored hit
		// frame, so hits carry instead of missing a target standing just outside
		// reach
		if (this.swingTarget != null && age < this.swingHit - 2) {
			faceToward(this.swingTarget, turnRate());
			double dx = this.swingTarget.getX() - this.getX();
			double dz = this.swingTarget.getZ() - this.getZ();
			double d = Math.sqrt(dx * dx + dz * dz);
			// The gap is the distance between the two hitboxes' edges rather than between their
			// centres.
			double gap = d - this.getBbWidth() * 0.5 - this.swingTarget.getBbWidth() * 0.5;
			if (gap > 0.8 && d > 1.0E-3) { // guard against normalizing a near-zero vector
				// Example: a gap of 2.0 gives a step of 0.24 blocks per tick. A gap of 3.0 would
				// give 0.36, but the step is capped at 0.28.
				double stepIn = Math.min(0.28, gap * 0.12); // step toward the target mid-swing, bounded by the gap
				this.setDeltaMovement(dx / d * stepIn, this.getDeltaMovement().y, dz / d * stepIn);
				// Marks the velocity change so it is sent to clients.
				this.hurtMarked = true;
			}
		}
		// The sound plays two ticks before the hit, or at once when hitTick is below 2.
		if (!this.swingSounded && age >= Math.max(0, this.swingHit - 2)) {
			this.swingSounded = true;
			HollowMeleeSounds.swing(level, this, meleeForm, this.swingStep, step);
		}
		if (!this.swingLanded && age >= this.swingHit) {
			this.swingLanded = true;
			HollowMeleeSounds.contact(level, this, meleeForm, step);
			LivingEntity target = this.swingTarget;
			// the swing's reach plus a one-block grace, and line of sight so a swing
			// does not land through a wall.
			double reach = this.getBbWidth() * 0.5 + 1.6 + (target == null ? 0.0 : target.getBbWidth() * 0.5);
			if (target != null && target.isAlive() && this.distanceTo(target) <= reach + 1.0
					&& this.hasLineOfSight(target) && super.doHurtTarget(level, target) && this.swingStep >= 0) {
				HollowMeleeSounds.hit(level, this, meleeForm, step, target);
				qa("hit:m1");
				HollowVfx.meleeHit(this, meleeForm, meleeForm.combo.get(this.swingStep).clip(), target, this.swingTicks, vfxSize(meleeForm));
			}
		}
		// The swing ends after its length even if the contact check missed. This frees
		// doHurtTarget for the next step.
		if (this.swingStep >= 0 && age >= this.swingTicks) {
			this.swingStep = -1;
			this.swingTarget = null;
		}
	}

	// Flying hollows stay gravity-free and never build up fall distance.
	@Override
	public void tick() {
		super.tick();
		if (this.level() instanceof ServerLevel level) {
			// Swing before action each server tick; the client only runs the base tick and the
			// flying reset.
			tickSwing(level);
			tickAction(level);
		}
		if (this.definition.flyingSpeed() > 0.0 && this.isAlive()) {
			this.setNoGravity(true);
			this.fallDistance = 0.0;
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Triggered clips blend in over 2 ticks. The overrides record which clip was started and
		// when, and forget it when the triggered clip is stopped.
		AnimationController<AbstractStaticHollowEntity> controller = new AnimationController<>(this.definition.registryName(), 2, this::predicate) {
			@Override
			public boolean triggerAnimation(String animName) {
				boolean started = super.triggerAnimation(animName);
				if (started) {
					heldClip = animName;
					heldSince = level().getGameTime();
				}
				return started;
			}

			@Override
			public boolean stopTriggeredAnimation() {
				heldClip = null;
				return super.stopTriggeredAnimation();
			}
		};
		controller.receiveTriggeredAnimations();
		HollowForm meleeForm = meleeForm();
		// Combo clip lengths use the same 4-tick minimum as swingTicks, so the clip and the swing
		// end together.
		if (meleeForm != null)
			for (HollowForm.Step step : meleeForm.combo)
				if (step.clip() != null)
					this.clipTicks.put(step.clip(), Math.max(4, step.ticks()));
		// Every kit clip is registered as triggerable, with its length:
		for (HollowNpcMove move : this.kit.moves())
			this.clipTicks.put(move.clip(), move.ticks());
		if (this.kit.opener() != null)
			this.clipTicks.put(this.kit.opener().clip(), this.kit.opener().ticks());
		if (this.kit.basic() != null)
			this.clipTicks.put(this.kit.basic().clip(), this.kit.basic().ticks());
		if (this.definition == StaticHollowDefinition.DEMI_MINDLESS)
			this.clipTicks.put("beast_mindless_crushing_grab_toss_anim", 18);
		if (this.kit.guard() != null) {
			this.clipTicks.put(GUARD_HIT, 8);
			this.clipTicks.put(GUARD_PARRY, 11);
		}
		// Every recorded name becomes a play-once triggerable animation on the single controller.
		for (String clip : this.clipTicks.keySet())
			controller.triggerableAnim(clip, RawAnimation.begin().thenPlay(clip));
		controllers.add(controller);
	}

	// A held triggered clip keeps playing; otherwise guard, walk or idle loops.
	private PlayState predicate(AnimationTest<AbstractStaticHollowEntity> event) {
		if (this.heldClip != null && holdsClip(event.controller()))
			return PlayState.CONTINUE;
		// Once the clip no longer holds it is forgotten, so the looping pose resumes from the next
		// frame.
		this.heldClip = null;
		event.setAnimation(this.entityData.get(GUARDING) ? GUARD_ANIM : isMovingForAnimation() ? WALK_ANIM : IDLE_ANIM);
		return PlayState.CONTINUE;
	}

	// A triggered clip holds only while it is THAT clip's animation on this
	// controller, still animating, and its own length has not elapsed.
	private boolean holdsClip(AnimationController<?> controller) {
		if (!controller.isTriggeredAnimation(this.heldClip))
			return false;
		// A clip that has a current point but no longer animates any bones has finished early and
		// is released.
		if (controller.getCurrentAnimationPoint() != null && !controller.isAnimatingBones())
			return false;
		// Example: a clip started at tick 100 with length 18 holds through tick 117 and is
		// released at 118. Names missing from clipTicks hold for 20 ticks.
		return (this.level().getGameTime() - this.heldSince) < this.clipTicks.getOrDefault(this.heldClip, 20);
	}

	private boolean isMovingForAnimation() {
		// Stores the result so the next call compares against it; 0.06 is the movement threshold
		// handed to the helper.
		return this.walkingAnim = MobWalkAnimation.walking(this, this.walkingAnim, 0.06f);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animatableCache;
	}

	public static AttributeSupplier.Builder createAttributes(StaticHollowDefinition definition) {
		AttributeSupplier.Builder builder = Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, definition.maxHealth())
				.add(Attributes.ATTACK_DAMAGE, definition.attackDamage()).add(Attributes.MOVEMENT_SPEED, definition.movementSpeed())
				.add(Attributes.ARMOR, definition.armor()).add(Attributes.FOLLOW_RANGE, definition.followRange())
				.add(Attributes.KNOCKBACK_RESISTANCE, definition.knockbackResistance()).add(Attributes.STEP_HEIGHT, definition.stepHeight());
		// Only flying definitions get a flying-speed attribute.
		if (definition.flyingSpeed() > 0.0)
			builder.add(Attributes.FLYING_SPEED, definition.flyingSpeed());
		return builder;
	}
}
