/*
 * Builds and runs the mod's hollow monsters: the factory settles a tier and variant, and
 * CustomEntity keeps them in synced data so clients see the same body. Menos-tier bodies turn off
 * the vanilla melee and targeting goals and run their own server loop in customServerAiStep. Each
 * step ticks the planner, checks crowd control, refreshes the target, then either advances the
 * running stomp, barrage or cero one tick or asks the planner for a new action. Actions publish a
 * clip name and a sequence counter through synced data, which the GeckoLib predicate reads to
 * restart clips. MenosCombatGoal moves the body between actions, and MenosCombatRules holds the
 * clip names, tuning constants and angle math the rest shares.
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

import java.util.EnumSet;
import java.util.Locale;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.gillian.GillianCeroVfx;
import net.mcreator.bleachcraft.entity.gillian.GillianCombatPlanner;
import net.mcreator.bleachcraft.entity.gillian.GillianMoveControl;
import net.mcreator.bleachcraft.entity.gillian.GillianStompVfx;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ProceduralHollowEntity {
	private ProceduralHollowEntity() {
	}

	/**
	 * A null tier falls back to DEMI and a null variant to GILLIAN before normalizing. A MENOS
	 * tier always ends as GILLIAN whatever variant was asked.
	 */
	public static CustomEntity create(Level level, HollowTier tier, HollowVariant variant) {
		HollowTier effectiveTier = tier == null ? HollowTier.DEMI : tier;
		HollowVariant effectiveVariant = normalizeVariantForTier(effectiveTier,
				variant == null ? HollowVariant.GILLIAN : variant);
		EntityType<CustomEntity> type = effectiveVariant == HollowVariant.GILLIAN
				? BleachEntities.HOLLOW_MENOS.get()
				: BleachEntities.HOLLOW_MENOS.get();
		return new CustomEntity(type, level, effectiveTier, effectiveVariant);
	}

	/**
	 * MENOS forces GILLIAN. For other tiers only a null variant is replaced, by FISHBONE; any
	 * other variant passes through unchecked, so DEMI with VASTO_WHITE stays VASTO_WHITE.
	 */
	public static HollowVariant normalizeVariantForTier(HollowTier tier, HollowVariant variant) {
		if (tier == HollowTier.MENOS)
			return HollowVariant.GILLIAN;
		return variant == null ? HollowVariant.FISHBONE : variant;
	}

	/**
	 * Players never count, even when they match no other check. The three known classes match
	 * directly; the registry check below covers everything else.
	 */
	public static boolean isHollowNpc(@Nullable LivingEntity entity) {
		if (entity == null || entity instanceof Player)
			return false;
		if (entity instanceof CustomEntity || entity instanceof AbstractStaticHollowEntity
				|| entity instanceof BawaBawaEntity)
			return true;
		// Other hollow types of this mod are recognised by their registry path.
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		// The path test is a plain substring match, so the text may sit anywhere in the path; any
		// other namespace never matches.
		return "bleachcraft".equals(id.getNamespace()) && id.getPath().contains("hollow");
	}

	/**
	 * Saves store these names, but synced data sends ordinals, so both sides must share the same
	 * constant order.
	 */
	public enum HollowTier {
		DEMI, MENOS, ADJUCHAS, VASTO
	}

	public enum HollowVariant {
		FISHBONE, SPIDER, GILLIAN, ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, VASTO_WATER, VASTO_WHITE
	}

	/**
	 * Shared Menos combat rules: action clip names, tuning constants and aim math.
	 */
	public static final class MenosCombatRules {
		public static final String ACTION_STOMP_1 = "stomp_1";
		public static final String ACTION_STOMP_2 = "stomp_2";
		public static final String ACTION_STOMP_BARRAGE = "stomp_barrage";
		public static final String ACTION_CERO_CHARGE = "cero_charge";
		public static final String ACTION_CERO_FIRE = "cero_fire";
		public static final String ACTION_CERO_END = "cero_end";
		public static final float STOMP_SOUND_VOLUME = 1.0F;
		public static final float FINISHER_SOUND_VOLUME = 1.3F;
		public static final float FINISHER_SOUND_PITCH = 0.78F;
		public static final double STOMP_GROUND_Y_OFFSET = 0.12D;
		public static final int CERO_COLOR = 0x380006;
		public static final float CERO_ORB_RADIUS = 1.4F;
		/** Damage multiplier while a stomp or cero clip is playing. */
		public static final float ACTION_DAMAGE_TAKEN_MULTIPLIER = 0.82F;

		private MenosCombatRules() {
		}

		/**
		 * Parity picks the clip: even values give stomp_1 and odd values stomp_2, so 0 gives
		 * stomp_1 and 3 gives stomp_2. The bit mask also handles negatives: -1 & 1 is 1, which
		 * gives stomp_2.
		 */
		public static String stompClip(int stompSequence) {
			return (stompSequence & 1) == 0 ? ACTION_STOMP_1 : ACTION_STOMP_2;
		}

		/**
		 * equals is called on the constants, so a null action simply yields false.
		 */
		public static boolean isStompAction(@Nullable String action) {
			return ACTION_STOMP_1.equals(action)
					|| ACTION_STOMP_2.equals(action)
					|| ACTION_STOMP_BARRAGE.equals(action);
		}

		public static boolean isCeroAction(@Nullable String action) {
			return ACTION_CERO_CHARGE.equals(action)
					|| ACTION_CERO_FIRE.equals(action)
					|| ACTION_CERO_END.equals(action);
		}

		/**
		 * Zero or negative amounts pass through untouched. During stomp_2, 10 damage becomes 8.2;
		 * with an empty or null action it stays 10.
		 */
		public static float damageTaken(@Nullable String action, float amount) {
			if (amount <= 0.0F) return amount;
			return isStompAction(action) || isCeroAction(action)
					? amount * ACTION_DAMAGE_TAKEN_MULTIPLIER
					: amount;
		}

		/**
		 * Converts a horizontal world vector into Minecraft yaw degrees.
		 */
		public static float yawToward(Vec3 aim) {
			// atan2 measures from +X; subtracting 90 gives Minecraft yaw, where 0 faces +Z. For
			// example, aim (0, 0, 1) gives 90 - 90 = 0, and aim (-1, 0, 0) gives 180 - 90 = 90.
			// The y component is ignored.
			return (float) (Mth.atan2(aim.z, aim.x) * (180.0D / Math.PI)) - 90.0F;
		}

		public static float pitchToward(Vec3 aim) {
			// Negated because Minecraft pitch is positive when looking down. Aim (1, 1, 0) gives
			// atan2(1, 1) = 45, so the result is -45, which looks up. Results lie within -90..90.
			return (float) -(Mth.atan2(aim.y, Math.sqrt(aim.x * aim.x + aim.z * aim.z)) * (180.0D / Math.PI));
		}

		/**
		 * wrapDegrees takes the short way round. With current 170, target -170 and maxDelta 5, the
		 * delta wraps to 20, is clamped to 5, and gives 175. The result is not wrapped again.
		 */
		public static float approachDegrees(float current, float target, float maxDelta) {
			float delta = Mth.wrapDegrees(target - current);
			return current + Mth.clamp(delta, -maxDelta, maxDelta);
		}
	}

	/**
	 * One class serves every tier. Only the MENOS tier turns on the combat loop, knockback
	 * immunity, damage reduction during actions and the boss bar logic. Server-only fields hold
	 * action progress; synced fields carry only the clip, its sequence, the tier and the variant.
	 */
	public static class CustomEntity extends Monster implements GeoEntity, CombatActionImmunity, CombatControlProtection {
		private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
		private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
		private static final RawAnimation VASTO_IDLE_ANIM = RawAnimation.begin().thenLoop("white_idle_loop");
		private static final RawAnimation VASTO_WALK_ANIM = RawAnimation.begin().thenLoop("white_walk");
		private static final RawAnimation STOMP_1_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_STOMP_1);
		private static final RawAnimation STOMP_2_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_STOMP_2);
		private static final RawAnimation STOMP_BARRAGE_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_STOMP_BARRAGE);
		private static final RawAnimation CERO_CHARGE_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_CERO_CHARGE);
		private static final RawAnimation CERO_FIRE_ANIM = RawAnimation.begin().thenLoop(MenosCombatRules.ACTION_CERO_FIRE);
		private static final RawAnimation CERO_END_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_CERO_END);
		/**
		 * Empty DATA_ACTION means no action clip, and the idle or walk loop plays.
		 * DATA_ACTION_SEQUENCE rises on each clip set, so the client can restart a clip even when
		 * the same name is set twice in a row.
		 */
		private static final EntityDataAccessor<String> DATA_ACTION = SynchedEntityData.defineId(CustomEntity.class,
				EntityDataSerializers.STRING);
		private static final EntityDataAccessor<Integer> DATA_ACTION_SEQUENCE = SynchedEntityData.defineId(CustomEntity.class,
				EntityDataSerializers.INT);
		private static final EntityDataAccessor<Integer> DATA_TIER = SynchedEntityData.defineId(CustomEntity.class,
				EntityDataSerializers.INT);
		private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(CustomEntity.class,
				EntityDataSerializers.INT);
		private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
		private HollowTier tier;
		private HollowVariant variant;
		/**
		 * Passed into the planner's damage functions. While on, refreshTarget keeps a valid target
		 * and skips the 20-tick nearest-player check. It is saved only for Menos bodies.
		 */
		private boolean tutorialTuning;
		private final GillianCombatPlanner planner = new GillianCombatPlanner();
		/**
		 * NONE means idle; any other value means committed, which blocks new actions, pins the
		 * body and feeds rejectControl. actionTick is 0 during the start method and rises by one
		 * at the start of each tickAction.
		 */
		private GillianCombatPlanner.Action action = GillianCombatPlanner.Action.NONE;
		private int actionTick;
		/**
		 * Only its parity is used: startStomp reads it to pick the foot, then increments it, so
		 * consecutive stomps alternate feet.
		 */
		private int stompSequence;
		private boolean stompLeftFoot;
		/**
		 * Fixed when an action starts. Foot points come from actionYaw rather than the live yaw,
		 * so turning late in a stomp does not move where later events land. For a cero,
		 * holdCeroAim forces the body back to actionYaw and actionPitch every tick.
		 */
		private float actionYaw;
		private float actionPitch;
		/** Snapshot taken at charge start so the beam line stays pinned. */
		private @Nullable net.minecraft.world.phys.Vec3 ceroMouth;
		private @Nullable net.minecraft.world.phys.Vec3 ceroDirection;
		/** True while the cero charge/beam VFX is running. */
		private boolean ceroVfxLive;
		/** Invalidates beam damage callbacks left over from an ended action. */
		private int ceroBeamToken;
		/**
		 * wasHardCc remembers the previous step's hard-CC state so tickMenosCombat can detect the
		 * step it ends. hardCcGraceUntil is the game time before which rejectControl reports
		 * grace; Long.MIN_VALUE means no grace yet.
		 */
		private boolean wasHardCc;
		private long hardCcGraceUntil = Long.MIN_VALUE;
		/**
		 * Counts down only while the current target is valid. When it reaches 0, the
		 * nearest-player search runs and the timer resets to 20.
		 */
		private int retargetTimer;
		/**
		 * These counters and tick stamps are only read by menosDebugState.
		 */
		private int ceroCharges;
		private int ceroFires;
		private int ceroCancels;
		private long lastCeroChargeTick = -1L;
		private long lastCeroFireTick = -1L;
		/**
		 * Client-side copy of the last seen DATA_ACTION_SEQUENCE. Starting at Integer.MIN_VALUE
		 * makes the first predicate call see a change, so a clip already active when the entity
		 * appears is reset and starts from its beginning.
		 */
		private int clientActionSequence = Integer.MIN_VALUE;
		/**
		 * The previous walking result, fed back into MobWalkAnimation.walking and replaced by its
		 * return value each frame.
		 */
		private boolean walkingAnim;
		private final MenosBossBar bossBar = new MenosBossBar();

		/**
		 * Defaults to a MENOS GILLIAN body, which matches the defaults in defineSynchedData.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, Level level) {
			this(type, level, HollowTier.MENOS, HollowVariant.GILLIAN);
		}

		public CustomEntity(EntityType<? extends CustomEntity> type, Level world, HollowTier tier,
				HollowVariant variant) {
			// The Mob constructor runs defineSynchedData and, on the server, registerGoals before
			// tier and variant are assigned here. That is why the synced entries are written
			// afterwards and why the goals check usesMenosCombat at run time.
			super(type, world);
			this.tier = tier == null ? HollowTier.MENOS : tier;
			this.variant = variant == null ? HollowVariant.GILLIAN : variant;
			setCanPickUpLoot(false);
			applyBody();
			this.entityData.set(DATA_TIER, this.tier.ordinal());
			this.entityData.set(DATA_VARIANT, this.variant.ordinal());
		}

		/**
		 * Must run again whenever the tier changes, as restoreBody does, because the XP reward and
		 * the move control both depend on the tier.
		 */
		private void applyBody() {
			this.xpReward = tier == HollowTier.MENOS ? 25 : 8;
			// Menos uses Gillian's move control; other tiers keep the vanilla one.
			this.moveControl = tier == HollowTier.MENOS
					? new GillianMoveControl<>(this)
					: new MoveControl(this);
		}

		@Override
		public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
			super.onSyncedDataUpdated(accessor);
			// Only the client reacts, and only to the tier and variant keys; the server already
			// holds the enums. floorMod keeps the index in range for any int, so 5 with four tiers
			// maps to index 1, MENOS.
			if (!this.level().isClientSide() || (!DATA_TIER.equals(accessor) && !DATA_VARIANT.equals(accessor)))
				return;
			HollowTier[] tiers = HollowTier.values();
			HollowVariant[] variants = HollowVariant.values();
			this.tier = tiers[java.lang.Math.floorMod(this.entityData.get(DATA_TIER), tiers.length)];
			this.variant = variants[java.lang.Math.floorMod(this.entityData.get(DATA_VARIANT), variants.length)];
		}

		@Override
		protected void defineSynchedData(SynchedEntityData.Builder entityData) {
			super.defineSynchedData(entityData);
			entityData.define(DATA_ACTION, "");
			entityData.define(DATA_ACTION_SEQUENCE, 0);
			// Defaults match the Menos/Gillian body of the two-argument constructor.
			entityData.define(DATA_TIER, HollowTier.MENOS.ordinal());
			entityData.define(DATA_VARIANT, HollowVariant.GILLIAN.ordinal());
		}

		public HollowTier getTier() {
			return tier;
		}

		public HollowVariant getVariant() {
			return variant;
		}

		public String getVariantId() {
			return variant.name().toLowerCase(Locale.ROOT);
		}

		public void setTutorialTuning(boolean tutorial) {
			this.tutorialTuning = tutorial;
		}

		public boolean isTutorialTuning() {
			return tutorialTuning;
		}

		@Override
		protected void addAdditionalSaveData(ValueOutput tag) {
			super.addAdditionalSaveData(tag);
			// Names rather than ordinals are written, so restoreBody resolves them with valueOf.
			tag.putString("HollowTier", tier.name());
			tag.putString("HollowVariant", variant.name());
			// Non-Menos bodies save only their tier and variant.
			if (!usesMenosCombat())
				return;
			tag.putBoolean("GillianTutorialTuning", tutorialTuning);
			tag.putBoolean("GillianEngaged", planner.engaged());
			// Stored as an int so loading can tell a missing key, read as -1, apart from false,
			// written as 0.
			tag.putInt("GillianForcedBarrage", planner.forcedBarrageDone() ? 1 : 0);
			tag.putBoolean("GillianCeroRunning", planner.ceroRunning());
			tag.putInt("GillianStompCooldown", planner.stompCooldown());
			tag.putInt("GillianBarrageCooldown", planner.barrageCooldown());
			tag.putInt("GillianCeroCooldown", planner.ceroCooldown());
		}

		@Override
		protected void readAdditionalSaveData(ValueInput tag) {
			super.readAdditionalSaveData(tag);
			// The body is restored first, so the Menos check below sees the saved tier rather than
			// the constructor's.
			restoreBody(tag.getStringOr("HollowTier", ""), tag.getStringOr("HollowVariant", ""));
			if (!usesMenosCombat())
				return;
			tutorialTuning = tag.getBooleanOr("GillianTutorialTuning", tutorialTuning);
			// -1 marks an absent key. The planner receives forced == 1 as the value and forced >=
			// 0 as whether the key was present.
			int forced = tag.getIntOr("GillianForcedBarrage", -1);
			// Health is already loaded by the superclass at this point, so healthFraction reflects
			// the saved health.
			planner.restore(
					tag.getIntOr("GillianStompCooldown", 0),
					tag.getIntOr("GillianBarrageCooldown", 0),
					tag.getIntOr("GillianCeroCooldown", 0),
					tag.getBooleanOr("GillianEngaged", false),
					forced == 1,
					forced >= 0,
					tag.getBooleanOr("GillianCeroRunning", false),
					healthFraction());
		}

		/**
		 * An empty name keeps the current value. An unknown name makes valueOf throw; the method
		 * then returns early, skipping applyBody and the synced update. If only the variant is
		 * unknown, the tier has already been assigned by then.
		 */
		void restoreBody(String savedTier, String savedVariant) {
			try {
				if (!savedTier.isEmpty()) tier = HollowTier.valueOf(savedTier);
				if (!savedVariant.isEmpty()) variant = HollowVariant.valueOf(savedVariant);
			} catch (IllegalArgumentException ignored) {
				return;
			}
			applyBody();
			this.entityData.set(DATA_TIER, tier.ordinal());
			this.entityData.set(DATA_VARIANT, variant.ordinal());
		}

		/** Debug snapshot; does not participate in combat rules. */
		public String menosDebugState() {
			LivingEntity target = getTarget();
			return "target=" + (target == null ? "none" : target.getName().getString())
					+ " action=" + action + "/" + actionTick
					+ " clip=" + getCurrentAction()
					+ " noAi=" + isNoAi()
					+ " " + planner.debugState()
					+ " ceroVfx[charge=" + ceroCharges + "@" + lastCeroChargeTick
					+ " fire=" + ceroFires + "@" + lastCeroFireTick
					+ " cancel=" + ceroCancels + "]"
					+ " now=" + level().getGameTime();
		}

		public String getCurrentAction() {
			return this.entityData.get(DATA_ACTION);
		}

		@Override
		public boolean canAttack(LivingEntity target) {
			// BawaBawaEntity is never attacked; setTarget below also turns it into a null target,
			// so no path can aim at one.
			if (target instanceof BawaBawaEntity) return false;
			return super.canAttack(target);
		}

		@Override
		public void setTarget(@Nullable LivingEntity target) {
			super.setTarget(target instanceof BawaBawaEntity ? null : target);
		}

		/**
		 * Besides drawing, the scale feeds GillianCombatPlanner.mouth and foot, so it also places
		 * the cero mouth and the stomp impact points.
		 */
		public float getRenderScale() {
			return switch (tier) {
				case MENOS -> 5.0F;
				case ADJUCHAS -> variant == HollowVariant.ADJUCHAS_DEFAULT ? 1.5F : 1.0F;
				case DEMI -> variant == HollowVariant.SPIDER ? 1.5F : 1.0F;
				case VASTO -> 1.0F;
			};
		}

		public float getShadowRadius() {
			return switch (tier) {
				case MENOS -> 2.4F;
				case ADJUCHAS -> 0.68F;
				case DEMI -> 0.45F;
				case VASTO -> 0.75F;
			};
		}

		/**
		 * Goals are registered for every tier and check usesMenosCombat when consulted. For Menos,
		 * only the float, combat, stroll-without-target and look goals can run, and targeting is
		 * done by refreshTarget.
		 */
		protected void registerGoals() {
			this.goalSelector.addGoal(0, new FloatGoal(this));
			this.goalSelector.addGoal(1, new MenosCombatGoal(this));
			// Melee for non-Menos tiers only. An attack goes ahead only when it is in range and
			// CombatTactics.takeTurn agrees; each swing is followed by endTurn with the attack
			// interval, and stopping the goal calls endTurn with 0.
			this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.72D, true) {
				@Override
				public boolean canUse() {
					return !CustomEntity.this.usesMenosCombat() && super.canUse();
				}

				@Override
				public boolean canContinueToUse() {
					return !CustomEntity.this.usesMenosCombat() && super.canContinueToUse();
				}

				@Override
				protected void checkAndPerformAttack(LivingEntity target) {
					if (!canPerformAttack(target))
						return;
					if (!CombatTactics.takeTurn(mob, target))
						return;
					super.checkAndPerformAttack(target);
					CombatTactics.endTurn(mob, getAttackInterval());
				}

				@Override
				public void stop() {
					super.stop();
					CombatTactics.endTurn(mob, 0);
				}
			});
			// A Menos strolls only while it has no target; other tiers stroll under the usual goal
			// rules.
			this.goalSelector.addGoal(7, new RandomStrollGoal(this, 0.58D) {
				@Override
				public boolean canUse() {
					return (!CustomEntity.this.usesMenosCombat() || CustomEntity.this.getTarget() == null)
							&& super.canUse();
				}

				@Override
				public boolean canContinueToUse() {
					return (!CustomEntity.this.usesMenosCombat() || CustomEntity.this.getTarget() == null)
							&& super.canContinueToUse();
				}
			});
			this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
			this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
			// Both targeting goals are disabled for Menos.
			this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
				@Override
				public boolean canUse() {
					return !CustomEntity.this.usesMenosCombat() && super.canUse();
				}
			});
			this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true) {
				@Override
				public boolean canUse() {
					return !CustomEntity.this.usesMenosCombat() && super.canUse();
				}
			});
		}

		@Override
		public boolean doHurtTarget(ServerLevel level, Entity target) {
			return super.doHurtTarget(level, target);
		}

		private boolean usesMenosCombat() {
			return tier == HollowTier.MENOS;
		}

		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			// Only Menos bodies get the reduction from MenosCombatRules.damageTaken while a stomp
			// or cero clip is synced; other tiers take the full amount.
			float resolved = usesMenosCombat()
					? MenosCombatRules.damageTaken(getCurrentAction(), amount)
					: amount;
			return super.hurtServer(level, source, resolved);
		}

		@Override
		public boolean rejectsCombatControl() {
			return false;
		}

		@Override
		public boolean rejectsCombatKnockback() {
			// Together with the two knockback overrides and isPushable, this makes a Menos ignore
			// knockback and pushing entirely.
			return usesMenosCombat();
		}

		@Override
		public boolean rejectControl(CombatControlRequest request) {
			// The planner decides. It is given the request type and source, whether an action is
			// running, and whether the 60-tick grace after hard CC is still active.
			return usesMenosCombat() && GillianCombatPlanner.rejectsControl(
					request.getType(), request.getSource(), isCommitted(),
					level().getGameTime() < hardCcGraceUntil);
		}

		@Override
		public void knockback(double power, double x, double z, DamageSource source, float damage) {
			if (!usesMenosCombat())
				super.knockback(power, x, z, source, damage);
		}

		@Override
		public void knockback(double power, double x, double z, DamageSource source, float damage, boolean fromEffect) {
			if (!usesMenosCombat())
				super.knockback(power, x, z, source, damage, fromEffect);
		}

		@Override
		public boolean isPushable() {
			return !usesMenosCombat() && super.isPushable();
		}

		@Override
		public void setNoAi(boolean noAi) {
			super.setNoAi(noAi);
			// Server only. Turning the AI off ends any running action and stops navigation at once
			// instead of waiting for the next tick.
			if (noAi && !level().isClientSide())
				freezeMenosCombat();
		}

		@Override
		public void tick() {
			super.tick();
			if (level().isClientSide() || !usesMenosCombat())
				return;
			// Clear any running action once the AI is off or the body is dead.
			if ((isNoAi() || !isAlive()) && hasMenosCombatResidue())
				freezeMenosCombat();
			// The boss bar ticks for every Menos, even with AI off or dead.
			bossBar.tick(this);
		}

		@Override
		public void remove(RemovalReason reason) {
			// Ending with the beam flag bumps ceroBeamToken, so beam callbacks from this body stop
			// applying damage. The boss bar is closed for every tier.
			if (!level().isClientSide() && usesMenosCombat() && hasMenosCombatResidue())
				endMenosAction(true);
			bossBar.close();
			super.remove(reason);
		}

		@Override
		protected void tickHeadTurn(float yBodyRotT) {
			// With AI off, a Menos skips head-turn updates, so its body keeps the pose it was
			// frozen in.
			if (isNoAi() && usesMenosCombat())
				return;
			super.tickHeadTurn(yBodyRotT);
		}

		@Override
		protected void customServerAiStep(ServerLevel level) {
			super.customServerAiStep(level);
			if (usesMenosCombat())
				tickMenosCombat(level);
		}

		private void tickMenosCombat(ServerLevel level) {
			// The planner ticks before the control check, so it runs on every AI step, including
			// steps spent under control.
			planner.tick();
			boolean hardCc = CombatControlService.isHardCc(this);
			// Grace starts on the step hard CC ends. If it ends at game time 1000, grace lasts
			// while the time is below 1060.
			if (wasHardCc && !hardCc) {
				hardCcGraceUntil = level.getGameTime() + 60L; // 3 seconds
			}
			wasHardCc = hardCc;

			// While controlled, stop moving and cancel any running action.
			CombatControlType control = activeBlockingControl();
			// Under any blocking control, the rest of the step is skipped: no retarget, no action
			// progress, no new action.
			if (control != null) {
				stopForCombatControl(control);
				return;
			}

			refreshTarget(level);
			LivingEntity target = getTarget();
			// engage is called on every step that has a target.
			if (target != null) planner.engage();

			// A running action owns the step, so nothing new starts until finishAction sets action
			// back to NONE.
			if (action != GillianCombatPlanner.Action.NONE) {
				tickAction(level, target);
				return;
			}
			if (target != null) tryStartAction(level, target);
		}

		private void refreshTarget(ServerLevel level) {
			LivingEntity current = getTarget();
			// Validity needs isValidCombatTarget plus a distance within twice the follow range.
			// With the default FOLLOW_RANGE of 112, that is 224 blocks, compared squared as 50176.
			boolean valid = isValidCombatTarget(current) && distanceToSqr(current) <= Mth.square(followRange() * 2.0D);
			if (!valid && current != null) {
				// Losing the target during the cero charge cancels the cero.
				setTarget(null);
				if (action == GillianCombatPlanner.Action.CERO
						&& GillianCombatPlanner.ceroPhase(actionTick) == GillianCombatPlanner.CeroPhase.CHARGE) {
					endMenosAction(true);
				}
			}
			// A valid target is kept during actions and tutorial tuning; otherwise the
			// nearest player is re-checked every 20 ticks.
			if (valid && (action != GillianCombatPlanner.Action.NONE || tutorialTuning)) return;
			// An invalid or cleared target skips the countdown and searches at once; a valid one
			// is rechecked every 20 steps.
			if (valid && --retargetTimer > 0) return;
			retargetTimer = 20;
			Player nearest = nearestValidPlayer(level);
			// If no player is found, the current target stays; an invalid one was already cleared
			// above.
			if (nearest != null && nearest != current) setTarget(nearest);
		}

		private double followRange() {
			// Never below 16, whatever the attribute says.
			return Math.max(16.0D, getAttributeValue(Attributes.FOLLOW_RANGE));
		}

		private @Nullable Player nearestValidPlayer(ServerLevel level) {
			// The search uses the plain follow range, not the doubled keep range. Because the
			// comparison is <=, a later player at equal distance wins the tie.
			double bestSq = Mth.square(followRange());
			Player best = null;
			for (Player player : level.players()) {
				if (!isValidCombatTarget(player))
					continue;
				double distSq = distanceToSqr(player);
				if (distSq <= bestSq) {
					bestSq = distSq;
					best = player;
				}
			}
			return best;
		}

		/**
		 * Rejects dead or removed entities, those in another level, creative and spectator
		 * players, other hollows, and anything canAttack refuses, which includes BawaBawaEntity.
		 */
		boolean isValidCombatTarget(@Nullable LivingEntity target) {
			if (target == null || !target.isAlive() || target.isRemoved() || target.level() != level())
				return false;
			if (target instanceof Player player && (player.isCreative() || player.isSpectator()))
				return false;
			return !ProceduralHollowEntity.isHollowNpc(target) && canAttack(target);
		}

		/// Whether stomp shockwaves and the cero beam may damage this target.
		boolean isValidMenosDamageTarget(@Nullable LivingEntity target) {
			// Unlike combat targeting, this also excludes the Menos itself, allies and any
			// non-player spectator. It does not check the level, and CombatGeometry.canTarget has
			// the last word.
			if (target == null || target == this || !target.isAlive()
					|| target.isRemoved() || target.isSpectator())
				return false;
			if (target instanceof Player player && player.isCreative())
				return false;
			return !ProceduralHollowEntity.isHollowNpc(target)
					&& !isAlliedTo(target)
					&& CombatGeometry.canTarget(this, target);
		}

		/**
		 * Checked in priority order: hard CC, then hitstun, then stagger. The first match is
		 * returned, and null means free to act.
		 */
		private @Nullable CombatControlType activeBlockingControl() {
			if (CombatControlService.isHardCc(this)) return CombatControlType.HARD_CC;
			if (CombatControlService.isControlled(this, CombatControlType.HITSTUN))
				return CombatControlType.HITSTUN;
			if (CombatControlService.isControlled(this, CombatControlType.STAGGER))
				return CombatControlType.STAGGER;
			return null;
		}

		boolean isActionBlockedByControl() {
			return activeBlockingControl() != null;
		}

		private void stopForCombatControl(CombatControlType type) {
			getNavigation().stop();
			getMoveControl().setWait();
			setSprinting(false);
			net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
			// Drop horizontal motion; hard CC also cancels any upward motion.
			setDeltaMovement(0.0D, type == CombatControlType.HARD_CC
					? Math.min(0.0D, motion.y) : motion.y, 0.0D);
			// hurtMarked flags the changed motion so it is sent to clients.
			hurtMarked = true;
			if (hasMenosCombatResidue()) endMenosAction(true);
		}

		boolean isCommitted() {
			return action != GillianCombatPlanner.Action.NONE;
		}

		/**
		 * Residue is any of a running action, live cero VFX, or a non-empty synced clip. Each
		 * cleanup path checks it, so a clip or VFX left without an action still gets cleared.
		 */
		private boolean hasMenosCombatResidue() {
			return action != GillianCombatPlanner.Action.NONE
					|| ceroVfxLive
					|| !getCurrentAction().isEmpty();
		}

		private void freezeMenosCombat() {
			endMenosAction(true);
			getNavigation().stop();
			setSprinting(false);
		}

		/**
		 * When cero VFX is live, it is cancelled and counted. With endBeam, the token bump makes
		 * every MenosCeroContact created earlier report inactive. Every call in this class passes
		 * true.
		 */
		private void endMenosAction(boolean endBeam) {
			if (ceroVfxLive && level() instanceof ServerLevel level) {
				ceroCancels++;
				GillianCeroVfx.cancel(level, this);
			}
			ceroVfxLive = false;
			if (endBeam) ceroBeamToken++;
			finishAction();
		}

		/**
		 * Normal ends in tickAction come here directly without bumping ceroBeamToken, so a beam
		 * fired during a cero that ended normally keeps its contact active. The planner is told
		 * which action ended, which may be NONE.
		 */
		private void finishAction() {
			planner.finished(action);
			action = GillianCombatPlanner.Action.NONE;
			actionTick = 0;
			ceroMouth = null;
			ceroDirection = null;
			if (!getCurrentAction().isEmpty()) clearSyncedAction();
		}

		/**
		 * The sequence rises on every set, even for the same clip, which is what makes the client
		 * predicate reset its controller.
		 */
		private void setSyncedAction(String clip) {
			this.entityData.set(DATA_ACTION, clip);
			this.entityData.set(DATA_ACTION_SEQUENCE, this.entityData.get(DATA_ACTION_SEQUENCE) + 1);
		}

		/**
		 * The sequence is not bumped here; the predicate resets only for non-empty clips anyway.
		 */
		private void clearSyncedAction() {
			this.entityData.set(DATA_ACTION, "");
		}

		private float healthFraction() {
			// Zero max health reads as full health rather than dividing by zero; otherwise 30 of
			// 100 gives 0.3.
			return getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
		}

		private void tryStartAction(ServerLevel level, LivingEntity target) {
			double dx = target.getX() - getX();
			double dz = target.getZ() - getZ();
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			// Reach uses the horizontal distance, the height difference to the target and the
			// target's width.
			boolean reach = GillianCombatPlanner.inStompReach(
					horizontal, target.getY() - getY(), target.getBbWidth());
			// The line-of-sight and angle test runs only when the planner reports a cero as ready.
			boolean lined = planner.ceroReady() && ceroLined(target, horizontal);
			float health = healthFraction();
			GillianCombatPlanner.Action next = planner.choose(health, reach, lined);
			switch (next) {
				case STOMP -> startStomp(level);
				case BARRAGE -> startBarrage(level);
				case CERO -> startCero(level, target);
				// Returning here skips planner.started, so the planner only hears about actions
				// that actually began.
				case NONE -> {
					return;
				}
				default -> {
				}
			}
			planner.started(next, health);
		}

		/**
		 * Used by MenosCombatGoal. While true, the goal stands still and turns toward the target
		 * until ceroLined's 12-degree window is met.
		 */
		boolean wantsCeroTurn(LivingEntity target, double horizontal) {
			return planner.ceroReady()
					&& horizontal <= 64.0D
					&& getSensing().hasLineOfSight(target);
		}

		private boolean ceroLined(LivingEntity target, double horizontal) {
			if (horizontal > 64.0D || !getSensing().hasLineOfSight(target))
				return false;
			net.minecraft.world.phys.Vec3 toTarget = target.position().subtract(position());
			float yaw = MenosCombatRules.yawToward(new net.minecraft.world.phys.Vec3(toTarget.x, 0.0D, toTarget.z));
			// Yaw to the target must be within 12 degrees of the body's current yaw. A target at
			// yaw 100 with the body at 90 differs by 10, so it passes; 105 would not.
			return Math.abs(Mth.wrapDegrees(yaw - getYRot())) <= 12.0F;
		}

		private void startStomp(ServerLevel level) {
			action = GillianCombatPlanner.Action.STOMP;
			actionTick = 0;
			// The foot comes from the count before the increment: sequence 0 gives the left foot
			// and stomp_1, and sequence 1 gives the right foot and stomp_2, the same pairing as
			// stompClip.
			stompLeftFoot = (stompSequence & 1) == 0;
			actionYaw = getYRot();
			stompSequence++;
			holdStill();
			// Runs the tick-0 events, the windup, here, because tickAction increments actionTick
			// before its first check.
			stompEvents(level);
		}

		private void startBarrage(ServerLevel level) {
			action = GillianCombatPlanner.Action.BARRAGE;
			actionTick = 0;
			actionYaw = getYRot();
			holdStill();
			barrageEvents(level);
		}

		private void startCero(ServerLevel level, LivingEntity target) {
			// Aim and mouth are fixed at charge start so the beam fires where the charge pointed.
			net.minecraft.world.phys.Vec3 aimPoint = getCombatTargetPoint(target);
			net.minecraft.world.phys.Vec3 flat = aimPoint.subtract(position());
			float yaw = MenosCombatRules.yawToward(new net.minecraft.world.phys.Vec3(flat.x, 0.0D, flat.z));
			// The mouth depends on the yaw and the render scale, so a bigger body fires from
			// further out. Pitch is measured from the mouth, not the feet, to the aim point.
			net.minecraft.world.phys.Vec3 mouth = GillianCombatPlanner.mouth(position(), yaw, getRenderScale());
			net.minecraft.world.phys.Vec3 toAim = aimPoint.subtract(mouth);
			// A near-zero vector has no defined angle, so pitch is 0. Otherwise pitch is clamped
			// to -64..80, so at most 64 degrees up and 80 down; an aim point 10 blocks ahead and
			// 10 below gives 45.
			float pitch = toAim.lengthSqr() < 1.0E-6D
					? 0.0F
					: Mth.clamp(MenosCombatRules.pitchToward(toAim), -64.0F, 80.0F);
			action = GillianCombatPlanner.Action.CERO;
			actionTick = 0;
			actionYaw = yaw;
			actionPitch = pitch;
			ceroMouth = mouth;
			ceroDirection = net.minecraft.world.phys.Vec3.directionFromRotation(pitch, yaw).normalize();
			setSyncedAction(MenosCombatRules.ACTION_CERO_CHARGE);
			holdCeroAim();
			holdStill();
			// Set here so every cancel path, including control, target loss, AI off and removal,
			// cancels the charge VFX through endMenosAction.
			ceroVfxLive = true;
			ceroCharges++;
			lastCeroChargeTick = level.getGameTime();
			GillianCeroVfx.charge(level, this, mouth, ceroDirection);
		}

		/**
		 * actionTick rises before the switch, so the first call sees 1 and each value is seen
		 * exactly once, which lets events use == checks.
		 */
		private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
			actionTick++;
			switch (action) {
				case STOMP -> {
					holdStill();
					// Turning starts at tick 15, after the impact at 14, at 1.25 degrees per tick.
					// The stomp ends at 43.
					if (actionTick > 14)
						turnToward(target, 1.25F);
					stompEvents(level);
					if (actionTick >= 43)
						finishAction();
				}
				case BARRAGE -> {
					holdStill();
					barrageEvents(level);
					if (actionTick >= GillianCombatPlanner.BARRAGE_ACTION_TICKS)
						finishAction();
				}
				case CERO -> {
					holdCeroAim();
					holdStill();
					// Fires once at tick 36. The END clip follows at 66, the VFX flag drops at the
					// planner's hold tick so a later end does not cancel it, and the action ends
					// at the total tick.
					if (actionTick == 36)
						fireCero(level);
					if (actionTick == 66)
						setSyncedAction(MenosCombatRules.ACTION_CERO_END);
					if (actionTick >= GillianCombatPlanner.ceroHoldTicks())
						ceroVfxLive = false;
					if (actionTick >= GillianCombatPlanner.ceroTotalTicks())
						finishAction();
				}
				default -> {
				}
			}
		}

		/**
		 * Stomp timeline: windup VFX at tick 0 with a 14-tick lead, clip at 3, sound at 13 with
		 * pitch 0.94 to 1.06, and impact at 14. Each foot point is recomputed from actionYaw and
		 * grounded.
		 */
		private void stompEvents(ServerLevel level) {
			if (actionTick == 0)
				GillianStompVfx.windup(level, this, stompFoot(level, stompLeftFoot, false), 14);
			if (actionTick == 3)
				setSyncedAction(stompLeftFoot ? MenosCombatRules.ACTION_STOMP_1 : MenosCombatRules.ACTION_STOMP_2);
			if (actionTick == 13)
				playStompSound(MenosCombatRules.STOMP_SOUND_VOLUME,
						0.94F + getRandom().nextFloat() * 0.12F);
			if (actionTick == 14) {
				var impact = stompFoot(level, stompLeftFoot, false);
				GillianStompVfx.stomp(level, this, impact, 9.1F);
				// The 9.1 radius is the same for the VFX and the damage.
				shockwave(level, impact, 9.1D,
						GillianCombatPlanner.stompDamage(attackDamage(), tutorialTuning));
				MoveDestruction.slam(level, this, "gillian_stomp",
						level.getGameTime(), impact, 5.0D, 2, 6, 8.0D);
			}
		}

		/**
		 * All barrage timing comes from the planner. Each lookup returns a non-negative index when
		 * an event falls on this tick and a negative value otherwise.
		 */
		private void barrageEvents(ServerLevel level) {
			int tell = GillianCombatPlanner.barrageWindupAt(actionTick);
			if (tell >= 0)
				GillianStompVfx.windup(level, this, barrageFoot(level, tell),
						GillianCombatPlanner.barrageWindupLead(tell));
			if (actionTick == GillianCombatPlanner.BARRAGE_CLIP_DELAY_TICKS)
				setSyncedAction(MenosCombatRules.ACTION_STOMP_BARRAGE);
			int sound = GillianCombatPlanner.barrageSoundAt(actionTick);
			if (sound >= 0) {
				boolean finisher = GillianCombatPlanner.barrageFinisher(sound);
				playStompSound(
						finisher ? MenosCombatRules.FINISHER_SOUND_VOLUME : MenosCombatRules.STOMP_SOUND_VOLUME,
						finisher ? MenosCombatRules.FINISHER_SOUND_PITCH
								: 1.0F + getRandom().nextFloat() * 0.12F);
			}
			int index = GillianCombatPlanner.barrageImpactAt(actionTick);
			if (index >= 0) {
				var impact = barrageFoot(level, index);
				double radius = GillianCombatPlanner.barrageRadius(index);
				GillianStompVfx.barrageStomp(level, this, impact, (float) radius,
						index, GillianCombatPlanner.BARRAGE_COUNT);
				shockwave(level, impact, radius,
						GillianCombatPlanner.barrageDamage(attackDamage(), index, tutorialTuning));
				// Gives each impact its own key as long as index stays below 64; at game time
				// 1000, index 2 gives 64002.
				long sequence = level.getGameTime() * 64L + index;
				if (GillianCombatPlanner.barrageFinisher(index)) {
					MoveDestruction.slam(level, this, "gillian_barrage", sequence,
							impact, 6.0D, 3, 8, 10.0D, 1);
				} else {
					MoveDestruction.slam(level, this, "gillian_barrage", sequence,
							impact, 4.0D, 2, 4, 6.0D);
				}
			}
		}

		private float attackDamage() {
			return (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
		}

		private void playStompSound(float volume, float pitch) {
			level().playSound(null, getX(), getY(), getZ(), BleachSounds.MENOS_STOMP.get(),
					SoundSource.HOSTILE, volume, pitch);
		}

		/**
		 * Places the foot from actionYaw and render scale, then snaps it to the ground.
		 */
		private net.minecraft.world.phys.Vec3 stompFoot(ServerLevel level, boolean leftFoot, boolean finisher) {
			return groundAlignedStompPoint(level,
					GillianCombatPlanner.foot(position(), actionYaw, getRenderScale(), leftFoot, finisher));
		}

		private net.minecraft.world.phys.Vec3 barrageFoot(ServerLevel level, int index) {
			return stompFoot(level, GillianCombatPlanner.barrageLeftFoot(index),
					GillianCombatPlanner.barrageFinisher(index));
		}

		/**
		 * The box is a coarse filter reaching radius + 2 sideways and 4.5 up and down from the
		 * impact; a radius of 9.1 gives 11.1. The planner's shockwaveHits then decides from the
		 * horizontal distance, the height offset and the target's width.
		 */
		private void shockwave(ServerLevel level, net.minecraft.world.phys.Vec3 impact, double radius, float damage) {
			double reach = radius + 2.0D;
			AABB area = new AABB(impact, impact).inflate(reach, 4.5D, reach);
			for (LivingEntity living : CombatGeometry.livingEntities(level, this, area,
					this::isValidMenosDamageTarget)) {
				double dx = living.getX() - impact.x;
				double dz = living.getZ() - impact.z;
				if (!GillianCombatPlanner.shockwaveHits(
						Math.sqrt(dx * dx + dz * dz), living.getY() - impact.y,
						living.getBbWidth(), radius))
					continue;
				applyStompDamage(level, living, damage);
			}
		}

		/**
		 * Hitstun of 4 is applied only when the damage actually landed.
		 */
		private void applyStompDamage(ServerLevel level, LivingEntity target, float damage) {
			// Stomp hits ignore the target's immunity frames.
			boolean hurt = hurtBypassingImmunityFrames(
					level, target, damageSources().mobAttack(this), damage);
			if (hurt) {
				CombatControlService.apply(this, target, CombatControlRequest.hitstun(4)
						.source("hollow_melee").debugCaster(this).build());
			}
		}

		/// Hurts the target with its immunity frames cleared, then restores them.
		private static boolean hurtBypassingImmunityFrames(ServerLevel level,
				LivingEntity target, DamageSource source, float amount) {
			// Zero damage or a dead target returns false without touching the frames. A negative
			// previous value is restored as 0.
			if (amount <= 0.0F || !target.isAlive()) return false;
			int previousImmunityTicks = java.lang.Math.max(0, target.invulnerableTime);
			target.invulnerableTime = 0;
			boolean hurt = target.hurtServer(level, source, amount);
			target.invulnerableTime = previousImmunityTicks;
			return hurt;
		}

		/// Moves a stomp point onto the ground found by a short downward trace, just
		/// above the surface.
		private net.minecraft.world.phys.Vec3 groundAlignedStompPoint(ServerLevel level, net.minecraft.world.phys.Vec3 point) {
			// The trace runs from 1.6 above the point to 5 below it, using block colliders and
			// ignoring fluids, so water surfaces are not ground.
			net.minecraft.world.phys.Vec3 start = point.add(0.0D, 1.6D, 0.0D);
			net.minecraft.world.phys.Vec3 end = point.subtract(0.0D, 5.0D, 0.0D);
			BlockHitResult hit = level.clip(new ClipContext(start, end,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			if (hit.getType() == HitResult.Type.BLOCK) {
				return hit.getLocation().add(0.0D, MenosCombatRules.STOMP_GROUND_Y_OFFSET, 0.0D);
			}
			// No ground found: fall back to the body's own height.
			return new net.minecraft.world.phys.Vec3(point.x, getY() + MenosCombatRules.STOMP_GROUND_Y_OFFSET, point.z);
		}

		/**
		 * Uses the snapshot taken at charge start. If it is missing, nothing fires and the clip
		 * stays on the charge.
		 */
		private void fireCero(ServerLevel level) {
			net.minecraft.world.phys.Vec3 mouth = ceroMouth;
			net.minecraft.world.phys.Vec3 direction = ceroDirection;
			if (mouth == null || direction == null) return;
			float length = CeroEntity.blockClippedLength(level, this, mouth, direction, 123.2F);
			setSyncedAction(MenosCombatRules.ACTION_CERO_FIRE);
			ceroFires++;
			lastCeroFireTick = level.getGameTime();
			GillianCeroVfx.fire(level, this, mouth, direction, length);
			CeroEntity beam = CeroEntity.spawnStyledExplicit(level, this, mouth, direction,
					0, 0.0F, MenosCombatRules.CERO_ORB_RADIUS,
					11.4F, 123.2F,
					0, 30, 12,
					MenosCombatRules.CERO_COLOR, 0.0F, 0.0F, true);
			if (beam != null) {
				// The contact captures ceroBeamToken as it is now, so a later endMenosAction cuts
				// this beam's damage.
				beam.setHidden(true).setBeamDamageOncePerTarget(false)
						.npcCombat(new MenosCeroContact(beam, ceroBeamToken,
								GillianCombatPlanner.ceroDamagePerProc(tutorialTuning)), 4);
			}
		}

		/**
		 * Connects a spawned beam to this Menos: the beam asks whether contact is still active,
		 * which targets qualify, and applies each hit through contact.
		 */
		private final class MenosCeroContact implements CeroEntity.NpcCombatAdapter {
			private final CeroEntity beam;
			private final int token;
			private final float damagePerProc;

			private MenosCeroContact(CeroEntity beam, int token, float damagePerProc) {
				this.beam = beam;
				this.token = token;
				this.damagePerProc = damagePerProc;
			}

			@Override
			public boolean active() {
				// Inactive once the owner dies, is removed, has its AI off, or has bumped its
				// token since the beam spawned.
				return isAlive() && !isRemoved() && !isNoAi() && token == ceroBeamToken;
			}

			@Override
			public boolean eligible(LivingEntity target) {
				return isValidMenosDamageTarget(target);
			}

			@Override
			public void contact(ServerLevel level, LivingEntity target) {
				// The beam is the direct source and the Menos the owner. Each hit ignores immunity
				// frames and, when it lands, adds 6 ticks of hard CC.
				DamageSource source = damageSources().indirectMagic(beam, CustomEntity.this);
				if (hurtBypassingImmunityFrames(level, target, source, damagePerProc)) {
					target.hurtMarked = true;
					CombatControlService.apply(CustomEntity.this, target, CombatControlRequest.hardCc(6)
							.source("hollow_menos_cero").debugCaster(CustomEntity.this).build());
				}
			}
		}

		/**
		 * Aims at 70% of the target's height, around the upper torso, instead of the feet.
		 */
		private static net.minecraft.world.phys.Vec3 getCombatTargetPoint(LivingEntity target) {
			// For a target with minY 64 and a height of 1.8, the point's y is 64 + 1.26 = 65.26,
			// centred in x and z.
			AABB box = target.getBoundingBox();
			return new net.minecraft.world.phys.Vec3(
					(box.minX + box.maxX) * 0.5D,
					box.minY + (box.maxY - box.minY) * 0.7D,
					(box.minZ + box.maxZ) * 0.5D);
		}

		/**
		 * Clears navigation, move intent and horizontal velocity but keeps vertical motion, so
		 * gravity still applies. hurtMarked flags the new velocity for clients.
		 */
		void holdStill() {
			getNavigation().stop();
			getMoveControl().setWait();
			setSprinting(false);
			setZza(0.0F);
			setXxa(0.0F);
			net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
			setDeltaMovement(0.0D, motion.y, 0.0D);
			hurtMarked = true;
		}

		/** Locks body, head and pitch to the cero aim. */
		void holdCeroAim() {
			setYRot(actionYaw);
			setYBodyRot(actionYaw);
			setYHeadRot(actionYaw);
			setXRot(actionPitch);
		}

		void turnToward(@Nullable LivingEntity target, float maxDegrees) {
			if (target == null) return;
			net.minecraft.world.phys.Vec3 delta = target.position().subtract(position());
			// A target straight above or below has no horizontal direction, so the yaw is left
			// alone.
			if (delta.x * delta.x + delta.z * delta.z < 1.0E-6D) return;
			float desired = MenosCombatRules.yawToward(new net.minecraft.world.phys.Vec3(delta.x, 0.0D, delta.z));
			float yaw = MenosCombatRules.approachDegrees(getYRot(), desired, maxDegrees);
			setYRot(yaw);
			setYBodyRot(yaw);
			setYHeadRot(yaw);
			// Pitch is reset to level after turning.
			setXRot(0.0F);
		}

		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			// One controller for all clips; 2 is its transition length in ticks.
			controllers.add(new AnimationController<>("hollow", 2, this::predicate));
		}

		private PlayState predicate(AnimationTest<CustomEntity> event) {
			String action = this.entityData.get(DATA_ACTION);
			int sequence = this.entityData.get(DATA_ACTION_SEQUENCE);
			// A new sequence with a non-empty clip resets the controller, so the clip restarts
			// even when its name is unchanged.
			if (sequence != clientActionSequence) {
				clientActionSequence = sequence;
				if (!action.isEmpty())
					event.controller().reset();
			}
			// A synced action clip always overrides walk and idle.
			RawAnimation actionAnimation = actionAnimation(action);
			if (actionAnimation != null) {
				event.setAnimation(actionAnimation);
				return PlayState.CONTINUE;
			}
			event.setAnimation(isMovingForAnimation() ? walkAnimation() : idleAnimation());
			return PlayState.CONTINUE;
		}

		private static @Nullable RawAnimation actionAnimation(String action) {
			return switch (action) {
				case MenosCombatRules.ACTION_STOMP_1 -> STOMP_1_ANIM;
				case MenosCombatRules.ACTION_STOMP_2 -> STOMP_2_ANIM;
				case MenosCombatRules.ACTION_STOMP_BARRAGE -> STOMP_BARRAGE_ANIM;
				case MenosCombatRules.ACTION_CERO_CHARGE -> CERO_CHARGE_ANIM;
				case MenosCombatRules.ACTION_CERO_FIRE -> CERO_FIRE_ANIM;
				case MenosCombatRules.ACTION_CERO_END -> CERO_END_ANIM;
				// Empty or unknown names give null and fall back to walk or idle.
				default -> null;
			};
		}

		private RawAnimation idleAnimation() {
			return tier == HollowTier.VASTO ? VASTO_IDLE_ANIM : IDLE_ANIM;
		}

		private RawAnimation walkAnimation() {
			return tier == HollowTier.VASTO ? VASTO_WALK_ANIM : WALK_ANIM;
		}

		private boolean isMovingForAnimation() {
			// Menos uses a lower movement threshold, 0.035 against 0.06. The assignment stores the
			// result so the next frame passes it back in.
			return walkingAnim = MobWalkAnimation.walking(
					this, walkingAnim, tier == HollowTier.MENOS ? 0.035F : 0.06F);
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return animatableCache;
		}

		/**
		 * Drives Menos movement between actions. Claiming MOVE and LOOK at priority 1 keeps stroll
		 * and look-around from running while it is active.
		 */
		private static final class MenosCombatGoal extends Goal {
			private final CustomEntity hollow;
			private int pathTimer;

			private MenosCombatGoal(CustomEntity hollow) {
				this.hollow = hollow;
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				// canContinueToUse repeats this test, so the goal stops on the same tick control
				// lands or the target becomes invalid.
				return hollow.usesMenosCombat()
						&& !hollow.isActionBlockedByControl()
						&& hollow.isValidCombatTarget(hollow.getTarget());
			}

			@Override
			public boolean canContinueToUse() {
				return canUse();
			}

			@Override
			public boolean requiresUpdateEveryTick() {
				// Requested every tick so that holding still and turning are not skipped on
				// alternate ticks.
				return true;
			}

			@Override
			public void stop() {
				pathTimer = 0;
				hollow.getNavigation().stop();
			}

			@Override
			public void tick() {
				// Order: a running action only holds still; a wanted cero turns at 3.5 degrees per
				// tick; within 6.5 blocks it stands and turns at 2.5; otherwise it paths at speed
				// 1.6, repathing every 10 ticks.
				LivingEntity target = hollow.getTarget();
				if (!hollow.isValidCombatTarget(target)) return;
				if (hollow.isCommitted()) {
					hollow.holdStill();
					return;
				}
				double dx = target.getX() - hollow.getX();
				double dz = target.getZ() - hollow.getZ();
				double horizontal = Math.sqrt(dx * dx + dz * dz);
				if (hollow.wantsCeroTurn(target, horizontal)) {
					hollow.holdStill();
					hollow.turnToward(target, 3.5F);
					return;
				}
				if (horizontal <= 6.5D) {
					hollow.holdStill();
					hollow.turnToward(target, 2.5F);
					return;
				}
				if (--pathTimer <= 0 || hollow.getNavigation().isDone()) {
					pathTimer = 10;
					// A failed path is stopped, so isDone is true below and the straight walk
					// takes over on the same tick.
					if (!hollow.getNavigation().moveTo(target, 1.6D))
						hollow.getNavigation().stop();
				}
				// Without a running path, walk straight at the target.
				if (hollow.getNavigation().isDone())
					walkStraightAt(target, dx, dz, horizontal);
			}

			/**
			 * Walks directly toward the target unless the ground ahead is unsafe, in which
			 * case it stands still and only turns.
			 */
			private void walkStraightAt(LivingEntity target, double dx, double dz, double horizontal) {
				// The goal only gets here beyond 6.5 blocks, so horizontal is never zero.
				net.minecraft.world.phys.Vec3 direction =
						new net.minecraft.world.phys.Vec3(dx / horizontal, 0.0D, dz / horizontal);
				if (!hasSafeFooting(direction, 1.0D, maxDropToward(target))) {
					hollow.holdStill();
					hollow.turnToward(target, 2.5F);
					return;
				}
				hollow.getMoveControl().setWantedPosition(target.getX(), target.getY(),
						target.getZ(), 1.6D);
			}

			/**
			 * A target no more than 0.65 below allows a drop of 2. Otherwise ceil(dy) + 1 is
			 * clamped to 2..3: 0.8 below gives 2, and 2.3 below gives 4, clamped to 3.
			 */
			private int maxDropToward(LivingEntity target) {
				if (target.getY() >= hollow.getY() - 0.65D) return 2;
				// Target below: allow dropping toward it, at most three blocks.
				return Math.max(2, Math.min(3, (int) Math.ceil(hollow.getY() - target.getY()) + 1));
			}

			/**
			 * Checks the center and both side points one step ahead. Each must be a step-up
			 * block with headroom or have support within {@code maxDrop} blocks below.
			 */
			private boolean hasSafeFooting(net.minecraft.world.phys.Vec3 direction, double leadDistance, int maxDrop) {
				// Airborne bodies and a zero direction are treated as safe and skip the probes.
				if (!hollow.onGround()) return true;
				net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
						direction.x, 0.0D, direction.z);
				if (dir.lengthSqr() < 1.0E-6D) return true;
				dir = dir.normalize();
				net.minecraft.world.phys.Vec3 side =
						new net.minecraft.world.phys.Vec3(-dir.z, 0.0D, dir.x);
				// With a body width of 2, halfWidth is 0.84 and the probe base sits 1.0 + 1.0 = 2
				// blocks ahead. All three probes must pass.
				double halfWidth = Math.max(0.28D, hollow.getBbWidth() * 0.42D);
				net.minecraft.world.phys.Vec3 base = hollow.position()
						.add(dir.scale(Math.max(0.45D, leadDistance) + hollow.getBbWidth() * 0.5D));
				return isSafeGroundAt(base.x, base.z, maxDrop)
						&& isSafeGroundAt(base.x + side.x * halfWidth, base.z + side.z * halfWidth, maxDrop)
						&& isSafeGroundAt(base.x - side.x * halfWidth, base.z - side.z * halfWidth, maxDrop);
			}

			/**
			 * A solid block at feet level with two clear blocks above counts as a step-up.
			 * Otherwise the scan goes down from feet - 1 to feet - 1 - maxDrop, so a maxDrop of 2
			 * checks three blocks. The first solid block found decides: it must have two clear
			 * blocks above, or the spot is unsafe.
			 */
			private boolean isSafeGroundAt(double x, double z, int maxDrop) {
				int blockX = Mth.floor(x);
				int blockZ = Mth.floor(z);
				int feetY = Mth.floor(hollow.getY());
				BlockPos stepUpGround = new BlockPos(blockX, feetY, blockZ);
				if (isSupportBlock(stepUpGround) && isClear(stepUpGround.above()) && isClear(stepUpGround.above(2)))
					return true;
				for (int drop = 0; drop <= maxDrop; drop++) {
					BlockPos ground = new BlockPos(blockX, feetY - 1 - drop, blockZ);
					if (isSupportBlock(ground))
						return isClear(ground.above()) && isClear(ground.above(2));
				}
				return false;
			}

			private boolean isSupportBlock(BlockPos pos) {
				return hollow.level().getBlockState(pos).isSolid();
			}

			private boolean isClear(BlockPos pos) {
				BlockState state = hollow.level().getBlockState(pos);
				// A block with any fluid counts as not clear, so water ahead blocks the straight
				// walk.
				return !state.isSolid() && hollow.level().getFluidState(pos).isEmpty();
			}
		}
	}

	/**
	 * FOLLOW_RANGE 112 sets the search radius for new targets, and twice that, 224, the distance
	 * at which a current target is kept.
	 */
	public static AttributeSupplier.Builder createMenosAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 100.0D)
				.add(Attributes.ATTACK_DAMAGE, 12.0D)
				.add(Attributes.ARMOR, 8.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.128D)
				.add(Attributes.FOLLOW_RANGE, 112.0D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.85D)
				.add(Attributes.STEP_HEIGHT, 1.45D);
	}
}
