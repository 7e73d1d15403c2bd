/*
 * Runs a server-side poison orb: a successful cast spends Reiryoku, records one ProjectileState
 * per caster in ACTIVE_PROJECTILES and starts a self-rescheduling tick chain. Each tick raises the
 * orb, grows its particle scale and finally detonates it, which drops an acid-rain zone and cloud
 * and adds a Lethal Dosage stack to living entities within ten blocks. The map entry, the state's
 * cancelled flag and the visual entity's UUID are shared by the tick chain, detonate and
 * clearRuntimeState. Either of the last two stops the chain by marking the state cancelled and
 * removing it from the map.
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

	private static final double REI_COST = 14.0D;

	/**
	 * Ages count scheduler steps of one tick each; during the first 30 the orb climbs RISE_SPEED
	 * per step, 30 × 0.4 = 12 blocks in all.
	 */
	private static final int RISE_DURATION = 30;
	/**
	 * After the rise, the particle scale grows from BASE_SCALE toward MAX_SCALE across this many
	 * steps.
	 */
	private static final int EXPAND_DURATION = 40;
	private static final int MAX_LIFETIME = 80;
	private static final double RISE_SPEED = 0.4D;

	private static final double ACID_RAIN_RADIUS = 10.0D;
	private static final double BASE_SCALE = 1.0D;
	private static final double MAX_SCALE = 2.0D;

	/**
	 * Keyed by owner UUID, so each player has at most one forming orb; tryUse rejects a second
	 * cast while the entry exists.
	 */
	private static final Map<UUID, ProjectileState> ACTIVE_PROJECTILES = new ConcurrentHashMap<>();

	private ReiatsuPoisonAbility() {
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide())
			return false;

		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return false;
		}
		if (ACTIVE_PROJECTILES.containsKey(player.getUUID())) {
			sendActionBar(player, "Reiatsu Poison is already forming.");
			return false;
		}
		// Reiryoku is spent only after the Schrift and one-orb checks pass, so a rejected cast
		// costs nothing.
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			sendActionBar(player, "Not enough Reiryoku for Reiatsu Poison.");
			return false;
		}
		// A zero-length look vector falls back to +Z so the spawn offset stays defined.
		Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0, 0, 1));
		// Spawns at eye height, half a block ahead along the look's horizontal components only.
		Vec3 spawn = new Vec3(player.getX() + look.x * 0.5D, player.getEyeY(),
				player.getZ() + look.z * 0.5D);
		// groundY keeps the caster's feet height at cast time; the acid-rain zone is later placed
		// there even though the orb itself has risen.
		ProjectileState state = new ProjectileState(player.getUUID(), spawn, player.getY());
		ACTIVE_PROJECTILES.put(player.getUUID(), state);
		spawnProjectileVisual(level, player, state);
		AbilityUtils.forceSwing(player);
		playCastSound(level, player.position());
		spawnCastParticles(level, spawn);
		// Age 0 starts the tick chain; each step schedules the next one.
		tickProjectile(level, state, 0);
		return true;
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		ProjectileState projectile = ACTIVE_PROJECTILES.remove(player.getUUID());
		if (projectile != null) {
			// Marking the state cancelled makes any already scheduled step return without acting.
			projectile.cancelled = true;
			if (player.level() instanceof ServerLevel level)
				discardProjectileVisual(level, projectile);
		}
		// Acid-rain zones from earlier detonations are cleared as well, not only the forming orb.
		AcidRainZoneManager.clearByOwner(player.getUUID());
	}

	private static void tickProjectile(ServerLevel level, ProjectileState state, int age) {
		// The first step runs with no delay and every later one a single tick after the previous,
		// so a state has one pending step at a time.
		KendoScheduler.runLater(level, age == 0 ? 0 : 1, () -> {
			// The identity check also stops a stale chain whose state is no longer the one mapped
			// to its owner.
			if (state.cancelled || ACTIVE_PROJECTILES.get(state.ownerId) != state)
				return;

			if (age >= MAX_LIFETIME) {
				detonate(level, state);
				return;
			}

			if (age < RISE_DURATION)
				state.position = state.position.add(0, RISE_SPEED, 0);

			// The orb detonates once age reaches 70, ten ticks before MAX_LIFETIME, after having
			// completed its 12-block rise.
			if (age >= MAX_LIFETIME - 10) {
				detonate(level, state);
				return;
			}

			// Trail particles are sent on even ages only, halving the particle traffic.
			if (age % 2 == 0)
				spawnTrailParticles(level, state.position, currentScale(age));
			// Expansion rings start at age 30 and repeat every fifth age: 30, 35, 40 and so on.
			if (age >= RISE_DURATION && age % 5 == 0)
				spawnExpansionParticles(level, state.position, currentScale(age));

			tickProjectile(level, state, age + 1);
		});
	}

	private static void detonate(ServerLevel level, ProjectileState state) {
		if (state.cancelled) {
			// The two-argument remove drops the entry only if it still maps to this state, so
			// another state for the same owner is left alone.
			ACTIVE_PROJECTILES.remove(state.ownerId, state);
			return;
		}
		// Setting cancelled first makes a second detonate call on this state take the early-return
		// branch.
		state.cancelled = true;
		ACTIVE_PROJECTILES.remove(state.ownerId, state);
		discardProjectileVisual(level, state);

		AcidRainZoneManager.createZone(level, state.position.x, state.groundY, state.position.z, ACID_RAIN_RADIUS,
				state.ownerId);
		AcidCloudEntity.spawn(level, state.position, state.ownerId, (float) ACID_RAIN_RADIUS);
		applyLethalDosageInRadius(level, state);

		spawnDetonationParticles(level, state.position);
		playDetonationSound(level, state.position);
	}

	private static void applyLethalDosageInRadius(ServerLevel level, ProjectileState state) {
		// getPlayer returns null when the owner is offline; the stacks are then applied with a
		// null owner.
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
		AABB box = new AABB(state.position, state.position).inflate(ACID_RAIN_RADIUS);

		for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box,
				entity -> entity.isAlive() && !entity.isSpectator() && isWithinRadius(entity, state.position))) {
			// The caster is never dosed by their own orb.
			if (state.ownerId.equals(target.getUUID()))
				continue;
			LethalDosageHelper.addStack(target, owner);
		}
	}

	private static boolean isWithinRadius(LivingEntity target, Vec3 center) {
		// Multipart entities are tested by CombatGeometry; others use the box point closest to the
		// centre, e.g. centre (0,0,0) and a box spanning x 9..10, y and z -1..1 gives point
		// (9,0,0), 81 ≤ 100, so it is inside.
		if (CombatGeometry.multipart(target))
			return CombatGeometry.intersectsSphere(target, center, ACID_RAIN_RADIUS);
		AABB box = target.getBoundingBox();
		double closestX = Mth.clamp(center.x, box.minX, box.maxX);
		double closestY = Mth.clamp(center.y, box.minY, box.maxY);
		double closestZ = Mth.clamp(center.z, box.minZ, box.maxZ);
		return center.distanceToSqr(closestX, closestY, closestZ) <= ACID_RAIN_RADIUS * ACID_RAIN_RADIUS;
	}

	private static void spawnProjectileVisual(ServerLevel level, ServerPlayer player, ProjectileState state) {
		// The UUID is kept so the visual can be discarded later; if spawning returns null, no UUID
		// is stored and discarding does nothing.
		ReiatsuPoisonEntity visual = ReiatsuPoisonEntity.spawn(level, player, state.position, state.groundY, 0x44FF44);
		if (visual != null)
			state.visualEntityId = visual.getUUID();
	}

	private static void discardProjectileVisual(ServerLevel level, ProjectileState state) {
		if (level == null || state == null || state.visualEntityId == null)
			return;
		Entity entity = level.getEntity(state.visualEntityId);
		// The entity is discarded only if the stored UUID still resolves to a ReiatsuPoisonEntity.
		if (entity instanceof ReiatsuPoisonEntity)
			entity.discard();
		// Clearing the UUID makes repeated calls no-ops.
		state.visualEntityId = null;
	}

	/**
	 * The scale stays 1.0 through the rise, then grows linearly: age 50 gives (50 − 30) / 40 =
	 * 0.5, so the scale is 1.5, and age 69 gives 1.975.
	 */
	private static double currentScale(int age) {
		if (age < RISE_DURATION)
			return BASE_SCALE;
		double progress = Mth.clamp((age - RISE_DURATION) / (double) EXPAND_DURATION, 0.0D, 1.0D);
		return BASE_SCALE + (MAX_SCALE - BASE_SCALE) * progress;
	}

	private static void spawnCastParticles(ServerLevel level, Vec3 spawn) {
		level.sendParticles(BleachParticleTypes.HIRENKYAKU_STEP, spawn.x, spawn.y, spawn.z, 12, 0.25D, 0.25D, 0.25D,
				0.03D);
		level.sendParticles(ParticleTypes.WITCH, spawn.x, spawn.y, spawn.z, 8, 0.18D, 0.18D, 0.18D, 0.02D);
	}

	private static void spawnTrailParticles(ServerLevel level, Vec3 pos, double scale) {
		// At least one particle; scale 1.0 gives 3 and 1.975 gives 6.
		int count = Math.max(1, (int) Math.round(3.0D * scale));
		level.sendParticles(BleachParticleTypes.HIRENKYAKU_STEP, pos.x, pos.y, pos.z, count, 0.25D * scale,
				0.25D * scale, 0.25D * scale, 0.0D);
		// Scale first exceeds 1.2 at age 39, but trails only run on even ages, so witch particles
		// begin at age 40.
		if (scale > 1.2D) {
			level.sendParticles(ParticleTypes.WITCH, pos.x, pos.y, pos.z, 1, 0.2D * scale, 0.2D * scale, 0.2D * scale,
					0.0D);
		}
	}

	private static void spawnExpansionParticles(ServerLevel level, Vec3 pos, double scale) {
		// Scale 1.0 gives 16 ring points and 1.5 gives 19, on a ring of radius 0.45 × scale.
		int ringCount = 10 + (int) (scale * 6.0D);
		double radius = 0.45D * scale;
		for (int i = 0; i < ringCount; i++) {
			double angle = (Math.PI * 2.0D * i) / ringCount;
			double px = pos.x + Math.cos(angle) * radius;
			double pz = pos.z + Math.sin(angle) * radius;
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, px, pos.y, pz, 1, 0.02D, 0.02D, 0.02D, 0.01D);
		}
	}

	private static void spawnDetonationParticles(ServerLevel level, Vec3 center) {
		// 100 random points fill a disc of radius ACID_RAIN_RADIUS with ±1.5 vertical jitter, then
		// 32 evenly spaced impacts mark a ring at 8 blocks.
		for (int i = 0; i < 100; i++) {
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
			double distance = level.getRandom().nextDouble() * ACID_RAIN_RADIUS;
			double px = center.x + Math.cos(angle) * distance;
			double py = center.y + (level.getRandom().nextDouble() - 0.5D) * 3.0D;
			double pz = center.z + Math.sin(angle) * distance;
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, px, py, pz, 1, 0.5D, 0.3D, 0.5D, 0.05D);
		}

		int ringCount = 32;
		for (int i = 0; i < ringCount; i++) {
			double angle = (Math.PI * 2.0D * i) / ringCount;
			double px = center.x + Math.cos(angle) * ACID_RAIN_RADIUS * 0.8D;
			double pz = center.z + Math.sin(angle) * ACID_RAIN_RADIUS * 0.8D;
			level.sendParticles(BleachParticleTypes.REISHI_IMPACT, px, center.y, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}

		level.sendParticles(ParticleTypes.WITCH, center.x, center.y, center.z, 40, 3.5D, 1.2D, 3.5D, 0.04D);
	}

	private static void playCastSound(ServerLevel level, Vec3 pos) {
		// Falls back to a vanilla sound when the mod sound is not bound in the registry.
		if (BleachSounds.GIFT_BALL_CAST.isBound())
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_BALL_CAST.get(), SoundSource.PLAYERS, 1.0F,
					0.8F);
		else
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 0.8F);
	}

	private static void playDetonationSound(ServerLevel level, Vec3 pos) {
		if (BleachSounds.GIFT_BALL_BREAK.isBound())
			level.playSound(null, pos.x, pos.y, pos.z, BleachSounds.GIFT_BALL_BREAK.get(), SoundSource.PLAYERS, 1.0F,
					0.7F);
		else
			level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F,
					0.7F);
	}

	/**
	 * The fallback is used when the vector is near zero, and +Z is used if the fallback is near
	 * zero too.
	 */
	private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
		if (vector.lengthSqr() < 1.0E-6D)
			return fallback.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : fallback.normalize();
		return vector.normalize();
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		// The true flag shows the message in the action bar instead of chat.
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * Mutable per-cast record shared by the tick chain, detonate and clearRuntimeState.
	 */
	private static final class ProjectileState {
		private final UUID ownerId;
		private final double groundY;
		private Vec3 position;
		private UUID visualEntityId;
		/**
		 * The flag is volatile so a cancel written by one thread is seen by the next scheduled
		 * step.
		 */
		private volatile boolean cancelled;

		private ProjectileState(UUID ownerId, Vec3 position, double groundY) {
			this.ownerId = ownerId;
			this.position = position;
			this.groundY = groundY;
		}
	}
}
