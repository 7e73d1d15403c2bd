package net.mcreator.bleachcraft.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.guard.ScriptedGuardUser;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcAction;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcCombatGoal;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcKit;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove;
import net.mcreator.bleachcraft.hollowform.HollowForm;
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

public abstract class AbstractStaticHollowEntity extends Monster implements GeoEntity, ScriptedGuardUser, TacticalCombatant{
	private static final Map<StaticHollowDefinition, RawAnimation[]> LOOPS = new EnumMap<>(StaticHollowDefinition.class);
	private static final String GUARD_HIT = "guard_block_hit";
	private static final String GUARD_PARRY = "guard_parry";
	private static final EntityDataAccessor<Boolean> GUARDING = SynchedEntityData.defineId(AbstractStaticHollowEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Client-side hook told of every one-shot clip this NPC starts. Left null
	 * when nothing registers one.
	 */
	public static volatile java.util.function.BiConsumer<AbstractStaticHollowEntity, String> clientClipHook;
	/** QA hook fed this NPC's interaction events. Left null unless set. */
	public static volatile java.util.function.BiConsumer<AbstractStaticHollowEntity, String> qaEvents;
	private final Map<String, Integer> clipTicks = new LinkedHashMap<>();
	private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
	private final StaticHollowDefinition definition;
	private final HollowNpcKit kit;
	private @Nullable HollowNpcCombatGoal combatGoal;
	/** The kit act this Hollow is running, or null outside one. */
	private @Nullable HollowNpcAction action;
	/** Step index whose telegraph is playing, or -1 when no swing is in flight. */
	private int swingStep = -1;
	private int nextStep;
	private long swingStart;
	private int swingTicks;
	private int swingHit;
	private boolean swingLanded;
	private boolean swingSounded;
	/** Target of the swing in flight; checked again when the hit lands. */
	private @Nullable LivingEntity swingTarget;
	private boolean walkingAnim;
	private @Nullable String heldClip;
	private long heldSince;

	protected AbstractStaticHollowEntity(EntityType<? extends AbstractStaticHollowEntity> type, Level level, StaticHollowDefinition definition){
		super(type, level);
		this.definition = definition;
		this.kit = HollowNpcKit.of(definition);
		this.xpReward = definition.experience();
		this.setCanPickUpLoot(false);
		// Flying definitions start with gravity off.
		if(definition.flyingSpeed() > 0)
			this.setNoGravity(true);
	}

	public StaticHollowDefinition getDefinition(){
		return this.definition;
	}

	public HollowNpcKit kit(){
		return kit;
	}

	public float getRenderScale(){
		return this.definition.renderScale();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder){
		super.defineSynchedData(builder);
		builder.define(GUARDING, false);
	}

	@Override
	public boolean canAttack(LivingEntity target){
		return !(target instanceof BawaBawaEntity) && super.canAttack(target);
	}

	@Override
	public void setTarget(@Nullable LivingEntity target){
		// A BawaBawaEntity is never kept as a target; any goal that assigns one leaves no target
		// instead.
		super.setTarget(target instanceof BawaBawaEntity ? null : target);
	}

	@Override
	protected void registerGoals(){
		this.combatGoal = new HollowNpcCombatGoal(this);
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(2, this.combatGoal);
		this.goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8D));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	// <editor-fold desc="Melee swing">

	/**
	 * The melee form this body swings through, or null when its definition
	 * carries none and falls back to the flat {@code doHurtTarget} exchange.
	 */
	public @Nullable HollowForm meleeForm(){
		return switch(definition){
			case DEMI_MINDLESS -> HollowForm.BEAST_MINDLESS;
			case SCORPION -> HollowForm.BEAST_SCORPION;
			case MOSQUITO -> HollowForm.BEAST_MOSQUITO;
			case CYCLOPS -> HollowForm.BEAST_CYCLOPS;
			case ADJUCHA_TENTACLES -> HollowForm.ADJUCHAS_TENTACLES;
			case ADJUCHA_HORNED -> HollowForm.ADJUCHAS_HORNED;
			case ADJUCHA_MASKED -> HollowForm.ADJUCHAS_DEFAULT;
			case ADJUCHA_PANTHER -> HollowForm.ADJUCHAS_PANTHER;
			case VASTO_WATER -> HollowForm.VASTO_WATER;
			case VASTO_WHITE -> HollowForm.VASTO_WHITE;
			default -> null;
		};
	}

	/** True while a melee swing or a kit act is in flight. */
	public boolean isActing(){
		return this.swingStep >= 0 || this.action != null;
	}

	/** The kit act in flight, or null. */
	public @Nullable HollowNpcAction currentAction(){
		return this.action;
	}

	/** Start one of this Hollow's kit acts against {@code target}; server only. */
	public void startMove(HollowNpcMove move, LivingEntity target){
		// Client-side calls are ignored, so acts exist only on the server.
		if(!(this.level() instanceof net.minecraft.server.level.ServerLevel))
			return;
		this.action = new HollowNpcAction(this, move, target, this.level().getGameTime());
		qa("move:" + move.id());
	}

	/**
	 * Begin one attack at {@code target} and return how many ticks it holds the
	 * NPC committed: a melee step when the form has a combo or the kit has no
	 * basic move, otherwise the kit's basic act.
	 */
	public int startStep(LivingEntity target){
		HollowForm form = this.meleeForm();
		// && binds tighter than ||: the melee path is taken when the form has a non-empty combo,
		// or when the kit has no basic move at all.
		if(form != null && !form.combo.isEmpty() || this.kit.basic() == null){
			if(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)
				this.doHurtTarget(serverLevel, target);
			// If no swing was started here (flat exchange, or one already in flight), swingTicks
			// keeps its last value, which is 0 before any swing. The floor of 4 keeps the
			// commitment non-zero.
			return Math.max(4, this.swingTicks);
		}
		this.startMove(this.kit.basic(), target);
		return this.kit.basic().ticks();
	}

	/**
	 * Distance to keep from the target's centre: a fixed 1.6 for melee forms,
	 * otherwise three quarters of the kit's basic move radius.
	 */
	public double meleeReach(){
		// The 1.6 matches the base reach tickSwing uses when resolving a hit.
		if(this.meleeForm() != null || this.kit.basic() == null)
			return 1.6;
		// Example: a basic move radius of 4.0 keeps the body 3.0 from the target.
		return this.kit.basic().radius() * 0.75D;
	}

	/** Turn rate for this body, in degrees per tick. */
	public float turnRate(){
		if(this.definition == StaticHollowDefinition.BOSS_DEMON)
			return 8F;
		if(this.definition == StaticHollowDefinition.ADJUCHA_HORNED || this.definition == StaticHollowDefinition.ADJUCHA_TENTACLES)
			return 14F;
		return 18F;
	}

	/** Turn toward {@code target}, no faster than {@code maxDegrees} per tick. */
	public void faceToward(LivingEntity target, float maxDegrees){
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		// Within about 0.001 blocks horizontally the direction is undefined, so the yaw is left
		// alone.
		if(dx * dx + dz * dz < 1.0E-6)
			return;
		// 57.2957… converts radians to degrees. The -90 turns the atan2 angle, where +X is 0, into
		// Minecraft yaw, where 0 faces +Z.
		float desired = (float)(Mth.atan2(dz, dx) * 57.2957763671875D) - 90F;
		float yaw = Mth.approachDegrees(this.getYRot(), desired, maxDegrees);
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
	}

	protected @Nullable HollowNpcCombatGoal combatGoal(){
		return this.combatGoal;
	}

	/** Fire one of this Hollow's own arts; none by default. */
	public boolean startArt(HollowNpcMove move, net.minecraft.world.entity.LivingEntity target){
		return false;
	}

	/** Cancel an art started through {@link #startArt}; nothing by default. */
	public void cancelArt(HollowNpcMove move){
	}

	/** Close in on {@code target} with a sonido, if this Hollow has one; none by default. */
	public boolean sonido(net.minecraft.world.entity.LivingEntity target, double distance){
		return false;
	}

	/** Report an interaction event to the QA hook, if one is set. */
	public void qa(String event){
		// Reading the volatile field once means a concurrent reset to null cannot fall between the
		// check and the call.
		var sink = qaEvents; // read the volatile hook once
		if(sink != null)
			sink.accept(this, event);
	}

	/** Trigger a one-shot clip on this Hollow's controller; null or empty is ignored. */
	public void playClip(@Nullable String clip){
		if(clip != null && !clip.isEmpty())
			this.triggerAnim(this.definition.registryName(), clip);
	}

	/**
	 * Advance a running kit act, pin its body while it roots, and clear it once
	 * it ends or this Hollow dies.
	 */
	private void tickAction(net.minecraft.server.level.ServerLevel level){
		HollowNpcAction current = this.action;
		if(current == null)
			return;
		long now = level.getGameTime();
		if(!this.isAlive() || !current.tick(level, now)){
			// current.tick may have replaced or cleared the action itself. Only clear it if it is
			// still the one ticked here.
			if(this.action == current)
				this.action = null;
			return;
		}
		if(current.roots(now - current.start())){
			this.getNavigation().stop();
			// stop the horizontal slide as well as the navigation
			this.setDeltaMovement(0D, this.isNoGravity() ? 0D : this.getDeltaMovement().y, 0D);
		}
	}

	/** Whether hard crowd control, hitstun or stagger has taken this Hollow's body. */
	private boolean stunned(){
		return net.mcreator.bleachcraft.combat.control.CombatControlService.isHardCc(this)
				|| net.mcreator.bleachcraft.combat.control.CombatControlService.isControlled(this,
						net.mcreator.bleachcraft.combat.control.CombatControlType.HITSTUN)
				|| net.mcreator.bleachcraft.combat.control.CombatControlService.isControlled(this,
						net.mcreator.bleachcraft.combat.control.CombatControlType.STAGGER);
	}

	/** Drop any swing or act in flight. */
	public void breakOff(){
		this.cancelAttacks();
	}

	/** Whether the act in flight is an armoured move. */
	public boolean armoredActing(){
		return this.action != null && this.action.move.armored();
	}

	// <editor-fold desc="Being fought back">

	/** Tell the combat goal, when there is one, which living attacker struck this Hollow. */
	@Override
	public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount){
		boolean hurt = super.hurtServer(level, source, amount);
		// Only a hurt that took effect, on a Hollow still alive, from a living attacker other than
		// itself, reaches the combat goal.
		if(hurt && this.isAlive() && this.combatGoal != null
				&& source.getEntity() instanceof LivingEntity attacker && attacker != this)
			this.combatGoal.onStruck(attacker);
		return hurt;
	}

	/** Cancel the act and the swing in flight, stopping their clips. */
	private void cancelAttacks(){
		CombatArmorService.clearIfSource(this, "hollow_npc_breakout");
		if(this.action != null){
			this.action.cancel();
			// Stop the clip while action.move is still reachable, before the field is cleared.
			this.stopTriggeredAnim(this.definition.registryName(), this.action.move.clip());
			this.action = null;
		}
		if(this.swingStep >= 0){
			HollowForm form = this.meleeForm();
			if(form != null)
				this.stopTriggeredAnim(this.definition.registryName(), form.combo.get(this.swingStep).clip());
			this.swingStep = -1;
			this.swingTarget = null;
		}
	}

	/**
	 * This Hollow's strike was blocked or parried by its target. A block changes
	 * nothing; a parry cancels the attack and tells the combat goal.
	 */
	@Override
	public void onAttackDefended(boolean parried){
		this.qa(parried ? "parried_by_target" : "blocked_by_target");
		// A plain block leaves the swing or act running.
		if(!parried)
			return;
		this.cancelAttacks();
		// The guard clips are registered only when the kit has a guard, so the clip is only
		// triggered then.
		if(this.kit.guard() != null)
			this.playClip(GUARD_HIT);
		if(this.combatGoal != null)
			this.combatGoal.onDefended();
	}

	@Override
	public void yieldToBreakout(){
		this.cancelAttacks();
	}

	// </editor-fold>

	@Override
	public boolean guardsAllowed(){
		// A Hollow never raises its guard mid-swing or mid-act.
		return this.kit.guard() != null && this.isAlive() && !this.isActing();
	}

	@Override
	public void onGuardStarted(){
		this.entityData.set(GUARDING, true);
		this.qa("guard");
		this.getNavigation().stop();
	}

	@Override
	public void onGuardHit(boolean parried){
		this.playClip(parried ? GUARD_PARRY : GUARD_HIT);
		this.qa(parried ? "parry" : "block");
		if(parried && this.combatGoal != null)
			this.combatGoal.onParried();
	}

	@Override
	public void onGuardStopped(){
		this.entityData.set(GUARDING, false);
	}

	@Override
	public void die(DamageSource source){
		// drop any swing or act in flight and the guard before dying
		this.cancelAttacks();
		WeaponGuardService.stopGuard(this);
		super.die(source);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target){
		HollowForm form = this.meleeForm();
		// bodies without a combo, and non-living targets, take the flat exchange
		if(form == null || form.combo.isEmpty() || !(target instanceof LivingEntity living))
			return super.doHurtTarget(level, target);
		// Only one swing or kit act runs at a time. A call made mid-attack returns false and
		// starts nothing.
		if(this.swingStep >= 0 || this.action != null)
			return false;
		// The combo is walked in order across successive swings and wraps. With 3 steps, calls use
		// 0, 1, 2, 0, and so on. nextStep only advances once the in-flight check above has passed.
		int step = this.nextStep++ % form.combo.size();
		HollowForm.Step spec = form.combo.get(step);
		this.swingStep = step;
		this.swingStart = level.getGameTime();
		int[] timing = this.npcStepTiming(spec.clip());
		// A per-body override replaces both length and hit tick. Example: SCORPION melee_1 runs 22
		// ticks and hits at 11.
		this.swingTicks = timing != null ? timing[0] : Math.max(4, spec.ticks());
		this.swingHit = timing != null ? timing[1] : spec.hitTick();
		this.swingLanded = false;
		this.swingSounded = false;
		this.swingTarget = living;
		if(spec.clip() != null)
			this.triggerAnim(this.definition.registryName(), spec.clip());
		net.mcreator.bleachcraft.hollowform.HollowVfx.meleeStep(this, form, spec.clip(), this.swingStart, this.swingTicks, this.vfxSize(form));
		this.qa("step:" + spec.clip());
		return true;
	}

	/**
	 * Per-body overrides of a step's length and hit tick, as {length, hit};
	 * {@code null} keeps the timing the form already carries.
	 */
	private int @Nullable [] npcStepTiming(@Nullable String clip){
		if(clip == null)
			return null;
		if(this.definition == StaticHollowDefinition.SCORPION)
			return switch(clip){
				case "melee_1", "melee_1_mirrored" -> new int[]{22, 11}; // impact 0.50
				case "melee_2" -> new int[]{30, 15};                     // impact 0.50
				default -> null;
			};
		if(this.definition == StaticHollowDefinition.ADJUCHA_TENTACLES
				&& (clip.equals("right_sweep") || clip.equals("left_sweep")))
			return new int[]{56, 24}; // impact 0.43
		return null;
	}

	/** This body's render scale relative to the form's, used to size the melee VFX. */
	private float vfxSize(HollowForm form){
		// Example: body scale 2.0 against form scale 1.0 gives 2.0. A form scale of 0 or less
		// falls back to 1 rather than dividing.
		return form.renderScale > 0F ? this.definition.renderScale() / form.renderScale : 1F;
	}

	/** Commit the in-flight swing's hit exactly once, at its hit tick. */
	private void tickSwing(ServerLevel level){
		HollowForm form = this.meleeForm();
		if(this.swingStep < 0 || form == null)
			return;
		long age = level.getGameTime() - this.swingStart;
		HollowForm.Step step = form.combo.get(this.swingStep);
		// keep facing the target until the wind-up is nearly spent
		if(this.swingTarget != null && age < this.swingHit - 2)
			this.faceToward(this.swingTarget, this.turnRate());
		// step in toward the target during the wind-up, capped per tick
		if(this.swingTarget != null && age < this.swingHit - 2){
			LivingEntity t = this.swingTarget;
			double dx = t.getX() - this.getX();
			double dz = t.getZ() - this.getZ();
			double d = Math.sqrt(dx * dx + dz * dz);
			// gap between the two bodies' edges, not their centres
			double gap = d - this.getBbWidth() * 0.5D - t.getBbWidth() * 0.5D;
			if(gap > 0.8 && d > 1.0E-3){
				// The step-in is 12% of the edge gap, capped at 0.28 per tick. A gap of 1.5 gives
				// 0.18; a gap of 3 or more gives 0.28. Gaps of 0.8 or less get no push.
				double stepIn = Math.min(0.28D, gap * 0.12D);
				this.setDeltaMovement(dx / d * stepIn, this.getDeltaMovement().y, dz / d * stepIn);
				// Marks the velocity change so it is sent to clients.
				this.hurtMarked = true;
			}
		}
		// The swing sound leads the hit by two ticks. The floor of 0 makes hit ticks of 0 or 1
		// sound on the first tick.
		if(!this.swingSounded && age >= Math.max(0, this.swingHit - 2)){
			this.swingSounded = true;
			net.mcreator.bleachcraft.hollowform.HollowMeleeSounds.swing(level, this, form, this.swingStep, step);
		}
		if(!this.swingLanded && age >= this.swingHit){
			this.swingLanded = true;
			net.mcreator.bleachcraft.hollowform.HollowMeleeSounds.contact(level, this, form, step);
			LivingEntity target = this.swingTarget;
			// resolve against where the target is now: reach grows with its half width
			double reach = this.getBbWidth() * 0.5D + 1.6D
					+ (target == null ? 0D : net.mcreator.bleachcraft.combat.CombatGeometry.combatHalfWidth(target));
			// one block of slack past the reach; the target must still be in sight
			if(target != null && target.isAlive() && this.distanceTo(target) <= reach + 1.0D
					&& net.mcreator.bleachcraft.combat.CombatGeometry.canSee(this, target)
					&& super.doHurtTarget(level, target)){
				// the hurt dispatch may have cancelled the swing
				if(this.swingStep >= 0){
					net.mcreator.bleachcraft.hollowform.HollowMeleeSounds.hit(level, this, form, step, target);
					this.qa("hit:m1");
					net.mcreator.bleachcraft.hollowform.HollowVfx.meleeHit(this, form, form.combo.get(this.swingStep).clip(), target, this.swingTicks, this.vfxSize(form));
				}
			}
		}
		// The swing stays in flight, blocking new swings and acts, until its full length has
		// passed, not just its hit tick.
		if(this.swingStep >= 0 && age >= this.swingTicks){
			this.swingStep = -1;
			this.swingTarget = null;
		}
	}

	/** Server: let ranks that may air-walk do so while fighting. */
	@Override
	protected void customServerAiStep(ServerLevel level){
		super.customServerAiStep(level);
		if(net.mcreator.bleachcraft.story.boss.BossAirWalk.hollowAirWalks(this.airRank()))
			net.mcreator.bleachcraft.story.boss.BossAirWalk.tick(this, this.getTarget());
	}

	/** Map this creature's definition onto the aerial-ability rank ladder. */
	net.mcreator.bleachcraft.story.boss.BossAirWalk.HollowRank airRank(){
		String n = this.definition.name();
		// Matched by definition-name prefix, in this order. Any name with none of these prefixes
		// counts as BEAST.
		if(n.startsWith("ADJUCHA"))
			return net.mcreator.bleachcraft.story.boss.BossAirWalk.HollowRank.ADJUCHAS;
		if(n.startsWith("VASTO"))
			return net.mcreator.bleachcraft.story.boss.BossAirWalk.HollowRank.VASTO;
		if(n.startsWith("BOSS"))
			return net.mcreator.bleachcraft.story.boss.BossAirWalk.HollowRank.BOSS;
		return n.startsWith("DEMI")
				? net.mcreator.bleachcraft.story.boss.BossAirWalk.HollowRank.DEMI
				: net.mcreator.bleachcraft.story.boss.BossAirWalk.HollowRank.BEAST;
	}

	@Override
	public void tick(){
		super.tick();
		if(this.level() instanceof ServerLevel level){
			// a stun cancels an act in flight or a swing that has not landed yet
			if((this.action != null || this.swingStep >= 0 && !this.swingLanded) && this.stunned())
				this.cancelAttacks();
			// The stun check runs before tickSwing, so a stunned swing cannot land on the same
			// tick it is cancelled.
			this.tickSwing(level);
			this.tickAction(level);
		}
		// Reasserted every tick for flying bodies, with fall distance cleared so landing deals no
		// fall damage.
		if(this.definition.flyingSpeed() > 0D && this.isAlive()){
			this.setNoGravity(true);
			this.fallDistance = 0F;
		}
	}

	// </editor-fold>

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers){
		// Blends between clips over 2 ticks.
		AnimationController<AbstractStaticHollowEntity> controller = new AnimationController<>(this.definition.registryName(), 2, this::predicate){
			@Override
			public boolean triggerAnimation(String animName){
				boolean started = super.triggerAnimation(animName);
				if(started){
					// remember what this Hollow is holding and since when, so the
					// predicate keeps playing it instead of the idle/walk loop
					AbstractStaticHollowEntity.this.heldClip = animName;
					AbstractStaticHollowEntity.this.heldSince = AbstractStaticHollowEntity.this.level().getGameTime();
					// pass the same clip id on to the client hook, if one is set
					var hook = clientClipHook;
					if(hook != null && AbstractStaticHollowEntity.this.level().isClientSide())
						hook.accept(AbstractStaticHollowEntity.this, animName);
				}
				return started;
			}

			@Override
			public boolean stopTriggeredAnimation(){
				AbstractStaticHollowEntity.this.heldClip = null;
				return super.stopTriggeredAnimation();
			}
		};
		controller.receiveTriggeredAnimations();
		HollowForm form = this.meleeForm();
		if(form != null){
			for(HollowForm.Step step : form.combo){
				if(step.clip() != null){
					// the length the step will actually hold for -- see npcStepTiming
					int[] timing = this.npcStepTiming(step.clip());
					// Uses the same length tickSwing will hold, so the predicate keeps the clip
					// exactly as long as the swing lasts.
					this.clipTicks.put(step.clip(), timing != null ? timing[0] : Math.max(4, step.ticks()));
				}
			}
		}
		// every one-shot the kit owns holds its own clip
		for(var move : this.kit.moves())
			this.clipTicks.put(move.clip(), move.ticks());
		if(this.kit.opener() != null)
			this.clipTicks.put(this.kit.opener().clip(), this.kit.opener().ticks());
		if(this.kit.basic() != null)
			this.clipTicks.put(this.kit.basic().clip(), this.kit.basic().ticks());
		if(this.definition == StaticHollowDefinition.DEMI_MINDLESS)
			this.clipTicks.put("beast_mindless_crushing_grab_toss_anim", 18);
		if(this.kit.guard() != null){
			this.clipTicks.put(GUARD_HIT, 8);
			this.clipTicks.put(GUARD_PARRY, 11);
		}
		// clipTicks is keyed by clip name, so a clip put twice keeps the later length and is
		// registered only once.
		for(String clip : this.clipTicks.keySet())
			controller.triggerableAnim(clip, RawAnimation.begin().thenPlay(this.definition.clip(clip)));
		controllers.add(controller);
	}

	private PlayState predicate(AnimationTest<AbstractStaticHollowEntity> event){
		// keep playing a triggered clip until it has fully played, even while moving
		if(this.heldClip != null && holdsClip(event.controller()))
			return PlayState.CONTINUE;
		this.heldClip = null;

		// Built once per definition and shared by every instance of it.
		var loops = LOOPS.computeIfAbsent(this.definition, d -> new RawAnimation[]{
				RawAnimation.begin().thenLoop(d.loopClip("idle")),
				RawAnimation.begin().thenLoop(d.loopClip("walk")),
				RawAnimation.begin().thenLoop(d.loopClip("guard_hold"))
		});

		// Guarding takes priority over walking, and walking over idle.
		event.setAnimation(this.entityData.get(GUARDING) ? loops[2] : this.isMovingForAnimation() ? loops[1] : loops[0]);
		return PlayState.CONTINUE;
	}

	// Whether the held clip is still the controller's triggered animation, still
	// animating, and within its registered length (20 ticks when unknown).
	private boolean holdsClip(AnimationController<?> controller){
		if(!controller.isTriggeredAnimation(this.heldClip))
			return false;
		// When the controller reports no animation point, this check is skipped and only the time
		// limit applies.
		if(controller.getCurrentAnimationPoint() != null && !controller.isAnimatingBones())
			return false;
		// Clips with no registered length are held for 20 ticks.
		return this.level().getGameTime() - this.heldSince < this.clipTicks.getOrDefault(this.heldClip, 20);
	}

	private boolean isMovingForAnimation(){
		// The result is stored so the next call passes in this tick's walking state.
		return this.walkingAnim = MobWalkAnimation.walking(this, this.walkingAnim, 0.06F);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache(){
		return this.animatableCache;
	}

	public static AttributeSupplier.Builder createAttributes(StaticHollowDefinition definition){
		AttributeSupplier.Builder builder = Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, definition.maxHealth())
				.add(Attributes.ATTACK_DAMAGE, definition.attackDamage())
				.add(Attributes.MOVEMENT_SPEED, definition.movementSpeed())
				.add(Attributes.ARMOR, definition.armor())
				.add(Attributes.FOLLOW_RANGE, definition.followRange())
				.add(Attributes.KNOCKBACK_RESISTANCE, definition.knockbackResistance())
				.add(Attributes.STEP_HEIGHT, definition.stepHeight());
		if(definition.flyingSpeed() > 0D)
			builder.add(Attributes.FLYING_SPEED, definition.flyingSpeed());
		return builder;
	}
}
