/*
 * Runs a beam or projectile attack as an entity whose whole configuration lives in synced entity
 * data, so server logic and client particles read the same values. A static factory creates the
 * entity, fills it through configureBeam or configureProjectile (both go through configureCommon),
 * optionally chains setters, and only then adds it to the level. Each server tick resolves the
 * owner from a stored UUID and discards the entity once the owner is gone or dead. Beams stay at
 * an origin, clip their length against blocks, damage along the segment on an interval, carve
 * terrain and fire one impact burst. Projectiles advance their tail by speed and stop at the
 * nearest block or entity hit, while clients only emit particles paced against the synced travel
 * distance.
 */
package net.mcreator.bleachcraft.entity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CeroEntity extends Entity {

	/**
	 * Integer style ids written into the synced STYLE slot and read back through getStyle; the
	 * factories that take a CeroStyle always write STYLE_CERO here and carry the look in VFX_STYLE
	 * instead.
	 */
	public static final int STYLE_CERO = 0;
	public static final int STYLE_SOKATSUI = 1;
	public static final int STYLE_DOBLE = 2;
	public static final int STYLE_OSCURAS = 3;
	public static final int STYLE_MIRADA = 4;
	public static final int STYLE_MASHIRO = 5;
	public static final int STYLE_CORNEA = 6;
	public static final int STYLE_ACID_PIN = 7;
	public static final int STYLE_CYCLOPS_FOCUSED = 8;
	public static final int STYLE_CYCLOPS_OCULAR_LOCK = 9;
	public static final int STYLE_BONE_BARRAGE = 10;
	public static final int STYLE_BONE_BURST = 11;

	/**
	 * Floor for the hit radius of beam and projectile sweeps: the radius used is the larger of
	 * this and BEAM_RADIUS, so a 0.1-wide beam still catches targets within 0.55 of its line.
	 */
	private static final double DEFAULT_ENTITY_HIT_RADIUS = 0.55D;

	/**
	 * Every value the client needs for rendering or particles is kept in synced data rather than
	 * plain fields, so values set on the server reach clients. defineId hands out ids in
	 * declaration order, so reordering these keys changes the ids both sides must agree on. The
	 * owner is held as a UUID string, where empty means no owner.
	 */
	private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> BLOOM_COLOR = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> BLOOM_INTENSITY = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DAMAGE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> ORB_RADIUS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> BEAM_RADIUS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> BEAM_LENGTH = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * BEAM_LENGTH is the configured maximum; ACTUAL_BEAM_LENGTH is the length in use, which
	 * tickBeam recomputes every tick by clipping against blocks, and which for projectiles is the
	 * fixed body length from tail to head.
	 */
	private static final EntityDataAccessor<Float> ACTUAL_BEAM_LENGTH = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> CHARGE_TICKS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTIVE_TICKS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> FADE_TICKS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DIR_X = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DIR_Y = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DIR_Z = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> PROJECTILE_MODE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> PROJECTILE_SPEED = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> PROJECTILE_MAX_DISTANCE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Distance the projectile tail has moved so far, increased by speed on every tick without an
	 * impact; the server discards the shot once it reaches PROJECTILE_MAX_DISTANCE and clients
	 * pace their trail against it.
	 */
	private static final EntityDataAccessor<Float> PROJECTILE_DISTANCE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> IMPACT_AOE_RADIUS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> IMPACT_AOE_DAMAGE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> PROJECTILE_HARD_CC_TICKS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> HARD_CC_SOURCE = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> DAMAGE_INTERVAL_TICKS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DAMAGE_ONCE_PER_TARGET = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> PARTICLE_MULTIPLIER = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> SUPPRESS_FIRE_EFFECTS = SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Game time at which NPC control started, or -1 when unset; a non-negative value makes
	 * visualAge count from it instead of from tickCount.
	 */
	private static final EntityDataAccessor<Long> NPC_START =
			SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Boolean> HIDDEN =
			SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.BOOLEAN);

	private static final EntityDataAccessor<String> VFX_STYLE =
			SynchedEntityData.defineId(CeroEntity.class, EntityDataSerializers.STRING);

	/**
	 * UUIDs of entities already struck, kept only on the server and not saved. Once-per-target
	 * beams skip these, and entityImpact excludes them when picking a projectile's next hit.
	 */
	private final Set<UUID> hitTargets = new HashSet<>();
	/**
	 * Makes a beam's impact burst fire only on the first active tick that reaches the damage
	 * stage.
	 */
	private boolean impactApplied;
	/**
	 * Marks a replicated shot: beams return before damage and terrain work, projectiles still fly
	 * and stop on impact but deal nothing, and shouldBeSaved keeps such entities off disk.
	 */
	private boolean visualOnly;
	/**
	 * A piercing projectile skips the entity sweep entirely, so only a block hit, the distance
	 * limit or the lifetime ends its flight.
	 */
	private boolean piercing;

	// Fired once on the client when this entity leaves the level.
	// No-op unless a hook is installed and the entity is styled.
	public static volatile Consumer<CeroEntity> clientRemovalHook;

	/**
	 * A null style is stored as the empty string, which styled() reads as unstyled; any non-empty
	 * id turns off the entity's own charge, impact, beam and trail particles and enables the
	 * client removal hook.
	 */
	public CeroEntity setVfxStyle(CeroStyle s) {
		this.entityData.set(VFX_STYLE, s == null ? "" : s.id);
		return this;
	}

	public String getVfxStyleId() {
		return this.entityData.get(VFX_STYLE);
	}

	/**
	 * Resolution of the stored id, including an empty or unknown one, is left to CeroStyle.byId.
	 */
	public CeroStyle getVfxStyle() {
		return CeroStyle.byId(getVfxStyleId());
	}

	/**
	 * Gate shared by every particle path and by onClientRemoval.
	 */
	private boolean styled() {
		return !getVfxStyleId().isEmpty();
	}

	public CeroEntity setVisualOnly(boolean value) {
		this.visualOnly = value;
		return this;
	}

	public boolean isVisualOnly() {
		return visualOnly;
	}

	public CeroEntity setPiercing(boolean value) {
		this.piercing = value;
		return this;
	}

	/**
	 * Re-aims a live beam from the caller each tick without needing an NPC adapter. Runs only on
	 * the server, ignores projectiles since they move themselves, ignores removed entities and a
	 * null origin; a null or near-zero direction becomes +Z through safeDirection.
	 */
	public void updateVisual(Vec3 origin, Vec3 direction) {
		if (level().isClientSide() || isProjectileMode() || isRemoved() || origin == null) {
			return;
		}

		Vec3 dir = safeDirection(direction);
		setPos(origin);
		entityData.set(DIR_X, (float) dir.x);
		entityData.set(DIR_Y, (float) dir.y);
		entityData.set(DIR_Z, (float) dir.z);
	}

	/**
	 * The volatile hook is read once into a local so the null check and the call see the same
	 * value even if another thread replaces it in between.
	 */
	@Override
	public void onClientRemoval() {
		super.onClientRemoval();
		var hook = clientRemovalHook;
		if (hook != null && styled()) {
			hook.accept(this);
		}
	}

	/**
	 * Hands a beam's hit handling to NPC code: active() false discards the beam on its next tick
	 * and stops a damage scan midway, eligible replaces canDamage as the target filter, and
	 * contact replaces hurtServer, so the amount dealt is up to the adapter.
	 */
	public interface NpcCombatAdapter {
		boolean active();

		boolean eligible(LivingEntity target);

		void contact(ServerLevel level, LivingEntity target);
	}

	private NpcCombatAdapter npcCombat;

	/**
	 * Beams driven by an adapter or marked visual-only are not written to disk, since the adapter
	 * and flag are plain fields a reload could not restore.
	 */
	@Override
	public boolean shouldBeSaved() {
		return npcCombat == null && !visualOnly && super.shouldBeSaved();
	}

	public CeroEntity npcCombat(NpcCombatAdapter adapter) {
		return npcCombat(adapter, 1);
	}

	/**
	 * Stamps the current game time into NPC_START so clients compute age from it, and floors the
	 * interval at 1 so the tick modulo in tickBeam never divides by zero. Calling it again
	 * restarts that clock.
	 */
	public CeroEntity npcCombat(NpcCombatAdapter adapter, int damageIntervalTicks) {
		this.npcCombat = adapter;
		this.entityData.set(NPC_START, level().getGameTime());
		this.entityData.set(DAMAGE_INTERVAL_TICKS, Math.max(1, damageIntervalTicks));
		return this;
	}

	// Hidden entities spawn none of their own particles.
	public CeroEntity setHidden(boolean hidden) {
		this.entityData.set(HIDDEN, hidden);
		return this;
	}

	/**
	 * Read by the server charge particles and the client beam particles.
	 */
	public boolean isHidden() {
		return this.entityData.get(HIDDEN);
	}

	/**
	 * Same repositioning as updateVisual but only for adapter-driven beams; origin is not
	 * null-checked here, so callers must supply one.
	 */
	public void updateNpcBeam(Vec3 origin, Vec3 direction) {
		if (level().isClientSide() || npcCombat == null || isProjectileMode() || isRemoved()) return;
		Vec3 dir = safeDirection(direction);
		setPos(origin);
		entityData.set(DIR_X, (float) dir.x);
		entityData.set(DIR_Y, (float) dir.y);
		entityData.set(DIR_Z, (float) dir.z);
	}

	/**
	 * Once set, tickBeam skips terrain carving for this beam; nothing here clears it.
	 */
	private boolean feeder;

	/**
	 * Aims the beam from origin toward end and stores their distance as BEAM_LENGTH, floored at
	 * 0.1 so coincident points still give a length. For origin (0,64,0) and end (0,64,10) the
	 * direction becomes +Z and the length 10; tickBeam then still clips that length against
	 * blocks.
	 */
	public void updateNpcFeeder(Vec3 origin, Vec3 end) {
		if (level().isClientSide() || npcCombat == null || isProjectileMode() || isRemoved()) return;
		feeder = true;
		updateNpcBeam(origin, end.subtract(origin));
		entityData.set(BEAM_LENGTH, (float) Math.max(0.1D, origin.distanceTo(end)));
	}

	/**
	 * No physics and no gravity keep the base tick from moving the entity; blocksBuilding false
	 * lets blocks be placed where it stands.
	 */
	public CeroEntity(EntityType<? extends CeroEntity> type, Level world) {
		super(type, world);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
	}

	/**
	 * Returns null when the level or origin is null or the entity type cannot be created. All
	 * synced values are set before addFreshEntity, so the first sync to clients already carries
	 * them. A null owner is accepted, but the first server tick then discards the entity because
	 * no owner resolves.
	 */
	public static CeroEntity spawnStyledExplicit(
			ServerLevel level,
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			int style,
			float damage,
			float orbRadius,
			float beamRadius,
			float beamLength,
			int chargeTicks,
			int activeTicks,
			int fadeTicks,
			int bloomColor,
			float bloomIntensity,
			float particleStrength,
			boolean suppressFireEffects
	) {
		if (level == null || origin == null) {
			return null;
		}

		CeroEntity cero = BleachEntities.CERO.get().create(level, EntitySpawnReason.TRIGGERED);
		if (cero == null) {
			return null;
		}

		cero.configureBeam(
				owner,
				origin,
				direction,
				style,
				damage,
				orbRadius,
				beamRadius,
				beamLength,
				chargeTicks,
				activeTicks,
				fadeTicks,
				bloomColor,
				bloomIntensity,
				particleStrength,
				suppressFireEffects
		);
		level.addFreshEntity(cero);
		return cero;
	}

	/**
	 * Look comes from the CeroStyle, so the numeric style is fixed to STYLE_CERO and bloom
	 * intensity to 1. Visual-only copies get particle strength 0, though with a non-null style
	 * styled() already skips the entity's own particles.
	 */
	public static CeroEntity spawnBeamStyled(
			ServerLevel level,
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			CeroStyle style,
			boolean visualOnly,
			float damage,
			float orbRadius,
			float beamRadius,
			float beamLength,
			int chargeTicks,
			int activeTicks,
			int fadeTicks,
			int bloomColor
	) {
		if (level == null || origin == null) {
			return null;
		}

		CeroEntity cero = BleachEntities.CERO.get().create(level, EntitySpawnReason.TRIGGERED);
		if (cero == null) {
			return null;
		}

		cero.configureBeam(
				owner, origin, direction, STYLE_CERO, damage, orbRadius, beamRadius, beamLength,
				chargeTicks, activeTicks, fadeTicks, bloomColor, 1.0F, visualOnly ? 0.0F : 1.0F, false
		);
		cero.setVfxStyle(style).setVisualOnly(visualOnly);
		level.addFreshEntity(cero);
		return cero;
	}

	/**
	 * Projectile counterpart of spawnBeamStyled; projectileLength becomes the body length from
	 * tail to head and piercing turns off the entity sweep.
	 */
	public static CeroEntity spawnProjectileStyled(
			ServerLevel level,
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			CeroStyle style,
			boolean visualOnly,
			boolean piercing,
			float damage,
			float orbRadius,
			float beamRadius,
			float projectileLength,
			float projectileSpeed,
			float maxDistance,
			int bloomColor
	) {
		if (level == null || origin == null) {
			return null;
		}

		CeroEntity cero = BleachEntities.CERO.get().create(level, EntitySpawnReason.TRIGGERED);
		if (cero == null) {
			return null;
		}

		cero.configureProjectile(
				owner, origin, direction, STYLE_CERO, damage, orbRadius, beamRadius,
				projectileLength, projectileSpeed, maxDistance, bloomColor, 1.0F, visualOnly ? 0.0F : 1.0F, false
		);
		cero.setVfxStyle(style).setVisualOnly(visualOnly).setPiercing(piercing);
		level.addFreshEntity(cero);
		return cero;
	}

	/**
	 * Convenience overload that fixes the numeric style to STYLE_CERO and forwards every other
	 * argument unchanged.
	 */
	public static CeroEntity spawnProjectileExplicit(
			ServerLevel level,
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			float damage,
			float orbRadius,
			float beamRadius,
			float projectileLength,
			float projectileSpeed,
			float maxDistance,
			int bloomColor,
			float bloomIntensity,
			float particleStrength,
			boolean suppressFireEffects
	) {
		return spawnProjectileExplicit(
				level,
				owner,
				origin,
				direction,
				STYLE_CERO,
				damage,
				orbRadius,
				beamRadius,
				projectileLength,
				projectileSpeed,
				maxDistance,
				bloomColor,
				bloomIntensity,
				particleStrength,
				suppressFireEffects
		);
	}

	/**
	 * Same null handling as the other factories; configureProjectile derives the active window
	 * from distance and speed, so the caller gives no tick counts.
	 */
	public static CeroEntity spawnProjectileExplicit(
			ServerLevel level,
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			int style,
			float damage,
			float orbRadius,
			float beamRadius,
			float projectileLength,
			float projectileSpeed,
			float maxDistance,
			int bloomColor,
			float bloomIntensity,
			float particleStrength,
			boolean suppressFireEffects
	) {
		if (level == null || origin == null) {
			return null;
		}

		CeroEntity cero = BleachEntities.CERO.get().create(level, EntitySpawnReason.TRIGGERED);
		if (cero == null) {
			return null;
		}

		cero.configureProjectile(
				owner,
				origin,
				direction,
				style,
				damage,
				orbRadius,
				beamRadius,
				projectileLength,
				projectileSpeed,
				maxDistance,
				bloomColor,
				bloomIntensity,
				particleStrength,
				suppressFireEffects
		);
		level.addFreshEntity(cero);
		return cero;
	}

	/**
	 * Defaults here match the fallbacks in readAdditionalSaveData, so a save missing a key loads
	 * into the same state as a fresh entity; the +Z direction also matches the fallback of
	 * safeDirection.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(NPC_START, -1L);
		builder.define(VFX_STYLE, "");
		builder.define(HIDDEN, false);
		builder.define(OWNER_UUID, "");
		builder.define(STYLE, STYLE_CERO);
		builder.define(BLOOM_COLOR, 0xD3A4FF);
		builder.define(BLOOM_INTENSITY, 1.0F);
		builder.define(DAMAGE, 0.0F);
		builder.define(ORB_RADIUS, 0.35F);
		builder.define(BEAM_RADIUS, 0.45F);
		builder.define(BEAM_LENGTH, 24.0F);
		builder.define(ACTUAL_BEAM_LENGTH, 24.0F);
		builder.define(CHARGE_TICKS, 0);
		builder.define(ACTIVE_TICKS, 5);
		builder.define(FADE_TICKS, 5);
		builder.define(DIR_X, 0.0F);
		builder.define(DIR_Y, 0.0F);
		builder.define(DIR_Z, 1.0F);
		builder.define(PROJECTILE_MODE, false);
		builder.define(PROJECTILE_SPEED, 1.0F);
		builder.define(PROJECTILE_MAX_DISTANCE, 24.0F);
		builder.define(PROJECTILE_DISTANCE, 0.0F);
		builder.define(IMPACT_AOE_RADIUS, 0.0F);
		builder.define(IMPACT_AOE_DAMAGE, 0.0F);
		builder.define(PROJECTILE_HARD_CC_TICKS, 0);
		builder.define(HARD_CC_SOURCE, "");
		builder.define(DAMAGE_INTERVAL_TICKS, 1);
		builder.define(DAMAGE_ONCE_PER_TARGET, false);
		builder.define(PARTICLE_MULTIPLIER, 1.0F);
		builder.define(SUPPRESS_FIRE_EFFECTS, false);
	}

	/**
	 * Negative inputs become 0; applyImpactAoE does nothing unless both radius and damage end up
	 * above 0.
	 */
	public CeroEntity setImpactAoE(float radius, float damage) {
		this.entityData.set(IMPACT_AOE_RADIUS, Math.max(0.0F, radius));
		this.entityData.set(IMPACT_AOE_DAMAGE, Math.max(0.0F, damage));
		return this;
	}

	/**
	 * Applied only to a projectile's direct target and only when its hurtServer call reports
	 * success; a null source is stored as empty.
	 */
	public CeroEntity setProjectileHardCc(int hardCcTicks, String source) {
		this.entityData.set(PROJECTILE_HARD_CC_TICKS, Math.max(0, hardCcTicks));
		this.entityData.set(HARD_CC_SOURCE, source == null ? "" : source);
		return this;
	}

	/**
	 * Only damageBeamTargets reads this; when false, a target inside the beam can be hit again on
	 * every damage-interval tick.
	 */
	public CeroEntity setBeamDamageOncePerTarget(boolean oncePerTarget) {
		this.entityData.set(DAMAGE_ONCE_PER_TARGET, oncePerTarget);
		return this;
	}

	public CeroEntity setDamageIntervalTicks(int ticks) {
		this.entityData.set(DAMAGE_INTERVAL_TICKS, Math.max(1, ticks));
		return this;
	}

	public boolean isProjectileMode() {
		return this.entityData.get(PROJECTILE_MODE);
	}

	public int getStyle() {
		return this.entityData.get(STYLE);
	}

	public int getBloomColor() {
		return this.entityData.get(BLOOM_COLOR);
	}

	/**
	 * Getters clamp again on read because readAdditionalSaveData writes stored values back without
	 * clamping.
	 */
	public float getBloomIntensity() {
		return Math.max(0.0F, this.entityData.get(BLOOM_INTENSITY));
	}

	public float getOrbRadius() {
		return Math.max(0.05F, this.entityData.get(ORB_RADIUS));
	}

	public float getBeamRadius() {
		return Math.max(0.05F, this.entityData.get(BEAM_RADIUS));
	}

	public float getActualBeamLength() {
		return Math.max(0.0F, this.entityData.get(ACTUAL_BEAM_LENGTH));
	}

	public float getMaxBeamLength() {
		return Math.max(0.0F, this.entityData.get(BEAM_LENGTH));
	}

	/**
	 * Public access to the private tick getters, with the same clamping.
	 */
	public int getChargeTicksSynced() {
		return getChargeTicks();
	}

	public int getActiveTicksSynced() {
		return getActiveTicks();
	}

	public int getFadeTicksSynced() {
		return getFadeTicks();
	}

	/**
	 * Same 0.1 floor as configureProjectile, so the trail pacing on the client never works with a
	 * zero step.
	 */
	public float getProjectileSpeed() {
		return Math.max(0.1F, this.entityData.get(PROJECTILE_SPEED));
	}

	public float getProjectileTravel() {
		return Math.max(0.0F, this.entityData.get(PROJECTILE_DISTANCE));
	}

	public float getProjectileMaxDistance() {
		return Math.max(1.0F, this.entityData.get(PROJECTILE_MAX_DISTANCE));
	}

	public float getImpactAoeRadius() {
		return Math.max(0.0F, this.entityData.get(IMPACT_AOE_RADIUS));
	}

	/**
	 * Renormalised on every read since the three components travel as floats and may drift from
	 * unit length.
	 */
	public Vec3 getCeroDirection() {
		return safeDirection(new Vec3(
				this.entityData.get(DIR_X),
				this.entityData.get(DIR_Y),
				this.entityData.get(DIR_Z)
		));
	}

	/**
	 * Without NPC_START the age is tickCount plus the partial tick; with it, age is game time
	 * since that start, so clients that began tracking at different moments agree. For start 1000,
	 * game time 1012 and partial 0.5 the age is 12.5; a negative result from a lagging client
	 * clock is clamped to 0.
	 */
	public float visualAge(float partialTicks) {
		long start = this.entityData.get(NPC_START);
		return start < 0L ? tickCount + partialTicks : Math.max(0.0F, level().getGameTime() - start + partialTicks);
	}

	/**
	 * Ramps up during charge, holds at 1 while active, then fades linearly. With charge 10, active
	 * 20 and fade 5: age 5 gives 0.5, age 15 gives 1, age 32 gives 1 − 2/5 = 0.6, and age 40 gives
	 * 0. A fade of 0 drops straight to 0 after the active window.
	 */
	public float getRenderAlpha(float partialTicks) {
		float age = visualAge(partialTicks);
		int charge = getChargeTicks();
		int active = getActiveTicks();
		int fade = getFadeTicks();

		if (charge > 0 && age < charge) {
			return clamp(age / charge, 0.0F, 1.0F);
		}

		float afterActive = age - charge - active;
		if (afterActive <= 0.0F) {
			return 1.0F;
		}

		return fade <= 0 ? 0.0F : clamp(1.0F - afterActive / fade, 0.0F, 1.0F);
	}

	/**
	 * The no-physics and no-gravity flags are set both before and after super.tick so base entity
	 * logic cannot leave them changed, and fallDistance is reset each tick.
	 */
	@Override
	public void tick() {
		this.noPhysics = true;
		this.setNoGravity(true);

		super.tick();

		this.noPhysics = true;
		this.setNoGravity(true);
		this.fallDistance = 0.0D;

		// Clients only emit particles; all damage, movement and removal decisions are made on the
		// server.
		if (level().isClientSide()) {
			tickClientParticles();
			return;
		}

		if (!(level() instanceof ServerLevel serverLevel)) {
			discard();
			return;
		}

		// An empty or malformed owner UUID resolves to null here, which removes the entity on its
		// first server tick.
		LivingEntity owner = getLivingOwner(serverLevel);
		if (owner == null || !owner.isAlive()) {
			discard();
			return;
		}

		if (isProjectileMode()) {
			tickProjectile(serverLevel, owner);
		} else {
			tickBeam(serverLevel, owner);
		}
	}

	/**
	 * ACTUAL_BEAM_LENGTH starts at the requested length until the first tick clips it. Resetting
	 * the previous-position fields keeps render interpolation from sweeping in from wherever the
	 * entity was created.
	 */
	private void configureBeam(
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			int style,
			float damage,
			float orbRadius,
			float beamRadius,
			float beamLength,
			int chargeTicks,
			int activeTicks,
			int fadeTicks,
			int bloomColor,
			float bloomIntensity,
			float particleStrength,
			boolean suppressFireEffects
	) {
		configureCommon(
				owner,
				origin,
				direction,
				style,
				damage,
				orbRadius,
				beamRadius,
				beamLength,
				chargeTicks,
				activeTicks,
				fadeTicks,
				bloomColor,
				bloomIntensity,
				particleStrength,
				suppressFireEffects
		);

		this.entityData.set(PROJECTILE_MODE, false);
		this.entityData.set(ACTUAL_BEAM_LENGTH, Math.max(0.0F, beamLength));
		this.setPos(origin);
		this.resetOldPosition(origin);
	}

	private void configureProjectile(
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			int style,
			float damage,
			float orbRadius,
			float beamRadius,
			float projectileLength,
			float projectileSpeed,
			float maxDistance,
			int bloomColor,
			float bloomIntensity,
			float particleStrength,
			boolean suppressFireEffects
	) {
		// The active window is the ticks needed to cover the distance plus 4 spare, with a floor
		// of 2. For max distance 30 and speed 2 it is ceil(15) + 4 = 19, giving a lifetime of 0 +
		// 19 + 5 = 24 ticks, so the distance limit normally ends the flight before the lifetime
		// does. Speeds below 0.1 count as 0.1.
		int activeTicks = Math.max(2, (int) Math.ceil(maxDistance / Math.max(0.1F, projectileSpeed)) + 4);
		configureCommon(
				owner,
				origin,
				direction,
				style,
				damage,
				orbRadius,
				beamRadius,
				projectileLength,
				0,
				activeTicks,
				5,
				bloomColor,
				bloomIntensity,
				particleStrength,
				suppressFireEffects
		);

		this.entityData.set(PROJECTILE_MODE, true);
		this.entityData.set(PROJECTILE_SPEED, Math.max(0.1F, projectileSpeed));
		this.entityData.set(PROJECTILE_MAX_DISTANCE, Math.max(1.0F, maxDistance));
		this.entityData.set(PROJECTILE_DISTANCE, 0.0F);
		this.entityData.set(ACTUAL_BEAM_LENGTH, Math.max(0.1F, projectileLength));
		this.setPos(origin);
		this.resetOldPosition(origin);
	}

	/**
	 * Clamps every input to a usable range before syncing it, and calls refreshDimensions last
	 * because getDimensions depends on the orb radius just written.
	 */
	private void configureCommon(
			LivingEntity owner,
			Vec3 origin,
			Vec3 direction,
			int style,
			float damage,
			float orbRadius,
			float beamRadius,
			float beamLength,
			int chargeTicks,
			int activeTicks,
			int fadeTicks,
			int bloomColor,
			float bloomIntensity,
			float particleStrength,
			boolean suppressFireEffects
	) {
		Vec3 dir = safeDirection(direction);
		this.entityData.set(OWNER_UUID, owner == null ? "" : owner.getUUID().toString());
		this.entityData.set(STYLE, style);
		this.entityData.set(BLOOM_COLOR, bloomColor);
		this.entityData.set(BLOOM_INTENSITY, Math.max(0.0F, bloomIntensity));
		this.entityData.set(DAMAGE, Math.max(0.0F, damage));
		this.entityData.set(ORB_RADIUS, Math.max(0.05F, orbRadius));
		this.entityData.set(BEAM_RADIUS, Math.max(0.05F, beamRadius));
		this.entityData.set(BEAM_LENGTH, Math.max(0.1F, beamLength));
		this.entityData.set(CHARGE_TICKS, Math.max(0, chargeTicks));
		this.entityData.set(ACTIVE_TICKS, Math.max(1, activeTicks));
		this.entityData.set(FADE_TICKS, Math.max(0, fadeTicks));
		this.entityData.set(DIR_X, (float) dir.x);
		this.entityData.set(DIR_Y, (float) dir.y);
		this.entityData.set(DIR_Z, (float) dir.z);
		this.entityData.set(PARTICLE_MULTIPLIER, Math.max(0.0F, particleStrength));
		this.entityData.set(SUPPRESS_FIRE_EFFECTS, suppressFireEffects);
		this.setNoGravity(true);
		this.noPhysics = true;
		this.setPos(origin);
		this.refreshDimensions();
	}

	/**
	 * Order matters: the adapter and lifetime checks come first, and the block clip runs every
	 * tick, even while charging, so the synced length follows broken or placed blocks and the
	 * charge phase renders the current length.
	 */
	private void tickBeam(ServerLevel level, LivingEntity owner) {
		if (npcCombat != null && !npcCombat.active()) {
			discard();
			return;
		}

		if (tickCount >= getTotalLifetime()) {
			discard();
			return;
		}

		Vec3 start = position();
		Vec3 dir = getCeroDirection();
		float beamLength = blockLimitedLength(level, owner, start, dir, this.entityData.get(BEAM_LENGTH));
		this.entityData.set(ACTUAL_BEAM_LENGTH, beamLength);
		this.setDeltaMovement(Vec3.ZERO);

		if (!isActive()) {
			if (!isHidden() && !styled()) {
				spawnChargeParticles(level, start);
			}
			return;
		}

		Vec3 end = start.add(dir.scale(beamLength));
		// Visual-only beams stop here, after the length update their rendering needs but before
		// any damage, terrain or impact work.
		if (visualOnly) {
			return;
		}
		int damageInterval = Math.max(1, this.entityData.get(DAMAGE_INTERVAL_TICKS));
		// Uses the entity age rather than time since activation: with interval 4 and charge 10,
		// damage lands on ticks 12, 16, 20 and so on.
		if (tickCount % damageInterval == 0) {
			damageBeamTargets(level, owner, start, end);
		}

		// A held beam cut short by blocks carves terrain along its path.
		if (owner != null && !feeder && !(beamLength >= this.entityData.get(BEAM_LENGTH) - 0.01F)
				&& (npcCombat != null || this.entityData.get(DAMAGE) > 0.0F
				|| this.entityData.get(IMPACT_AOE_DAMAGE) > 0.0F)) {
			// holdProgress runs from 0 at the first active tick toward 1 at the last, e.g. charge
			// 10 and active 21 give (20 − 10) / 20 = 0.5 at tick 20. A beam counts as cut only
			// when its clipped length is more than 0.01 below the maximum. With beam radius 0.45
			// and no blast radius, the start radius is clamp(0.675, 1, 3) = 1.0 and the end radius
			// clamp(max(1.2, 2.1), 2, 6) = 2.1; the carve length reaches 1 past the hit point.
			double holdProgress = (double) (tickCount - getChargeTicks())
					/ Math.max(1, getActiveTicks() - 1);
			float beamRadius = this.getBeamRadius();
			float blastRadius = this.entityData.get(IMPACT_AOE_RADIUS);
			float startRadius = clamp(beamRadius * 1.5F, 1.0F, 3.0F);
			float endRadius = Math.max(startRadius,
					clamp(Math.max(1.2F + blastRadius * 0.11F, 1.2F + beamRadius * 2.0F), 2.0F, 6.0F));
			MoveDestruction.beamHold(level, owner, "cero_beam", getId(), holdProgress, start, dir, beamLength + 1.0D,
					startRadius, endRadius, endRadius * 1.2D);
		}
		// Fires at the beam end on the first active tick that gets this far, whether or not that
		// tick was a damage tick, and the flag is set even when the burst had nothing to do. The
		// burst uses canDamage, not the NPC adapter.
		if (!impactApplied) {
			applyImpactAoE(level, owner, end, null);
			impactApplied = true;
		}
	}

	/**
	 * The entity position is the projectile's tail and the head lies one body length ahead. Each
	 * tick sweeps from the current tail to the next head, so the whole body's path is covered:
	 * speed 2 and length 3 from tail 0 test the span 0 to 5.
	 */
	private void tickProjectile(ServerLevel level, LivingEntity owner) {
		if (tickCount >= getTotalLifetime()
				|| this.entityData.get(PROJECTILE_DISTANCE) >= this.entityData.get(PROJECTILE_MAX_DISTANCE)) {
			discard();
			return;
		}

		Vec3 dir = getCeroDirection();
		Vec3 currentTail = position();
		float speed = getProjectileSpeed();
		Vec3 nextTail = currentTail.add(dir.scale(speed));
		Vec3 nextHead = nextTail.add(dir.scale(getActualBeamLength()));

		Impact block = blockImpact(level, owner, currentTail, nextHead);
		Impact target = piercing ? null : entityImpact(level, owner, currentTail, nextHead);
		// Block and entity hits are compared by distance from the current tail; a tie goes to the
		// block.
		Impact impact = firstImpact(block, target);
		if (impact != null) {
			finishProjectileImpact(level, owner, impact);
			discard();
			return;
		}

		// Travel and position advance only when nothing was hit, so the stored distance is always
		// the tail's true travel.
		this.entityData.set(PROJECTILE_DISTANCE, this.entityData.get(PROJECTILE_DISTANCE) + speed);
		setPos(nextTail);
		setDeltaMovement(dir.scale(speed));
	}

	/**
	 * The direct target is damaged first and then excluded from the burst, so it is not hit twice
	 * by one impact. Hard crowd control needs both a positive tick count and a successful hurt.
	 * The terrain burst is the AoE radius times 0.55 clamped to 1.5..4.5, e.g. radius 4 gives 2.2
	 * at power 2 and radius 0 gives 1.5 at power 1; it breaks terrain on block hits, or on entity
	 * hits near the ground.
	 */
	private void finishProjectileImpact(ServerLevel level, LivingEntity owner, Impact impact) {
		if (visualOnly) {
			return; // replicated shots neither impact-damage nor break terrain
		}

		LivingEntity directTarget = impact.target;
		if (directTarget != null && canDamage(owner, directTarget)) {
			hitTargets.add(directTarget.getUUID());
			if (directTarget.hurtServer(level, damageSource(level, owner), this.entityData.get(DAMAGE))) {
				directTarget.hurtMarked = true;
				int hardCcTicks = this.entityData.get(PROJECTILE_HARD_CC_TICKS);
				if (hardCcTicks > 0) {
					CombatControlService.applyHardCc(owner, directTarget, hardCcTicks, true, this.entityData.get(HARD_CC_SOURCE));
				}
			}
		}

		applyImpactAoE(level, owner, impact.position, directTarget);
		float burst = clamp(getImpactAoeRadius() * 0.55F, 1.5F, 4.5F);
		if (owner != null && (directTarget == null || MoveDestruction.nearGround(level, impact.position, burst))) {
			MoveDestruction.impact(level, owner, "cero_shot", getId(), impact.position,
					burst, burst >= 2.0F ? 2 : 1);
		}
		if (!styled()) {
			spawnImpactParticles(level, impact.position);
		}
	}

	/**
	 * The search box covers the segment's bounds, grown by the hit radius plus 1 so bodies beside
	 * the line are still listed. Multipart targets use CombatGeometry.clip; others must project
	 * onto the segment and lie within the hit radius plus 0.58 of their width, e.g. 0.55 + 0.6 ×
	 * 0.58 ≈ 0.898 for a 0.6-wide target.
	 */
	private void damageBeamTargets(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double segmentLength = segment.length();
		if (segmentLength < 0.01D) {
			return;
		}

		Vec3 dir = segment.normalize();
		double radius = Math.max(DEFAULT_ENTITY_HIT_RADIUS, this.entityData.get(BEAM_RADIUS));
		AABB searchBox = new AABB(
				Math.min(start.x, end.x),
				Math.min(start.y, end.y),
				Math.min(start.z, end.z),
				Math.max(start.x, end.x),
				Math.max(start.y, end.y),
				Math.max(start.z, end.z)
		).inflate(radius + 1.0D);

		for (LivingEntity target : CombatGeometry.livingEntities(
				level,
				owner,
				searchBox,
				target -> npcCombat != null ? npcCombat.eligible(target) : canDamage(owner, target)
		)) {
			// Skips earlier victims only in once-per-target mode; otherwise hitTargets is still
			// filled but not consulted here.
			if (this.entityData.get(DAMAGE_ONCE_PER_TARGET) && hitTargets.contains(target.getUUID())) {
				continue;
			}
			Vec3 targetCenter = targetCenter(target);
			if (CombatGeometry.multipart(target)) {
				Optional<Vec3> intersection = CombatGeometry.clip(target, start, end, radius);
				if (intersection.isEmpty()) {
					continue;
				}
				Vec3 hitPoint = intersection.get();
				start.distanceTo(hitPoint);
			} else {
				double along = targetCenter.subtract(start).dot(dir);
				if (along < 0.0D || along > segmentLength) {
					continue;
				}

				Vec3 closest = start.add(dir.scale(along));
				double joinedRadius = radius + target.getBbWidth() * 0.58D;
				if (targetCenter.distanceToSqr(closest) > joinedRadius * joinedRadius) {
					continue;
				}
			}

			// Without an adapter the target is recorded even when hurtServer refuses the damage.
			// With one, active() is checked before each contact because a contact can end the
			// adapter's activity, which stops the scan.
			if (npcCombat == null) {
				hitTargets.add(target.getUUID());
				if (target.hurtServer(level, damageSource(level, owner), this.entityData.get(DAMAGE))) {
					target.hurtMarked = true;
				}
			} else {
				if (!npcCombat.active()) break;
				npcCombat.contact(level, target);
				hitTargets.add(target.getUUID());
			}
		}
	}

	/**
	 * The search box is flattened to 0.65 of the radius vertically. Damage falls off linearly to
	 * 40% at the edge with a floor of 35%: radius 4 and distance 2 give 1 − 0.3 = 0.7, and
	 * distance 4 gives 0.4. Non-multipart targets get half their width as extra reach, so a
	 * 0.6-wide target at 4.3 still takes 0.355.
	 */
	private void applyImpactAoE(ServerLevel level, LivingEntity owner, Vec3 center, LivingEntity directTarget) {
		float radius = this.entityData.get(IMPACT_AOE_RADIUS);
		float damage = this.entityData.get(IMPACT_AOE_DAMAGE);
		if (radius <= 0.0F || damage <= 0.0F) {
			return;
		}

		AABB box = new AABB(center, center).inflate(radius, radius * 0.65D, radius);
		for (LivingEntity target : CombatGeometry.livingEntities(
				level,
				owner,
				box,
				target -> target != directTarget && canDamage(owner, target)
		)) {
			Vec3 targetCenter = targetCenter(target);
			double distance = CombatGeometry.multipart(target)
					? Math.sqrt(CombatGeometry.distanceToSqr(target, center))
					: targetCenter.distanceTo(center);
			if (distance > radius + (CombatGeometry.multipart(target) ? 0.0D : target.getBbWidth() * 0.5D)) {
				continue;
			}

			float scale = (float) Math.max(0.35D, 1.0D - distance / Math.max(0.1D, radius) * 0.60D);
			if (target.hurtServer(level, damageSource(level, owner), damage * scale)) {
				target.hurtMarked = true;
			}
		}
	}

	/**
	 * Uses block collision shapes, ignores fluids and passes the owner as the clip entity; the
	 * distance is measured from the sweep start so firstImpact can compare it with entity hits.
	 */
	private Impact blockImpact(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
		BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));

		if (hit.getType() == HitResult.Type.MISS) {
			return null;
		}

		Vec3 location = hit.getLocation();
		return new Impact(location, null, start.distanceTo(location));
	}

	// Nearest damageable entity along the segment that has not been hit yet.
	private Impact entityImpact(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double segmentLength = segment.length();
		if (segmentLength < 0.01D) {
			return null;
		}

		Vec3 dir = segment.normalize();
		double radius = Math.max(DEFAULT_ENTITY_HIT_RADIUS, this.entityData.get(BEAM_RADIUS));
		AABB searchBox = new AABB(
				Math.min(start.x, end.x),
				Math.min(start.y, end.y),
				Math.min(start.z, end.z),
				Math.max(start.x, end.x),
				Math.max(start.y, end.y),
				Math.max(start.z, end.z)
		).inflate(radius + 1.0D);

		// Keeps the smallest distance along the sweep, and on a tie keeps the earlier-listed
		// target. For multipart targets the distance is to the clip point; for others it is the
		// projection of their centre.
		Impact nearest = null;
		for (LivingEntity target : CombatGeometry.livingEntities(
				level,
				owner,
				searchBox,
				target -> canDamage(owner, target) && !hitTargets.contains(target.getUUID())
		)) {
			Vec3 targetCenter = targetCenter(target);
			Vec3 hitPoint;
			double along;
			if (CombatGeometry.multipart(target)) {
				Optional<Vec3> intersection = CombatGeometry.clip(target, start, end, radius);
				if (intersection.isEmpty()) {
					continue;
				}
				hitPoint = intersection.get();
				along = start.distanceTo(hitPoint);
			} else {
				along = targetCenter.subtract(start).dot(dir);
				if (along < 0.0D || along > segmentLength) {
					continue;
				}

				hitPoint = start.add(dir.scale(along));
				double joinedRadius = radius + target.getBbWidth() * 0.58D;
				if (targetCenter.distanceToSqr(hitPoint) > joinedRadius * joinedRadius) {
					continue;
				}
			}

			if (nearest != null && !(along < nearest.distance)) {
				continue;
			}
			nearest = new Impact(hitPoint, target, along);
		}
		return nearest;
	}

	private static Impact firstImpact(Impact tile, Impact target) {
		if (tile == null) return target;
		if (target == null) return tile;
		return tile.distance <= target.distance ? tile : target;
	}

	/**
	 * Public entry for callers that need the same block-limited length; the direction is
	 * normalised first because the private helper scales it directly.
	 */
	public static float blockClippedLength(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 direction, float maxTravelDistance) {
		return blockLimitedLength(level, owner, origin, safeDirection(direction), maxTravelDistance);
	}

	/**
	 * Returns the full requested length when nothing is hit, else the distance to the hit point; a
	 * negative request resolves to 0.
	 */
	private static float blockLimitedLength(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 dir, float maxTravelDistance) {
		Vec3 end = start.add(dir.scale(maxTravelDistance));
		BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));

		if (hit.getType() == HitResult.Type.MISS) {
			return Math.max(0.0F, maxTravelDistance);
		}

		return Math.max(0.0F, (float) start.distanceTo(hit.getLocation()));
	}

	/**
	 * Strength 1 yields 5 particles and strength 0 still yields 1, spread around the orb in
	 * proportion to its radius.
	 */
	private void spawnChargeParticles(ServerLevel level, Vec3 center) {
		float strength = this.entityData.get(PARTICLE_MULTIPLIER);
		int count = Math.max(1, Math.round(5.0F * strength));
		double radius = getOrbRadius();
		level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, center.x, center.y, center.z, count, radius * 0.36D, radius * 0.22D, radius * 0.36D, 0.014D);
	}

	/**
	 * Client-side count of how far the trail has been drawn; -1 means the projectile has not been
	 * seen yet.
	 */
	private float clientTrailDistance = -1.0F;
	// Remembers a beam that was already active before the entity settled,
	// so it still emits its particles once.
	private boolean clientBeamDeferred;

	private void tickClientParticles() {
		if (isRemoved()) return;
		// The first two client ticks draw nothing, though a projectile still sets up its trail
		// start during them.
		boolean settled = tickCount >= 2;
		if (isProjectileMode()) {
			float speed = getProjectileSpeed();
			float travelled = getProjectileTravel();
			if (clientTrailDistance < 0.0F) {
				// First client sighting: do not retro-fire across a spawn hop.
				clientTrailDistance = Math.max(0.0F, travelled - speed);
			}
			if (!settled || styled()) {
				return;
			}
			Vec3 dir = getCeroDirection();
			Vec3 tip = position();
			float actualLength = getActualBeamLength();
			int emitted = 0;
			// Catch up with the synced travel, at most eight trail segments per tick.
			while (clientTrailDistance + speed * 0.5F < travelled && emitted++ < 8) {
				// Speed 2, travelled 10 and drawn distance 4 draw three segments, ending at 6, 8
				// and 10; the half-speed margin stops a segment from being drawn for a fractional
				// remainder.
				clientTrailDistance += speed;
				// The tail for each catch-up step is found backward from the current position by
				// the distance not yet drawn; each segment spans one speed step behind that tail
				// to one body length ahead.
				Vec3 tail = tip.subtract(dir.scale(travelled - clientTrailDistance));
				spawnProjectileTrail(tail.subtract(dir.scale(speed)), tail.add(dir.scale(actualLength)));
			}
			// A backlog beyond eight segments is dropped rather than carried into the next tick.
			if (clientTrailDistance + speed * 0.5F < travelled) {
				clientTrailDistance = travelled;
			}
			return;
		}

		// Uses the same window as the server's isActive, but measured with visualAge so NPC-driven
		// beams line up across clients.
		float age = visualAge(0.0F);
		boolean active = age >= getChargeTicks() && age < getChargeTicks() + getActiveTicks();
		if (!settled) {
			// A beam that turns active during the first two ticks is remembered here and drawn
			// once when it settles.
			clientBeamDeferred = active;
			return;
		}
		// Hidden or styled beams emit none of the entity's own particles.
		if (isHidden() || styled()) {
			clientBeamDeferred = false;
			return;
		}
		Vec3 start = position();
		Vec3 end = start.add(getCeroDirection().scale(getActualBeamLength()));
		if (clientBeamDeferred) {
			clientBeamDeferred = false;
			spawnBeamParticles(start, end);
		}
		if (active) {
			spawnBeamParticles(start, end);
		}
	}

	/**
	 * Scatters position and velocity with Gaussian noise; a spread or velocity scale of 0 gives an
	 * exact point or no motion.
	 */
	private void clientParticle(ParticleOptions type, Vec3 position, double spread, double velocityScale) {
		double x = position.x + random.nextGaussian() * spread;
		double y = position.y + random.nextGaussian() * spread;
		double z = position.z + random.nextGaussian() * spread;
		double vx = random.nextGaussian() * velocityScale;
		double vy = random.nextGaussian() * velocityScale;
		double vz = random.nextGaussian() * velocityScale;
		level().addParticle(type, false, false, x, y, z, vx, vy, vz);
	}

	private void spawnBeamParticles(Vec3 start, Vec3 end) {
		float strength = this.entityData.get(PARTICLE_MULTIPLIER);
		Vec3 delta = end.subtract(start);
		// A 20-long beam at strength 1 gives round(13) = 13 particles, and at least 4 at any
		// strength; every fourth index also adds an END_ROD particle.
		int count = Math.max(4, Math.round((float) delta.length() * 0.65F * strength));
		for (int index = 0; index < count; index++) {
			double alpha = count == 1 ? 0.0D : (double) index / (double) (count - 1);
			Vec3 position = start.add(delta.scale(alpha));
			clientParticle(BleachParticleTypes.REISHI_PARTICLE, position, getBeamRadius() * 0.06D, 0.0D);
			if ((index & 3) == 0) {
				clientParticle(ParticleTypes.END_ROD, position, getBeamRadius() * 0.025D, 0.0D);
			}
		}
	}

	private void spawnProjectileTrail(Vec3 start, Vec3 end) {
		float strength = this.entityData.get(PARTICLE_MULTIPLIER);
		Vec3 delta = end.subtract(start);
		// A 5-long segment at strength 1 gives 7 particles, with at least 3.
		int count = Math.max(3, Math.round((float) delta.length() * 1.4F * strength));
		for (int index = 0; index < count; index++) {
			double alpha = count == 1 ? 0.0D : (double) index / (double) (count - 1);
			Vec3 position = start.add(delta.scale(alpha));
			clientParticle(BleachParticleTypes.REISHI_PARTICLE, position, getBeamRadius() * 0.08D, 0.012D);
		}
	}

	private void spawnImpactParticles(ServerLevel level, Vec3 center) {
		// The radius is floored at 1, so radius 1 sends 10 impact and 18 mote particles while
		// radius 3 sends 30 and 54.
		float radius = Math.max(1.0F, this.entityData.get(IMPACT_AOE_RADIUS));
		level.sendParticles(BleachParticleTypes.REISHI_IMPACT, center.x, center.y, center.z, Math.max(6, Math.round(10.0F * radius)), radius * 0.22D, radius * 0.16D, radius * 0.22D, 0.0D);
		level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, center.x, center.y + 0.08D, center.z, Math.max(16, Math.round(18.0F * radius)), radius * 0.42D, radius * 0.22D, radius * 0.42D, 0.040D);
		level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
				center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
	}

	/**
	 * Looks in the entity's own level first and then in every dimension, so an owner elsewhere
	 * still keeps the attack alive; a non-living match counts as no owner.
	 */
	private LivingEntity getLivingOwner(ServerLevel level) {
		UUID uuid = getOwnerUuid();
		if (uuid == null) {
			return null;
		}

		Entity entity = level.getEntity(uuid);
		if (entity instanceof LivingEntity living) {
			return living;
		}

		Entity anyDimension = level.getEntityInAnyDimension(uuid);
		return anyDimension instanceof LivingEntity living ? living : null;
	}

	/**
	 * Empty, blank or malformed strings all give null instead of throwing, and the tick then
	 * discards the entity.
	 */
	private UUID getOwnerUuid() {
		String raw = this.entityData.get(OWNER_UUID);
		if (raw == null || raw.isBlank()) {
			return null;
		}

		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * With no owner nothing is damageable. The owner itself, dead entities and spectating players
	 * are excluded.
	 */
	private static boolean canDamage(LivingEntity owner, LivingEntity target) {
		return owner != null
				&& target != null
				&& target.isAlive()
				&& target != owner
				&& !(target instanceof Player player && player.isSpectator());
	}

	/**
	 * Player owners give a player attack and other owners a mob attack; the magic source covers a
	 * missing owner.
	 */
	private static DamageSource damageSource(ServerLevel level, LivingEntity owner) {
		if (owner instanceof Player player) {
			return owner.damageSources().playerAttack(player);
		}
		if (owner != null) {
			return owner.damageSources().mobAttack(owner);
		}
		return level.damageSources().magic();
	}

	/**
	 * Vectors shorter than 0.001 count as missing and fall back to +Z, matching the synced
	 * direction default.
	 */
	private static Vec3 safeDirection(Vec3 direction) {
		if (direction == null || direction.lengthSqr() < 1.0E-6D) {
			return new Vec3(0.0D, 0.0D, 1.0D);
		}
		return direction.normalize();
	}

	/**
	 * Aims at 55% of the target's height rather than its feet, which the hit and falloff distances
	 * use.
	 */
	private static Vec3 targetCenter(LivingEntity target) {
		return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Server-side window from tickCount: charge 10 and active 20 give ticks 10 through 29.
	 */
	private boolean isActive() {
		return tickCount >= getChargeTicks() && tickCount < getChargeTicks() + getActiveTicks();
	}

	private int getChargeTicks() {
		return Math.max(0, this.entityData.get(CHARGE_TICKS));
	}

	private int getActiveTicks() {
		return Math.max(1, this.entityData.get(ACTIVE_TICKS));
	}

	private int getFadeTicks() {
		return Math.max(0, this.entityData.get(FADE_TICKS));
	}

	/**
	 * Charge, active and fade added together; the server discards the entity once tickCount
	 * reaches this.
	 */
	private int getTotalLifetime() {
		return getChargeTicks() + getActiveTicks() + getFadeTicks();
	}

	/**
	 * Both sets of previous-position fields are overwritten so render interpolation starts at the
	 * spawn point.
	 */
	private void resetOldPosition(Vec3 pos) {
		this.xo = pos.x;
		this.yo = pos.y;
		this.zo = pos.z;
		this.xOld = pos.x;
		this.yOld = pos.y;
		this.zOld = pos.z;
	}

	/**
	 * Values are written back without clamping, so the getters clamp on read. NPC_START is not
	 * stored, so a loaded entity ages by tickCount, and the plain fields such as piercing,
	 * hitTargets and impactApplied start from their defaults.
	 */
	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
		this.entityData.set(STYLE, input.getIntOr("Style", STYLE_CERO));
		this.entityData.set(BLOOM_COLOR, input.getIntOr("BloomColor", 0xD3A4FF));
		this.entityData.set(BLOOM_INTENSITY, input.getFloatOr("BloomIntensity", 1.0F));
		this.entityData.set(DAMAGE, input.getFloatOr("Damage", 0.0F));
		this.entityData.set(ORB_RADIUS, input.getFloatOr("OrbRadius", 0.35F));
		this.entityData.set(BEAM_RADIUS, input.getFloatOr("BeamRadius", 0.45F));
		this.entityData.set(BEAM_LENGTH, input.getFloatOr("BeamLength", 24.0F));
		this.entityData.set(ACTUAL_BEAM_LENGTH, input.getFloatOr("ActualBeamLength", 24.0F));
		this.entityData.set(CHARGE_TICKS, input.getIntOr("ChargeTicks", 0));
		this.entityData.set(ACTIVE_TICKS, input.getIntOr("ActiveTicks", 5));
		this.entityData.set(FADE_TICKS, input.getIntOr("FadeTicks", 5));
		this.entityData.set(DIR_X, input.getFloatOr("DirX", 0.0F));
		this.entityData.set(DIR_Y, input.getFloatOr("DirY", 0.0F));
		this.entityData.set(DIR_Z, input.getFloatOr("DirZ", 1.0F));
		this.entityData.set(PROJECTILE_MODE, input.getBooleanOr("ProjectileMode", false));
		this.entityData.set(PROJECTILE_SPEED, input.getFloatOr("ProjectileSpeed", 1.0F));
		this.entityData.set(PROJECTILE_MAX_DISTANCE, input.getFloatOr("ProjectileMaxDistance", 24.0F));
		this.entityData.set(PROJECTILE_DISTANCE, input.getFloatOr("ProjectileDistance", 0.0F));
		this.entityData.set(IMPACT_AOE_RADIUS, input.getFloatOr("ImpactAoeRadius", 0.0F));
		this.entityData.set(IMPACT_AOE_DAMAGE, input.getFloatOr("ImpactAoeDamage", 0.0F));
		this.entityData.set(PROJECTILE_HARD_CC_TICKS, input.getIntOr("ProjectileHardCcTicks", 0));
		this.entityData.set(HARD_CC_SOURCE, input.getStringOr("HardCcSource", ""));
		this.entityData.set(DAMAGE_INTERVAL_TICKS, input.getIntOr("DamageIntervalTicks", 1));
		this.entityData.set(DAMAGE_ONCE_PER_TARGET, input.getBooleanOr("DamageOncePerTarget", false));
		this.entityData.set(PARTICLE_MULTIPLIER, input.getFloatOr("ParticleMultiplier", 1.0F));
		this.entityData.set(SUPPRESS_FIRE_EFFECTS, input.getBooleanOr("SuppressFireEffects", false));
		this.entityData.set(HIDDEN, input.getBooleanOr("Hidden", false));
		this.entityData.set(VFX_STYLE, input.getStringOr("VfxStyle", ""));
	}

	/**
	 * Keys and types mirror readAdditionalSaveData one for one; changing a key on only one side
	 * would make loads fall back to defaults.
	 */
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
		output.putInt("Style", this.entityData.get(STYLE));
		output.putInt("BloomColor", this.entityData.get(BLOOM_COLOR));
		output.putFloat("BloomIntensity", this.entityData.get(BLOOM_INTENSITY));
		output.putFloat("Damage", this.entityData.get(DAMAGE));
		output.putFloat("OrbRadius", this.entityData.get(ORB_RADIUS));
		output.putFloat("BeamRadius", this.entityData.get(BEAM_RADIUS));
		output.putFloat("BeamLength", this.entityData.get(BEAM_LENGTH));
		output.putFloat("ActualBeamLength", this.entityData.get(ACTUAL_BEAM_LENGTH));
		output.putInt("ChargeTicks", this.entityData.get(CHARGE_TICKS));
		output.putInt("ActiveTicks", this.entityData.get(ACTIVE_TICKS));
		output.putInt("FadeTicks", this.entityData.get(FADE_TICKS));
		output.putFloat("DirX", this.entityData.get(DIR_X));
		output.putFloat("DirY", this.entityData.get(DIR_Y));
		output.putFloat("DirZ", this.entityData.get(DIR_Z));
		output.putBoolean("ProjectileMode", this.entityData.get(PROJECTILE_MODE));
		output.putFloat("ProjectileSpeed", this.entityData.get(PROJECTILE_SPEED));
		output.putFloat("ProjectileMaxDistance", this.entityData.get(PROJECTILE_MAX_DISTANCE));
		output.putFloat("ProjectileDistance", this.entityData.get(PROJECTILE_DISTANCE));
		output.putFloat("ImpactAoeRadius", this.entityData.get(IMPACT_AOE_RADIUS));
		output.putFloat("ImpactAoeDamage", this.entityData.get(IMPACT_AOE_DAMAGE));
		output.putInt("ProjectileHardCcTicks", this.entityData.get(PROJECTILE_HARD_CC_TICKS));
		output.putString("HardCcSource", this.entityData.get(HARD_CC_SOURCE));
		output.putInt("DamageIntervalTicks", this.entityData.get(DAMAGE_INTERVAL_TICKS));
		output.putBoolean("DamageOncePerTarget", this.entityData.get(DAMAGE_ONCE_PER_TARGET));
		output.putFloat("ParticleMultiplier", this.entityData.get(PARTICLE_MULTIPLIER));
		output.putBoolean("SuppressFireEffects", this.entityData.get(SUPPRESS_FIRE_EFFECTS));
		output.putBoolean("Hidden", this.entityData.get(HIDDEN));
		output.putString("VfxStyle", this.entityData.get(VFX_STYLE));
	}

	/**
	 * A hit point, the struck entity (null for blocks) and the distance from the sweep start,
	 * which firstImpact compares.
	 */
	private record Impact(Vec3 position, LivingEntity target, double distance) {}

	/**
	 * Box size equals the orb diameter, floored at 0.25: orb radius 0.35 gives a 0.7 cube.
	 */
	@Override
	public EntityDimensions getDimensions(Pose pose) {
		float size = Math.max(0.25F, getOrbRadius() * 2.0F);
		return EntityDimensions.scalable(size, size);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
		return false;
	}

	@Override
	public boolean isInvulnerable() {
		return true;
	}

	@Override
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 256.0D * 256.0D;
	}
}
