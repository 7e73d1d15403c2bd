/*
 * Handles race-based dimensional travel for players on the server. Casting picks a portal type
 * from the player's race, checks the alive, combat, spectator and cooldown rules, then opens a
 * travel selection. Opening a Senkaimon spawns a portal entity aimed at a resolved arrival point
 * and starts the cooldown. Entering a portal hands Garganta and Shadows portals to their own
 * services and teleports Senkaimon users directly. Dangai gate use is deferred: a pending transit
 * is stored per server and player, then advanced on each Dangai level tick until an exit is chosen
 * and the player is teleported. Cooldown, re-entry grace and transit protection are game-time
 * deadlines kept in each player's persistent data, and cooldown and transit state are sent to the
 * client.
 */
package net.mcreator.bleachcraft.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class PortalTravelService {
	/**
	 * Each of these three keys stores an absolute game-time tick, not a duration; a missing key
	 * reads as 0 and so counts as already expired.
	 */
	private static final String KEY_PORTAL_COOLDOWN_UNTIL = "bc_senkaimon_cd_until";
	private static final String KEY_PORTAL_REENTRY_UNTIL = "bc_portal_reentry_until";
	private static final String KEY_DANGAI_PORTAL_TRANSIT_UNTIL = "bc_dangai_portal_transit_until";
	/**
	 * 5 seconds at 20 ticks per second, so 100 ticks.
	 */
	private static final long PORTAL_REENTRY_GRACE_TICKS = 5L * 20L;
	private static final int DANGAI_PORTAL_TRANSIT_DELAY_TICKS = 30;
	/**
	 * 30 + 70 = 100 ticks; this span is both the initial protection window and the transit's
	 * expiry, leaving 70 ticks after readiness to find an exit and teleport.
	 */
	private static final int DANGAI_PORTAL_TRANSIT_PROTECTION_TICKS = DANGAI_PORTAL_TRANSIT_DELAY_TICKS + 70;
	private static final int DANGAI_PORTAL_ARRIVAL_PROTECTION_TICKS = 60;
	/**
	 * The upward clear-space scan covers this many blocks plus 2 above the surface, so 12 blocks
	 * in all.
	 */
	private static final int DANGAI_PORTAL_EXIT_CLEARANCE = 10;
	/**
	 * Checking one candidate per tick spreads the forced chunk loads in the target level over
	 * several ticks.
	 */
	private static final int DANGAI_EXIT_CANDIDATES_PER_TICK = 1;
	private static final float GARGANTA_MAX_HORIZONTAL_SCALE = 3.0F;
	private static final float GARGANTA_MAX_VERTICAL_SCALE = 6.0F;
	/**
	 * Caster height treated as scale 1.0; taller casters get proportionally larger Garganta
	 * portals.
	 */
	private static final double GARGANTA_BASE_CASTER_HEIGHT = 1.8D;
	/**
	 * Absolute x/z block coordinates around the world origin, one chunk (16 blocks) apart, tried
	 * in this order; index 0 doubles as the fallback exit.
	 */
	private static final int[][] DANGAI_EXIT_CANDIDATES = {{0, 0}, {16, 0}, {-16, 0}, {0, 16}, {0, -16}, {32, 0}, {-32, 0}, {0, 32}, {0, -32}};
	/**
	 * Weak keys let a stopped server's entries be collected; every read and write synchronizes on
	 * this outer map, and the inner map holds at most one transit per player UUID, so a new
	 * transit replaces the old one.
	 */
	private static final Map<MinecraftServer, Map<UUID, PendingDangaiPortalTransit>> PENDING_DANGAI_PORTAL_TRANSITS = new WeakHashMap<>();

	private PortalTravelService() {
	}

	/**
	 * Validates the caster and opens the destination selection; it does not start the cooldown,
	 * which only begins once a portal is actually opened.
	 */
	public static boolean tryCastDimensionalTravel(ServerPlayer player) {
		if (player == null || player.level().isClientSide())
			return false;
		if (WeaponSheatheTransitionService.isActive(player))
			return false;
		PortalType type = resolvePortalType(player);
		if (type == null) {
			sendStatus(player, "No dimensional portal is available for your race.");
			return false;
		}
		if (!SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(), isInCombat(player))) {
			sendStatus(player, "You must be alive, out of combat, and outside spectator mode to open " + type.getDisplayName() + ".");
			return false;
		}
		int remaining = getCooldownRemaining(player);
		if (remaining > 0) {
			syncCooldown(player, remaining);
			// Ticks are rounded up to whole seconds with a floor of 1: 21 ticks gives (21 + 19) /
			// 20 = 2s, and 1 tick gives 1s.
			sendStatus(player, type.getDisplayName() + " cooldown: " + Math.max(1, (remaining + 19) / 20) + "s");
			return false;
		}

		TravelSelection.open(player, type);
		return true;
	}

	/**
	 * Always opens a Senkaimon, whatever the player's race, and rechecks the travel and cooldown
	 * rules itself instead of relying on any earlier check.
	 */
	static boolean openSenkaimon(ServerPlayer player, ResourceKey<Level> targetDimension) {
		PortalType type = PortalType.SENKAIMON;
		if (!SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(), isInCombat(player))) {
			sendStatus(player, "You must be alive, out of combat, and outside spectator mode to open Senkaimon.");
			return false;
		}
		int remaining = getCooldownRemaining(player);
		if (remaining > 0) {
			syncCooldown(player, remaining);
			sendStatus(player, type.getDisplayName() + " cooldown: " + Math.max(1, (remaining + 19) / 20) + "s");
			return false;
		}
		ServerLevel sourceLevel = player.level();
		if (targetDimension == null || sourceLevel.getServer().getLevel(targetDimension) == null) {
			sendStatus(player, "Target dimension is unavailable.");
			return false;
		}
		BlockPos targetPos = resolveTargetPos(player, type, targetDimension);
		if (targetPos == null) {
			sendStatus(player, "No safe dry arrival point was found.");
			return false;
		}
		// Only Garganta scales, so for this Senkaimon both scales come out as 1.0.
		float horizontalScale = resolvePortalHorizontalScale(type, player);
		float verticalScale = resolvePortalVerticalScale(type, horizontalScale);
		DimensionalPortalEntity portal = spawnPortal(sourceLevel, createSourcePortalCenter(player, type, horizontalScale), player.getYRot(), player.getUUID(), type, targetDimension, targetPos, horizontalScale, verticalScale);
		if (portal == null) {
			sendStatus(player, "Could not open Senkaimon here. Try another position.");
			return false;
		}
		// Runs only after the portal entity was added, so a failed spawn neither warms the arrival
		// nor consumes the cooldown.
		DimensionTravelHelper.warmArrival(sourceLevel.getServer(), targetDimension, null);
		long now = player.level().getGameTime();
		player.getPersistentData().putLong(KEY_PORTAL_COOLDOWN_UNTIL, now + type.getCooldownTicks());
		// Sets only a 10-tick re-entry deadline here, much shorter than the 100-tick grace written
		// after an actual crossing.
		player.getPersistentData().putLong(KEY_PORTAL_REENTRY_UNTIL, now + 10);
		syncCooldown(player, type.getCooldownTicks());
		sendStatus(player, type.getDisplayName() + " opened toward " + BleachDimensions.displayName(targetDimension) + ". Walk through to travel directly there.");
		return true;
	}

	/**
	 * Rejects static Dangai portals, null arguments, client-side calls and a portal in a different
	 * level than the player, before dispatching on portal type.
	 */
	public static boolean tryEnterPortal(DimensionalPortalEntity portal, ServerPlayer player) {
		if (portal == null || portal.isStaticDangaiPortal() || player == null || player.level().isClientSide() || portal.level() != player.level()) {
			return false;
		}
		if (portal.getPortalType() == PortalType.GARGANTA) {
			return GargantaTravelService.tryEnter(portal, player);
		}
		if (portal.getPortalType() == PortalType.SHADOWS) {
			return ShadowsTravelService.tryEnter(portal, player);
		}
		long now = player.level().getGameTime();
		if (!SenkaimonTravelPolicy.canEnter(portal.getPortalType(), player.isAlive(), player.isSpectator(), isInCombat(player), now, player.getPersistentData().getLongOr(KEY_PORTAL_REENTRY_UNTIL, 0L))) {
			return false;
		}
		ResourceKey<Level> targetDimension = portal.getTargetDimension();
		if (targetDimension == null) {
			return false;
		}
		BlockPos targetPos = BlockPos.containing(portal.getTargetX(), portal.getTargetY(), portal.getTargetZ());
		// The portal's stored target is honoured exactly only for an Overworld target that has a
		// configured exit; every other case lets teleportTo choose the arrival point itself.
		boolean configuredExit = Level.OVERWORLD.equals(targetDimension) && PortalExitSavedData.get(player.level()).getFirstExit(portal.getPortalType(), targetDimension) != null;
		boolean travelled = !configuredExit ? DimensionTravelHelper.teleportTo(player, targetDimension) : DimensionTravelHelper.teleportToExact(player, targetDimension, targetPos);
		if (!travelled) {
			return false;
		}
		// The grace deadline is computed from the level the player is in after the teleport.
		player.getPersistentData().putLong(KEY_PORTAL_REENTRY_UNTIL, player.level().getGameTime() + PORTAL_REENTRY_GRACE_TICKS);
		return true;
	}

	/**
	 * Resolution order: a missing target level falls back to the dimension's default spawn; Soul
	 * Society always uses the helper's search; otherwise a configured exit from saved data wins
	 * over the helper's search.
	 */
	private static BlockPos resolveTargetPos(ServerPlayer player, PortalType type, ResourceKey<Level> targetDimension) {
		if (player.level() instanceof ServerLevel currentLevel) {
			ServerLevel targetLevel = currentLevel.getServer().getLevel(targetDimension);
			if (targetLevel == null) {
				return BleachDimensions.getDefaultSpawn(targetDimension);
			}
			if (BleachDimensions.SOUL_SOCIETY.equals(targetDimension)) {
				return DimensionTravelHelper.resolveTargetPos(targetLevel, targetDimension, null);
			}
			BlockPos configuredExit = PortalExitSavedData.get(currentLevel).getFirstExit(type, targetDimension);
			if (configuredExit != null) {
				return configuredExit;
			}
			return DimensionTravelHelper.resolveTargetPos(targetLevel, targetDimension, null);
		}
		return BleachDimensions.getDefaultSpawn(targetDimension);
	}

	/**
	 * Convenience overload that spawns the portal at unit scale on both axes.
	 */
	private static DimensionalPortalEntity spawnPortal(ServerLevel level, Vec3 pos, float yaw, UUID casterUuid, PortalType type, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		return spawnPortal(level, pos, yaw, casterUuid, type, targetDimension, targetPos, 1.0F, 1.0F);
	}

	/**
	 * Returns null if any required argument is missing or the level refuses the entity; the stored
	 * target is centred on the block in x and z, but y is kept at the block's base.
	 */
	private static DimensionalPortalEntity spawnPortal(ServerLevel level, Vec3 pos, float yaw, UUID casterUuid, PortalType type, ResourceKey<Level> targetDimension, BlockPos targetPos, float horizontalScale, float verticalScale) {
		if (level == null || pos == null || type == null || targetDimension == null || targetPos == null) {
			return null;
		}
		DimensionalPortalEntity portal = new DimensionalPortalEntity(BleachEntities.DIMENSIONAL_PORTAL.get(), level);
		portal.setPos(pos.x(), pos.y(), pos.z());
		portal.configure(type, casterUuid, targetDimension, targetPos.getX() + 0.5D, targetPos.getY(), targetPos.getZ() + 0.5D, type.getStartupTicks(), type.getActiveTicks(), type.getDespawnTicks(), yaw, horizontalScale, verticalScale);
		if (!level.addFreshEntity(portal)) {
			return null;
		}
		if (type == PortalType.GARGANTA) {
			// Only Garganta portals play an opening sound when spawned.
			level.playSound(null, portal.getX(), portal.getY(), portal.getZ(), BleachSounds.GARGANTA_SFX.get(), SoundSource.AMBIENT, 0.8F, 1.0F);
		}
		return portal;
	}

	/**
	 * Places the portal on the ground in front of the player along the horizontal look direction,
	 * at the player's feet height.
	 */
	private static Vec3 createSourcePortalCenter(ServerPlayer player, PortalType type, float horizontalScale) {
		Vec3 look = SenkaimonTravelPolicy.horizontalDirection(player.getLookAngle(), player.getYRot());
		double offset = 2.35D;
		if (type == PortalType.GARGANTA) {
			// Pushes a wide Garganta further out so it clears the caster: at scale 1 and a
			// 0.6-wide player, this exceeds 2.35 only once the portal width is above about 2.98
			// blocks (0.3 + 0.42w + 0.8 > 2.35).
			offset = Math.max(offset, (player.getBbWidth() * 0.5D) + (type.getWidth() * horizontalScale * 0.42D) + 0.8D);
		}
		return new Vec3(player.getX() + look.x() * offset, player.getY(), player.getZ() + look.z() * offset);
	}

	/**
	 * Height 3.6 gives 3.6 / 1.8 = 2.0; heights of 1.8 or less give 1.0; height 7.2 would give 4.0
	 * but is clamped to 3.0.
	 */
	private static float resolvePortalHorizontalScale(PortalType type, ServerPlayer player) {
		if (type == PortalType.GARGANTA && player != null) {
			double rawScale = Math.max(player.getBbHeight(), GARGANTA_BASE_CASTER_HEIGHT) / GARGANTA_BASE_CASTER_HEIGHT;
			return Mth.clamp((float) rawScale, 1.0F, GARGANTA_MAX_HORIZONTAL_SCALE);
		}
		return 1.0F;
	}

	/**
	 * Each unit of horizontal growth adds 2.5 to the height: horizontal 1.5 gives 2.25, 2.0 gives
	 * 3.5, and 3.0 reaches exactly the 6.0 cap.
	 */
	private static float resolvePortalVerticalScale(PortalType type, float horizontalScale) {
		if (type != PortalType.GARGANTA) {
			return 1.0F;
		}
		float extraHorizontal = Math.max(0.0F, horizontalScale - 1.0F);
		return Mth.clamp(1.0F + extraHorizontal * 2.5F, 1.0F, GARGANTA_MAX_VERTICAL_SCALE);
	}

	/**
	 * Delegates to the portal type's own mapping from the player's current dimension.
	 */
	private static ResourceKey<Level> resolveDestination(PortalType type, ServerPlayer player) {
		ResourceKey<Level> current = player.level().dimension();
		return type.resolveDestination(current);
	}

	/**
	 * Unknown or empty races map to null, which tryCastDimensionalTravel reports as having no
	 * portal.
	 */
	static PortalType resolvePortalType(ServerPlayer player) {
		String race = normalize(getRace(player));
		return switch (race) {
			case "shinigami", "vizard" -> PortalType.SENKAIMON;
			case "hollow", "arrancar" -> PortalType.GARGANTA;
			case "quincy" -> PortalType.SHADOWS;
			default -> null;
		};
	}

	/**
	 * Missing variables or a null race yield an empty string, which normalize leaves empty and
	 * resolvePortalType maps to null.
	 */
	private static String getRace(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = player == null ? null : BleachcraftModVariables.get(player);
		return vars == null || vars.Race == null ? "" : vars.Race;
	}

	/**
	 * Counts as in combat if either the persistent-data counter or the player variable counter is
	 * above zero.
	 */
	static boolean isInCombat(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return player.getPersistentData().getIntOr("CombatTicks", 0) > 0 || vars != null && vars.CombatTicks > 0;
	}

	/**
	 * Returns 0 when the deadline has passed or was never set, and clamps very large remainders to
	 * Integer.MAX_VALUE.
	 */
	static int getCooldownRemaining(ServerPlayer player) {
		long readyAt = player.getPersistentData().getLongOr(KEY_PORTAL_COOLDOWN_UNTIL, 0L);
		long remain = readyAt - player.level().getGameTime();
		return remain > 0L ? (int) Math.min(Integer.MAX_VALUE, remain) : 0;
	}

	/**
	 * Negative values are sent as 0.
	 */
	static void syncCooldown(ServerPlayer player, int ticksRemaining) {
		BleachNetwork.sendPortalCooldownTo(player, Math.max(0, ticksRemaining));
	}

	static void startCooldown(ServerPlayer player, int ticks) {
		player.getPersistentData().putLong(KEY_PORTAL_COOLDOWN_UNTIL, player.level().getGameTime() + ticks);
		syncCooldown(player, ticks);
	}

	/**
	 * Queues a delayed crossing from the Dangai to another dimension; the actual teleport happens
	 * later in processPendingDangaiPortalTransits.
	 */
	public static boolean beginDangaiStaticPortalTransit(ServerPlayer player, String targetLabel, ResourceKey<Level> targetDimension) {
		if (player == null || player.level().isClientSide() || !(player.level() instanceof ServerLevel sourceLevel)) {
			return false;
		}
		if (targetDimension == null || !BleachDimensions.DANGAI.equals(player.level().dimension())) {
			return false;
		}
		if (BleachDimensions.DANGAI.equals(targetDimension)) {
			return false;
		}
		if (!SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(), isInCombat(player))) {
			sendStatus(player, "You must be alive and out of combat to use a Dangai gate.");
			return false;
		}
		MinecraftServer server = sourceLevel.getServer();
		if (server == null || server.getLevel(targetDimension) == null) {
			sendStatus(player, "Target dimension is unavailable.");
			return false;
		}
		long now = sourceLevel.getGameTime();
		// At game time 1000 the transit becomes ready at 1030 and expires after 1100.
		PendingDangaiPortalTransit transit = new PendingDangaiPortalTransit(sourceLevel.dimension(), targetDimension, safePortalLabel(targetLabel), now + DANGAI_PORTAL_TRANSIT_DELAY_TICKS, now + DANGAI_PORTAL_TRANSIT_PROTECTION_TICKS);
		// Protection starts right away, so the player is covered during the 30-tick wait as well
		// as during the exit search.
		grantDangaiPortalTransitProtection(player, DANGAI_PORTAL_TRANSIT_PROTECTION_TICKS);
		player.getPersistentData().putLong(KEY_PORTAL_REENTRY_UNTIL, now + PORTAL_REENTRY_GRACE_TICKS);
		synchronized (PENDING_DANGAI_PORTAL_TRANSITS) {
			// Overwrites any pending transit this player already had on this server.
			PENDING_DANGAI_PORTAL_TRANSITS.computeIfAbsent(server, key -> new HashMap<>()).put(player.getUUID(), transit);
		}
		sendDangaiTransitOverlay(player, true, transit.targetLabel, DANGAI_PORTAL_TRANSIT_DELAY_TICKS);
		return true;
	}

	/**
	 * Reads the protection deadline: at game time 1100 with a deadline of 1100 this returns false,
	 * and an expired key is removed as it is read.
	 */
	public static boolean hasDangaiPortalTransitImmunity(LivingEntity entity) {
		if (entity == null || entity.level() == null || entity.level().isClientSide()) {
			return false;
		}
		long until = entity.getPersistentData().getLongOr(KEY_DANGAI_PORTAL_TRANSIT_UNTIL, 0L);
		if (until <= entity.level().getGameTime()) {
			if (until > 0L) {
				entity.getPersistentData().remove(KEY_DANGAI_PORTAL_TRANSIT_UNTIL);
			}
			return false;
		}
		return true;
	}

	/**
	 * Blank or null labels fall back to "Senkaimon"; other labels are trimmed.
	 */
	private static String safePortalLabel(String label) {
		return label == null || label.trim().isEmpty() ? "Senkaimon" : label.trim();
	}

	/**
	 * Pending transits are processed only on ticks of the Dangai level; players who have left the
	 * Dangai are cancelled by the validity check rather than being skipped.
	 */
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !BleachDimensions.DANGAI.equals(level.dimension())) {
			return;
		}
		processPendingDangaiPortalTransits(level.getServer());
	}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			syncCooldown(player, getCooldownRemaining(player));
		}
	}

	/**
	 * A completed crossing was already removed from the pending map before its teleport, so this
	 * cancel finds nothing then and leaves the arrival protection in place.
	 */
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancelDangaiPortalTransit(player, true);
			syncCooldown(player, getCooldownRemaining(player));
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancelDangaiPortalTransit(player, true);
			syncCooldown(player, getCooldownRemaining(player));
		}
	}

	/**
	 * Works in two phases: it removes entries and sorts them into cancelled and ready lists while
	 * holding the lock, then sends packets and teleports after the iteration ends. That way, code
	 * reached from a teleport, such as cancelDangaiPortalTransit removing from this same map,
	 * cannot change it mid-iteration.
	 */
	private static void processPendingDangaiPortalTransits(MinecraftServer server) {
		if (server == null) {
			return;
		}
		List<PendingDangaiPortalTransit> ready;
		List<PendingDangaiPortalTransit> cancelled;
		synchronized (PENDING_DANGAI_PORTAL_TRANSITS) {
			Map<UUID, PendingDangaiPortalTransit> pending = PENDING_DANGAI_PORTAL_TRANSITS.get(server);
			if (pending == null || pending.isEmpty()) {
				return;
			}
			ready = new ArrayList<>();
			cancelled = new ArrayList<>();
			Iterator<Map.Entry<UUID, PendingDangaiPortalTransit>> iterator = pending.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<UUID, PendingDangaiPortalTransit> entry = iterator.next();
				PendingDangaiPortalTransit transit = entry.getValue();
				ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
				// Entries for offline players are dropped without any cleanup, because there is no
				// player to clear or notify.
				if (player == null || transit == null || !isValidDangaiPortalTransitPlayer(player, transit)) {
					iterator.remove();
					if (transit != null && player != null) {
						cancelled.add(transit.withPlayer(player));
					}
					continue;
				}
				long now = player.level().getGameTime();
				// The comparison is strict: with expiresAt 1100 the transit is still live at 1100
				// and is cancelled at 1101.
				if (now > transit.expiresAt) {
					iterator.remove();
					cancelled.add(transit.withPlayer(player));
					continue;
				}
				// Once ready, the entry stays in the map across ticks until exit resolution
				// finishes. With nine candidates at one per tick, a transit ready at 1030 finishes
				// by 1038 at the latest, well before it expires.
				if (now >= transit.readyAt) {
					ServerLevel targetLevel = server.getLevel(transit.targetDimension);
					if (targetLevel == null) {
						iterator.remove();
						cancelled.add(transit.withPlayer(player));
					} else if (advanceDangaiExitResolution(targetLevel, transit)) {
						iterator.remove();
						// The copy carries the live player into the list, while the stored entry
						// keeps a null player.
						ready.add(transit.withPlayer(player));
					}
				}
			}
		}
		// A cancelled transit clears protection and hides the overlay, but sends no status
		// message.
		for (PendingDangaiPortalTransit transit : cancelled) {
			if (transit.player != null) {
				clearDangaiPortalTransitProtection(transit.player);
				sendDangaiTransitOverlay(transit.player, false, transit.targetLabel, 0);
			}
		}
		for (PendingDangaiPortalTransit transit : ready) {
			if (transit.player != null) {
				executeDangaiPortalTransit(transit.player, transit);
			}
		}
	}

	/**
	 * The player must still be alive, not spectating, out of combat, and in the transit's source
	 * dimension, which must be the Dangai; the target level must also still exist.
	 */
	private static boolean isValidDangaiPortalTransitPlayer(ServerPlayer player, PendingDangaiPortalTransit transit) {
		return player != null && transit != null && player.isAlive() && !player.isSpectator() && !isInCombat(player) && player.level() instanceof ServerLevel && player.level().dimension().equals(transit.sourceDimension) && BleachDimensions.DANGAI.equals(player.level().dimension()) && player.level().getServer() != null && player.level().getServer().getLevel(transit.targetDimension) != null;
	}

	// Tries a limited number of exit candidates per tick; falls back to the first candidate once all are exhausted.
	private static boolean advanceDangaiExitResolution(ServerLevel targetLevel, PendingDangaiPortalTransit transit) {
		// Soul Society needs no candidate search because executeDangaiPortalTransit passes a null
		// position for it.
		if (BleachDimensions.SOUL_SOCIETY.equals(transit.targetDimension)) {
			return true;
		}
		// The progress fields live on the stored transit, so a result found on an earlier tick
		// short-circuits here.
		if (transit.resolvedTargetPos != null) {
			return true;
		}
		for (int i = 0; i < DANGAI_EXIT_CANDIDATES_PER_TICK && transit.exitCandidateIndex < DANGAI_EXIT_CANDIDATES.length; i++) {
			BlockPos candidate = resolveLoadedDangaiPortalExitCandidate(targetLevel, transit.targetDimension, transit.exitCandidateIndex);
			// The index advances even when the candidate fails, so the same candidate is never
			// retried.
			transit.exitCandidateIndex++;
			if (candidate != null) {
				transit.resolvedTargetPos = candidate;
				return true;
			}
		}
		// After the ninth failure this same call falls back and reports success, so resolution
		// never stalls on a target level with no clear spot.
		if (transit.exitCandidateIndex >= DANGAI_EXIT_CANDIDATES.length) {
			transit.resolvedTargetPos = fallbackDangaiPortalExit(targetLevel, transit.targetDimension);
			return true;
		}
		return false;
	}

	/**
	 * Returns the lowest block position, from the surface up to 12 blocks above it, whose column
	 * at the candidate x/z fits a player; for a surface at Y 64 that means checking 64 through 76.
	 * Returns null if none of them fit.
	 */
	private static BlockPos resolveLoadedDangaiPortalExitCandidate(ServerLevel targetLevel, ResourceKey<Level> targetDimension, int candidateIndex) {
		if (candidateIndex < 0 || candidateIndex >= DANGAI_EXIT_CANDIDATES.length) {
			return null;
		}
		int[] candidate = DANGAI_EXIT_CANDIDATES[candidateIndex];
		BlockPos base = new BlockPos(candidate[0], BleachDimensions.getDefaultSpawn(targetDimension).getY(), candidate[1]);
		// Loads the candidate's chunk before the surface search reads its blocks.
		targetLevel.getChunk(base);
		BlockPos surfacePos = DimensionTravelHelper.resolveTargetPos(targetLevel, targetDimension, base);
		for (int y = surfacePos.getY(); y <= surfacePos.getY() + DANGAI_PORTAL_EXIT_CLEARANCE + 2; y++) {
			BlockPos pos = new BlockPos(candidate[0], y, candidate[1]);
			if (isDangaiPortalExitClear(targetLevel, pos)) {
				return pos;
			}
		}
		return null;
	}

	/**
	 * Uses the origin candidate's surface position without the clearance scan, so the result may
	 * be obstructed.
	 */
	private static BlockPos fallbackDangaiPortalExit(ServerLevel targetLevel, ResourceKey<Level> targetDimension) {
		int[] candidate = DANGAI_EXIT_CANDIDATES[0];
		BlockPos base = new BlockPos(candidate[0], BleachDimensions.getDefaultSpawn(targetDimension).getY(), candidate[1]);
		targetLevel.getChunk(base);
		return DimensionTravelHelper.resolveTargetPos(targetLevel, targetDimension, base);
	}

	private static boolean isDangaiPortalExitClear(ServerLevel targetLevel, BlockPos pos) {
		// A 0.62-wide, 1.9-tall box centred in the block, roughly a standing player's collision
		// box.
		AABB box = new AABB(pos.getX() + 0.19D, pos.getY(), pos.getZ() + 0.19D, pos.getX() + 0.81D, pos.getY() + 1.9D, pos.getZ() + 0.81D);
		return targetLevel.noCollision(box);
	}

	/**
	 * Teleports a resolved transit, recomputing the fallback exit if no position was stored. Soul
	 * Society always receives a null position so the helper chooses the arrival point.
	 */
	private static void executeDangaiPortalTransit(ServerPlayer player, PendingDangaiPortalTransit transit) {
		if (player == null || transit == null) {
			return;
		}
		BlockPos targetPos = transit.resolvedTargetPos;
		boolean soulSocietyHome = BleachDimensions.SOUL_SOCIETY.equals(transit.targetDimension);
		MinecraftServer server = player.level().getServer();
		if (!soulSocietyHome && targetPos == null && server != null) {
			ServerLevel targetLevel = server.getLevel(transit.targetDimension);
			if (targetLevel != null) {
				targetPos = fallbackDangaiPortalExit(targetLevel, transit.targetDimension);
			}
		}
		boolean travelled = DimensionTravelHelper.teleportTo(player, transit.targetDimension, soulSocietyHome ? null : targetPos);
		if (!travelled) {
			clearDangaiPortalTransitProtection(player);
			sendDangaiTransitOverlay(player, false, transit.targetLabel, 0);
			sendStatus(player, soulSocietyHome ? "No safe dry arrival point was found near Soul Society's homeland." : "Target dimension is unavailable.");
			return;
		}
		// On success the long transit protection is overwritten with a shorter 60-tick arrival
		// window, and re-entry grace starts again in the new level.
		player.getPersistentData().putLong(KEY_PORTAL_REENTRY_UNTIL, player.level().getGameTime() + PORTAL_REENTRY_GRACE_TICKS);
		grantDangaiPortalTransitProtection(player, DANGAI_PORTAL_ARRIVAL_PROTECTION_TICKS);
		sendDangaiTransitOverlay(player, false, transit.targetLabel, 0);
		sendStatus(player, "Crossed the Dangai toward " + safePortalLabel(transit.targetLabel) + ".");
	}

	/**
	 * Overwrites any existing deadline rather than extending it; a player with no level gets a
	 * deadline counted from tick 0.
	 */
	private static void grantDangaiPortalTransitProtection(ServerPlayer player, int ticks) {
		if (player == null || ticks <= 0)
			return;
		long now = player.level() == null ? 0L : player.level().getGameTime();
		player.getPersistentData().putLong(KEY_DANGAI_PORTAL_TRANSIT_UNTIL, now + ticks);
	}

	private static void clearDangaiPortalTransitProtection(ServerPlayer player) {
		if (player != null && player.getPersistentData().contains(KEY_DANGAI_PORTAL_TRANSIT_UNTIL)) {
			player.getPersistentData().remove(KEY_DANGAI_PORTAL_TRANSIT_UNTIL);
		}
	}

	/**
	 * Clears protection only when a pending transit was actually removed, so protection from a
	 * finished crossing survives dimension-change and respawn events; it returns whether anything
	 * was removed.
	 */
	private static boolean cancelDangaiPortalTransit(ServerPlayer player, boolean notifyClient) {
		MinecraftServer server = player == null || player.level() == null ? null : player.level().getServer();
		if (server == null) {
			return false;
		}
		boolean removed = false;
		synchronized (PENDING_DANGAI_PORTAL_TRANSITS) {
			Map<UUID, PendingDangaiPortalTransit> pending = PENDING_DANGAI_PORTAL_TRANSITS.get(server);
			removed = pending != null && pending.remove(player.getUUID()) != null;
		}
		if (removed) {
			clearDangaiPortalTransitProtection(player);
			if (notifyClient) {
				// The empty label reaches the client as "Senkaimon" through safePortalLabel.
				sendDangaiTransitOverlay(player, false, "", 0);
			}
		}
		return removed;
	}

	/**
	 * Sends the overlay state with a label that is never blank; a duration of 0 is used for every
	 * hide message.
	 */
	private static void sendDangaiTransitOverlay(ServerPlayer player, boolean active, String targetLabel, int durationTicks) {
		if (player == null) {
			return;
		}
		net.mcreator.bleachcraft.network.BleachNetwork.sendDangaiTransitTo(player, active, safePortalLabel(targetLabel), durationTicks);
	}

	private static void sendStatus(ServerPlayer player, String message) {
		// The true flag shows the message in the action bar above the hotbar rather than in chat.
		player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * Substring checks run in a fixed order, so mixed strings take the first match: "Arrancar
	 * Hollow" becomes arrancar, and "Hollow Shinigami" becomes hollow. Unmatched text is returned
	 * trimmed and lower-cased, which resolvePortalType then maps to null.
	 */
	private static String normalize(String value) {
		if (value == null)
			return "";
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		if (normalized.contains("vizard"))
			return "vizard";
		if (normalized.contains("arrancar"))
			return "arrancar";
		if (normalized.contains("hollow"))
			return "hollow";
		if (normalized.contains("quincy"))
			return "quincy";
		if (normalized.contains("shinigami"))
			return "shinigami";
		return normalized;
	}

	/**
	 * Stored entries keep a null player and carry mutable exit-search progress from tick to tick;
	 * withPlayer copies exist only in the per-tick ready and cancelled lists.
	 */
	private static final class PendingDangaiPortalTransit {
		private final ResourceKey<Level> sourceDimension;
		private final ResourceKey<Level> targetDimension;
		private final String targetLabel;
		private final long readyAt;
		private final long expiresAt;
		private final ServerPlayer player;
		private int exitCandidateIndex;
		private BlockPos resolvedTargetPos;

		/**
		 * A new transit starts at candidate 0 with no exit resolved.
		 */
		private PendingDangaiPortalTransit(ResourceKey<Level> sourceDimension, ResourceKey<Level> targetDimension, String targetLabel, long readyAt, long expiresAt) {
			this(sourceDimension, targetDimension, targetLabel, readyAt, expiresAt, null, 0, null);
		}

		private PendingDangaiPortalTransit(ResourceKey<Level> sourceDimension, ResourceKey<Level> targetDimension, String targetLabel, long readyAt, long expiresAt, ServerPlayer player, int exitCandidateIndex, BlockPos resolvedTargetPos) {
			this.sourceDimension = sourceDimension;
			this.targetDimension = targetDimension;
			this.targetLabel = targetLabel;
			this.readyAt = readyAt;
			this.expiresAt = expiresAt;
			this.player = player;
			this.exitCandidateIndex = exitCandidateIndex;
			this.resolvedTargetPos = resolvedTargetPos;
		}

		/**
		 * Snapshots the current search progress together with the live player; later changes to
		 * either instance do not affect the other.
		 */
		private PendingDangaiPortalTransit withPlayer(ServerPlayer player) {
			return new PendingDangaiPortalTransit(sourceDimension, targetDimension, targetLabel, readyAt, expiresAt, player, exitCandidateIndex, resolvedTargetPos);
		}
	}
}
