/*
 * Runs timed acid-rain zones: vertical cylinders around an origin that reach 2 blocks below it and
 * 10 above. createZone puts a zone in ACTIVE_ZONES and, when it has an owner, in ZONES_BY_OWNER.
 * It then starts a tick chain through KendoScheduler that spawns rain, drains Reiryoku from other
 * players inside and from time to time damages living non-allies. Each chain step stops once its
 * zone is inactive or is no longer the mapped entry, so removeZone, clearByOwner and clearAll end
 * zones just by unmapping and flagging them. isInAcidRain lets callers test a point against the
 * live zones.
 */
package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AcidRainZoneManager {
	private static final int ZONE_DURATION = 200;
	private static final double REI_DRAIN_PER_TICK = 0.25D;
	private static final float DAMAGE_PER_SECOND = 2.4F;
	private static final int DAMAGE_INTERVAL = 20;
	private static final double RAIN_SPAWN_HEIGHT = 8.0D;
	private static final int RAIN_PARTICLES_PER_TICK = 15;

	/**
	 * Only zones mapped in ACTIVE_ZONES keep their chain running; ZONES_BY_OWNER indexes their ids
	 * by owner UUID.
	 */
	private static final Map<UUID, ZoneState> ACTIVE_ZONES = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> ZONES_BY_OWNER = new ConcurrentHashMap<>();

	private AcidRainZoneManager() {
	}

	/**
	 * Returns the new zone id, or null for a null level or a radius that is not positive. A null
	 * owner skips the index, so such a zone ends only by timeout, removeZone or clearAll.
	 */
	public static UUID createZone(ServerLevel level, double centerX, double centerY, double centerZ, double radius, UUID ownerUuid) {
		if (level == null || radius <= 0.0D) return null;
		UUID zoneId = UUID.randomUUID();
		ZoneState zone = new ZoneState(zoneId, level, new Vec3(centerX, centerY, centerZ), radius, ownerUuid);
		ACTIVE_ZONES.put(zoneId, zone);
		if (ownerUuid != null) ZONES_BY_OWNER.computeIfAbsent(ownerUuid, uuid -> ConcurrentHashMap.newKeySet()).add(zoneId);
		tickZone(level, zone, 0);
		return zoneId;
	}

	public static void removeZone(UUID zoneId) {
		ZoneState zone = ACTIVE_ZONES.remove(zoneId);
		if (zone == null) return;
		zone.active = false;
		removeOwnerIndex(zone);
	}

	public static void clearByOwner(UUID ownerUuid) {
		if (ownerUuid == null) return;
		// The index entry is removed first; each listed zone is then unmapped and flagged, which
		// halts its chain at its next step.
		Set<UUID> zoneIds = ZONES_BY_OWNER.remove(ownerUuid);
		if (zoneIds == null) return;
		for (UUID zoneId : zoneIds) {
			ZoneState zone = ACTIVE_ZONES.remove(zoneId);
			if (zone != null) zone.active = false;
		}
	}

	public static void clearAll() {
		for (ZoneState zone : ACTIVE_ZONES.values()) zone.active = false;
		ACTIVE_ZONES.clear();
		ZONES_BY_OWNER.clear();
	}

	/**
	 * Point test with the same bounds as isInZone: horizontal distance within the radius, height
	 * from 2 below the origin to RAIN_SPAWN_HEIGHT + 2 above it.
	 */
	public static boolean isInAcidRain(ServerLevel level, double x, double y, double z) {
		if (level == null) return false;
		for (ZoneState zone : ACTIVE_ZONES.values()) {
			if (!zone.active || zone.level != level) continue;
			double deltaX = x - zone.origin.x;
			double deltaZ = z - zone.origin.z;
			if (deltaX * deltaX + deltaZ * deltaZ > zone.radius * zone.radius) continue;
			double deltaY = y - zone.origin.y;
			if (deltaY >= -2.0D && deltaY <= RAIN_SPAWN_HEIGHT + 2.0D) return true;
		}
		return false;
	}

	public static int getActiveZoneCount() {
		return ACTIVE_ZONES.size();
	}

	/**
	 * Each step schedules the next one a tick later, and the first uses a delay of 0. With
	 * ZONE_DURATION 200, effects run for ages 0 to 199 and age 200 removes the zone.
	 */
	private static void tickZone(ServerLevel startLevel, ZoneState zone, int age) {
		KendoScheduler.runLater(startLevel, age == 0 ? 0 : 1, () -> {
			// The identity check also halts an old chain whose id now maps to a different state.
			if (!zone.active || ACTIVE_ZONES.get(zone.zoneId) != zone) return;
			if (age >= ZONE_DURATION) {
				removeZone(zone.zoneId);
				return;
			}
			spawnRainParticles(zone);
			drainPlayersInZone(zone, age);
			// Damage lands at ages 20, 40, ..., 180: nine hits of 2.4, or 21.6 in all; age 0 is
			// skipped.
			if (age > 0 && age % DAMAGE_INTERVAL == 0) damageEntitiesInZone(zone);
			tickZone(startLevel, zone, age + 1);
		});
	}

	private static void spawnRainParticles(ZoneState zone) {
		for (int i = 0; i < RAIN_PARTICLES_PER_TICK; i++) {
			double angle = zone.level.getRandom().nextDouble() * Math.PI * 2.0D;
			double distance = zone.level.getRandom().nextDouble() * zone.radius;
			double x = zone.origin.x + Math.cos(angle) * distance;
			double y = zone.origin.y + RAIN_SPAWN_HEIGHT + zone.level.getRandom().nextDouble() * 2.0D;
			double z = zone.origin.z + Math.sin(angle) * distance;
			zone.level.sendParticles(BleachParticleTypes.ACID_RAIN, x, y, z, 1, 0.2D, 0.0D, 0.2D, 0.0D);
		}
	}

	/**
	 * The owner is never drained. At 0.25 per tick over 200 ticks, a player who stays inside the
	 * whole time loses 50 Reiryoku; the value is synced to the client only every 10 ticks.
	 */
	private static void drainPlayersInZone(ZoneState zone, int age) {
		for (ServerPlayer player : zone.level.players()) {
			if (zone.ownerId != null && zone.ownerId.equals(player.getUUID())) continue;
			if (!isInZone(zone, player)) continue;
			drainReiryoku(player, REI_DRAIN_PER_TICK, age % 10 == 0);
		}
	}

	private static void damageEntitiesInZone(ZoneState zone) {
		// Rough box around the cylinder; isInZone in the filter does the exact test.
		AABB area = new AABB(
				zone.origin.x - zone.radius,
				zone.origin.y - 2.0D,
				zone.origin.z - zone.radius,
				zone.origin.x + zone.radius,
				zone.origin.y + RAIN_SPAWN_HEIGHT + 2.0D,
				zone.origin.z + zone.radius);
		// When there is no owner or the owner is offline, damage is generic and the party and ally
		// checks are skipped.
		ServerPlayer owner = zone.ownerId == null ? null : zone.level.getServer().getPlayerList().getPlayer(zone.ownerId);
		for (LivingEntity entity : CombatGeometry.livingEntities(zone.level, owner, area,
				target -> target.isAlive() && !target.isSpectator() && isInZone(zone, target))) {
			if (zone.ownerId != null && zone.ownerId.equals(entity.getUUID())) continue;
			if (owner != null && (PartyRelations.isSameParty(owner, entity) || owner.isAlliedTo(entity))) continue;
			// Invulnerability time is cleared so the periodic hit is not swallowed by recent
			// damage, and cleared again after a hit lands.
			entity.invulnerableTime = 0;
			boolean damaged = owner != null
					? QuincyAbilityDamage.hurt(zone.level, entity, owner.damageSources().playerAttack(owner), DAMAGE_PER_SECOND)
					: entity.hurtServer(zone.level, entity.damageSources().generic(), DAMAGE_PER_SECOND);
			if (damaged) {
				entity.invulnerableTime = 0;
				entity.hurtMarked = true;
			}
		}
	}

	/**
	 * Multipart entities count if any region meets the cylinder. Other entities use the box point
	 * horizontally nearest the origin: with origin x 0, radius 3 and a box from x 2.5 to 3.1, the
	 * closest x is 2.5, which is inside. Vertically, the box only has to overlap the band.
	 */
	private static boolean isInZone(ZoneState zone, LivingEntity entity) {
		if (CombatGeometry.multipart(entity)) {
			return CombatGeometry.regions(entity).stream().anyMatch(region -> region.intersectsCylinder(
					zone.origin, zone.radius, zone.origin.y - 2.0D, zone.origin.y + RAIN_SPAWN_HEIGHT + 2.0D));
		}
		AABB box = entity.getBoundingBox();
		double closestX = Mth.clamp(zone.origin.x, box.minX, box.maxX);
		double closestZ = Mth.clamp(zone.origin.z, box.minZ, box.maxZ);
		double deltaX = closestX - zone.origin.x;
		double deltaZ = closestZ - zone.origin.z;
		if (deltaX * deltaX + deltaZ * deltaZ > zone.radius * zone.radius) return false;
		return box.maxY >= zone.origin.y - 2.0D && box.minY <= zone.origin.y + RAIN_SPAWN_HEIGHT + 2.0D;
	}

	private static void drainReiryoku(ServerPlayer player, double amount, boolean sync) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) return;
		// Clamped so it never goes below zero.
		vars.CurrentReiryoku = Math.max(0.0D, vars.CurrentReiryoku - amount);
		if (sync) vars.syncPlayerVariables(player);
	}

	private static void removeOwnerIndex(ZoneState zone) {
		if (zone.ownerId == null) return;
		Set<UUID> zoneIds = ZONES_BY_OWNER.get(zone.ownerId);
		if (zoneIds == null) return;
		zoneIds.remove(zone.zoneId);
		// The two-argument remove unmaps the set only if it is still the mapped one, so a newer
		// set stays in place.
		if (zoneIds.isEmpty()) ZONES_BY_OWNER.remove(zone.ownerId, zoneIds);
	}

	private static final class ZoneState {
		private final UUID zoneId;
		private final ServerLevel level;
		private final Vec3 origin;
		private final double radius;
		private final UUID ownerId;
		/**
		 * volatile so a flag cleared on another thread is seen by the chain.
		 */
		private volatile boolean active = true;

		private ZoneState(UUID zoneId, ServerLevel level, Vec3 origin, double radius, UUID ownerId) {
			this.zoneId = zoneId;
			this.level = level;
			this.origin = origin;
			this.radius = radius;
			this.ownerId = ownerId;
		}
	}
}
