/*
 * Defines a tiered hollow monster and the helpers that build it. The factory resolves a tier and
 * variant, and the entity syncs both, plus the name of its current animation clip, to clients.
 * Tiers other than Menos fight through vanilla melee, stroll and targeting goals and play rotating
 * swing clips. The Menos tier runs a server-side state machine on each AI step: a planner picks a
 * stomp, barrage or cero, `tickAction` advances `actionTick`, and effects fire at fixed ticks.
 * Meanwhile `MenosCombatGoal` handles approach and turning, and the client animation predicate
 * reads the synced clip and its sequence counter.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorType;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlProtection;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.entity.gillian.GillianCeroVfx;
import net.mcreator.bleachcraft.entity.gillian.GillianCombatPlanner;
import net.mcreator.bleachcraft.entity.gillian.GillianMoveControl;
import net.mcreator.bleachcraft.entity.gillian.GillianStompVfx;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
import net.minecraft.world.entity.ai.navigation.PathNavigation;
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

/**
 * Static holder for the factory, tier and variant enums, Menos rules and the entity class; the
 * private constructor keeps it from being instantiated.
 */
public final class ProceduralHollowEntity {
	/**
	 * Base movement speed given to Menos bodies by createMenosAttributes, and also the marker that
	 * applyBody compares against to spot untouched Menos defaults.
	 */
	static final double MENOS_SPEED = 0.128;

	private ProceduralHollowEntity() {
	}

	/**
	 * Fills in defaults before normalizing. For example, create(level, null, null) gives DEMI with
	 * GILLIAN, because normalization keeps a non-null variant for non-Menos tiers, while
	 * create(level, MENOS, SPIDER) is forced to GILLIAN.
	 */
	public static CustomEntity create(Level level, HollowTier tier, HollowVariant variant) {
		HollowTier resolvedTier = tier == null ? HollowTier.DEMI : tier;
		HollowVariant resolvedVariant = normalizeVariantForTier(resolvedTier, variant == null ? HollowVariant.GILLIAN : variant);
		EntityType<CustomEntity> type = resolvedVariant == HollowVariant.GILLIAN ? BleachEntities.HOLLOW_MENOS.get() : BleachEntities.HOLLOW_MENOS.get();
		return new CustomEntity(type, level, resolvedTier, resolvedVariant);
	}

	/**
	 * A Menos is always GILLIAN whatever variant is asked for; other tiers keep their variant, and
	 * only a null variant falls back to FISHBONE.
	 */
	public static HollowVariant normalizeVariantForTier(HollowTier tier, HollowVariant variant) {
		return tier == HollowTier.MENOS ? HollowVariant.GILLIAN : variant == null ? HollowVariant.FISHBONE : variant;
	}

	/**
	 * Players are never counted. Known hollow classes are matched directly, and any other entity
	 * counts when its registry id is in the bleachcraft namespace and its path contains "hollow".
	 * Targeting and damage checks below use this so hollows do not fight each other.
	 */
	public static boolean isHollowNpc(@Nullable LivingEntity entity) {
		if (entity == null || entity instanceof Player)
			return false;
		if (entity instanceof CustomEntity || entity instanceof AbstractStaticHollowEntity || entity instanceof BawaBawaEntity)
			return true;
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return "bleachcraft".equals(id.getNamespace()) && id.getPath().contains("hollow");
	}

	/**
	 * Ordinals of these constants are sent to clients as ints through DATA_TIER, while saves store
	 * the names, so constant order matters only for sync.
	 */
	public enum HollowTier {
		DEMI, MENOS, ADJUCHAS, VASTO
	}

	/**
	 * Synced by ordinal through DATA_VARIANT, the same way as the tiers; saves use the constant
	 * names.
	 */
	public enum HollowVariant {
		FISHBONE, SPIDER, GILLIAN, ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, VASTO_WATER, VASTO_WHITE
	}

	/**
	 * Pure static rules for the Menos. The clip names are shared between the server, which writes
	 * them into DATA_ACTION, and the client predicate, which maps them back to animations; the
	 * class also holds damage scaling and the angle math.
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
		public static final float ACTION_DAMAGE_TAKEN_MULTIPLIER = 0.82F;

		private MenosCombatRules() {
		}

		/**
		 * Picks a clip by the parity of the sequence; the bitmask works for negative values too.
		 * For example, 4 gives stomp_1 and 7 gives stomp_2.
		 */
		public static String stompClip(int stompSequence) {
			return (stompSequence & 1) == 0 ? ACTION_STOMP_1 : ACTION_STOMP_2;
		}

		public static boolean isStompAction(@Nullable String action) {
			return ACTION_STOMP_1.equals(action) || ACTION_STOMP_2.equals(action) || ACTION_STOMP_BARRAGE.equals(action);
		}

		public static boolean isCeroAction(@Nullable String action) {
			return ACTION_CERO_CHARGE.equals(action) || ACTION_CERO_FIRE.equals(action) || ACTION_CERO_END.equals(action);
		}

		/**
		 * Keyed on the synced clip string, not on the planner action, so the cut applies only
		 * while a stomp, barrage or cero clip is showing. For example, a 10-point hit during
		 * cero_fire becomes 8.2, while a hit during the first three stomp ticks, before the clip
		 * is set, lands in full. Zero and negative amounts pass through unchanged.
		 */
		public static float damageTaken(@Nullable String action, float amount) {
			if (amount <= 0.0F)
				return amount;
			return isStompAction(action) || isCeroAction(action) ? amount * ACTION_DAMAGE_TAKEN_MULTIPLIER : amount;
		}

		/**
		 * Converts a direction into Minecraft yaw by taking atan2(z, x) in degrees and subtracting
		 * 90. For example, aim (0, 0, 1) gives 90 − 90 = 0, and aim (1, 0, 0) gives 0 − 90 = −90.
		 */
		public static float yawToward(Vec3 aim) {
			return (float) (Mth.atan2(aim.z, aim.x) * 57.29577951308232D) - 90.0F;
		}

		/**
		 * Pitch is negative when looking up. For example, aim (0, 1, 1) gives atan2(1, 1) = 45
		 * degrees, returned as −45.
		 */
		public static float pitchToward(Vec3 aim) {
			return (float) -(Mth.atan2(aim.y, Math.sqrt(aim.x * aim.x + aim.z * aim.z)) * 57.29577951308232D);
		}

		/**
		 * Wraps the difference into the −180..180 range before clamping, so turning takes the
		 * short way round. For example, current 170, target −170 and maxDelta 2.5 give a delta of
		 * 20 and a result of 172.5. The result is not wrapped again and can exceed 180.
		 */
		public static float approachDegrees(float current, float target, float maxDelta) {
			float delta = Mth.wrapDegrees(target - current);
			return current + Mth.clamp(delta, -maxDelta, maxDelta);
		}
	}

	/**
	 * Every tier shares this class. Menos-only behaviour is switched on by usesMenosCombat(),
	 * which checks only tier == MENOS. Fields from action down to armoredStomp are server-side
	 * combat state, and clientActionSequence and walkingAnim are read only by the animation
	 * predicate.
	 */
	public static class CustomEntity extends Monster implements GeoEntity, CombatActionImmunity, CombatControlProtection {
		private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
		private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
		private static final RawAnimation VASTO_IDLE_ANIM = RawAnimation.begin().thenLoop("white_idle_loop");
		private static final RawAnimation VASTO_WALK_ANIM = RawAnimation.begin().thenLoop("white_walk");
		// Melee swing clips are built on first use and cached by clip name.
		private static final Map<String, RawAnimation> SWING_ANIMS = new HashMap<>();
		/**
		 * Rotating index into the swing clip options of the variant; it only ever increases.
		 */
		private int meleeSwingIndex;
		/**
		 * Game time at which the current swing clip is cleared; 0 means no swing is showing.
		 */
		private long meleeSwingUntil;
		private static final RawAnimation STOMP_1_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_STOMP_1);
		private static final RawAnimation STOMP_2_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_STOMP_2);
		private static final RawAnimation STOMP_BARRAGE_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_STOMP_BARRAGE);
		private static final RawAnimation CERO_CHARGE_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_CERO_CHARGE);
		private static final RawAnimation CERO_FIRE_ANIM = RawAnimation.begin().thenLoop(MenosCombatRules.ACTION_CERO_FIRE);
		private static final RawAnimation CERO_END_ANIM = RawAnimation.begin().thenPlayAndHold(MenosCombatRules.ACTION_CERO_END);
		/**
		 * Name of the clip now playing, or "" when none. The sequence counter below is bumped on
		 * every set so the client restarts a clip even when the same name is set twice in a row.
		 */
		private static final EntityDataAccessor<String> DATA_ACTION = SynchedEntityData.defineId(CustomEntity.class, EntityDataSerializers.STRING);
		private static final EntityDataAccessor<Integer> DATA_ACTION_SEQUENCE = SynchedEntityData.defineId(CustomEntity.class, EntityDataSerializers.INT);
		/**
		 * Tier and variant ordinals; onSyncedDataUpdated rebuilds the client's tier and variant
		 * fields from them.
		 */
		private static final EntityDataAccessor<Integer> DATA_TIER = SynchedEntityData.defineId(CustomEntity.class, EntityDataSerializers.INT);
		private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(CustomEntity.class, EntityDataSerializers.INT);
		private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
		private HollowTier tier;
		private HollowVariant variant;
		/**
		 * When set, the planner gets it for armor and damage, breakout stomps are skipped, and a
		 * valid target is kept without periodic rescans.
		 */
		private boolean tutorialTuning;
		/**
		 * Holds cooldowns, engaged state and the forced-barrage flag; these are written to and
		 * read back from the save data.
		 */
		private final GillianCombatPlanner planner = new GillianCombatPlanner();
		/**
		 * Server-side action now running; it stays NONE while idle. actionTick counts ticks since
		 * the start method ran, which handled tick 0.
		 */
		private GillianCombatPlanner.Action action = GillianCombatPlanner.Action.NONE;
		private int actionTick;
		/**
		 * Increments on each stomp; its parity before the increment picks the foot and clip.
		 */
		private int stompSequence;
		private boolean stompLeftFoot;
		/**
		 * Yaw and pitch locked when an action starts; foot positions and the cero aim are computed
		 * from these rather than the live rotation.
		 */
		private float actionYaw;
		private float actionPitch;
		/**
		 * Set by startCero and cleared by finishAction; fireCero does nothing while either is
		 * null.
		 */
		private @Nullable Vec3 ceroMouth;
		private @Nullable Vec3 ceroDirection;
		/**
		 * True from cero charge until the hold time passes or the action is cancelled;
		 * endMenosAction cancels the charge VFX only while this is set.
		 */
		private boolean ceroVfxLive;
		/**
		 * Generation counter for cero beams. Each beam's contact adapter captures the value at
		 * fire time and stops dealing damage once endMenosAction(true) increments it.
		 */
		private int ceroBeamToken;
		/**
		 * Together with hardCcGraceUntil, detects the tick a hard CC ends and opens a 60-tick
		 * window that is passed to rejectControl.
		 */
		private boolean wasHardCc;
		private long hardCcGraceUntil = Long.MIN_VALUE;
		/**
		 * Countdown between nearest-player scans in refreshTarget, reset to 20 after each scan.
		 */
		private int retargetTimer;

		/**
		 * Hits counted inside the breakout window; the run resets when more than
		 * MENOS_BREAKOUT_WINDOW_TICKS pass between hits.
		 */
		private int struckRun;
		private long lastStruckTick = Long.MIN_VALUE;
		private long breakoutReadyTick = Long.MIN_VALUE;
		/**
		 * Marks a stomp started by a breakout so armorFor grants it armor; finishAction clears it.
		 */
		private boolean armoredStomp;

		/**
		 * Counters read only by menosDebugState.
		 */
		private int ceroCharges;
		private int ceroFires;
		private int ceroCancels;
		private long lastCeroChargeTick = -1L;
		private long lastCeroFireTick = -1L;
		private static final String MENOS_ARMOR = "menos_action_armor";
		/**
		 * Two hits no more than 30 ticks apart trigger a breakout, after which another cannot
		 * start for 100 ticks.
		 */
		private static final int MENOS_BREAKOUT_WINDOW_TICKS = 30;
		private static final int MENOS_BREAKOUT_HITS = 2;
		private static final int MENOS_BREAKOUT_COOLDOWN_TICKS = 100;
		/**
		 * Starts at MIN_VALUE so the first predicate call takes in whatever sequence is already
		 * synced.
		 */
		private int clientActionSequence = Integer.MIN_VALUE;
		/**
		 * Previous walking result, fed back into MobWalkAnimation.walking on each frame.
		 */
		private boolean walkingAnim;
		private final MenosBossBar bossBar = new MenosBossBar();

		/**
		 * The registry constructor defaults to a Menos Gillian, matching the synced defaults in
		 * defineSynchedData.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, Level level) {
			this(type, level, HollowTier.MENOS, HollowVariant.GILLIAN);
		}

		/**
		 * tier and variant are assigned before applyBody and refreshDimensions because both read
		 * them, and the synced ints are set only after super has defined the data slots.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, Level level, HollowTier tier, HollowVariant variant) {
			super(type, level);
			this.tier = tier == null ? HollowTier.MENOS : tier;
			this.variant = variant == null ? HollowVariant.GILLIAN : variant;
			setCanPickUpLoot(false);
			applyBody(true);
			this.entityData.set(DATA_TIER, this.tier.ordinal());
			this.entityData.set(DATA_VARIANT, this.variant.ordinal());
			this.refreshDimensions();
		}

		/**
		 * Returns the entity type's default while tier or variant is still null, so the method
		 * works if it is called before the constructor assigns them. A Menos of any variant also
		 * uses the type default.
		 */
		@Override
		public EntityDimensions getDefaultDimensions(Pose pose) {
			if (tier == null || variant == null || tier == HollowTier.MENOS)
				return super.getDefaultDimensions(pose);
			return switch (variant) {
				case FISHBONE -> EntityDimensions.scalable(1.2F, 2.4F);
				case SPIDER -> EntityDimensions.scalable(2.5F, 2.5F);
				case GILLIAN -> super.getDefaultDimensions(pose);
				case ADJUCHAS_DEFAULT -> EntityDimensions.scalable(1.6F, 4.0F);
				case ADJUCHAS_FISHBONE -> EntityDimensions.scalable(1.4F, 3.8F);
				case VASTO_WATER, VASTO_WHITE -> EntityDimensions.scalable(0.9F, 2.1F);
			};
		}

		/**
		 * Menos gets 25 XP and the GillianMoveControl; other tiers get 8 XP and a vanilla
		 * MoveControl. On load, stats are reapplied only when the base speed still equals
		 * MENOS_SPEED within 1e-6, so a body whose speed was tuned elsewhere keeps its saved
		 * attributes.
		 */
		private void applyBody(boolean fresh) {
			this.xpReward = tier == HollowTier.MENOS ? 25 : 8;
			this.moveControl = tier == HollowTier.MENOS ? new GillianMoveControl<>(this) : new MoveControl(this);
			if (fresh || Math.abs(this.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) - MENOS_SPEED) < 0.000001D) {
				applyTierStats(fresh);
			}
		}

		/**
		 * MENOS has no case here, so it keeps the values from createMenosAttributes.
		 */
		private void applyTierStats(boolean fresh) {
			switch (tier) {
				case DEMI -> setStats(fresh, 28.0D, 5.0D, 0.26D, 1.0D, 0.08D, 0.60D);
				case ADJUCHAS -> setStats(fresh, 95.0D, 11.0D, 0.29D, 5.0D, 0.25D, 1.0D);
				case VASTO -> setStats(fresh, 300.0D, 20.0D, 0.33D, 12.0D, 0.70D, 1.0D);
				default -> {
				}
			}
		}

		/**
		 * A fresh body is healed to full; a loaded one is only clamped down. For example, an
		 * ADJUCHAS loaded at 120 health is cut to its new 95 maximum, while one at 40 stays at 40.
		 */
		private void setStats(boolean fresh, double health, double damage, double speed, double armor, double knockbackResistance, double stepHeight) {
			setBase(Attributes.MAX_HEALTH, health);
			setBase(Attributes.ATTACK_DAMAGE, damage);
			setBase(Attributes.MOVEMENT_SPEED, speed);
			setBase(Attributes.ARMOR, armor);
			setBase(Attributes.KNOCKBACK_RESISTANCE, knockbackResistance);
			setBase(Attributes.STEP_HEIGHT, stepHeight);
			if (fresh || getHealth() > getMaxHealth())
				setHealth(getMaxHealth());
		}

		/**
		 * An attribute the entity lacks is skipped silently.
		 */
		private void setBase(Holder<Attribute> attribute, double value) {
			AttributeInstance instance = getAttribute(attribute);
			if (instance != null)
				instance.setBaseValue(value);
		}

		/**
		 * Clients rebuild tier and variant from the synced ordinals, with floorMod keeping the
		 * index in range. For tiers, −1 maps to VASTO and 4 maps to DEMI. Dimensions are refreshed
		 * because they depend on both values.
		 */
		@Override
		public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
			super.onSyncedDataUpdated(accessor);
			if (level().isClientSide() && (DATA_TIER.equals(accessor) || DATA_VARIANT.equals(accessor))) {
				HollowTier[] tiers = HollowTier.values();
				HollowVariant[] variants = HollowVariant.values();
				tier = tiers[Math.floorMod(this.entityData.get(DATA_TIER), tiers.length)];
				variant = variants[Math.floorMod(this.entityData.get(DATA_VARIANT), variants.length)];
				this.refreshDimensions();
			}
		}

		/**
		 * The defaults match the two-argument constructor; real values are written in the
		 * constructor and in restoreBody.
		 */
		@Override
		protected void defineSynchedData(SynchedEntityData.Builder builder) {
			super.defineSynchedData(builder);
			builder.define(DATA_ACTION, "");
			builder.define(DATA_ACTION_SEQUENCE, 0);
			builder.define(DATA_TIER, HollowTier.MENOS.ordinal());
			builder.define(DATA_VARIANT, HollowVariant.GILLIAN.ordinal());
		}
		public HollowTier getTier() {
			return tier;
		}
		public HollowVariant getVariant() {
			return variant;
		}
		/**
		 * Lower-case variant name, such as "adjuchas_fishbone", built with the ROOT locale so it
		 * does not depend on the system language.
		 */
		public String getVariantId() {
			return variant.name().toLowerCase(Locale.ROOT);
		}
		public void setTutorialTuning(boolean tutorial) {
			tutorialTuning = tutorial;
		}
		public boolean isTutorialTuning() {
			return tutorialTuning;
		}
		/**
		 * Tier and variant are stored by name. Planner state is stored only for a Menos, and the
		 * forced-barrage flag is written as 1 or 0 so a load can tell a missing key, read as −1,
		 * from false.
		 */
		@Override
		protected void addAdditionalSaveData(ValueOutput output) {
			super.addAdditionalSaveData(output);
			output.putString("HollowTier", tier.name());
			output.putString("HollowVariant", variant.name());
			if (!usesMenosCombat())
				return;
			output.putBoolean("GillianTutorialTuning", tutorialTuning);
			output.putBoolean("GillianEngaged", planner.engaged());
			output.putInt("GillianForcedBarrage", planner.forcedBarrageDone() ? 1 : 0);
			output.putBoolean("GillianCeroRunning", planner.ceroRunning());
			output.putInt("GillianStompCooldown", planner.stompCooldown());
			output.putInt("GillianBarrageCooldown", planner.barrageCooldown());
			output.putInt("GillianCeroCooldown", planner.ceroCooldown());
		}
		/**
		 * restoreBody runs first so usesMenosCombat reflects the saved tier. forced == 1 means the
		 * barrage was done, and forced >= 0 means the key existed at all. healthFraction uses the
		 * health super has just read.
		 */
		@Override
		protected void readAdditionalSaveData(ValueInput input) {
			super.readAdditionalSaveData(input);
			restoreBody(input.getStringOr("HollowTier", ""), input.getStringOr("HollowVariant", ""));
			if (!usesMenosCombat())
				return;
			tutorialTuning = input.getBooleanOr("GillianTutorialTuning", tutorialTuning);
			int forced = input.getIntOr("GillianForcedBarrage", -1);
			planner.restore(input.getIntOr("GillianStompCooldown", 0),
					input.getIntOr("GillianBarrageCooldown", 0),
					input.getIntOr("GillianCeroCooldown", 0),
					input.getBooleanOr("GillianEngaged", false),
					forced == 1, forced >= 0,
					input.getBooleanOr("GillianCeroRunning", false),
					healthFraction());
		}

		/**
		 * An empty name keeps the current value. A name that is not a constant ends the method
		 * early, skipping applyBody and the sync, though a tier parsed before a bad variant name
		 * has already been assigned.
		 */
		void restoreBody(String savedTier, String savedVariant) {
			try {
				if (!savedTier.isEmpty())
					tier = HollowTier.valueOf(savedTier);
				if (!savedVariant.isEmpty())
					variant = HollowVariant.valueOf(savedVariant);
			} catch (IllegalArgumentException ignored) {
				return;
			}

			applyBody(false);
			entityData.set(DATA_TIER, tier.ordinal());
			entityData.set(DATA_VARIANT, variant.ordinal());
			refreshDimensions();
		}

		/**
		 * One-line summary for diagnostics; nothing else reads it.
		 */
		public String menosDebugState() {
			LivingEntity target = getTarget();
			return "target=" + (target == null ? "none" : target.getName().getString())
					+ " action=" + action + "/" + actionTick
					+ " clip=" + getCurrentAction() + " noAi=" + isNoAi()
					+ " " + planner.debugState()
					+ " ceroVfx[charge=" + ceroCharges + "@" + lastCeroChargeTick
					+ " fire=" + ceroFires + "@" + lastCeroFireTick + " cancel=" + ceroCancels + "]"
					+ " now=" + level().getGameTime();
		}

		public String getCurrentAction() {
			return this.entityData.get(DATA_ACTION);
		}

		/**
		 * BawaBawa entities are never attackable, and setTarget below turns them into null so no
		 * goal can lock onto one.
		 */
		@Override
		public boolean canAttack(LivingEntity target) {
			return !(target instanceof BawaBawaEntity) && super.canAttack(target);
		}

		@Override
		public void setTarget(@Nullable LivingEntity target) {
			super.setTarget(target instanceof BawaBawaEntity ? null : target);
		}

		/**
		 * Besides rendering size, this scale feeds the cero mouth and stomp foot positions, so
		 * changing the Menos value of 5.0 moves where its attacks land.
		 */
		public float getRenderScale() {
			return switch (tier) {
				case DEMI -> variant == HollowVariant.SPIDER ? 1.5F : 1.0F;
				case MENOS -> 5.0F;
				case ADJUCHAS -> variant == HollowVariant.ADJUCHAS_DEFAULT ? 1.5F : 1.0F;
				case VASTO -> 1.00F;
			};
		}

		public float getShadowRadius() {
			return switch (tier) {
				case DEMI -> 0.45F;
				case MENOS -> 2.4F;
				case ADJUCHAS -> 0.68F;
				case VASTO -> 0.75F;
			};
		}

		/**
		 * Menos combat runs at priority 1, and every vanilla combat and targeting goal is gated
		 * off for the Menos, which picks targets in refreshTarget instead. Strolling is allowed
		 * for a Menos only while it has no target.
		 */
		@Override
		protected void registerGoals() {
			this.goalSelector.addGoal(0, new FloatGoal(this));
			this.goalSelector.addGoal(1, new MenosCombatGoal(this));
			this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.72D, true) {
				@Override
				public boolean canUse() {
					return !usesMenosCombat() && super.canUse();
				}

				@Override
				public boolean canContinueToUse() {
					return !usesMenosCombat() && super.canContinueToUse();
				}

				@Override
				protected void checkAndPerformAttack(LivingEntity target) {
					// Combat control can block the swing entirely. A tactics turn must be granted
					// before attacking, endTurn passes the attack interval afterward, and stop()
					// ends the turn with 0.
					if (!CombatControlService.canAct(this.mob, CombatAction.MELEE))
						return;
					if (canPerformAttack(target) && CombatTactics.takeTurn(this.mob, target)) {
						super.checkAndPerformAttack(target);
						CombatTactics.endTurn(this.mob, getAttackInterval());
					}
				}

				@Override
				public void stop() {
					super.stop();
					CombatTactics.endTurn(this.mob, 0);
				}
			});
			this.goalSelector.addGoal(7, new RandomStrollGoal(this, 0.58D) {
				@Override
				public boolean canUse() {
					return (!usesMenosCombat() || getTarget() == null) && super.canUse();
				}

				@Override
				public boolean canContinueToUse() {
					return (!usesMenosCombat() || getTarget() == null) && super.canContinueToUse();
				}
			});
			this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
			this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
			this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
				@Override
				public boolean canUse() {
					return !usesMenosCombat() && super.canUse();
				}
			});
			this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
				@Override
				public boolean canUse() {
					return !usesMenosCombat() && super.canUse();
				}
			});
		}

		@Override
		public boolean doHurtTarget(ServerLevel level, Entity target) {
			// Non-Menos tiers play a melee swing clip when the strike lands.
			if (!usesMenosCombat())
				startMeleeSwing(level);
			return super.doHurtTarget(level, target);
		}

		/**
		 * Clips rotate per variant. For example, a VASTO variant plays wv_melee_1, 2, 3 and then
		 * wraps, while SPIDER and GILLIAN get no clip. Each swing is cleared by tickMeleeSwing
		 * when meleeSwingUntil is reached.
		 */
		private void startMeleeSwing(ServerLevel level) {
			String[] options = switch (variant) {
				case FISHBONE, ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE -> new String[] {"attack_1", "attack_2"};
				case VASTO_WATER, VASTO_WHITE -> new String[] {"wv_melee_1", "wv_melee_2", "wv_melee_3"};
				default -> null;
			};
			if (options == null)
				return;
			String clip = options[meleeSwingIndex++ % options.length];
			setSyncedAction(clip);
			// The third melee clip is held a few ticks longer than the others.
			meleeSwingUntil = level.getGameTime() + ("wv_melee_3".equals(clip) ? 15 : 11);
		}

		/**
		 * Runs for non-Menos tiers from customServerAiStep; 0 marks that no swing is pending.
		 */
		private void tickMeleeSwing(ServerLevel level) {
			if (meleeSwingUntil > 0L && level.getGameTime() >= meleeSwingUntil) {
				meleeSwingUntil = 0L;
				clearSyncedAction();
			}
		}

		private boolean usesMenosCombat() {
			return tier == HollowTier.MENOS;
		}

		/**
		 * The Menos reduction is applied before super. The breakout check runs only when the hit
		 * landed, the Menos survived, and the source's entity is some other living attacker.
		 */
		@Override
		public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
			float resolved = usesMenosCombat() ? MenosCombatRules.damageTaken(getCurrentAction(), amount) : amount;
			boolean hurt = super.hurtServer(level, source, resolved);
			if (hurt && usesMenosCombat() && isAlive()
					&& source.getEntity() instanceof LivingEntity attacker
					&& attacker != this)
				onMenosStruck(level, attacker);
			return hurt;
		}

		/**
		 * True when the planner assigns any armor to the current action.
		 */
		private boolean menosArmored() {
			return GillianCombatPlanner.armorFor(action, armoredStomp, tutorialTuning) != CombatArmorType.NONE;
		}

		/**
		 * Armor is granted for 2 ticks and refreshed on every combat tick, so it lapses soon after
		 * the action ends. The default branch removes only armor tagged with this source.
		 */
		private void refreshMenosArmor() {
			switch (GillianCombatPlanner.armorFor(action, armoredStomp, tutorialTuning)) {
				case SUPER_ARMOR -> CombatArmorService.grantSuperArmor(this, 2, MENOS_ARMOR);
				case HYPER_ARMOR -> CombatArmorService.grantHyperArmor(this, 2, MENOS_ARMOR);
				default -> CombatArmorService.clearIfSource(this, MENOS_ARMOR);
			}
		}

		/**
		 * For example, a hit at tick 100 makes a run of 1 and returns. A hit at 120 is within 30
		 * ticks, so the run reaches 2 and, if off cooldown and in reach, a breakout starts with
		 * the next one ready at 220. A second hit at 140 instead would reset the run to 1.
		 */
		private void onMenosStruck(ServerLevel level, LivingEntity attacker) {
			if (tutorialTuning || menosArmored())
				return;

			// Enough hits within the window, off cooldown and with the attacker in reach, trigger an armored breakout stomp.
			long now = level.getGameTime();
			if (now - lastStruckTick > MENOS_BREAKOUT_WINDOW_TICKS)
				struckRun = 0;
			lastStruckTick = now;
			if (++struckRun < MENOS_BREAKOUT_HITS || now < breakoutReadyTick)
				return;
			if (CombatControlService.isHardCc(this) || ControlledGrabService.isHeld(this))
				return;
			double dx = attacker.getX() - getX();
			double dz = attacker.getZ() - getZ();
			if (!GillianCombatPlanner.inStompReach(Math.sqrt(dx * dx + dz * dz), attacker.getY() - getY(), attacker.getBbWidth()))
				return;

			// endMenosAction resets armoredStomp through finishAction, so the flag and hyper armor
			// are set only after the old action is ended and the stomp has started. The hit
			// reaction is cleared so the stomp is not blocked by hitstun.
			struckRun = 0;
			breakoutReadyTick = now + MENOS_BREAKOUT_COOLDOWN_TICKS;
			if (action != GillianCombatPlanner.Action.NONE)
				endMenosAction(true);
			CombatControlService.clearHitReaction(this);
			if (getTarget() != attacker && isValidCombatTarget(attacker))
				setTarget(attacker);
			startStomp(level);
			armoredStomp = true;
			CombatArmorService.grantHyperArmor(this, 2, MENOS_ARMOR);
			planner.started(GillianCombatPlanner.Action.STOMP, healthFraction());
		}

		/**
		 * Control is never rejected wholesale here; Menos filtering happens per request in
		 * rejectControl.
		 */
		@Override
		public boolean rejectsCombatControl() {
			return false;
		}

		@Override
		public boolean rejectsCombatKnockback() {
			return usesMenosCombat();
		}

		/**
		 * Non-Menos tiers accept every request. A Menos hands the decision to the planner with the
		 * request type, its source, whether an action is committed, and whether the post-hard-CC
		 * grace window is open.
		 */
		@Override
		public boolean rejectControl(CombatControlRequest request) {
			return usesMenosCombat() && GillianCombatPlanner.rejectsControl(
					request.getType(), request.getSource(), isCommitted(), level().getGameTime() < hardCcGraceUntil);
		}

		/**
		 * A Menos ignores knockback in both overloads; other tiers keep vanilla behaviour.
		 */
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

		/**
		 * Only the server ends actions; clients just get the flag.
		 */
		@Override
		public void setNoAi(boolean noAi) {
			super.setNoAi(noAi);
			// Turning the AI off on the server ends any running Menos action.
			if (noAi && !level().isClientSide())
				freezeMenosCombat();
		}

		/**
		 * The combat step in customServerAiStep does not run without AI or after death, so
		 * leftover action state, clip or cero VFX is cleared here. The boss bar updates every
		 * server tick for a Menos.
		 */
		@Override
		public void tick() {
			super.tick();
			if (level().isClientSide() || !usesMenosCombat())
				return;
			// Without AI or once dead the combat step no longer runs, so leftover action state is cleared here.
			if ((isNoAi() || !isAlive()) && hasMenosCombatResidue())
				freezeMenosCombat();
			bossBar.tick(this);
		}

		/**
		 * Ending the action first cancels live cero VFX and bumps the beam token, so a fired beam
		 * stops damaging once its owner is gone.
		 */
		@Override
		public void remove(Entity.RemovalReason reason) {
			if (!level().isClientSide() && usesMenosCombat() && hasMenosCombatResidue())
				endMenosAction(true);
			bossBar.close();
			super.remove(reason);
		}

		/**
		 * Keeps a frozen Menos from snapping its body or head toward its movement direction.
		 */
		@Override
		protected void tickHeadTurn(float yBodyRotT) {
			// A Menos without AI keeps its current head and body rotation.
			if (isNoAi() && usesMenosCombat()) {
				return;
			}
			super.tickHeadTurn(yBodyRotT);
		}

		/**
		 * Air walking runs for ADJUCHAS and VASTO against their current target, which may be null.
		 */
		@Override
		protected void customServerAiStep(ServerLevel level) {
			super.customServerAiStep(level);
			if (usesMenosCombat())
				tickMenosCombat(level);
			else
				tickMeleeSwing(level);
			if (tier == HollowTier.ADJUCHAS || tier == HollowTier.VASTO)
				BossAirWalk.tick(this, getTarget());
		}

		/**
		 * Order matters. The planner and armor update first, then a hard CC that just ended opens
		 * a 60-tick grace window. Any blocking control aborts the action before targeting runs,
		 * and a running action keeps going until it finishes, so a new one is only chosen from
		 * NONE.
		 */
		private void tickMenosCombat(ServerLevel level) {
			planner.tick();
			refreshMenosArmor();
			boolean hardCc = CombatControlService.isHardCc(this);
			if (wasHardCc && !hardCc)
				hardCcGraceUntil = level.getGameTime() + 60L;
			wasHardCc = hardCc;
			CombatControlType control = activeBlockingControl();
			if (control != null) {
				stopForCombatControl(control);
				return;
			}
			refreshTarget(level);
			LivingEntity target = getTarget();
			if (target != null)
				planner.engage();

			if (action != GillianCombatPlanner.Action.NONE) {
				tickAction(level, target);
				return;
			}

			if (target != null)
				tryStartAction(level, target);
		}

		/**
		 * A target stays valid up to twice the follow range, 224 blocks with the default 112.
		 * Losing it during cero charge cancels the cero, though a beam already firing keeps going.
		 * A valid target is kept while an action runs or under tutorial tuning; otherwise the
		 * nearest player is rechecked every 20 ticks, and at once when the current target is
		 * invalid.
		 */
		private void refreshTarget(ServerLevel level) {
			LivingEntity current = getTarget();
			boolean valid = isValidCombatTarget(current) && distanceToSqr(current) <= Mth.square(followRange() * 2.0D);
			if (!valid && current != null) {
				setTarget(null);
				if (action == GillianCombatPlanner.Action.CERO
						&& GillianCombatPlanner.ceroPhase(actionTick) == GillianCombatPlanner.CeroPhase.CHARGE)
					endMenosAction(true);
			}
			if (valid && (action != GillianCombatPlanner.Action.NONE || tutorialTuning))
				return;
			if (valid && --retargetTimer > 0)
				return;
			retargetTimer = 20;
			Player nearest = nearestValidPlayer(level);
			if (nearest != null && nearest != current)
				setTarget(nearest);
		}

		/**
		 * The follow range never drops below 16 blocks, whatever the attribute says.
		 */
		private double followRange() {
			return Math.max(16.0D, getAttributeValue(Attributes.FOLLOW_RANGE));
		}

		/**
		 * Scans every player in the level within follow range. The <= comparison means a later
		 * player at the same distance replaces an earlier one.
		 */
		private @Nullable Player nearestValidPlayer(ServerLevel level) {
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
		 * Target selection rules: the target must be alive, in the same level, not a creative or
		 * spectator player, not a hollow, and attackable.
		 */
		boolean isValidCombatTarget(@Nullable LivingEntity target) {
			if (target == null || !target.isAlive() || target.isRemoved() || target.level() != level())
				return false;
			if (target instanceof Player player && (player.isCreative() || player.isSpectator()))
				return false;
			return !isHollowNpc(target) && canAttack(target);
		}

		/**
		 * Damage eligibility is wider than targeting: any living entity counts unless it is a
		 * spectator, a creative player, a hollow, an ally, or fails the CombatGeometry check.
		 */
		boolean isValidMenosDamageTarget(@Nullable LivingEntity target) {
			if (target == null || target == this || !target.isAlive() || target.isRemoved() || target.isSpectator())
				return false;
			if (target instanceof Player player && player.isCreative())
				return false;
			return !isHollowNpc(target) && !isAlliedTo(target) && CombatGeometry.canTarget(this, target);
		}

		/**
		 * Checked in this order, so a hard CC is reported even while hitstun or stagger is also
		 * active.
		 */
		private @Nullable CombatControlType activeBlockingControl() {
			if (CombatControlService.isHardCc(this))
				return CombatControlType.HARD_CC;
			if (CombatControlService.isControlled(this, CombatControlType.HITSTUN))
				return CombatControlType.HITSTUN;
			if (CombatControlService.isControlled(this, CombatControlType.STAGGER))
				return CombatControlType.STAGGER;
			return null;
		}

		boolean isActionBlockedByControl() {
			return activeBlockingControl() != null;
		}

		/**
		 * Horizontal motion is zeroed. Under hard CC, upward motion is also removed so only
		 * falling remains. hurtMarked pushes the new velocity to clients.
		 */
		private void stopForCombatControl(CombatControlType type) {
			getNavigation().stop();
			getMoveControl().setWait();
			setSprinting(false);
			Vec3 motion = getDeltaMovement();
			setDeltaMovement(0.0D, type == CombatControlType.HARD_CC ? Math.min(0.0D, motion.y) : motion.y, 0.0D);
			this.hurtMarked = true;
			if (hasMenosCombatResidue())
				endMenosAction(true);
		}

		boolean isCommitted() {
			return action != GillianCombatPlanner.Action.NONE;
		}

		/**
		 * Anything that would leave a clip, VFX or action running counts as residue.
		 */
		private boolean hasMenosCombatResidue() {
			return action != GillianCombatPlanner.Action.NONE || ceroVfxLive || !getCurrentAction().isEmpty();
		}

		private void freezeMenosCombat() {
			endMenosAction(true);
			getNavigation().stop();
			setSprinting(false);
		}

		/**
		 * Live cero VFX is cancelled and counted, and endBeam bumps the token so beams already
		 * fired lose their contact adapter. Each call in this class passes true.
		 */
		private void endMenosAction(boolean endBeam) {
			if (ceroVfxLive && level() instanceof ServerLevel level) {
				ceroCancels++;
				GillianCeroVfx.cancel(level, this);
			}
			ceroVfxLive = false;
			if (endBeam)
				ceroBeamToken++;
			finishAction();
		}

		/**
		 * The planner is told which action finished before it is reset. The synced clip is
		 * cleared, but the sequence is not bumped, since clearing does not need a restart.
		 */
		private void finishAction() {
			planner.finished(action);
			action = GillianCombatPlanner.Action.NONE;
			armoredStomp = false;
			actionTick = 0;
			ceroMouth = null;
			ceroDirection = null;
			if (!getCurrentAction().isEmpty())
				clearSyncedAction();
		}

		/**
		 * The sequence goes up on every call, even for the same clip, which is what makes the
		 * client predicate reset the controller.
		 */
		private void setSyncedAction(String clip) {
			this.entityData.set(DATA_ACTION, clip);
			this.entityData.set(DATA_ACTION_SEQUENCE, this.entityData.get(DATA_ACTION_SEQUENCE) + 1);
		}

		private void clearSyncedAction() {
			this.entityData.set(DATA_ACTION, "");
		}

		/**
		 * Returns 1 when max health is zero or less, avoiding a division by zero.
		 */
		private float healthFraction() {
			return getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
		}

		/**
		 * Stomp reach uses horizontal distance, vertical offset and target width. The cero line-up
		 * test runs only when a cero is ready. Armor is applied right away when the new action is
		 * armored rather than waiting for the next tick's refresh.
		 */
		private void tryStartAction(ServerLevel level, LivingEntity target) {
			double dx = target.getX() - getX();
			double dz = target.getZ() - getZ();
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			boolean reach = GillianCombatPlanner.inStompReach(horizontal, target.getY() - getY(), target.getBbWidth());
			boolean lined = planner.ceroReady() && ceroLined(target, horizontal);
			float health = healthFraction();
			GillianCombatPlanner.Action next = planner.choose(health, reach, lined);
			switch (next) {
				case STOMP -> startStomp(level);
				case BARRAGE -> startBarrage(level);
				case CERO -> startCero(level, target);
				case NONE -> {
					return;
				}
			}
			if (menosArmored())
				refreshMenosArmor();
			planner.started(next, health);
		}

		// The Menos stops to turn for a cero when it is ready and the target is within range and in sight.
		boolean wantsCeroTurn(LivingEntity target, double horizontal) {
			return planner.ceroReady()
					&& horizontal <= 64.0D
					&& (getSensing().hasLineOfSight(target) || CombatGeometry.canSee(this, target));
		}

		// A cero only starts once the Menos faces the target within 12 degrees.
		private boolean ceroLined(LivingEntity target, double horizontal) {
			if (horizontal > 64.0D
					|| (!getSensing().hasLineOfSight(target) && !CombatGeometry.canSee(this, target)))
				return false;
			Vec3 toTarget = target.position().subtract(position());
			float yaw = MenosCombatRules.yawToward(new Vec3(toTarget.x, 0.0D, toTarget.z));
			// Yaw here is measured to the target's feet position on the flat plane, while
			// startCero aims 70% up the target's box.
			return Math.abs(Mth.wrapDegrees(yaw - getYRot())) <= 12.0F;
		}

		/**
		 * The foot is chosen from parity before the increment. Sequence 0 gives the left foot and
		 * stomp_1, the next gives the right foot and stomp_2. stompEvents runs here for tick 0
		 * because tickAction increments before its own call.
		 */
		private void startStomp(ServerLevel level) {
			action = GillianCombatPlanner.Action.STOMP;
			actionTick = 0;
			stompLeftFoot = (stompSequence & 1) == 0;
			actionYaw = getYRot();
			stompSequence++;
			holdStill();
			stompEvents(level);
		}

		private void startBarrage(ServerLevel level) {
			action = GillianCombatPlanner.Action.BARRAGE;
			actionTick = 0;
			actionYaw = getYRot();
			holdStill();
			barrageEvents(level);
		}

		/**
		 * Aims at 70% of the target's height from a mouth placed by yaw and render scale. Pitch is
		 * clamped to −64..80, where negative is up, and is 0 when the mouth sits on the aim point.
		 * The locked aim is reapplied each tick by holdCeroAim.
		 */
		private void startCero(ServerLevel level, LivingEntity target) {
			Vec3 aimPoint = getCombatTargetPoint(target);
			Vec3 flat = aimPoint.subtract(position());
			float yaw = MenosCombatRules.yawToward(new Vec3(flat.x, 0.0D, flat.z));
			Vec3 mouth = GillianCombatPlanner.mouth(position(), yaw, getRenderScale());
			Vec3 toAim = aimPoint.subtract(mouth);
			float pitch = toAim.lengthSqr() < 0.000001D
					? 0.0F : Mth.clamp(MenosCombatRules.pitchToward(toAim), -64.0F, 80.0F);
			action = GillianCombatPlanner.Action.CERO;
			actionTick = 0;
			actionYaw = yaw;
			actionPitch = pitch;
			ceroMouth = mouth;
			ceroDirection = Vec3.directionFromRotation(pitch, yaw).normalize();
			setSyncedAction(MenosCombatRules.ACTION_CERO_CHARGE);
			holdCeroAim();
			holdStill();
			ceroVfxLive = true;
			ceroCharges++;
			lastCeroChargeTick = level.getGameTime();
			GillianCeroVfx.charge(level, this, mouth, ceroDirection);
		}

		/**
		 * actionTick is incremented first, so tick-0 events come only from the start methods. A
		 * stomp hits at 14, then turns up to 1.25 degrees per tick and ends at 43. A cero fires at
		 * 36, switches to the end clip at 66, drops the VFX flag after the hold time, and finishes
		 * at the planner's total.
		 */
		private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
			actionTick++;
			switch (action) {
				case STOMP -> {
					holdStill();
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
					if (actionTick == 36)
						fireCero(level);
					if (actionTick == 66) {
						setSyncedAction(MenosCombatRules.ACTION_CERO_END);
					}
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
		 * Stomp timeline: the windup effect at tick 0 leads the impact by 14 ticks, the clip
		 * starts at 3, the sound plays at 13 with pitch 0.94 to 1.06, and the radius-9.1 impact
		 * lands at 14.
		 */
		private void stompEvents(ServerLevel level) {
			if (actionTick == 0)
				GillianStompVfx.windup(level, this, stompFoot(level, stompLeftFoot, false), 14);
			if (actionTick == 3)
				setSyncedAction(stompLeftFoot ? MenosCombatRules.ACTION_STOMP_1 : MenosCombatRules.ACTION_STOMP_2);
			if (actionTick == 13)
				playStompSound(MenosCombatRules.STOMP_SOUND_VOLUME, 0.94F + getRandom().nextFloat() * 0.12F);
			if (actionTick == 14) {
				Vec3 impact = stompFoot(level, stompLeftFoot, false);
				GillianStompVfx.stomp(level, this, impact, 9.1F);
				shockwave(level, impact, 9.1D, GillianCombatPlanner.stompDamage(attackDamage(), tutorialTuning));
			}
		}

		/**
		 * Each planner lookup returns an index for this tick, or −1 when nothing happens. Windup,
		 * sound and impact are independent, so one tick can hold several of them. Finisher hits
		 * get the louder, lower sound.
		 */
		private void barrageEvents(ServerLevel level) {
			int tell = GillianCombatPlanner.barrageWindupAt(actionTick);
			if (tell >= 0)
				GillianStompVfx.windup(level, this, barrageFoot(level, tell), GillianCombatPlanner.barrageWindupLead(tell));
			if (actionTick == GillianCombatPlanner.BARRAGE_CLIP_DELAY_TICKS)
				setSyncedAction(MenosCombatRules.ACTION_STOMP_BARRAGE);
			int sound = GillianCombatPlanner.barrageSoundAt(actionTick);
			if (sound >= 0) {
				boolean finisher = GillianCombatPlanner.barrageFinisher(sound);
				playStompSound(finisher ? MenosCombatRules.FINISHER_SOUND_VOLUME : MenosCombatRules.STOMP_SOUND_VOLUME,
						finisher ? MenosCombatRules.FINISHER_SOUND_PITCH : 1.0F + getRandom().nextFloat() * 0.12F);
			}
			int index = GillianCombatPlanner.barrageImpactAt(actionTick);
			if (index >= 0) {
				Vec3 impact = barrageFoot(level, index);
				double radius = GillianCombatPlanner.barrageRadius(index);
				GillianStompVfx.barrageStomp(level, this, impact, (float) radius,
						index, GillianCombatPlanner.BARRAGE_COUNT);
				shockwave(level, impact, radius, GillianCombatPlanner.barrageDamage(attackDamage(), index, tutorialTuning));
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
		 * The planner gives the foot position from the locked yaw and scale, which is then snapped
		 * to the ground below.
		 */
		private Vec3 stompFoot(ServerLevel level, boolean leftFoot, boolean finisher) {
			return groundAlignedStompPoint(level, GillianCombatPlanner.foot(
					position(), actionYaw, getRenderScale(), leftFoot, finisher));
		}

		private Vec3 barrageFoot(ServerLevel level, int index) {
			return stompFoot(level, GillianCombatPlanner.barrageLeftFoot(index),
					GillianCombatPlanner.barrageFinisher(index));
		}

		/**
		 * The box reaches radius + 2 sideways and 4.5 up and down as a coarse filter; for radius
		 * 9.1 that is 11.1 blocks each way. The planner's shockwaveHits then decides each hit from
		 * horizontal distance, height difference and width.
		 */
		private void shockwave(ServerLevel level, Vec3 impact, double radius, float damage) {
			double reach = radius + 2.0D;
			AABB area = new AABB(impact, impact).inflate(reach, 4.5D, reach);
			for (LivingEntity living : CombatGeometry.livingEntities(level, this, area, this::isValidMenosDamageTarget)) {
				double dx = living.getX() - impact.x;
				double dz = living.getZ() - impact.z;
				if (!GillianCombatPlanner.shockwaveHits(Math.sqrt(dx * dx + dz * dz),
						living.getY() - impact.y, living.getBbWidth(), radius))
					continue;
				applyStompDamage(level, living, damage);
			}
		}

		/**
		 * Hitstun of 4 is applied only when the damage actually landed.
		 */
		private void applyStompDamage(ServerLevel level, LivingEntity target, float damage) {
			boolean hurt = hurtBypassingImmunityFrames(level, target,
					damageSources().mobAttack(this), damage);
			if (hurt)
				CombatControlService.apply(this, target, CombatControlRequest.hitstun(4)
						.source("hollow_melee").debugCaster(this).build());
		}

		/**
		 * Clears the target's invulnerability window so repeated hits land, then restores the
		 * previous value, clamped to at least 0. That overwrites whatever window hurtServer set,
		 * so these hits do not extend the target's invulnerability.
		 */
		private static boolean hurtBypassingImmunityFrames(ServerLevel level, LivingEntity target,
				DamageSource source, float amount) {
			if (amount <= 0.0F || !target.isAlive())
				return false;
			int previousImmunityTicks = Math.max(0, target.invulnerableTime);
			target.invulnerableTime = 0;
			boolean hurt = target.hurtServer(level, source, amount);
			target.invulnerableTime = previousImmunityTicks;
			return hurt;
		}

		/**
		 * Casts from 1.6 above the point down to 5 below. A block hit lifts the point 0.12 above
		 * the surface; a miss keeps x and z at the Menos's own feet height plus 0.12.
		 */
		private Vec3 groundAlignedStompPoint(ServerLevel level, Vec3 point) {
			Vec3 start = point.add(0.0D, 1.6D, 0.0D);
			Vec3 end = point.subtract(0.0D, 5.0D, 0.0D);
			BlockHitResult result = level.clip(new ClipContext(start, end,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			if (result.getType() == HitResult.Type.BLOCK)
				return result.getLocation().add(0.0D, MenosCombatRules.STOMP_GROUND_Y_OFFSET, 0.0D);
			return new Vec3(point.x, getY() + MenosCombatRules.STOMP_GROUND_Y_OFFSET, point.z);
		}

		/**
		 * The beam length is clipped by blocks up to 123.2, and the visible effect uses that
		 * clipped length. The spawned beam is hidden and may hit the same target repeatedly, with
		 * damage routed through a contact adapter that captures the current beam token.
		 */
		private void fireCero(ServerLevel level) {
			Vec3 source = ceroMouth;
			Vec3 direction = ceroDirection;
			if (source == null || direction == null)
				return;

			float length = CeroEntity.blockClippedLength(level, this, source, direction, 123.2F);
			setSyncedAction(MenosCombatRules.ACTION_CERO_FIRE);
			ceroFires++;
			lastCeroFireTick = level.getGameTime();
			GillianCeroVfx.fire(level, this, source, direction, length);
			CeroEntity beam = CeroEntity.spawnStyledExplicit(level, this, source, direction, 0,
					0.0F, MenosCombatRules.CERO_ORB_RADIUS, 11.4F,
					123.2F,
					0, 30, 12,
					MenosCombatRules.CERO_COLOR, 0.0F, 0.0F, true);
			if (beam != null) {
				beam.setHidden(true)
						.setBeamDamageOncePerTarget(false)
						.npcCombat(new MenosCeroContact(beam, ceroBeamToken, GillianCombatPlanner.ceroDamagePerProc(tutorialTuning)),
								4);
			}
		}

		/**
		 * Connects a fired beam back to its Menos: damage flows only while the adapter is active,
		 * goes only to valid damage targets, and uses the per-proc amount fixed at fire time.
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

			/**
			 * Stays active only while the Menos is alive, present and has AI, and while no
			 * endMenosAction(true) has bumped the token since this beam fired.
			 */
			@Override
			public boolean active() {
				return isAlive() && !isRemoved() && !isNoAi() && token == ceroBeamToken;
			}

			@Override
			public boolean eligible(LivingEntity target) {
				return isValidMenosDamageTarget(target);
			}

			/**
			 * Damage counts the beam as the direct source and the Menos as owner, and skips
			 * invulnerability frames. A landed hit also applies a 6-tick hard CC and marks the
			 * target's velocity for sync.
			 */
			@Override
			public void contact(ServerLevel level, LivingEntity target) {
				DamageSource source = damageSources().indirectMagic(beam, CustomEntity.this);
				if (hurtBypassingImmunityFrames(level, target, source, damagePerProc)) {
					target.hurtMarked = true;
					CombatControlService.apply(CustomEntity.this, target,
							CombatControlRequest.hardCc(6).source("hollow_menos_cero").debugCaster(CustomEntity.this).build());
				}
			}
		}

		/**
		 * Centre of the box in x and z at 70% of its height. For example, a box from y 64 with
		 * height 1.8 gives y 65.26.
		 */
		private static Vec3 getCombatTargetPoint(LivingEntity target) {
			AABB box = target.getBoundingBox();
			return new Vec3((box.minX + box.maxX) * 0.5D, box.minY + (box.maxY - box.minY) * 0.70D,
					(box.minZ + box.maxZ) * 0.5D);
		}

		/**
		 * Horizontal motion is zeroed, but vertical motion is kept so the entity still falls.
		 */
		void holdStill() {
			getNavigation().stop();
			getMoveControl().setWait();
			setSprinting(false);
			setZza(0.0F);
			setXxa(0.0F);
			Vec3 motion = getDeltaMovement();
			setDeltaMovement(0.0D, motion.y, 0.0D);
			this.hurtMarked = true;
		}

		/**
		 * Called every cero tick so the body stays on the aim locked at charge, whatever other
		 * code turned it.
		 */
		void holdCeroAim() {
			setYRot(actionYaw);
			setYBodyRot(actionYaw);
			setYHeadRot(actionYaw);
			setXRot(actionPitch);
		}

		/**
		 * No turn happens when the target is straight above or below, because yaw is undefined
		 * there. Pitch is reset to level.
		 */
		void turnToward(@Nullable LivingEntity target, float maxDegrees) {
			if (target == null)
				return;
			Vec3 delta = target.position().subtract(position());
			if (delta.x * delta.x + delta.z * delta.z < 0.000001D)
				return;
			float desired = MenosCombatRules.yawToward(new Vec3(delta.x, 0.0D, delta.z));
			float yaw = MenosCombatRules.approachDegrees(getYRot(), desired, maxDegrees);
			setYRot(yaw);
			setYBodyRot(yaw);
			setYHeadRot(yaw);
			setXRot(0.0F);
		}

		/**
		 * One controller with a 2-tick transition drives every clip.
		 */
		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			controllers.add(new AnimationController<>("hollow", 2, this::predicate));
		}

		/**
		 * A new sequence resets the controller only for a non-empty clip, so repeats restart.
		 * Non-Menos clips play once from the swing cache; Menos clips map through actionAnimation.
		 * An empty or unknown name falls back to walk or idle.
		 */
		private PlayState predicate(AnimationTest<CustomEntity> event) {
			String action = this.entityData.get(DATA_ACTION);
			int sequence = this.entityData.get(DATA_ACTION_SEQUENCE);
			if (sequence != clientActionSequence) {
				clientActionSequence = sequence;
				if (!action.isEmpty()) {
					event.controller().reset();
				}
			}
			RawAnimation actionAnimation = !usesMenosCombat() && !action.isEmpty()
					? SWING_ANIMS.computeIfAbsent(action, clip -> RawAnimation.begin().thenPlay(clip))
					: actionAnimation(action);
			if (actionAnimation != null) {
				event.setAnimation(actionAnimation);
				return PlayState.CONTINUE;
			}
			event.setAnimation(isMovingForAnimation() ? walkAnimation() : idleAnimation());
			return PlayState.CONTINUE;
		}

		/**
		 * Returns null for "" and for any name that is not a Menos clip, which makes the predicate
		 * fall back to locomotion.
		 */
		private static @Nullable RawAnimation actionAnimation(String action) {
			return switch (action) {
				case MenosCombatRules.ACTION_STOMP_1 -> STOMP_1_ANIM;
				case MenosCombatRules.ACTION_STOMP_2 -> STOMP_2_ANIM;
				case MenosCombatRules.ACTION_STOMP_BARRAGE -> STOMP_BARRAGE_ANIM;
				case MenosCombatRules.ACTION_CERO_CHARGE -> CERO_CHARGE_ANIM;
				case MenosCombatRules.ACTION_CERO_FIRE -> CERO_FIRE_ANIM;
				case MenosCombatRules.ACTION_CERO_END -> CERO_END_ANIM;
				default -> null;
			};
		}

		private RawAnimation idleAnimation() {
			return tier == HollowTier.VASTO ? VASTO_IDLE_ANIM : IDLE_ANIM;
		}

		private RawAnimation walkAnimation() {
			return tier == HollowTier.VASTO ? VASTO_WALK_ANIM : WALK_ANIM;
		}

		/**
		 * Feeds back the previous result as hysteresis state, with a lower threshold for the
		 * Menos, 0.035 against 0.06 for other tiers.
		 */
		private boolean isMovingForAnimation() {
			return (walkingAnim = MobWalkAnimation.walking(
					this, walkingAnim, tier == HollowTier.MENOS ? 0.035F : 0.06F));
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return animatableCache;
		}

		/**
		 * Handles only movement and facing for a Menos; choosing and running actions happens in
		 * tickMenosCombat.
		 */
		private static final class MenosCombatGoal extends Goal {
			private final CustomEntity hollow;
			private int pathTimer;
			private boolean pathFailed;
			private @Nullable Vec3 pathGoal;

			/**
			 * Static and starting at MIN_VALUE, so the first search is never blocked and the
			 * once-per-tick limit covers every Menos goal together.
			 */
			private static long searchTick = Long.MIN_VALUE;

			private MenosCombatGoal(CustomEntity hollow) {
				this.hollow = hollow;
				// Claiming MOVE and LOOK keeps the lower-priority stroll and look goals from
				// running alongside it.
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
			}

			/**
			 * Re-evaluated every tick through canContinueToUse, so any control effect or lost
			 * target stops the goal at once.
			 */
			@Override
			public boolean canUse() {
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
				return true;
			}

			@Override
			public void stop() {
				pathTimer = 0;
				pathFailed = false;
				pathGoal = null;
				hollow.getNavigation().stop();
			}

			/**
			 * Checked in priority order: a committed action holds still; a ready cero turns at 3.5
			 * degrees per tick; within 6.5 blocks the Menos holds and turns at 2.5; otherwise it
			 * paths. When navigation has no path, it walks straight at the target.
			 */
			@Override
			public void tick() {
				LivingEntity target = hollow.getTarget();
				if (!hollow.isValidCombatTarget(target))
					return;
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
				planRoute(target);
				if (hollow.getNavigation().isDone())
					walkStraightAt(target, dx, dz, horizontal);
			}

			/**
			 * Plans a path to the target. Path searches are shared across all Menos goals and limited to one per
			 * game tick; a failed search waits longer before it is retried.
			 */
			private void planRoute(LivingEntity target) {
				// pathTimer drops on every call. While the old route still holds, it is rechecked
				// after 10 calls. A new search is capped with a 0.18 node multiplier, which is
				// reset afterward, and a failed search stops navigation and waits 40 calls.
				PathNavigation navigation = hollow.getNavigation();
				boolean done = navigation.isDone();
				if (!GillianCombatPlanner.wantsRoute(--pathTimer, pathFailed, done))
					return;
				double moved = pathGoal == null ? Double.MAX_VALUE : target.distanceToSqr(pathGoal);
				if (GillianCombatPlanner.routeStillGood(done, moved)) {
					pathTimer = 10;
					return;
				}

				long now = hollow.level().getGameTime();
				if (searchTick == now)
					return;
				searchTick = now;

				pathGoal = target.position();
				navigation.setMaxVisitedNodesMultiplier(0.18F);
				pathFailed = !navigation.moveTo(target, 1.6D);
				navigation.resetMaxVisitedNodesMultiplier();
				pathTimer = pathFailed ? 40 : 10;
				if (pathFailed)
					navigation.stop();
			}

			/**
			 * Reached only beyond 6.5 blocks, so horizontal is never zero in the division.
			 */
			private void walkStraightAt(LivingEntity target, double dx, double dz, double horizontal) {
				Vec3 direction = new Vec3(dx / horizontal, 0.0D, dz / horizontal);
				if (!hasSafeFooting(direction, 1.0D, maxDropToward(target))) {
					hollow.holdStill();
					hollow.turnToward(target, 2.5F);
					return;
				}
				// Footing ahead is safe, so walk straight at the target.
				hollow.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(),
						1.6D);
			}

			/**
			 * A target not more than 0.65 below allows a 2-block drop; otherwise the drop is ceil
			 * of the height gap plus one, clamped to 2..3. For example, from y 70 a target at 68.5
			 * gives ceil(1.5) + 1 = 3, and one at 69.2 gives ceil(0.8) + 1 = 2.
			 */
			private int maxDropToward(LivingEntity target) {
				if (target.getY() >= hollow.getY() - 0.65D)
					return 2;
				return Math.max(2,
						Math.min(3, (int) Math.ceil(hollow.getY() - target.getY()) + 1));
			}

			/**
			 * Airborne, or with no horizontal direction, the check passes. Otherwise it samples a
			 * point one lead distance, at least 0.45, plus half the body width ahead, and two
			 * points to either side. For example, a width of 2.0 puts the centre 2.0 ahead with
			 * sides 0.84 off.
			 */
			private boolean hasSafeFooting(Vec3 direction, double leadDistance, int maxDrop) {
				if (!hollow.onGround())
					return true;

				Vec3 dir = new Vec3(direction.x, 0.0D, direction.z);
				if (dir.lengthSqr() < 0.000001D)
					return true;
				dir = dir.normalize();
				Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
				double halfWidth = Math.max(0.28D, hollow.getBbWidth() * 0.42D);
				Vec3 base = hollow.position().add(dir.scale(Math.max(0.45D, leadDistance) + hollow.getBbWidth() * 0.5D));
				return isSafeGroundAt(base.x, base.z, maxDrop)
						&& isSafeGroundAt(base.x + side.x * halfWidth, base.z + side.z * halfWidth, maxDrop)
						&& isSafeGroundAt(base.x - side.x * halfWidth, base.z - side.z * halfWidth, maxDrop);
			}

			/**
			 * First accepts a solid block at feet level as a step up when two clear blocks sit
			 * above it. Otherwise it scans down from below the feet through maxDrop + 1 blocks and
			 * judges only the first solid block found; no support means unsafe.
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
				// A block is clear only when it is not solid and holds no fluid, so water and lava
				// count as blocked headroom.
				return !state.isSolid() && hollow.level().getFluidState(pos).isEmpty();
			}
		}
	}

	/**
	 * The speed is MENOS_SPEED, so that applyBody can tell a body with
	 * untouched Menos defaults from a tuned one.
	 */
	public static AttributeSupplier.Builder createMenosAttributes() {
		// A follow range of 112 sets both the player scan radius and the 224-block limit at which
		// refreshTarget drops a target.
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 100.0D).add(Attributes.ATTACK_DAMAGE, 12.0D)
				.add(Attributes.ARMOR, 8.0D).add(Attributes.MOVEMENT_SPEED, MENOS_SPEED).add(Attributes.FOLLOW_RANGE, 112.0D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.85D).add(Attributes.STEP_HEIGHT, 1.45D);
	}
}
