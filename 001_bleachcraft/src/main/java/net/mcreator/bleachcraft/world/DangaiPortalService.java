/*
 * Keeps the Dangai's fixed portal entities present and in place, handles a player's request to use
 * one, and tells clients which portal icons to show. Level ticks in the Dangai periodically run
 * ensureAllPortals, which finds, deduplicates, creates or repositions the entity for each registry
 * spec. Login and dimension-change events send either the waypoint list or an inactive empty one,
 * so the client's icons follow whether the player is in the Dangai.
 */
package net.mcreator.bleachcraft.world;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.DangaiPortalWaypointPayload;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class DangaiPortalService {
	private static final int ENSURE_INTERVAL_TICKS = 80;
	/**
	 * This counter is static and shared by every level, though only Dangai levels with players
	 * increment it.
	 */
	private static int ensureTicker = 0;

	private DangaiPortalService() {
	}

	public static boolean tryCompleteStaticPortalUse(ServerPlayer player, int portalId) {
		// Returns false when the request is refused: wrong side, wrong dimension, a sheathe
		// transition in progress, an unknown id, or more than 8 blocks from the portal.
		if (player == null || player.level().isClientSide() || !(player.level() instanceof ServerLevel level)
				|| !BleachDimensions.DANGAI.equals(level.dimension()))
			return false;
		if (WeaponSheatheTransitionService.isActive(player))
			return false;

		DangaiPortalRegistry.PortalSpec spec = DangaiPortalRegistry.byId(portalId);
		if (spec == null || !spec.isWithinInteractionRange(player.position()))
			return false;

		// Repairs the portal entity before deciding anything, so even a use of an unlinked portal
		// respawns or repositions it.
		ensurePortal(level, spec);
		if (!spec.isLinked()) {
			player.sendSystemMessage(Component.literal(spec.label + " Senkaimon is not linked yet."), true);
			// Counts as handled; the player gets an action-bar notice instead of travel.
			return true;
		}
		return PortalTravelService.beginDangaiStaticPortalTransit(player, spec.label, spec.targetDimension);
	}

	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !BleachDimensions.DANGAI.equals(level.dimension())
				|| level.players().isEmpty())
			return;

		// With players present, this runs the full ensure pass once every 80 ticks. A Dangai level
		// with no players leaves the counter untouched.
		ensureTicker++;
		if (ensureTicker < ENSURE_INTERVAL_TICKS)
			return;
		ensureTicker = 0;
		ensureLoadedPortals(level);
	}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !BleachDimensions.DANGAI.equals(player.level().dimension()))
			return;
		syncWaypoints(player, true);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Sends on every change, so leaving the Dangai sends active=false with an empty list.
		if (event.getEntity() instanceof ServerPlayer player)
			syncWaypoints(player, BleachDimensions.DANGAI.equals(player.level().dimension()));
	}

	public static void ensureAllPortals(ServerLevel level) {
		if (level == null || !BleachDimensions.DANGAI.equals(level.dimension()))
			return;
		for (DangaiPortalRegistry.PortalSpec spec : DangaiPortalRegistry.portals()) {
			ensurePortal(level, spec);
		}
	}

	public static void ensureLoadedPortals(ServerLevel level) {
		ensureAllPortals(level);
	}

	private static void syncWaypoints(ServerPlayer player, boolean active) {
		if (player == null)
			return;

		List<DangaiPortalWaypointPayload.Waypoint> waypoints = new ArrayList<>();
		if (active) {
			for (DangaiPortalRegistry.PortalSpec spec : DangaiPortalRegistry.portals()) {
				// The "???" spec has no icon, so it gets no waypoint.
				if (spec.iconTexture == null)
					continue;
				waypoints.add(new DangaiPortalWaypointPayload.Waypoint(spec.id, spec.label, spec.iconX,
						spec.iconY, spec.iconZ, spec.iconTexture));
			}
		}
		BleachNetwork.sendDangaiWaypointsTo(player, active, waypoints);
	}

	private static void ensurePortal(ServerLevel level,
			DangaiPortalRegistry.PortalSpec spec) {
		if (level == null || spec == null)
			return;

		// Forces the chunk holding the spawn block to be available, so the entity search and any
		// spawn work on real chunk data.
		level.getChunk(spec.spawnBlock);
		DimensionalPortalEntity keeper = null;
		// Searches up to twice the Senkaimon height above the floor, plus margins, and counts only
		// live static Dangai portals.
		List<DimensionalPortalEntity> portals = level.getEntitiesOfClass(
				DimensionalPortalEntity.class,
				spec.searchBox(PortalType.SENKAIMON.getHeight() * 2.0D),
				entity -> entity != null && entity.isAlive() && entity.isStaticDangaiPortal());
		for (DimensionalPortalEntity portal : portals) {
			if (portal.getDangaiPortalId() != spec.id)
				continue;
			// Keeps the first match in the returned order and discards every other entity with
			// this id, leaving one portal per spec.
			if (keeper == null) {
				keeper = portal;
			} else {
				portal.discard();
			}
		}

		if (keeper == null) {
			keeper = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
			// Configured before addFreshEntity, so the entity enters the level already at its
			// spawn point.
			placeAndConfigure(keeper, spec);
			level.addFreshEntity(keeper);
			return;
		}

		placeAndConfigure(keeper, spec);
	}

	private static void placeAndConfigure(DimensionalPortalEntity portal,
			DangaiPortalRegistry.PortalSpec spec) {
		portal.noPhysics = true;
		portal.setNoGravity(true);
		portal.setPos(spec.spawnX, spec.spawnY, spec.spawnZ);
		// The previous-position fields are set too, so interpolation draws no slide from wherever
		// the entity was before.
		portal.xo = spec.spawnX;
		portal.yo = spec.spawnY;
		portal.zo = spec.spawnZ;
		portal.xOld = spec.spawnX;
		portal.yOld = spec.spawnY;
		portal.zOld = spec.spawnZ;
		portal.configureStaticDangaiPortal(spec.id, spec.label, spec.targetDimension,
				spec.spawnX, spec.spawnY, spec.spawnZ, spec.yaw);
	}
}
