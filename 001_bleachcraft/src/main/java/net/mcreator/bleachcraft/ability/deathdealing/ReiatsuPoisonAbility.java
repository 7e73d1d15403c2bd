/*
 * Runs a server-side ability that spends Reiryoku to launch a rising poison orb, which bursts
 * after 70 ticks into an acid rain zone, an acid cloud and Lethal Dosage stacks on living entities
 * nearby. tryUse checks the caster and stores a ProjectileState in a map keyed by player. It then
 * starts a tick chain through KendoScheduler in which each step moves the stored position, sends
 * particles and schedules the next step. The chain, detonate and clearRuntimeState share the map
 * entry and the state's cancelled flag. A step runs only while the map still holds that exact
 * state, so removing or replacing the entry stops the chain.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.AcidCloudEntity;
import net.mcreator.bleachcraft.entity.ReiatsuPoisonEntity;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ReiatsuPoisonAbility {
	public static final int COOLDOWN = 680;
	private static final double REI_COST = 14.0;
	/**
	 * The orb rises for 30 ticks at RISE_SPEED per tick, which is 30 × 0.4 = 12 blocks above the
	 * cast point.
	 */
	private static final int RISE_DURATION = 30;
	private static final int EXPAND_DURATION = 40;
	/**
	 * Ticks actually detonate at MAX_LIFETIME - 10, which is age 70, so the orb never reaches this
	 * age in flight.
	 */
	private static final int MAX_LIFETIME = 80;
	private static final double RISE_SPEED = 0.4;
	private static final double ACID_RAIN_RADIUS = 10.0;
	private static final double BASE_SCALE = 1.0;
	private static final double MAX_SCALE = 2.0;
	/**
	 * Holds at most one live orb per player UUID. It is a concurrent map because scheduled ticks
	 * and clearRuntimeState both read and remove entries.
	 */
	private static final Map<UUID, ProjectileState> ACTIVE_PROJECTILES = new ConcurrentHashMap<>();

	private ReiatsuPoisonAbility() {
	}

	/**
	 * Returns true only when an orb was launched. Every failure path except the non-server case
	 * shows the reason on the action bar.
	 */
	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
			return false;
		}
		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		if (ACTIVE_PROJECTILES.containsKey(player.getUUID())) {
			sendActionBar(player, "Reiatsu Poison is already forming.");
			return false;
		}
		// Reiryoku is spent only after the cheaper checks pass, so a refused cast costs nothing.
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Reiatsu Poison.");
			return false;
		}
		Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
		// The spawn point is pushed 0.5 blocks horizontally along the look direction at eye
		// height. Only the x and z of the look vector are used, so looking straight up or down
		// leaves it at the eye.
		Vec3 spawn = new Vec3(player.getX() + look.x * 0.5, player.getEyeY(), player.getZ() + look.z * 0.5);
		// groundY is the caster's feet height at cast time. The acid zone is later placed at this
		// height, not at the orb's raised position.
		ProjectileState state = new ProjectileState(player.getUUID(), spawn, player.getY());
		ACTIVE_PROJECTILES.put(player.getUUID(), state);
		spawnProjectileVisual(level, player, state);
		AbilityUtils.forceSwing(player);
		playCastSound(level, player.position());
		spawnCastParticles(level, spawn);
		// Age 0 is scheduled with zero delay, and every later age waits one tick.
		tickProjectile(level, state, 0);
		return true;
	}

	/**
	 * Removing the entry and setting cancelled makes any pending scheduled tick return at its
	 * first check. Acid zones this player owns are cleared even when no orb is in flight.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		ProjectileState projectile = ACTIVE_PROJECTILES.remove(player.getUUID());
		if (projectile != null) {
			projectile.cancelled = true;
			if (player.level() instanceof ServerLevel level) {
				discardProjectileVisual(level, projectile);
			}
		}
		AcidRainZoneManager.clearByOwner(player.getUUID());
	}

	private static void tickProjectile(ServerLevel level, ProjectileState state, int age) {
		KendoScheduler.runLater(level, age == 0 ? 0 : 1, () -> {
			// A stale chain stops here, for example after clearRuntimeState removed the entry.
			if (state.cancelled || ACTIVE_PROJECTILES.get(state.ownerId) != state) {
				return;
			}
			// Every step reschedules itself, so age equals the number of ticks since cast.
			if (age >= MAX_LIFETIME) {
				detonate(level, state);
				return;
			}

			// Rise phase
			if (age < RISE_DURATION) {
				state.position = state.position.add(0.0, RISE_SPEED, 0.0);
			}

			// Detonate shortly before the maximum lifetime
			if (age >= MAX_LIFETIME - 10) {
				detonate(level, state);
				return;
			}

			// Trail particles
			if (age % 2 == 0) {
				// Scale stays 1.0 during the rise, then grows linearly. For example, age 50 gives
				// 1 + 20/40 = 1.5.
				spawnTrailParticles(level, state.position, currentScale(age));
			}

			// Expansion particles after rise
			if (age >= RISE_DURATION && age % 5 == 0) {
				spawnExpansionParticles(level, state.position, currentScale(age));
			}

			tickProjectile(level, state, age + 1);
		});
	}

	/**
	 * The orb detonates at most once, because cancelled is set before any effect runs and an
	 * already-cancelled state only drops its map entry.
	 */
	private static void detonate(ServerLevel level, ProjectileState state) {
		if (state.cancelled) {
			// The two-argument remove deletes the entry only if it still maps to this state, so a
			// newer orb from the same player is left alone.
			ACTIVE_PROJECTILES.remove(state.ownerId, state);
			return;
		}
		state.cancelled = true;
		ACTIVE_PROJECTILES.remove(state.ownerId, state);
		discardProjectileVisual(level, state);
		// Create acid rain zone at ground level
		AcidRainZoneManager.createZone(level, state.position.x, state.groundY, state.position.z, ACID_RAIN_RADIUS, state.ownerId);
		// Spawn acid cloud entity
		AcidCloudEntity.spawn(level, state.position, state.ownerId, (float) ACID_RAIN_RADIUS);
		// Apply Lethal Dosage to nearby enemies
		applyLethalDosageInRadius(level, state);
		spawnDetonationParticles(level, state.position);
		playDetonationSound(level, state.position);
	}

	private static void applyLethalDosageInRadius(ServerLevel level, ProjectileState state) {
		// This is null when the owner is no longer online, and the null is passed on to
		// CombatGeometry and LethalDosageHelper.
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
		// A cube of half-width 10 is the broad search, and the filter below narrows it to a
		// sphere.
		AABB box = new AABB(state.position, state.position).inflate(ACID_RAIN_RADIUS);
		for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box, entity -> {
			if (!entity.isAlive() || entity.isSpectator()) {
				return false;
			}
			return isWithinRadius(entity, state.position);
		})) {
			// The owner is skipped by UUID, so the caster never gains a stack from their own orb.
			if (state.ownerId.equals(target.getUUID())) {
				continue;
			}
			LethalDosageHelper.addStack(target, owner);
		}
	}

	/**
	 * Multipart entities use CombatGeometry's own sphere test. Other entities count when the
	 * nearest point of their bounding box lies within the radius.
	 */
	private static boolean isWithinRadius(LivingEntity target, Vec3 center) {
		if (CombatGeometry.multipart(target)) {
			return CombatGeometry.intersectsSphere(target, center, ACID_RAIN_RADIUS);
		}
		AABB box = target.getBoundingBox();
		// Clamping the center into the box gives that nearest point. For example, a box starting
		// 9.5 blocks away on x counts even if the entity's middle is farther than 10.
		double closestX = Mth.clamp(center.x, box.minX, box.maxX);
		double closestY = Mth.clamp(center.y, box.minY, box.maxY);
		double closestZ = Mth.clamp(center.z, box.minZ, box.maxZ);
		return center.distanceToSqr(closestX, closestY, closestZ) <= ACID_RAIN_RADIUS * ACID_RAIN_RADIUS;
	}

	private static void spawnProjectileVisual(ServerLevel level, ServerPlayer player, ProjectileState state) {
		// Only the UUID is kept, and the entity is looked up again when it has to be removed. If
		// spawn returns null, the orb still works without a visual.
		ReiatsuPoisonEntity visual = ReiatsuPoisonEntity.spawn(level, player, state.position, state.groundY, 0x44FF44);
		if (visual != null) {
			state.visualEntityId = visual.getUUID();
		}
	}

	private static void discardProjectileVisual(ServerLevel level, ProjectileState state) {
		if (level == null || state == null || state.visualEntityId == null) {
			return;
		}
		Entity entity = level.getEntity(state.visualEntityId);
		// The type check stops a reused UUID from discarding an unrelated entity. Clearing the id
		// makes a second call do nothing.
		if (entity instanceof ReiatsuPoisonEntity) {
			entity.discard();
		}
		state.visualEntityId = null;
	}

	private static double currentScale(int age) {
		if (age < RISE_DURATION) {
			return BASE_SCALE;
		}
		// Progress is clamped to 0..1, so the scale tops out at 2.0 from age 70 onward.
		double progress = Mth.clamp((age - RISE_DURATION) / (double) EXPAND_DURATION, 0.0, 1.0);
		return BASE_SCALE + (MAX_SCALE - BASE_SCALE) * progress;
	}

	private static void spawnCastParticles(ServerLevel level, Vec3 spawn) {
		level.sendParticles(BleachParticleTypes.HIRENKYAKU_STEP, spawn.x, spawn.y, spawn.z, 12, 0.25, 0.25, 0.25, 0.03);
		level.sendParticles(ParticleTypes.WITCH, spawn.x, spawn.y, spawn.z, 8, 0.18, 0.18, 0.18, 0.02);
	}

	private static void spawnTrailParticles(ServerLevel level, Vec3 pos, double scale) {
		// The count scales with size: 3 particles at scale 1 and 6 at scale 2, never fewer than 1.
		int count = Math.max(1, (int) Math.round(3.0 * scale));
		level.sendParticles(BleachParticleTypes.HIRENKYAKU_STEP, pos.x, pos.y, pos.z, count, 0.25 * scale, 0.25 * scale, 0.25 * scale, 0.0);
		// Scale passes 1.2 after age 38. Trails run on even ages, so the first WITCH particle
		// appears at age 40.
		if (scale > 1.2) {
			level.sendParticles(ParticleTypes.WITCH, pos.x, pos.y, pos.z, 1, 0.2 * scale, 0.2 * scale, 0.2 * scale, 0.0);
		}
	}

	private static void spawnExpansionParticles(ServerLevel level, Vec3 pos, double scale) {
		// The ring density grows with scale. Scale 1 gives 16 points at radius 0.45, and scale 1.5
		// gives 19 points at radius 0.675.
		int ringCount = 10 + (int) (scale * 6);
		double radius = 0.45 * scale;
		for (int i = 0; i < ringCount; i++) {
			double angle = Math.PI * 2.0 * i / ringCount;
			double px = pos.x + Math.cos(angle) * radius;
			double pz = pos.z + Math.sin(angle) * radius;
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, px, pos.y, pz, 1, 0.02, 0.02, 0.02, 0.01);
		}
	}

	private static void spawnDetonationParticles(ServerLevel level, Vec3 center) {
		// Burst of reishi particles in radius
		for (int i = 0; i < 100; i++) {
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
			// The distance is uniform in radius, so the burst is denser near the center. Height
			// spreads ±1.5 blocks.
			double distance = level.getRandom().nextDouble() * ACID_RAIN_RADIUS;
			double px = center.x + Math.cos(angle) * distance;
			double py = center.y + (level.getRandom().nextDouble() - 0.5) * 3.0;
			double pz = center.z + Math.sin(angle) * distance;
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, px, py, pz, 1, 0.5, 0.3, 0.5, 0.05);
		}
		// Impact burst ring
		int ringCount = 32;
		for (int i = 0; i < ringCount; i++) {
			double angle = Math.PI * 2.0 * i / ringCount;
			// The fixed ring sits at 80% of the zone radius, which is 8 blocks from the center.
			double px = center.x + Math.cos(angle) * ACID_RAIN_RADIUS * 0.8;
			double pz = center.z + Math.sin(angle) * ACID_RAIN_RADIUS * 0.8;
			level.sendParticles(BleachParticleTypes.REISHI_IMPACT, px, center.y, pz, 1, 0.0, 0.0, 0.0, 0.0);
		}
		// Central burst
		level.sendParticles(ParticleTypes.WITCH, center.x, center.y, center.z, 40, 3.5, 1.2, 3.5, 0.04);
	}

	private static void playCastSound(ServerLevel level, Vec3 pos) {
		// If the mod sound is not bound in the registry, a vanilla sound plays instead.
		if (BleachSounds.GIFT_BALL_CAST.isBound()) {
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_BALL_CAST.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
		} else {
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 0.8F);
		}
	}

	private static void playDetonationSound(ServerLevel level, Vec3 pos) {
		if (BleachSounds.GIFT_BALL_BREAK.isBound()) {
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_BALL_BREAK.get(), SoundSource.PLAYERS, 1.5F, 0.7F);
		} else {
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F, 0.7F);
		}
	}

	private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
		// Vectors shorter than 0.001 cannot be normalized reliably. The fallback, or +Z if the
		// fallback is also near zero, is used instead.
		if (vector.lengthSqr() < 1.0E-6) {
			return fallback.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : fallback.normalize();
		}
		return vector.normalize();
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			// Passing true shows the text in the action bar overlay, not in chat.
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	private static final class ProjectileState {
		private final UUID ownerId;
		private final double groundY;
		private Vec3 position;
		private UUID visualEntityId;
		/**
		 * This flag is volatile because clearRuntimeState and the scheduled ticks can set and read
		 * it from different call paths.
		 */
		private volatile boolean cancelled;

		private ProjectileState(UUID ownerId, Vec3 position, double groundY) {
			this.ownerId = ownerId;
			this.position = position;
			this.groundY = groundY;
		}
	}

}
