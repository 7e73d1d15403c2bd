package net.mcreator.bleachcraft.story.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The inner hollow boss body. Its {@link HollowForm}, livery tint and reiatsu
 * aura are synced entity data; a {@link BossRunner} drives the fight. Lethal
 * damage is absorbed by the runner instead of killing the body, and the entity
 * is never saved and never despawns. Animation is driven by server-decided
 * clip state synced via entity data.
 */
public class InnerHollowBeastEntity extends PathfinderMob implements GeoEntity, BossBody, TacticalCombatant {
	/** The {@link HollowForm} ordinal — synced so clients size and animate the right form. */
	private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.INT);
	/** The server-decided animation clip. */
	private static final EntityDataAccessor<String> CLIP = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.STRING);
	/** Bumped on every clip play: a new number restarts the controller even when the clip name matches. */
	private static final EntityDataAccessor<Integer> CLIP_SEQUENCE = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.INT);
	/** The game time up to which {@link #CLIP} is held before the renderer falls back to locomotion. */
	private static final EntityDataAccessor<Long> CLIP_END = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.LONG);
	/** The game time up to which the body is hidden. */
	private static final EntityDataAccessor<Long> HIDDEN_UNTIL = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.LONG);
	/** The livery tint (RGB). */
	private static final EntityDataAccessor<Integer> TINT = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.INT);
	/** The reiatsu aura colour (RGB). */
	private static final EntityDataAccessor<Integer> REIATSU = SynchedEntityData.defineId(InnerHollowBeastEntity.class, EntityDataSerializers.INT);

	/** Uniform size on top of each form's presentation. */
	public static final float BOSS_SCALE = 1.25F;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private @Nullable BossRunner runner;
	/**
	 * Client-only copy of the last clip sequence acted on; -1 never matches a synced sequence, so
	 * the first clip seen after tracking starts always restarts the controller.
	 */
	private int clientSequence = -1;

	public InnerHollowBeastEntity(EntityType<? extends InnerHollowBeastEntity> type, Level level) {
		super(type, level);
		// Opts out of despawn checks; shouldBeSaved still keeps the body out of saved chunks, so
		// it is gone after a reload.
		this.setPersistenceRequired();
	}

	/** Base attributes of the boss body. */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 200).add(Attributes.ATTACK_DAMAGE, 4).add(Attributes.MOVEMENT_SPEED, 0.32)
				.add(Attributes.FOLLOW_RANGE, 64).add(Attributes.KNOCKBACK_RESISTANCE, 0.6).add(Attributes.STEP_HEIGHT, 1.5).add(Attributes.ARMOR, 0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(FORM, HollowForm.ADJUCHAS_DEFAULT.ordinal());
		data.define(CLIP, "");
		data.define(CLIP_SEQUENCE, 0);
		data.define(CLIP_END, 0L);
		data.define(HIDDEN_UNTIL, 0L);
		data.define(TINT, 0x4D4757); // default livery tint
		data.define(REIATSU, 0xC41A2E); // default aura colour
	}

	/**
	 * Sets the Hollow form (which also resizes the body) and the livery tint,
	 * then starts the {@link BossRunner} for {@code stage}.
	 */
	public void setup(HollowForm form, int tint, BossData.Stage stage, BossRunner.Listener listener) {
		// FORM must be set before refreshDimensions, since getDefaultDimensions reads it back
		// through form().
		this.entityData.set(FORM, form.ordinal());
		this.entityData.set(TINT, tint);
		this.refreshDimensions();
		// A body with no runner behaves as a plain mob: no death absorption, no armour, no driven
		// moves.
		this.runner = new BossRunner(this, stage, listener);
	}

	/** The synced form, falling back to the default adjuchas form. */
	public HollowForm form() {
		// Any ordinal for which byOrdinal yields no form falls back to the default form.
		HollowForm form = HollowForm.byOrdinal(this.entityData.get(FORM));
		return form == null ? HollowForm.ADJUCHAS_DEFAULT : form;
	}

	/** Sets the reiatsu aura colour; bits above RGB are dropped. */
	public void reiatsu(int rgb) {
		// For example, 0xFF123456 is stored as 0x123456.
		this.entityData.set(REIATSU, rgb & 0x00FFFFFF);
	}

	public int reiatsuRgb() {
		return this.entityData.get(REIATSU);
	}

	public int tint() {
		return this.entityData.get(TINT);
	}

	public @Nullable BossRunner runner() {
		return this.runner;
	}

	/** Whether the body is hidden at {@code gameTime}. */
	public boolean hidden(long gameTime) {
		// The end tick is exclusive. The default of 0 means the body is never hidden at
		// non-negative game times.
		return gameTime < this.entityData.get(HIDDEN_UNTIL);
	}

	public float renderScale() {
		return this.form().renderScale * BOSS_SCALE;
	}

	/**
	 * Body size: {@link #BOSS_SCALE}, a bit larger for non-vasto forms, and a
	 * lower height for the panther form.
	 */
	public EntityDimensions getDefaultDimensions(Pose pose) {
		HollowForm form = this.form();
		// The form is matched by its enum name, so renaming a VASTO constant changes its size.
		// Non-vasto s = 1.25 * 1.15 = 1.4375, giving 1.29 wide and 3.16 tall (2.01 for the
		// panther). Vasto s = 1.25, giving 1.125 by 2.75.
		float s = BOSS_SCALE * (form.name().startsWith("VASTO") ? 1.0F : 1.15F);
		float width = 0.9F * s;
		float height = (form == HollowForm.ADJUCHAS_PANTHER ? 1.4F : 2.2F) * s;
		return EntityDimensions.scalable(width, height);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Clients learn the form only through sync, so they resize here.
		if (FORM.equals(key)) // a form change resizes every tracking client
			this.refreshDimensions();
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		if (this.runner != null && this.isAlive())
			this.runner.tick(level, level.getGameTime());
	}

	/**
	 * While a runner is active, death is absorbed: the body stays at 1 HP and
	 * the runner handles the lethal blow. Only /kill and the void kill it.
	 */
	@Override
	public void die(DamageSource source) {
		BossRunner r = this.runner;
		// Only on the server; /kill and the void fall through to a real death so the body can
		// still be removed.
		if (r != null && this.level() instanceof ServerLevel level && !source.is(DamageTypes.GENERIC_KILL)
				&& !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
			// Health goes back to 1 before the runner is told, so the body is alive while the
			// runner reacts.
			this.setHealth(1.0F);
			r.absorbLethal(level, level.getGameTime());
			return;
		}
		super.die(source);
	}

	/**
	 * While a runner is active and the damage does not bypass invulnerability:
	 * a defeated boss takes no damage, and a lethal blow is reduced to leave
	 * 1 HP and handed to the runner.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		BossRunner r = this.runner;
		// Damage that bypasses invulnerability skips these checks; die() then decides whether a
		// lethal result is absorbed.
		if (r != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			if (r.defeated())
				return false;
			// The 0.5 margin treats near-lethal hits as lethal. At 10 HP, any amount of 9.5 or
			// more is cut to 9, leaving 1 HP. At 1 HP or less the hit deals 0.
			if (amount >= this.getHealth() - 0.5F) { // lethal blow
				// Keep the body standing at 1 HP, as die() does.
				boolean hurt = super.hurtServer(level, source, Math.max(0.0F, this.getHealth() - 1.0F));
				// The runner is told even when the reduced hit did not land.
				r.absorbLethal(level, level.getGameTime());
				return hurt;
			}
		}
		return super.hurtServer(level, source, amount);
	}

	/** Passes a defended attack (parried or not) on to the runner. */
	@Override
	public void onAttackDefended(boolean parried) {
		if (this.runner != null)
			this.runner.onAttackDefended(parried, this.level().getGameTime());
	}

	/** Cancels the runner's current move. */
	@Override
	public void yieldToBreakout() {
		if (this.runner != null)
			this.runner.breakMove();
	}

	/** Knockback is ignored while the runner is armoured. */
	@Override
	public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean effect) {
		if (this.runner == null || !this.runner.armoured())
			super.knockback(strength, x, z, source, damage, effect);
	}

	/** Never persisted with the world. */
	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	/** Never despawns. */
	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
	}

	//  DRIVING (the BossBody motor reaches the right internals from here) //

	@Override
	public Mob mob() {
		return this;
	}

	@Override
	public void playClip(String clip, int ticks) {
		this.entityData.set(CLIP, clip == null ? "" : clip);
		// Holds for at least one tick. At game time 1000 with 20 ticks, the clip shows while now <
		// 1020.
		this.entityData.set(CLIP_END, this.level().getGameTime() + Math.max(1, ticks));
		// The bump lets a replay of the same clip name restart on clients.
		this.entityData.set(CLIP_SEQUENCE, this.entityData.get(CLIP_SEQUENCE) + 1);
	}

	@Override
	public void stopClip() {
		// Ending at "now" drops the clip immediately, because animate requires now < CLIP_END.
		this.entityData.set(CLIP_END, this.level().getGameTime());
	}

	@Override
	public void hide(int ticks) {
		// Zero or negative ticks leave the body visible.
		this.entityData.set(HIDDEN_UNTIL, this.level().getGameTime() + ticks);
	}

	@Override
	public void staggerClip(int ticks) {
		String parried = "guard_parry";
		this.playClip(parried, ticks);
	}

	@Override
	public void approach(LivingEntity target, boolean run) {
		this.getLookControl().setLookAt(target);
		// Repath when the path is done, otherwise every 5 ticks
		if (this.getNavigation().isDone() || this.level().getGameTime() % 5L == 0L)
			this.getNavigation().moveTo(target, run ? 1.5 : 1.15);
	}

	@Override
	public void circle(LivingEntity target, int side, double distance) {
		// The path is stopped so navigation does not override the strafe set below.
		this.getNavigation().stop();
		this.getLookControl().setLookAt(target);
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		double d = Math.sqrt(dx * dx + dz * dz);
		// Face the target explicitly while strafing
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		this.setYRot(yaw);
		this.yBodyRot = yaw;
		// Keep within the band: back off when too close, close in when too far
		float back = d < distance - 1.0 ? -0.5F : d > distance + 2.5 ? 0.5F : 0.0F;
		// The sign of side picks the strafe direction.
		this.getMoveControl().strafe(back, 0.45F * side);
	}

	@Override
	public void stand() {
		this.getNavigation().stop();
		this.getMoveControl().setWait();
		// Vertical velocity is kept so gravity and falls continue.
		this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// 3 is the transition length in ticks between animations.
		controllers.add(new AnimationController<>("inner_hollow", 3, this::animate));
	}

	private PlayState animate(AnimationTest<InnerHollowBeastEntity> test) {
		HollowForm form = this.form();
		long now = this.level().getGameTime();
		String clip = this.entityData.get(CLIP);
		int sequence = this.entityData.get(CLIP_SEQUENCE);
		// An empty clip or an expired end time falls back to locomotion loops; both are read from
		// synced data.
		if (!clip.isEmpty() && now < this.entityData.get(CLIP_END)) {
			// A new clip play restarts the controller
			if (sequence != this.clientSequence) {
				this.clientSequence = sequence;
				test.controller().reset();
			}
			test.setAnimation(RawAnimation.begin().thenPlayAndHold(name(form, clip)));
			return PlayState.CONTINUE;
		}
		boolean moving = test.isMoving();
		// Runs only when the form has a run clip and horizontal speed squared exceeds 0.04, that
		// is, more than 0.2 blocks per tick.
		String loop = moving ? form.runClip != null && this.getDeltaMovement().horizontalDistanceSqr() > 0.04 ? form.runClip : form.walkClip : form.idleClip;
		test.setAnimation(RawAnimation.begin().thenLoop(name(form, loop)));
		return PlayState.CONTINUE;
	}

	/** Prefixes the clip with the form's clip prefix unless it is already a full animation name. */
	static String name(HollowForm form, String clip) {
		// "animation."-prefixed names and forms with an empty prefix pass through unchanged;
		// otherwise, prefix "p." plus "idle" gives "p.idle".
		return clip.startsWith("animation.") || form.clipPrefix.isEmpty() ? clip : form.clipPrefix + clip;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
