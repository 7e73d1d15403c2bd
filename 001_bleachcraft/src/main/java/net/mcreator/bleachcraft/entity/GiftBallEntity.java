/*
 * Runs a projectile entity on the server that flies without gravity or block collision. Each tick
 * it steers toward a living target or a fixed aim point, and it ends in one area-damage burst
 * whose radius and damage grow with a charge level from 0 to 5. A spawn method builds the entity
 * and adds it to the level. tick then sends each server tick down either the charged homing path
 * or the mini path, and both paths finish in performAoeImpact. Owner, target, charge, colour and
 * the mini flag live in synced entity data, with UUIDs kept as strings and an empty string meaning
 * none.
 */
package net.mcreator.bleachcraft.entity;

import java.util.Comparator;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallAbility;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosageHelper;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Homing projectile of the Gift Ball ability.
 *
 * <p>The entity homes toward its target or aim point for up to {@value #MAX_LIFETIME} ticks, then detonates
 * for charge-scaled area damage. If it is hit earlier by outside damage, it detonates at its
 * current position.</p>
 */
public class GiftBallEntity extends Entity {
	/**
	 * Default green colour, written at spawn and used when save data lacks BloomColor.
	 */
	public static final int DEFAULT_BLOOM_COLOR = 0x44FF44;
	/**
	 * Lifetime of the charged ball in ticks, which is ten seconds at 20 ticks per second. The mini
	 * form ignores it and uses its configured life instead.
	 */
	private static final int MAX_LIFETIME = 200;
	/**
	 * Fraction of the gap between the current and wanted direction closed each tick in tickHoming.
	 * With current (1,0,0) and wanted (0,0,1) the blend is (0.92,0,0.08), a turn of about five
	 * degrees.
	 */
	private static final double HOMING_TURN_RATE = 0.08;
	/**
	 * Blocks moved per tick by the charged ball while it has a goal; half of this is used when it
	 * has no goal and is nearly still.
	 */
	private static final double HOMING_SPEED = 0.45;
	private static final double BASE_AOE_RADIUS = 3.0;
	/**
	 * Distance in blocks from the target's mid-height point, or from the aim point, at which the
	 * charged ball bursts.
	 */
	private static final double IMPACT_PROXIMITY = 1.5;
	private static final float BASE_DAMAGE = 16.0F;
	/**
	 * Each charge level adds 20% radius and 13% damage, so level 3 gives a radius of 3.0 × 1.6 =
	 * 4.8 and damage of 16 × 1.39 = 22.24.
	 */
	private static final double CHARGE_AOE_BONUS_PER_LEVEL = 0.20;
	private static final float CHARGE_DAMAGE_BONUS_PER_LEVEL = 0.13F;
	private static final EntityDataAccessor<Integer> BLOOM_COLOR = SynchedEntityData.defineId(GiftBallEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> BLOOM_INTENSITY = SynchedEntityData.defineId(GiftBallEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Owner and target are stored as UUID strings, and parseUuid turns blank or malformed text
	 * back into null.
	 */
	private static final EntityDataAccessor<String> OWNER_UUID = SynchedEntityData.defineId(GiftBallEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> HOMING_TARGET_UUID = SynchedEntityData.defineId(GiftBallEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> CHARGE_LEVEL = SynchedEntityData.defineId(GiftBallEntity.class, EntityDataSerializers.INT);
	// Marks the mini sub-form; synced so the client can size the sphere
	private static final EntityDataAccessor<Boolean> MINI = SynchedEntityData.defineId(GiftBallEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Set by performAoeImpact before any damage is dealt, and saved. When true, tick discards the
	 * entity and hurtServer ignores further hits.
	 */
	private boolean hasImpacted;
	/**
	 * Fixed point steered toward when no target was given. It is held only in memory and is not in
	 * synced data or save data, so a reloaded ball without a target keeps its last velocity.
	 */
	private Vec3 aimPoint;

	/**
	 * The ball passes through blocks and does not block building placement; gravity is switched
	 * off here and again in every tick.
	 */
	public GiftBallEntity(EntityType<? extends GiftBallEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		// The projectile flies straight, not in a thrown arc.
		this.setNoGravity(true);
	}

	/**
	 * Target-only form: the aim point passed on is null, so a null target here makes the main
	 * spawn return null.
	 */
	public static GiftBallEntity spawn(ServerLevel level, LivingEntity owner, LivingEntity target, Vec3 origin, Vec3 initialVelocity, int chargeLevel) {
		return spawn(level, owner, target, null, origin, initialVelocity, chargeLevel);
	}

	/**
	 * Returns null without spawning when level, owner or origin is null, or when both target and
	 * aim point are null (the && groups those two). It also returns null when the entity type
	 * can't create an instance.
	 */
	public static GiftBallEntity spawn(ServerLevel level, LivingEntity owner, LivingEntity target, Vec3 aimPoint, Vec3 origin, Vec3 initialVelocity, int chargeLevel) {
		if (level == null || owner == null || target == null && aimPoint == null || origin == null)
			return null;
		GiftBallEntity projectile = BleachEntities.GIFT_BALL.get().create(level, EntitySpawnReason.TRIGGERED);
		if (projectile == null)
			return null;
		projectile.configure(owner, target, origin, initialVelocity, chargeLevel);
		// A target takes precedence, and the aim point is kept only when there is no target, so
		// tickHoming never has both.
		projectile.aimPoint = target == null ? aimPoint : null;
		level.addFreshEntity(projectile);
		return projectile;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(BLOOM_COLOR, DEFAULT_BLOOM_COLOR);
		builder.define(BLOOM_INTENSITY, 1.2F);
		builder.define(OWNER_UUID, "");
		builder.define(HOMING_TARGET_UUID, "");
		builder.define(CHARGE_LEVEL, 0);
		builder.define(MINI, false);
	}

	/**
	 * Fills every synced field and places the entity before it is added to the level.
	 * resetOldPosition makes the previous-tick position equal the spawn point. Rotation is taken
	 * from a non-zero launch velocity, giving directionFromRotation a heading to fall back on.
	 */
	private void configure(LivingEntity owner, LivingEntity target, Vec3 origin, Vec3 initialVelocity, int chargeLevel) {
		this.setOwnerUUID(owner.getUUID());
		this.setHomingTargetUUID(target == null ? null : target.getUUID());
		this.setChargeLevel(chargeLevel);
		this.setBloomColor(DEFAULT_BLOOM_COLOR);
		this.setBloomIntensity(1.2F);
		this.setDeltaMovement(initialVelocity == null ? Vec3.ZERO : initialVelocity);
		this.setPos(origin);
		this.resetOldPosition(origin);
		this.updateRotationFromVelocity();
	}

	public void setBloomColor(int color) {
		this.entityData.set(BLOOM_COLOR, color);
	}

	public int getBloomColor() {
		return this.entityData.get(BLOOM_COLOR);
	}

	public void setBloomIntensity(float intensity) {
		// Negative intensities are stored as zero; the getter clamps again because
		// readAdditionalSaveData writes the saved value unclamped.
		this.entityData.set(BLOOM_INTENSITY, Math.max(0.0F, intensity));
	}

	public float getBloomIntensity() {
		return Math.max(0.0F, this.entityData.get(BLOOM_INTENSITY));
	}

	public void setOwnerUUID(UUID uuid) {
		this.entityData.set(OWNER_UUID, uuid == null ? "" : uuid.toString());
	}

	public UUID getOwnerUuid() {
		return parseUuid(this.entityData.get(OWNER_UUID));
	}

	public void setHomingTargetUUID(UUID uuid) {
		this.entityData.set(HOMING_TARGET_UUID, uuid == null ? "" : uuid.toString());
	}

	public UUID getHomingTargetUuid() {
		return parseUuid(this.entityData.get(HOMING_TARGET_UUID));
	}

	/**
	 * Values outside 0..5 are clamped, and the hitbox is recomputed because getDimensions depends
	 * on the charge through getVisualScale.
	 */
	public void setChargeLevel(int level) {
		this.entityData.set(CHARGE_LEVEL, Mth.clamp(level, 0, 5));
		this.refreshDimensions();
	}

	public int getChargeLevel() {
		return Mth.clamp(this.entityData.get(CHARGE_LEVEL), 0, 5);
	}

	/** Spawns a mini Gift Ball: no charge, and it expires on its own.
	 *  It takes no aim point; without a target the projectile finds one itself in {@link #tickMini}. */
	public static GiftBallEntity spawnMini(ServerLevel level, LivingEntity owner, LivingEntity target, Vec3 origin, Vec3 velocity) {
		if (level == null || owner == null || origin == null)
			return null;
		GiftBallEntity projectile = BleachEntities.GIFT_BALL.get().create(level, EntitySpawnReason.TRIGGERED);
		if (projectile == null)
			return null;
		projectile.setOwnerUUID(owner.getUUID());
		projectile.setHomingTargetUUID(target == null ? null : target.getUUID()); // null lets the ball seek its own target
		projectile.setChargeLevel(0);
		// The flag is written directly, so refreshDimensions below is still needed for the hitbox
		// to take the mini scale.
		projectile.entityData.set(MINI, true);
		projectile.setBloomColor(DEFAULT_BLOOM_COLOR);
		projectile.setBloomIntensity(1.2F);
		projectile.setDeltaMovement(velocity == null ? Vec3.ZERO : velocity);
		projectile.setPos(origin);
		projectile.resetOldPosition(origin);
		projectile.updateRotationFromVelocity();
		projectile.refreshDimensions();
		level.addFreshEntity(projectile);
		return projectile;
	}

	public boolean isMini() {
		return this.entityData.get(MINI);
	}

	/**
	 * Reads a mini tuning number named gift_ball.<key> from the OVERDRIVE_MOVES group of
	 * DeathdealingLayout, passing the given fallback along.
	 */
	private static float mini(String key, float fallback) {
		return DeathdealingLayout.num("OVERDRIVE_MOVES", "gift_ball." + key, fallback);
	}

	/**
	 * Charge 0 gives 0.75, and each level above 1 adds 0.15, so level 5 gives 1.6. The mini form
	 * gives 0.75 times its configured mini_scale, which is 0.45 with the fallback.
	 */
	public float getVisualScale() {
		if (isMini())
			return 0.75F * mini("mini_scale", 0.6F);
		int level = this.getChargeLevel();
		return level == 0 ? 0.75F : 1.0F + (level - 1) * 0.15F;
	}

	/**
	 * Mini radius comes straight from burst_radius and ignores charge.
	 */
	public double getAoeRadius() {
		if (isMini())
			return mini("burst_radius", 2.5F);
		return BASE_AOE_RADIUS * (1.0 + this.getChargeLevel() * CHARGE_AOE_BONUS_PER_LEVEL);
	}

	public float getImpactDamage() {
		if (isMini())
			return mini("damage", 8.0F);
		return BASE_DAMAGE * (1.0F + this.getChargeLevel() * CHARGE_DAMAGE_BONUS_PER_LEVEL);
	}

	/**
	 * The gravity and no-physics flags are set both before and after the base tick so they hold
	 * while it runs and after it returns. All steering, lifetime checks and bursts run only on the
	 * server.
	 */
	@Override
	public void tick() {
		this.noPhysics = true;
		this.setNoGravity(true);
		super.tick();
		this.noPhysics = true;
		this.setNoGravity(true);
		this.fallDistance = 0.0D;
		if (this.level().isClientSide())
			return;
		if (!(this.level() instanceof ServerLevel level)) {
			this.discard();
			return;
		}
		// A ball loaded from save data with HasImpacted true is removed on its first server tick.
		if (this.hasImpacted) {
			this.discard();
			return;
		}
		if (this.isMini()) {
			this.tickMini(level);
			return;
		}
		// Lifetime is checked before steering, so at tick 200 the ball bursts where it is, whether
		// or not it reached its goal.
		if (this.tickCount >= MAX_LIFETIME) {
			this.performAoeImpact(level, this.position());
			return;
		}
		this.tickHoming(level);
	}

	/**
	 * The goal is the live target's mid-height point, or else the aim point. If the target is gone
	 * or no longer valid and a target was given, the aim point is null, so the ball keeps its last
	 * velocity and moves by it each tick. Movement is done by setting the position directly.
	 */
	private void tickHoming(ServerLevel level) {
		LivingEntity target = this.resolveTarget(level);
		Vec3 velocity = this.getDeltaMovement();
		Vec3 goal = target != null ? targetCenter(target) : this.aimPoint;
		if (goal != null) {
			Vec3 targetPos = goal;
			Vec3 toTarget = targetPos.subtract(this.position());
			if (toTarget.length() < IMPACT_PROXIMITY) {
				this.performAoeImpact(level, this.position());
				return;
			}
			Vec3 desired = safeNormalize(toTarget, velocity);
			Vec3 current = safeNormalize(velocity, desired);
			// The safeNormalize fallbacks point in opposite directions: desired falls back to the
			// velocity, and current falls back to desired. A ball with zero velocity therefore
			// turns straight to the goal in one tick.
			Vec3 nextDirection = safeNormalize(current.add(desired.subtract(current).scale(HOMING_TURN_RATE)), desired);
			velocity = nextDirection.scale(HOMING_SPEED);
		} else if (velocity.lengthSqr() < 0.01D)
			// No goal and almost no motion: keep moving forward at half speed.
			velocity = this.directionFromRotation().scale(HOMING_SPEED * 0.5D);
		this.setDeltaMovement(velocity);
		this.updateRotationFromVelocity();
		Vec3 next = this.position().add(velocity);
		this.setPos(next);
	}

	/** Mini flight: speed ramps from launch_speed up to speed, and the ball turns toward its target
	 *  by at most turn_rate degrees per second. Detonates on contact or when its life runs out. */
	private void tickMini(ServerLevel level) {
		// Mini lifetime in ticks is life seconds × 20, rounded, which is 60 ticks with the
		// fallback of 3.
		if (this.tickCount >= Math.round(mini("life", 3.0F) * 20.0F)) {
			this.performAoeImpact(level, this.position());
			return;
		}
		// Without a target, look for the nearest valid one every five ticks.
		LivingEntity target = this.resolveTarget(level);
		// The search runs at ticks 1, 6, 11 and so on, and the found UUID is stored so later ticks
		// reuse it through resolveTarget. A candidate must lie in the box inflated by the seek
		// range and also within seek blocks by true distance. The owner is excluded, and the
		// closest candidate wins.
		if (target == null && this.tickCount % 5 == 1) {
			float seek = mini("seek_range", 16.0F);
			Entity owner = this.getOwnerEntity(level);
			Vec3 here = this.position();
			target = CombatGeometry.livingEntities(level, owner, this.getBoundingBox().inflate(seek),
					e -> e != owner && e.isAlive() && !e.isSpectator() && e.position().distanceToSqr(here) <= seek * seek && npcMayHit(owner, e))
					.stream().min(java.util.Comparator.comparingDouble(e -> e.position().distanceToSqr(here))).orElse(null);
			this.setHomingTargetUUID(target == null ? null : target.getUUID());
		}
		// Speeds are configured in blocks per second (20 ticks per second).
		float launch = mini("launch_speed", 6.0F) / 20.0F;
		float top = mini("speed", 9.0F) / 20.0F;
		// With the fallbacks, launch is 0.3 and top is 0.45 blocks per tick. At tick 6 the speed
		// is 0.3 + 0.15 × 0.5 = 0.375, and from tick 12 on it stays at 0.45.
		double speed = launch + (top - launch) * Math.min(1.0D, this.tickCount / 12.0D); // ramp over ~0.6s
		Vec3 current = safeNormalize(this.getDeltaMovement(), this.directionFromRotation());
		if (target != null) {
			Vec3 toTarget = targetCenter(target).subtract(this.position());
			// Contact distance is the larger of 0.6 blocks and this tick's step, so the ball
			// bursts before it could step past the target.
			if (toTarget.length() < Math.max(0.6D, speed)) {
				this.performAoeImpact(level, this.position());
				return;
			}
			Vec3 desired = toTarget.normalize();
			// Degrees per second become radians per tick; the fallback of 260 gives 13 degrees a
			// tick.
			double maxTurn = mini("turn_rate", 260.0F) / 20.0F * Mth.DEG_TO_RAD;
			// The turn uses the spherical interpolation form: the weighted sum of current and
			// desired, once normalised, points maxTurn radians from current toward desired. When
			// the two are nearly opposite the sum can vanish, and safeNormalize then falls back to
			// desired.
			double angle = Math.acos(Mth.clamp(current.dot(desired), -1.0D, 1.0D));
			// Rotate toward the target by at most the per-tick turn limit.
			current = angle <= maxTurn ? desired
					: safeNormalize(current.scale(Math.sin(angle - maxTurn)).add(desired.scale(Math.sin(maxTurn))), desired);
		}
		Vec3 velocity = current.scale(speed);
		this.setDeltaMovement(velocity);
		this.updateRotationFromVelocity();
		this.setPos(this.position().add(velocity));
	}

	/**
	 * Returns true after starting the burst at the current position; the burst's damage is
	 * credited to the ball's owner, not to whoever hit the ball.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Any real hit detonates the ball; once it has impacted, further hits do nothing.
		if (amount <= 0.0F || this.hasImpacted)
			return false;
		this.performAoeImpact(level, this.position());
		return true;
	}

	/**
	 * Radius and damage are read at the moment of the burst, so they follow the current charge and
	 * mini flag. Setting the flag first makes a re-entrant call from hurtServer return at once.
	 * Candidates come from a cube around the center, and isWithinAoe then keeps only those whose
	 * box reaches into the sphere.
	 */
	private void performAoeImpact(ServerLevel level, Vec3 center) {
		if (this.hasImpacted)
			return;
		this.hasImpacted = true;
		Entity owner = this.getOwnerEntity(level);
		double radius = this.getAoeRadius();
		float damage = this.getImpactDamage();
		AABB box = new AABB(center, center).inflate(radius);
		for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box, entity -> entity.isAlive() && !entity.isSpectator() && npcMayHit(owner, entity) && isWithinAoe(entity, center, radius))) {
			// Clearing invulnerableTime before the hit lets damage land even on a target struck
			// moments ago. Clearing it again after a hit keeps this burst from blocking the next
			// damage source.
			target.invulnerableTime = 0;
			if (QuincyAbilityDamage.hurt(level, target, damageSource(level, owner), damage)) {
				target.invulnerableTime = 0;
				target.hurtMarked = true;
				// Only targets that were actually damaged gain a Lethal Dosage stack.
				LethalDosageHelper.addStack(target, owner);
			}
		}
		playBreakSound(level, center);
		// Drops this projectile from the ability's record for its owner before the entity is
		// discarded.
		GiftBallAbility.forgetProjectile(this.getOwnerUuid(), this.getUUID());
		this.discard();
	}

	/**
	 * Returns null when no target UUID is stored, the entity isn't found in this level, or it is
	 * not living, dead, a spectator, or refused by CombatGeometry.canTarget for the owner. A null
	 * owner is passed to canTarget as it is.
	 */
	private LivingEntity resolveTarget(ServerLevel level) {
		UUID uuid = this.getHomingTargetUuid();
		if (uuid == null)
			return null;
		Entity entity = level.getEntity(uuid);
		return entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator() && CombatGeometry.canTarget(this.getOwnerEntity(level), living) ? living : null;
	}

	/** Player owners and non-living owners may hit anything; other living owners only hit what NpcQuincySupport allows. */
	private static boolean npcMayHit(Entity owner, LivingEntity entity) {
		return !(owner instanceof LivingEntity living) || owner instanceof Player || NpcQuincySupport.isValidTarget(living, entity);
	}

	/**
	 * Looks in the ball's own level first and then across dimensions; returns null when no owner
	 * UUID is stored.
	 */
	private Entity getOwnerEntity(ServerLevel level) {
		UUID uuid = this.getOwnerUuid();
		if (uuid == null)
			return null;
		Entity entity = level.getEntity(uuid);
		if (entity != null)
			return entity;
		// The owner may be in another dimension.
		return level.getEntityInAnyDimension(uuid);
	}

	/**
	 * Credit goes to a player attack, to a mob attack for other living owners, or to plain magic
	 * damage when the owner is absent or not living.
	 */
	private static DamageSource damageSource(ServerLevel level, Entity owner) {
		if (owner instanceof Player player)
			return owner.damageSources().playerAttack(player);
		if (owner instanceof LivingEntity living)
			return owner.damageSources().mobAttack(living);
		return level.damageSources().magic();
	}

	/**
	 * Multipart entities use CombatGeometry's sphere test, and others use the point of their box
	 * closest to the center. For example, with center (0,0,0) and a box spanning x 2..3, the
	 * closest point is (2,0,0), which is inside a radius of 3 even when the entity's own position
	 * is farther away.
	 */
	private static boolean isWithinAoe(LivingEntity target, Vec3 center, double radius) {
		if (CombatGeometry.multipart(target))
			return CombatGeometry.intersectsSphere(target, center, radius);
		AABB box = target.getBoundingBox();
		Vec3 closest = new Vec3(Mth.clamp(center.x, box.minX, box.maxX), Mth.clamp(center.y, box.minY, box.maxY), Mth.clamp(center.z, box.minZ, box.maxZ));
		return center.distanceToSqr(closest) <= radius * radius;
	}

	/**
	 * Sends one step particle per call, plus sparkle and witch particles when tickCount is a
	 * multiple of four. The spread starts at 0.15 and grows by 0.04 per charge level.
	 */
	private void spawnTrailParticles(ServerLevel level) {
		Vec3 pos = this.position();
		double spread = 0.15 + this.getChargeLevel() * 0.04;
		// One trail step every tick, with sparkles every fourth tick.
		level.sendParticles(BleachParticleTypes.HIRENKYAKU_STEP, pos.x, pos.y + 0.4, pos.z, 1, spread, spread, spread, 0.0D);
		if ((this.tickCount & 3) == 0) {
			level.sendParticles(BleachParticleTypes.HIRENKYAKU_SPARKLE, pos.x, pos.y + 0.4, pos.z, 1, spread, spread, spread, 0.0D);
			level.sendParticles(ParticleTypes.WITCH, pos.x, pos.y + 0.4, pos.z, 1, spread * 0.5, spread * 0.5, spread * 0.5, 0.0D);
		}
	}

	private void spawnImpactParticles(ServerLevel level, Vec3 center, double radius) {
		// Particle count grows with radius: a radius of 4.8 gives 44 step particles, each at a
		// random angle and up to 90% of the radius from the center.
		int reishiCount = (int) (20 + radius * 5);
		for (int i = 0; i < reishiCount; i++) {
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
			double distance = level.getRandom().nextDouble() * radius * 0.9D;
			double px = center.x + Math.cos(angle) * distance;
			double py = center.y + 0.5 + (level.getRandom().nextDouble() - 0.5) * 1.5;
			double pz = center.z + Math.sin(angle) * distance;
			// Scattered single Flash-Step stepping-particles within the blast radius.
			level.sendParticles(BleachParticleTypes.HIRENKYAKU_STEP, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
		// Green flash, witch sparks and slime bits.
		level.sendParticles(BleachParticleTypes.FLASHSTEP_GREEN, center.x, center.y + 0.5, center.z, (int) (14 + radius * 3), radius * 0.4, radius * 0.2, radius * 0.4, 0.04D);
		level.sendParticles(ParticleTypes.WITCH, center.x, center.y + 0.5, center.z, (int) (18 + radius * 4), radius * 0.45, radius * 0.25, radius * 0.45, 0.04D);
		level.sendParticles(ParticleTypes.ITEM_SLIME, center.x, center.y + 0.5, center.z, (int) (12 + radius * 3), radius * 0.55, radius * 0.3, radius * 0.55, 0.02D);
	}

	/**
	 * Plays the registered break sound when it is bound, and otherwise a lower-pitched slime
	 * squish.
	 */
	private static void playBreakSound(ServerLevel level, Vec3 pos) {
		if (BleachSounds.GIFT_BALL_BREAK.isBound())
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_BALL_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		else
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 0.5F);
	}

	/**
	 * Near-zero velocities are skipped so the last heading is kept for directionFromRotation. Yaw
	 * uses atan2(x, z) and pitch uses atan2(y, horizontal), both converted from radians to
	 * degrees.
	 */
	private void updateRotationFromVelocity() {
		Vec3 velocity = this.getDeltaMovement();
		if (velocity.lengthSqr() < 1.0E-6D)
			return;
		double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
		this.setYRot((float) (Mth.atan2(velocity.x, velocity.z) * 57.2957763671875D));
		this.setXRot((float) (Mth.atan2(velocity.y, horizontal) * 57.2957763671875D));
	}

	/**
	 * Inverse of updateRotationFromVelocity: yaw 0 and pitch 0 give (0,0,1).
	 */
	private Vec3 directionFromRotation() {
		float yaw = this.getYRot() * Mth.DEG_TO_RAD;
		float pitch = this.getXRot() * Mth.DEG_TO_RAD;
		float cosPitch = Mth.cos(pitch);
		return safeNormalize(new Vec3(Mth.sin(yaw) * cosPitch, Mth.sin(pitch), Mth.cos(yaw) * cosPitch), new Vec3(0.0D, 0.0D, 1.0D));
	}

	/**
	 * Vectors with a squared length under 1.0E-6 count as zero, and the fallback is used instead.
	 * If the fallback is zero too, the result is +Z.
	 */
	private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
		if (vector == null || vector.lengthSqr() < 1.0E-6D) {
			if (fallback == null || fallback.lengthSqr() < 1.0E-6D)
				return new Vec3(0.0D, 0.0D, 1.0D);
			return fallback.normalize();
		}
		return vector.normalize();
	}

	/**
	 * Aims at the middle of the target's height rather than at its feet.
	 */
	private static Vec3 targetCenter(LivingEntity target) {
		return target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
	}

	private static UUID parseUuid(String value) {
		if (value == null || value.isBlank())
			return null;
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Sets both sets of previous-position fields to the spawn point so the first tick's movement
	 * starts from there rather than from the entity's default position.
	 */
	private void resetOldPosition(Vec3 position) {
		this.xo = position.x;
		this.yo = position.y;
		this.zo = position.z;
		this.xOld = position.x;
		this.yOld = position.y;
		this.zOld = position.z;
	}

	/**
	 * Missing keys fall back to the spawn defaults. Charge is clamped to 0..5, but intensity is
	 * stored as read and relies on the clamp in getBloomIntensity.
	 */
	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.entityData.set(BLOOM_COLOR, input.getIntOr("BloomColor", DEFAULT_BLOOM_COLOR));
		this.entityData.set(BLOOM_INTENSITY, input.getFloatOr("BloomIntensity", 1.2F));
		this.entityData.set(OWNER_UUID, input.getStringOr("OwnerUUID", ""));
		this.entityData.set(HOMING_TARGET_UUID, input.getStringOr("HomingTargetUUID", ""));
		this.entityData.set(CHARGE_LEVEL, Mth.clamp(input.getIntOr("ChargeLevel", 0), 0, 5));
		this.entityData.set(MINI, input.getBooleanOr("Mini", false));
		this.hasImpacted = input.getBooleanOr("HasImpacted", false);
	}

	/**
	 * Writes the raw synced values, including empty UUID strings, under the same keys read back
	 * above.
	 */
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putInt("BloomColor", this.entityData.get(BLOOM_COLOR));
		output.putFloat("BloomIntensity", this.entityData.get(BLOOM_INTENSITY));
		output.putString("OwnerUUID", this.entityData.get(OWNER_UUID));
		output.putString("HomingTargetUUID", this.entityData.get(HOMING_TARGET_UUID));
		output.putInt("ChargeLevel", this.entityData.get(CHARGE_LEVEL));
		output.putBoolean("Mini", this.isMini());
		output.putBoolean("HasImpacted", this.hasImpacted);
	}



	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Width and height are equal and never below 0.55. Charge 0 gives 0.8 × 0.75 = 0.6, charge
		// 5 gives 1.28, and the mini fallback of 0.36 is raised to 0.55.
		float size = Math.max(0.55F, 0.8F * this.getVisualScale());
		return EntityDimensions.scalable(size, size);
	}

	/**
	 * Being pickable and collidable lets attacks reach hurtServer, which detonates the ball.
	 */
	@Override
	public boolean isPickable() {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity entity) {
		return true;
	}

	/**
	 * Pistons leave the ball in place, and isPushable above turns off entity pushing.
	 */
	@Override
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

	/**
	 * 16384 is 128 squared, so the ball is drawn up to 128 blocks away.
	 */
	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 16384.0D;
	}
}
