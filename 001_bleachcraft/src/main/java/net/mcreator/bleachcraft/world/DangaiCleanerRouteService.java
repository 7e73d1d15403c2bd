/*
 * Moves one hazard around a fixed closed route in the Dangai level, using a route distance saved
 * in DangaiCleanerSavedData. Each server tick of that level advances the distance by elapsed game
 * time and samples a position and heading from it. It then kills eligible living entities in a box
 * around that sample and refreshes spiritual pressure on nearby players. It also keeps one
 * DangaiCleanerEntity synced to the sample while that chunk is loaded. The route is built once
 * from two point lists into straight and quarter-arc segments; static maps track the entity id per
 * level and pressured players per source. When the level empties, the entity and pressure are
 * removed once and the game time is recorded.
 */
package net.mcreator.bleachcraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.effect.SpiritualPressureEffectService;
import net.mcreator.bleachcraft.entity.DangaiCleanerEntity;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class DangaiCleanerRouteService {
	/**
	 * Route distance gained per elapsed game tick; at 20 ticks a second this is 16 blocks a
	 * second.
	 */
	private static final double BLOCKS_PER_TICK = 0.8D;
	/**
	 * Squared 3D distance (8 blocks) beyond which the entity is re-posed via initializeRoutePose
	 * instead of being stepped onto the sample.
	 */
	private static final double ROUTE_SNAP_DISTANCE_SQ = 8.0D * 8.0D;
	/**
	 * Horizontal radius of 320 blocks; the kill check only runs while a living, non-spectator
	 * player is inside it.
	 */
	private static final double CLEANER_LOADED_EFFECT_DISTANCE = 20.0D * 16.0D;
	private static final double SPIRITUAL_PRESSURE_RADIUS = 8.0D * 16.0D;
	/**
	 * Pressure is refreshed every 5 ticks with a 16-tick duration, so each refresh lands before
	 * the previous duration would run out.
	 */
	private static final int SPIRITUAL_PRESSURE_REFRESH_INTERVAL_TICKS = 5;
	private static final int SPIRITUAL_PRESSURE_REFRESH_DURATION_TICKS = 16;
	private static final float SPIRITUAL_PRESSURE_STRENGTH = 1.0F;
	/**
	 * Fixed key for pressure that comes from the route sample itself, so pressure targets are
	 * tracked whether or not a cleaner entity exists.
	 */
	private static final UUID VIRTUAL_CLEANER_PRESSURE_ID = UUID.fromString("2f9a0d91-7b8a-4b61-b17d-1f2de7d95f04");
	/**
	 * Built once when the class loads; every level samples the same route.
	 */
	private static final CleanerRoute ROUTE = CleanerRoute.create(DangaiStructureService.getCleanerBranchSweepRoute(), DangaiStructureService.getCleanerMainRoute());
	/**
	 * Weak keys let an unloaded level drop out of the map; the value is the UUID of the entity
	 * treated as this level's cleaner.
	 */
	private static final Map<ServerLevel, UUID> CLEANER_IDS = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Maps a pressure source id to the players pressured at its last refresh; used to play the
	 * sound only on entry and to clear effects later.
	 */
	private static final Map<UUID, Set<UUID>> CLEANER_PRESSURE_TARGETS = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Levels where the empty-level cleanup already ran, so it runs once per empty period instead
	 * of every tick.
	 */
	private static final Set<ServerLevel> EMPTY_CLEANUP_RECORDED = Collections.newSetFromMap(new WeakHashMap<>());
	private static final long DUPLICATE_SWEEP_INTERVAL_TICKS = 20L;

	private DangaiCleanerRouteService() {
	}

	/**
	 * Order matters: the empty check runs before progress is advanced, and progress is advanced
	 * before the kill, pressure and entity steps, so all three use this tick's sample.
	 */
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !DangaiStructureService.isDangai(level))
			return;
		if (level.players().isEmpty()) {
			cleanupDangaiWhenEmpty(level);
			return;
		}
		// Players are present again, so the next time the level empties the cleanup runs again.
		EMPTY_CLEANUP_RECORDED.remove(level);
		double routeProgress = advanceRouteProgress(level);
		RouteSample sample = ROUTE.sample(routeProgress);
		if (sample == null)
			return;
		// Kills are checked only when a qualifying player is within 320 blocks horizontally;
		// pressure and the entity update below run regardless.
		if (hasPlayerWithinHorizontal(level, sample, CLEANER_LOADED_EFFECT_DISTANCE))
			killIntersectingLiving(level, sample);
		refreshCleanerSpiritualPressure(level, sample);
		updateCleanerEntity(level, sample, routeProgress);
	}

	/**
	 * Runs the empty-level cleanup as soon as a player leaves Dangai; it does nothing while any
	 * player is still listed in that level.
	 */
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!BleachDimensions.DANGAI.equals(event.getFrom()) || !(event.getEntity() instanceof ServerPlayer player))
			return;
		ServerLevel dangai = player.level().getServer().getLevel(BleachDimensions.DANGAI);
		if (dangai == null)
			return;
		cleanupDangaiWhenEmpty(dangai);
	}

	/**
	 * Only reads the saved progress and never advances it, so onLevelTick stays the only place
	 * progress moves. A cleaner that ticks here becomes the level's known cleaner.
	 */
	public static void tickCleaner(DangaiCleanerEntity cleaner) {
		if (cleaner == null || !(cleaner.level() instanceof ServerLevel level))
			return;
		if (!DangaiStructureService.isDangai(level) || level.players().isEmpty()) {
			// Outside Dangai or with no players, the entity is discarded and both its own and the
			// virtual pressure are cleared.
			stopCleaner(level, cleaner);
			return;
		}
		double routeProgress = getCachedRouteProgress(level);
		RouteSample sample = ROUTE.sample(routeProgress);
		if (sample == null)
			return;
		if (!isSampleAreaLoaded(level, sample)) {
			// False keeps the virtual pressure, because that pressure follows the route sample and
			// not the entity.
			removeCleanerEntity(level, cleaner, false);
			return;
		}
		CLEANER_IDS.put(level, cleaner.getUUID());
		syncCleanerToSample(cleaner, sample, routeProgress);
	}

	/**
	 * Picks the cleaner in this order: the remembered UUID, then any alive cleaner near the
	 * sample, then a newly spawned one. Duplicates are swept when the cleaner was not already
	 * known, and otherwise every 20 game ticks.
	 */
	private static void updateCleanerEntity(ServerLevel level, RouteSample sample, double routeProgress) {
		DangaiCleanerEntity cleaner = getKnownCleaner(level);
		boolean knownBefore = cleaner != null;
		if (!isSampleAreaLoaded(level, sample)) {
			if (cleaner != null) {
				removeCleanerEntity(level, cleaner, false);
			} else {
				// No entity is resolvable, so the stale id is simply forgotten.
				CLEANER_IDS.remove(level);
			}
			return;
		}
		if (cleaner == null)
			cleaner = findLoadedCleanerNearSample(level, sample);
		if (cleaner == null)
			cleaner = createCleaner(level, sample, routeProgress);
		if (cleaner == null)
			return;
		CLEANER_IDS.put(level, cleaner.getUUID());
		syncCleanerToSample(cleaner, sample, routeProgress);
		if (!knownBefore || level.getGameTime() % DUPLICATE_SWEEP_INTERVAL_TICKS == 0L) {
			cleanupLoadedDuplicates(level, cleaner, sample);
		}
	}

	/**
	 * Uninitialized or far-off cleaners are re-posed in one step. Otherwise delta movement is
	 * taken from the old position, so it must be set before setPos. The height is always fixed at
	 * 65.
	 */
	private static void syncCleanerToSample(DangaiCleanerEntity cleaner, RouteSample sample, double routeProgress) {
		if (!cleaner.isRouteInitialized() || isFarFromSample(cleaner, sample)) {
			cleaner.initializeRoutePose(routeProgress, sample.x, 65.0D, sample.z, sample.yaw);
			return;
		}
		cleaner.noPhysics = true;
		cleaner.setNoGravity(true);
		cleaner.setDeltaMovement(sample.x - cleaner.getX(), 65.0D - cleaner.getY(), sample.z - cleaner.getZ());
		cleaner.setPos(sample.x, 65.0D, sample.z);
		cleaner.setRouteProgress(routeProgress);
		cleaner.setCleanerYaw(sample.yaw);
		cleaner.fallDistance = 0.0D;
	}

	/**
	 * Runs at most once per empty period. It stops the known cleaner, or with no known cleaner
	 * clears the virtual pressure alone, and passes the current game time to the saved data.
	 */
	private static void cleanupDangaiWhenEmpty(ServerLevel level) {
		if (level == null || !DangaiStructureService.isDangai(level) || !level.players().isEmpty())
			return;
		if (EMPTY_CLEANUP_RECORDED.contains(level))
			return;
		EMPTY_CLEANUP_RECORDED.add(level);
		DangaiCleanerEntity cleaner = getKnownCleaner(level);
		if (cleaner != null) {
			stopCleaner(level, cleaner);
		} else {
			CLEANER_IDS.remove(level);
			clearCleanerPressureTargets(level, VIRTUAL_CLEANER_PRESSURE_ID);
		}
		DangaiCleanerSavedData.get(level).rememberGameTime(level.getGameTime());
	}

	/**
	 * Unlike removeCleanerEntity, this always clears the virtual pressure as well.
	 */
	private static void stopCleaner(ServerLevel level, DangaiCleanerEntity cleaner) {
		if (cleaner == null)
			return;
		CLEANER_IDS.remove(level);
		clearCleanerPressureTargets(level, cleaner.getUUID());
		clearCleanerPressureTargets(level, VIRTUAL_CLEANER_PRESSURE_ID);
		if (cleaner.isAlive())
			cleaner.discard();
	}

	/**
	 * The flag decides whether the route-based pressure is cleared too; the chunk-unload paths
	 * pass false so players keep feeling it.
	 */
	private static void removeCleanerEntity(ServerLevel level, DangaiCleanerEntity cleaner, boolean clearVirtualPressure) {
		if (cleaner == null)
			return;
		CLEANER_IDS.remove(level);
		clearCleanerPressureTargets(level, cleaner.getUUID());
		if (clearVirtualPressure)
			clearCleanerPressureTargets(level, VIRTUAL_CLEANER_PRESSURE_ID);
		if (cleaner.isAlive())
			cleaner.discard();
	}

	/**
	 * Compares the squared 3D offset to 64; for example, a cleaner 9 blocks off gives 81 > 64 and
	 * is re-posed.
	 */
	private static boolean isFarFromSample(DangaiCleanerEntity cleaner, RouteSample sample) {
		double dx = cleaner.getX() - sample.x;
		double dy = cleaner.getY() - 65.0D;
		double dz = cleaner.getZ() - sample.z;
		return dx * dx + dy * dy + dz * dz > ROUTE_SNAP_DISTANCE_SQ;
	}

	/**
	 * The first call only saves the current progress and game time. Later calls add elapsed ticks
	 * × 0.8 and wrap the result; for example, progress 100 after 5 ticks becomes 104. Elapsed is
	 * clamped at zero if game time went backwards.
	 */
	private static double advanceRouteProgress(ServerLevel level) {
		DangaiCleanerSavedData data = DangaiCleanerSavedData.get(level);
		long gameTime = level.getGameTime();
		double progress = data.getRouteProgress();
		if (!data.isInitialized()) {
			data.setRouteProgress(progress, gameTime);
			return progress;
		}
		long elapsed = Math.max(0L, gameTime - data.getLastTickGameTime());
		if (elapsed > 0L) {
			progress = ROUTE.wrap(progress + elapsed * BLOCKS_PER_TICK);
			data.setRouteProgress(progress, gameTime, false);
		}
		return progress;
	}

	/**
	 * Reads progress without moving it, starting the data at 0 if it was never initialized.
	 */
	private static double getCachedRouteProgress(ServerLevel level) {
		DangaiCleanerSavedData data = DangaiCleanerSavedData.get(level);
		if (!data.isInitialized())
			data.setRouteProgress(0.0D, level.getGameTime());
		return data.getRouteProgress();
	}

	/**
	 * Returns null when the sample's chunk is not loaded, so no entity is spawned into an unloaded
	 * area.
	 */
	private static DangaiCleanerEntity createCleaner(ServerLevel level, RouteSample sample, double routeProgress) {
		if (sample == null || !isSampleAreaLoaded(level, sample))
			return null;
		DangaiCleanerEntity cleaner = new DangaiCleanerEntity(BleachEntities.DANGAI_CLEANER.get(), level);
		cleaner.initializeRoutePose(routeProgress, sample.x, 65.0D, sample.z, sample.yaw);
		level.addFreshEntity(cleaner);
		return cleaner;
	}

	/**
	 * Drops the remembered id when the entity is no longer found, is not a cleaner, or is dead.
	 */
	private static DangaiCleanerEntity getKnownCleaner(ServerLevel level) {
		UUID id = CLEANER_IDS.get(level);
		if (id == null)
			return null;
		Entity entity = level.getEntity(id);
		if (entity instanceof DangaiCleanerEntity cleaner && entity.isAlive())
			return cleaner;
		CLEANER_IDS.remove(level);
		return null;
	}

	/**
	 * Searches the kill box widened by 64 blocks horizontally and 8 vertically, and adopts the
	 * first alive cleaner found.
	 */
	private static DangaiCleanerEntity findLoadedCleanerNearSample(ServerLevel level, RouteSample sample) {
		if (!isSampleAreaLoaded(level, sample))
			return null;
		List<DangaiCleanerEntity> cleaners = level.getEntitiesOfClass(DangaiCleanerEntity.class, sample.visualProxySearchAabb(), Entity::isAlive);
		return cleaners.isEmpty() ? null : cleaners.get(0);
	}

	/**
	 * Discards every other alive cleaner in the search box and drops its pressure entry; effects
	 * already applied to players are not cleared here.
	 */
	private static void cleanupLoadedDuplicates(ServerLevel level, DangaiCleanerEntity knownCleaner, RouteSample sample) {
		if (!isSampleAreaLoaded(level, sample))
			return;
		List<DangaiCleanerEntity> cleaners = level.getEntitiesOfClass(DangaiCleanerEntity.class, sample.visualProxySearchAabb(), Entity::isAlive);
		for (DangaiCleanerEntity cleaner : cleaners) {
			if (cleaner.getUUID().equals(knownCleaner.getUUID()))
				continue;
			CLEANER_PRESSURE_TARGETS.remove(cleaner.getUUID());
			cleaner.discard();
		}
	}

	/**
	 * Checks the block column at the floored sample x and z, at height 65.
	 */
	private static boolean isSampleAreaLoaded(ServerLevel level, RouteSample sample) {
		if (level == null || sample == null)
			return false;
		BlockPos pos = new BlockPos(Mth.floor(sample.x), 65, Mth.floor(sample.z));
		return level.isLoaded(pos);
	}

	/**
	 * Uses horizontal distance only and skips dead, spectator or null players.
	 */
	private static boolean hasPlayerWithinHorizontal(ServerLevel level, RouteSample sample, double distance) {
		double distanceSq = distance * distance;
		for (ServerPlayer player : level.players()) {
			if (player == null || !player.isAlive() || player.isSpectator())
				continue;
			double dx = player.getX() - sample.x;
			double dz = player.getZ() - sample.z;
			if (dx * dx + dz * dz <= distanceSq)
				return true;
		}
		return false;
	}

	/**
	 * Runs only on game ticks divisible by 5. With the game rule off, existing virtual pressure is
	 * cleared. Otherwise each player within 128 blocks horizontally is pressured from a point at
	 * the sample's x and z and 1.4 above the player's y. The sound plays only for players absent
	 * from the previous refresh, and the stored set is then replaced in place by the current one.
	 */
	private static void refreshCleanerSpiritualPressure(ServerLevel level, RouteSample sample) {
		if (level.getGameTime() % SPIRITUAL_PRESSURE_REFRESH_INTERVAL_TICKS != 0L)
			return;
		UUID cleanerId = VIRTUAL_CLEANER_PRESSURE_ID;
		if (!isCleanerPressureEnabled(level)) {
			clearCleanerPressureTargets(level, cleanerId);
			return;
		}
		Set<UUID> previous = CLEANER_PRESSURE_TARGETS.computeIfAbsent(cleanerId, id -> new HashSet<>());
		Set<UUID> current = new HashSet<>();
		double radiusSq = SPIRITUAL_PRESSURE_RADIUS * SPIRITUAL_PRESSURE_RADIUS;
		for (ServerPlayer player : level.players()) {
			double dx = player.getX() - sample.x;
			double dz = player.getZ() - sample.z;
			if (dx * dx + dz * dz > radiusSq)
				continue;
			UUID playerId = player.getUUID();
			current.add(playerId);
			boolean playSfx = !previous.contains(playerId);
			SpiritualPressureEffectService.trigger(player, SPIRITUAL_PRESSURE_REFRESH_DURATION_TICKS, SPIRITUAL_PRESSURE_STRENGTH, playSfx, 1, null, new Vec3(sample.x, player.getY() + 1.4D, sample.z));
		}
		previous.clear();
		previous.addAll(current);
	}

	private static boolean isCleanerPressureEnabled(ServerLevel level) {
		return level.getGameRules().get(BleachcraftGameRules.CLEANER_PRESSURE.get());
	}

	/**
	 * Removes the source's target set and clears the effect on each player still found on the
	 * server, including players now in another dimension.
	 */
	private static void clearCleanerPressureTargets(ServerLevel level, UUID cleanerId) {
		Set<UUID> previous = CLEANER_PRESSURE_TARGETS.remove(cleanerId);
		if (previous == null || previous.isEmpty())
			return;
		for (UUID playerId : previous) {
			ServerPlayer player = findServerPlayer(level, playerId);
			if (player != null)
				SpiritualPressureEffectService.clear(player);
		}
	}

	private static ServerPlayer findServerPlayer(ServerLevel level, UUID playerId) {
		if (level == null || playerId == null || level.getServer() == null)
			return null;
		return level.getServer().getPlayerList().getPlayer(playerId);
	}

	/**
	 * A broad phase with the axis-aligned kill box, then a narrow test: multipart entities use
	 * CombatGeometry, others use the sample's oriented rectangle.
	 */
	private static void killIntersectingLiving(ServerLevel level, RouteSample sample) {
		List<LivingEntity> targets = CombatGeometry.livingEntities(level, sample.killAabb(), LivingEntity::isAlive);
		for (LivingEntity target : targets) {
			if (canCleanerKill(target)) {
				boolean hit = CombatGeometry.multipart(target) ? CombatGeometry.intersects(target, sample.killAabb()) : sample.intersects(target);
				if (hit)
					killThroughProtection(level, target);
			}
		}
	}

	/**
	 * Spares targets with Dangai portal transit immunity, as well as creative and spectator
	 * players; every other living entity qualifies.
	 */
	private static boolean canCleanerKill(LivingEntity target) {
		if (target == null || !target.isAlive() || target.isSpectator())
			return false;
		if (PortalTravelService.hasDangaiPortalTransitImmunity(target))
			return false;
		if (target instanceof Player player)
			return !player.isCreative() && !player.isSpectator();
		return true;
	}

	/**
	 * Resets invulnerableTime and deals maximum damage; if the target survives, health is forced
	 * to 0 and die is called with the same source.
	 */
	private static void killThroughProtection(ServerLevel level, LivingEntity target) {
		DamageSource source = target.damageSources().fellOutOfWorld();
		target.invulnerableTime = 0;
		target.hurtServer(level, source, Float.MAX_VALUE);
		if (target.isAlive()) {
			target.invulnerableTime = 0;
			target.setHealth(0.0F);
			target.die(source);
		}
	}

	/**
	 * Segments are stored in order with cumulative start distances. totalLength is at least 1, so
	 * wrap never divides by zero even for an empty route.
	 */
	private static final class CleanerRoute {
		private final List<RouteSegment> segments;
		private final double totalLength;

		private CleanerRoute(List<RouteSegment> segments, double totalLength) {
			this.segments = segments;
			this.totalLength = totalLength;
		}

		/**
		 * The branch sweep comes first and the main route continues its distance. No segment joins
		 * the last branch point to the first main point, so the sample jumps between them unless
		 * they coincide.
		 */
		private static CleanerRoute create(List<DangaiStructureService.CleanerRoutePoint> branchSweep, List<DangaiStructureService.CleanerRoutePoint> mainRoute) {
			List<RouteSegment> segments = new ArrayList<>();
			double cursor = 0.0D;
			cursor = appendRoundedRoute(segments, cursor, toPoints(branchSweep));
			cursor = appendRoundedRoute(segments, cursor, toPoints(mainRoute));
			return new CleanerRoute(Collections.unmodifiableList(segments), Math.max(1.0D, cursor));
		}

		private static List<Point> toPoints(List<DangaiStructureService.CleanerRoutePoint> routePoints) {
			List<Point> points = new ArrayList<>();
			if (routePoints == null)
				return points;
			for (DangaiStructureService.CleanerRoutePoint routePoint : routePoints) {
				points.add(new Point(routePoint.x, routePoint.z));
			}
			return points;
		}

		/**
		 * Each interior corner gets a radius of half its shorter leg minus 1, capped at 100.
		 * Endpoints, junction anchors, near-straight turns (|cross| ≤ 0.01) and near-reversals
		 * (dot ≤ -0.99) get 0. For example, legs of 40 and 30 give 30/2 - 1 = 14. Each leg is then
		 * trimmed by the radii at both ends, and an arc is inserted at every rounded corner.
		 */
		private static double appendRoundedRoute(List<RouteSegment> segments, double cursor, List<Point> points) {
			if (points == null || points.size() < 2)
				return cursor;
			double[] radii = new double[points.size()];
			for (int i = 1; i < points.size() - 1; i++) {
				if (isBranchJunctionAnchor(points, i))
					continue;
				Direction inDir = Direction.between(points.get(i - 1), points.get(i));
				Direction outDir = Direction.between(points.get(i), points.get(i + 1));
				double cross = inDir.x * outDir.z - inDir.z * outDir.x;
				double dot = inDir.x * outDir.x + inDir.z * outDir.z;
				if (Math.abs(cross) <= 0.01D || dot <= -0.99D)
					continue;
				double previous = points.get(i - 1).distance(points.get(i));
				double next = points.get(i).distance(points.get(i + 1));
				radii[i] = Math.max(0.0D, Math.min(100.0D, Math.min(previous, next) / 2.0D - 1.0D));
			}
			double distance = cursor;
			for (int i = 0; i < points.size() - 1; i++) {
				Direction direction = Direction.between(points.get(i), points.get(i + 1));
				Point start = points.get(i).offset(direction, radii[i]);
				Point end = points.get(i + 1).offset(direction, -radii[i + 1]);
				RouteSegment straight = StraightSegment.create(start, end, distance);
				if (straight != null) {
					segments.add(straight);
					distance += straight.length;
				}
				// A corner with radius 14 adds an arc of 14 × π / 2 ≈ 22 blocks after the trimmed
				// leg.
				if (i + 1 < points.size() - 1 && radii[i + 1] > 0.0D) {
					RouteSegment arc = ArcSegment.create(points.get(i), points.get(i + 1), points.get(i + 2), radii[i + 1], distance);
					if (arc != null) {
						segments.add(arc);
						distance += arc.length;
					}
				}
			}
			return distance;
		}

		/**
		 * A point equal to the point two steps before or after it marks an out-and-back spur,
		 * which is left sharp.
		 */
		private static boolean isBranchJunctionAnchor(List<Point> points, int index) {
			Point point = points.get(index);
			return index >= 2 && point.samePosition(points.get(index - 2)) || index + 2 < points.size() && point.samePosition(points.get(index + 2));
		}

		/**
		 * Java's % keeps the sign, so negative results are shifted up; with total 500, -30 becomes
		 * 470 and 1030 becomes 30.
		 */
		private double wrap(double distance) {
			double wrapped = distance % this.totalLength;
			return wrapped < 0.0D ? wrapped + this.totalLength : wrapped;
		}

		/**
		 * Linear scan for the first segment whose end reaches the wrapped distance. If none does,
		 * it falls back to the start of the first segment.
		 */
		private RouteSample sample(double distance) {
			if (this.segments.isEmpty())
				return null;
			double wrapped = wrap(distance);
			for (RouteSegment segment : this.segments) {
				if (wrapped <= segment.distanceStart + segment.length)
					return segment.sample(wrapped - segment.distanceStart);
			}
			return this.segments.get(0).sample(0.0D);
		}
	}

	/**
	 * distanceStart is the cumulative route distance at which this segment begins.
	 */
	private static abstract class RouteSegment {
		protected final double length;
		protected final double distanceStart;

		protected RouteSegment(double length, double distanceStart) {
			this.length = length;
			this.distanceStart = distanceStart;
		}

		protected abstract RouteSample sample(double distance);
	}

	/**
	 * dx and dz form the unit direction, and yaw is computed once since it is constant along the
	 * segment.
	 */
	private static final class StraightSegment extends RouteSegment {
		private final Point start;
		private final double dx;
		private final double dz;
		private final float yaw;

		private StraightSegment(Point start, double dx, double dz, double length, double distanceStart) {
			super(length, distanceStart);
			this.start = start;
			this.dx = dx;
			this.dz = dz;
			this.yaw = DangaiCleanerRouteService.yaw(dx, dz);
		}

		/**
		 * Legs shorter than 0.01 after trimming produce no segment, and the caller then skips
		 * them.
		 */
		private static StraightSegment create(Point start, Point end, double distanceStart) {
			double rawDx = end.x - start.x;
			double rawDz = end.z - start.z;
			double length = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
			if (length <= 0.01D)
				return null;
			return new StraightSegment(start, rawDx / length, rawDz / length, length, distanceStart);
		}

		@Override
		protected RouteSample sample(double distance) {
			double clamped = Mth.clamp(distance, 0.0D, this.length);
			return new RouteSample(this.start.x + this.dx * clamped, this.start.z + this.dz * clamped, this.dx, this.dz, this.yaw);
		}
	}

	/**
	 * Length is always a quarter circle, π r / 2, matching the tangent trimming of r on each
	 * adjacent leg.
	 */
	private static final class ArcSegment extends RouteSegment {
		private final Point center;
		private final double radius;
		private final double startAngle;
		private final double sweepSign;

		private ArcSegment(Point center, double radius, double startAngle, double sweepSign, double distanceStart) {
			super(radius * Math.PI / 2.0D, distanceStart);
			this.center = center;
			this.radius = radius;
			this.startAngle = startAngle;
			this.sweepSign = sweepSign;
		}

		/**
		 * The arc starts r back from the corner along the incoming direction, with its centre r
		 * further along the outgoing direction. For example, with in (1,0), out (0,1), corner
		 * (10,0) and r 4, the start is (6,0) and the centre (6,4). The start angle is -π/2, the
		 * sweep is +1, and the arc ends at (10,4).
		 */
		private static ArcSegment create(Point previous, Point corner, Point next, double radius, double distanceStart) {
			Direction inDir = Direction.between(previous, corner);
			Direction outDir = Direction.between(corner, next);
			double cross = inDir.x * outDir.z - inDir.z * outDir.x;
			if (Math.abs(cross) <= 0.01D)
				return null;
			Point start = corner.offset(inDir, -radius);
			Point center = start.offset(outDir, radius);
			double startAngle = Math.atan2(start.z - center.z, start.x - center.x);
			double sweepSign = cross >= 0.0D ? 1.0D : -1.0D;
			return new ArcSegment(center, radius, startAngle, sweepSign, distanceStart);
		}

		@Override
		protected RouteSample sample(double distance) {
			double clamped = Mth.clamp(distance, 0.0D, this.length);
			double angle = this.startAngle + this.sweepSign * (clamped / this.radius);
			double x = this.center.x + Math.cos(angle) * this.radius;
			double z = this.center.z + Math.sin(angle) * this.radius;
			// Tangent of the circle in the sweep direction; at angle -π/2 with sweep +1 it is
			// (1,0), matching the incoming leg.
			double dx = this.sweepSign * -Math.sin(angle);
			double dz = this.sweepSign * Math.cos(angle);
			return new RouteSample(x, z, dx, dz, DangaiCleanerRouteService.yaw(dx, dz));
		}
	}

	/**
	 * The perpendicular is the heading rotated 90° in the x/z plane: (-dz, dx).
	 */
	private static final class RouteSample {
		private final double x;
		private final double z;
		private final double dx;
		private final double dz;
		private final double perpX;
		private final double perpZ;
		private final float yaw;

		private RouteSample(double x, double z, double dx, double dz, float yaw) {
			this.x = x;
			this.z = z;
			this.dx = dx;
			this.dz = dz;
			this.perpX = -dz;
			this.perpZ = dx;
			this.yaw = yaw;
		}

		/**
		 * Axis-aligned hull of a rectangle 56 blocks wide and 42 deep around the heading, spanning
		 * y 65 to 104. Heading (1,0) gives x ±21 and z ±28, while a 45° heading gives about ±34.6
		 * on both axes.
		 */
		private AABB killAabb() {
			double halfWidth = 28.0D;
			double halfDepth = 21.0D;
			double xExtent = Math.abs(perpX) * halfWidth + Math.abs(dx) * halfDepth;
			double zExtent = Math.abs(perpZ) * halfWidth + Math.abs(dz) * halfDepth;
			return new AABB(x - xExtent, 65.0D, z - zExtent, x + xExtent, 104.0D, z + zExtent);
		}

		private AABB visualProxySearchAabb() {
			return killAabb().inflate(64.0D, 8.0D, 64.0D);
		}

		/**
		 * Tests against the oriented rectangle rather than the hull, using the target's box centre
		 * and half its larger horizontal span as a radius, after checking vertical overlap with
		 * 65–104.
		 */
		private boolean intersects(LivingEntity target) {
			AABB box = target.getBoundingBox();
			if (box.maxY < 65.0D || box.minY > 104.0D)
				return false;
			double centerX = (box.minX + box.maxX) * 0.5D;
			double centerZ = (box.minZ + box.maxZ) * 0.5D;
			double relX = centerX - x;
			double relZ = centerZ - z;
			double along = relX * dx + relZ * dz;
			double lateral = relX * perpX + relZ * perpZ;
			double targetRadius = Math.max(box.maxX - box.minX, box.maxZ - box.minZ) * 0.5D;
			return Math.abs(along) <= 21.0D + targetRadius && Math.abs(lateral) <= 28.0D + targetRadius;
		}
	}

	private static final class Point {
		private final double x;
		private final double z;

		private Point(double x, double z) {
			this.x = x;
			this.z = z;
		}

		private double distance(Point other) {
			double dx = other.x - x;
			double dz = other.z - z;
			return Math.sqrt(dx * dx + dz * dz);
		}

		private Point offset(Direction direction, double distance) {
			return new Point(x + direction.x * distance, z + direction.z * distance);
		}

		private boolean samePosition(Point other) {
			return other != null && Math.abs(x - other.x) <= 0.001D && Math.abs(z - other.z) <= 0.001D;
		}
	}

	private static final class Direction {
		private final double x;
		private final double z;

		private Direction(double x, double z) {
			this.x = x;
			this.z = z;
		}

		/**
		 * Coincident points get a fixed (0,1) direction instead of dividing by a near-zero length.
		 */
		private static Direction between(Point from, Point to) {
			double dx = to.x - from.x;
			double dz = to.z - from.z;
			double length = Math.sqrt(dx * dx + dz * dz);
			if (length <= 0.0001D)
				return new Direction(0.0D, 1.0D);
			return new Direction(dx / length, dz / length);
		}
	}

	/**
	 * Yaw in degrees with +z as 0°; for example, heading (1,0) gives atan2(-1, 0) = -90°.
	 */
	private static float yaw(double dx, double dz) {
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}
}
