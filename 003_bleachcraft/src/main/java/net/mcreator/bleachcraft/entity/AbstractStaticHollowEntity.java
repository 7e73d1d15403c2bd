/*
 * A hostile Monster whose stats, experience, gravity, move kit and melee combo all come from one
 * fixed definition, animated through a single GeckoLib controller. Combat runs on the server in
 * two tracks: doHurtTarget starts a timed combo swing that tickSwing resolves over the next ticks,
 * and startMove creates a HollowNpcAction that tickAction advances each tick. isActing reports
 * either track, and cancelAttacks clears both on a parry, a breakout or death. The guard callbacks
 * flip a synced GUARDING flag that the animation predicate reads. The predicate holds a triggered
 * clip until it has played out, then falls back to the guard, walk or idle loop.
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

/**
 * A GeckoLib-animated Hollow whose stats, scale and melee are fixed by a
 * {@link StaticHollowDefinition}.
 */
public abstract class AbstractStaticHollowEntity extends Monster implements GeoEntity, ScriptedGuardUser, TacticalCombatant {
	private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
	// Hold pose while guarding.
	private static final RawAnimation GUARD_ANIM = RawAnimation.begin().thenLoop("guard_hold");
	/**
	 * Reaction clips, registered as triggerable with lengths of 8 and 11 ticks only when the kit
	 * has a guard.
	 */
	private static final String GUARD_HIT = "guard_block_hit";
	private static final String GUARD_PARRY = "guard_parry";
	/**
	 * Synced flag set by onGuardStarted and cleared by onGuardStopped; predicate reads it to pick
	 * the guard loop over walk or idle.
	 */
	private static final EntityDataAccessor<Boolean> GUARDING =
			SynchedEntityData.defineId(AbstractStaticHollowEntity.class, EntityDataSerializers.BOOLEAN);
	// QA hook: when non-null, receives a short event tag for swings, hits, moves and guards.
	public static volatile BiConsumer<AbstractStaticHollowEntity, String> qaEvents;
	// clip -> duration in ticks; populated in registerControllers.
	private final Map<String, Integer> clipTicks = new LinkedHashMap<>();
	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
	private final StaticHollowDefinition definition;
	private final HollowNpcKit kit;
	/**
	 * Stays null until registerGoals runs, so the callbacks that forward to it check for null
	 * first.
	 */
	private @Nullable HollowNpcCombatGoal combatGoal;
	/**
	 * The running kit move, or null when none is running; tickAction drops it once its tick
	 * returns false.
	 */
	private @Nullable HollowNpcAction action;

	/**
	 * Combo index of the running swing, or -1 when no swing runs; isActing, doHurtTarget and
	 * cancelAttacks treat any value of 0 or more as "swing in progress".
	 */
	private int swingStep = -1;
	/**
	 * Rising swing counter whose remainder picks the step, so a three-step combo cycles 0, 1, 2,
	 * 0. cancelAttacks leaves it untouched, so the combo resumes where it stopped.
	 */
	private int nextStep;
	/**
	 * Game time the swing began; tickSwing measures the swing's age from it.
	 */
	private long swingStart;
	private int swingTicks;
	/**
	 * Age in ticks at which damage resolves; swingLanded and swingSounded latch so the hit and the
	 * whoosh each happen once per swing.
	 */
	private int swingHit;
	private boolean swingLanded;
	private boolean swingSounded;
	private @Nullable LivingEntity swingTarget;
	/**
	 * Last walking result, passed back into MobWalkAnimation.walking on the next call.
	 */
	private boolean walkingAnim;
	/**
	 * Set by the controller's triggerAnimation override when a clip starts, and cleared when it
	 * stops or the predicate releases it.
	 */
	private @Nullable String heldClip;
	private long heldSince;

	protected AbstractStaticHollowEntity(EntityType<? extends AbstractStaticHollowEntity> type, Level level, StaticHollowDefinition definition) {
		super(type, level);
		this.definition = definition;
		this.kit = HollowNpcKit.of(definition);
		this.xpReward = definition.experience();
		setCanPickUpLoot(false);
		// Flyers drop gravity from construction; tick reasserts this every tick while alive.
		if (definition.flyingSpeed() > 0.0)
			setNoGravity(true);
	}

	public StaticHollowDefinition getDefinition() {
		return definition;
	}

	public HollowNpcKit kit() {
		return kit;
	}

	public float getRenderScale() {
		return definition.renderScale();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(GUARDING, false);
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// A Hollow never targets a Bawa Bawa.
		return !(target instanceof BawaBawaEntity) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// Filtering here as well as in canAttack means no caller can lock onto a Bawa Bawa; the
		// target is replaced with null instead.
		super.setTarget(target instanceof BawaBawaEntity ? null : target);
	}

	@Override
	protected void registerGoals() {
		this.combatGoal = new HollowNpcCombatGoal(this);
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Priority 2 lets the combat goal preempt strolling and looking around.
		this.goalSelector.addGoal(2, this.combatGoal);
		this.goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		// Retaliates against attackers and alerts nearby allies; the next goal hunts players and
		// requires line of sight (the true argument).
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	/**
	 * The {@link HollowForm} whose melee combo this Hollow uses, or {@code null} when it has none;
	 * those Hollows strike with their kit's basic move instead (see {@link #startStep}).
	 */
	public @Nullable HollowForm meleeForm() {
		// Six definitions map to a form; every other definition yields null and relies on its kit.
		return switch (definition) {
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
		return swingStep >= 0 || action != null;
	}

	public @Nullable HollowNpcAction currentAction() {
		return action;
	}

	public void startMove(HollowNpcMove move, LivingEntity target) {
		// Moves exist only on the server; on the client this is a no-op.
		if (!(level() instanceof ServerLevel))
			return;
		// Replaces any running action; the start time lets tickAction measure elapsed ticks.
		action = new HollowNpcAction(this, move, target, level().getGameTime());
		qa("move:" + move.id());
	}

	/**
	 * Returns how many ticks the caller should count the step as lasting.
	 */
	public int startStep(LivingEntity target) {
		HollowForm form = meleeForm();
		// A melee combo, or no basic kit move, swings through doHurtTarget.
		if (form != null && !form.combo.isEmpty() || kit.basic() == null) {
			if (level() instanceof ServerLevel server)
				doHurtTarget(server, target);
			return Math.max(4, swingTicks);
		}

		startMove(kit.basic(), target);
		return kit.basic().ticks();
	}

	/**
	 * Combo users and kitless Hollows use 1.6; a basic move of radius 4 gives 3.0.
	 */
	public double meleeReach() {
		if (meleeForm() != null)
			return 1.6;
		if (kit.basic() != null)
			return kit.basic().radius() * 0.75;
		return 1.6;
	}

	/**
	 * Maximum degrees of yaw per call: 8 for the boss, 14 for the two Adjuchas, 18 otherwise.
	 */
	public float turnRate() {
		return definition == StaticHollowDefinition.BOSS_DEMON ? 8.0F
				: definition == StaticHollowDefinition.ADJUCHA_HORNED
				|| definition == StaticHollowDefinition.ADJUCHA_TENTACLES ? 14.0F : 18.0F;
	}

	public void faceToward(LivingEntity target, float maxDegrees) {
		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		// When the target is almost straight above or below, the direction is undefined, so yaw is
		// left alone.
		if (dx * dx + dz * dz < 1.0E-6)
			return;
		// Converts the atan2 angle from radians to degrees, and the -90 shifts it to Minecraft
		// yaw, where 0 faces +Z. A target due +Z gives 90 - 90 = 0.
		float wanted = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
		// Turns at most maxDegrees toward the wanted yaw, taking the short way round; body and
		// head are set too so the model turns as one.
		float yaw = Mth.approachDegrees(getYRot(), wanted, maxDegrees);
		setYRot(yaw);
		setYBodyRot(yaw);
		setYHeadRot(yaw);
	}

	public void qa(String event) {
		// Reading the volatile field once means a clear between the check and the call cannot
		// produce a null call.
		BiConsumer<AbstractStaticHollowEntity, String> sink = qaEvents;
		if (sink != null)
			sink.accept(this, event);
	}

	/**
	 * The controller is named by the registry name, matching registerControllers; null or empty
	 * clips are ignored.
	 */
	public void playClip(@Nullable String clip) {
		if (clip != null && !clip.isEmpty())
			triggerAnim(definition.registryName(), clip);
	}

	private void tickAction(ServerLevel level) {
		HollowNpcAction current = action;
		if (current == null)
			return;
		long now = level.getGameTime();
		if (!isAlive() || !current.tick(level, now)) {
			// Clears only if no other action replaced this one during its tick.
			if (action == current)
				action = null;
			return;
		}
		// While the move roots the Hollow, pathing stops and horizontal motion is zeroed; walkers
		// keep vertical speed so they can still fall, while flyers are held fully still.
		if (current.roots(now - current.start())) {
			getNavigation().stop();
			setDeltaMovement(0.0, isNoGravity() ? 0.0 : getDeltaMovement().y, 0.0);
		}
	}

	/**
	 * Stops both attack tracks and their triggered clips.
	 */
	private void cancelAttacks() {
		if (action != null) {
			action.cancel();
			stopTriggeredAnim(definition.registryName(), action.move.clip());
			action = null;
		}
		if (swingStep >= 0) {
			HollowForm form = meleeForm();
			if (form != null)
				stopTriggeredAnim(definition.registryName(), form.combo.get(swingStep).clip());
			swingStep = -1;
			swingTarget = null;
		}
	}

	@Override
	public void onAttackDefended(boolean parried) {
		qa(parried ? "parried_by_target" : "blocked_by_target");
		// A plain block only logs the event; only a parry interrupts the attack, plays the guard
		// reaction and tells the combat goal.
		if (!parried)
			return;
		cancelAttacks();
		if (kit.guard() != null)
			playClip(GUARD_HIT);
		if (combatGoal != null)
			combatGoal.onDefended();
	}

	@Override
	public void yieldToBreakout() {
		cancelAttacks();
	}

	@Override
	public boolean guardsAllowed() {
		// Guarding is refused mid-swing or mid-move, and for kits without a guard.
		return kit.guard() != null && isAlive() && !isActing();
	}

	@Override
	public void onGuardStarted() {
		entityData.set(GUARDING, true);
		qa("guard");
		getNavigation().stop();
	}

	@Override
	public void onGuardHit(boolean parried) {
		playClip(parried ? GUARD_PARRY : GUARD_HIT);
		qa(parried ? "parry" : "block");
		if (parried && combatGoal != null)
			combatGoal.onParried();
	}

	@Override
	public void onGuardStopped() {
		entityData.set(GUARDING, false);
	}

	@Override
	public void die(DamageSource source) {
		// Attacks and any guard are torn down before vanilla death handling.
		cancelAttacks();
		WeaponGuardService.stopGuard(this);
		super.die(source);
	}

	/**
	 * With a melee combo, starts the next combo step against a living target and resolves its damage
	 * later in {@link #tickSwing}; returns {@code false} while a swing or move is already running.
	 * Without a combo, a plain vanilla hit.
	 */
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		HollowForm form = meleeForm();
		// The combo path needs a living target; anything else takes the vanilla hit.
		if (form != null && !form.combo.isEmpty() && target instanceof LivingEntity living) {
			if (swingStep >= 0 || action != null)
				return false;
			// With three steps and nextStep at 7, step 7 % 3 = 1 runs and nextStep becomes 8.
			int step = nextStep++ % form.combo.size();
			HollowForm.Step spec = form.combo.get(step);
			swingStep = step;
			swingStart = level.getGameTime();
			// Swings are clamped to at least 4 ticks.
			swingTicks = Math.max(4, spec.ticks());
			swingHit = spec.hitTick();
			swingLanded = false;
			swingSounded = false;
			swingTarget = living;
			if (spec.clip() != null)
				triggerAnim(definition.registryName(), spec.clip());
			HollowVfx.meleeStep(this, form, spec.clip(), swingStart, swingTicks, vfxSize(form));
			qa("step:" + spec.clip());
			// Returns true before any damage; tickSwing deals it once the swing reaches swingHit.
			return true;
		}

		return super.doHurtTarget(level, target);
	}

	// Scales melee effects by this Hollow's render scale relative to the form's own.
	private float vfxSize(HollowForm form) {
		// A Hollow drawn at 2.0 using a form drawn at 1.0 gets effects at size 2.0; a non-positive
		// form scale falls back to 1.
		return form.renderScale > 0.0F ? definition.renderScale() / form.renderScale : 1.0F;
	}

	private void tickSwing(ServerLevel level) {
		HollowForm form = meleeForm();
		if (swingStep < 0 || form == null)
			return;

		long age = level.getGameTime() - swingStart;
		HollowForm.Step step = form.combo.get(swingStep);
		// Until two ticks before impact, the Hollow turns toward the target and lunges in.
		if (swingTarget != null && age < swingHit - 2) {
			faceToward(swingTarget, turnRate());
			double dx = swingTarget.getX() - getX();
			double dz = swingTarget.getZ() - getZ();
			double d = Math.sqrt(dx * dx + dz * dz);
			// Horizontal gap between the two bounding boxes, found by subtracting half of each
			// width from the centre distance.
			double gap = d - getBbWidth() * 0.5 - swingTarget.getBbWidth() * 0.5;
			if (gap > 0.8 && d > 0.001) {
				// Lunge speed is 12% of the gap, capped at 0.28: a gap of 1.5 gives 0.18, and a
				// gap of 5 gives 0.28. hurtMarked pushes the velocity to clients.
				double stepIn = Math.min(0.28, gap * 0.12);
				setDeltaMovement(dx / d * stepIn, getDeltaMovement().y, dz / d * stepIn);
				hurtMarked = true;
			}
		}
		// The swing sound plays two ticks before impact, or at once when swingHit is below 2.
		if (!swingSounded && age >= Math.max(0, swingHit - 2)) {
			swingSounded = true;
			HollowMeleeSounds.swing(level, this, form, swingStep, step);
		}
		if (!swingLanded && age >= swingHit) {
			swingLanded = true;
			HollowMeleeSounds.contact(level, this, form, step);
			LivingEntity target = swingTarget;
			// Two width-1 bodies give a reach of 0.5 + 1.6 + 0.5 = 2.6; the check allows an extra
			// 1.0, so centre distances up to 3.6 still hit.
			double reach = getBbWidth() * 0.5 + 1.6 + (target == null ? 0.0 : target.getBbWidth() * 0.5);
			// super.doHurtTarget skips the combo branch to deal plain damage. swingStep is
			// re-checked afterwards since cancelAttacks may have reset it, and the effects below
			// index the combo with it.
			if (target != null && target.isAlive() && distanceTo(target) <= reach + 1.0
					&& hasLineOfSight(target) && super.doHurtTarget(level, target) && swingStep >= 0) {
				HollowMeleeSounds.hit(level, this, form, step, target);
				qa("hit:m1");
				HollowVfx.meleeHit(this, form, form.combo.get(swingStep).clip(), target, swingTicks, vfxSize(form));
			}
		}
		// After swingTicks the swing ends, whether or not it landed.
		if (swingStep >= 0 && age >= swingTicks) {
			swingStep = -1;
			swingTarget = null;
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Swing and action timing run only on the server.
		if (level() instanceof ServerLevel server) {
			tickSwing(server);
			tickAction(server);
		}
		if (definition.flyingSpeed() > 0.0 && isAlive()) {
			setNoGravity(true);
			// Resetting fallDistance each tick keeps flyers from taking fall damage.
			fallDistance = 0.0;
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		AnimationController<AbstractStaticHollowEntity> controller =
				new AnimationController<>(definition.registryName(), 2, this::predicate) {
					@Override
					public boolean triggerAnimation(String animName) {
						// Only a clip that actually started is recorded as held, with its start
						// time.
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
		// Builds the clip-to-length table from combo steps, kit moves, opener, basic move, the
		// grab-toss and guard reactions; a later put for the same clip name overwrites the earlier
		// length.
		HollowForm form = meleeForm();
		if (form != null)
			for (HollowForm.Step step : form.combo)
				if (step.clip() != null)
					clipTicks.put(step.clip(), Math.max(4, step.ticks()));
		for (var move : kit.moves())
			clipTicks.put(move.clip(), move.ticks());
		if (kit.opener() != null)
			clipTicks.put(kit.opener().clip(), kit.opener().ticks());
		if (kit.basic() != null)
			clipTicks.put(kit.basic().clip(), kit.basic().ticks());
		// The mindless Demi's grab-toss clip.
		if (definition == StaticHollowDefinition.DEMI_MINDLESS)
			clipTicks.put("beast_mindless_crushing_grab_toss_anim", 18);
		if (kit.guard() != null) {
			clipTicks.put(GUARD_HIT, 8);
			clipTicks.put(GUARD_PARRY, 11);
		}

		// Each known clip becomes a play-once triggerable animation.
		for (String clip : clipTicks.keySet())
			controller.triggerableAnim(clip, RawAnimation.begin().thenPlay(clip));
		controllers.add(controller);
	}

	/**
	 * Keeps a held triggered clip playing until it has played out, then falls back to the guard,
	 * walk or idle loop.
	 */
	private PlayState predicate(AnimationTest<AbstractStaticHollowEntity> event) {
		// A held clip keeps control; once released, the loop is chosen with guard ahead of walk
		// ahead of idle.
		if (heldClip != null && holdsClip(event.controller()))
			return PlayState.CONTINUE;
		heldClip = null;
		event.setAnimation(entityData.get(GUARDING) ? GUARD_ANIM : isMovingForAnimation() ? WALK_ANIM : IDLE_ANIM);
		return PlayState.CONTINUE;
	}

	/** True while the held triggered clip should keep playing; false once it has played out. */
	private boolean holdsClip(AnimationController<?> controller) {
		// If the controller is no longer running this trigger, the hold ends.
		if (!controller.isTriggeredAnimation(heldClip))
			return false;

		// Release once the controller has stopped animating bones for the clip.
		if (controller.getCurrentAnimationPoint() != null && !controller.isAnimatingBones())
			return false;

		// Safety net: release once the clip is older than its known length (20 ticks if unknown).
		return level().getGameTime() - heldSince < clipTicks.getOrDefault(heldClip, 20);
	}

	private boolean isMovingForAnimation() {
		// Stores the result so the next call receives it.
		return walkingAnim = MobWalkAnimation.walking(this, walkingAnim, 0.06F);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animatableCache;
	}

	public static AttributeSupplier.Builder createAttributes(StaticHollowDefinition definition) {
		AttributeSupplier.Builder builder = Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, definition.maxHealth())
				.add(Attributes.ATTACK_DAMAGE, definition.attackDamage())
				.add(Attributes.MOVEMENT_SPEED, definition.movementSpeed())
				.add(Attributes.ARMOR, definition.armor())
				.add(Attributes.FOLLOW_RANGE, definition.followRange())
				.add(Attributes.KNOCKBACK_RESISTANCE, definition.knockbackResistance())
				.add(Attributes.STEP_HEIGHT, definition.stepHeight());
		// Only flying definitions get a flying-speed attribute.
		if (definition.flyingSpeed() > 0.0)
			builder.add(Attributes.FLYING_SPEED, definition.flyingSpeed());
		return builder;
	}
}
