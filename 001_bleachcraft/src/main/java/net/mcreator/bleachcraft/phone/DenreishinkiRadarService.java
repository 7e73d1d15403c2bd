/*
 * Server-side radar for players who have the Denreishinki equipped and open, and not in its
 * closing phase. Every five game ticks it sends each such player a payload listing up to 64 living
 * hollows within a 128-block horizontal circle, nearest first. Listeners added once to an event
 * bus drive it: the player tick scans and sends, while logout, respawn, dimension change and death
 * stop scanning. A shared set of player UUIDs records who has been sent a scan, so a stop sends an
 * empty clearing payload only once, and only to players who were scanning.
 */
package net.mcreator.bleachcraft.phone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.network.DenreishinkiRadarPayload;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DenreishinkiRadarService {
	public static final double HORIZONTAL_RADIUS = 128.0D;
	public static final int SCAN_INTERVAL_TICKS = 5;

	private static final double HORIZONTAL_RADIUS_SQR = HORIZONTAL_RADIUS * HORIZONTAL_RADIUS;
	/**
	 * Holds the UUID of each player sent a snapshot since they last stopped; membership decides
	 * whether stopScanning does anything.
	 */
	private static final Set<UUID> SCANNING = new HashSet<>();
	private static boolean registered;

	private DenreishinkiRadarService() {
	}

	public static void register() {
		register(NeoForge.EVENT_BUS);
	}

	public static void register(IEventBus eventBus) {
		// Guards against adding every listener a second time when register is called again.
		if (registered)
			return;
		registered = true;
		eventBus.addListener(DenreishinkiRadarService::onPlayerTick);
		eventBus.addListener(DenreishinkiRadarService::onPlayerLoggedOut);
		eventBus.addListener(DenreishinkiRadarService::onPlayerRespawn);
		eventBus.addListener(DenreishinkiRadarService::onPlayerChangedDimension);
		eventBus.addListener(DenreishinkiRadarService::onLivingDeath);
		eventBus.addListener(DenreishinkiRadarService::onServerStopped);
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Runs on every tick that the device is unusable, but stopScanning returns early unless
		// the player was in the set.
		if (!shouldScan(player)) {
			stopScanning(player, true);
			return;
		}
		long now = player.level().getGameTime();
		// Scans only when game time is divisible by 5, for example ticks 100 and 105, so all
		// scanning players share the same ticks.
		if (Math.floorMod(now, SCAN_INTERVAL_TICKS) != 0L)
			return;
		// Added before sending so a later stop knows a clear payload is owed.
		SCANNING.add(player.getUUID());
		PacketDistributor.sendToPlayer(player, snapshot(player));
	}

	static boolean shouldScan(ServerPlayer player) {
		return player != null && player.isAlive() && !player.hasDisconnected()
				&& DenreishinkiService.isEquipped(player)
				&& DenreishinkiService.isOpen(player)
				&& DenreishinkiService.snapshot(player).phase() != DenreishinkiService.Phase.CLOSING;
	}

	static DenreishinkiRadarPayload snapshot(ServerPlayer player) {
		ServerLevel level = player.level();
		double centerX = player.getX();
		double centerZ = player.getZ();
		// The box spans the level's full height, so height never filters. Its square corners reach
		// beyond the circle, so the distance check trims them: a hollow at dx 100, dz 100 is
		// inside the box, but 20000 exceeds 16384 and it is dropped.
		AABB bounds = new AABB(centerX - HORIZONTAL_RADIUS, level.getMinY(), centerZ - HORIZONTAL_RADIUS,
				centerX + HORIZONTAL_RADIUS, level.getMaxY() + 1.0D, centerZ + HORIZONTAL_RADIUS);

		List<Candidate> candidates = new ArrayList<>();
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, bounds,
				target -> target != player && isLiveHollow(target))) {
			double distanceSqr = horizontalDistanceSqr(centerX, centerZ, entity.getX(), entity.getZ());
			if (distanceSqr <= HORIZONTAL_RADIUS_SQR)
				candidates.add(new Candidate(entity.getId(), entity.getX(), entity.getZ(), distanceSqr));
		}
		// Nearest first, with ties broken by entity id so equal distances keep a fixed order
		// before the limit of 64 cuts the farthest.
		candidates.sort(Comparator.comparingDouble(Candidate::distanceSqr).thenComparingInt(Candidate::entityId));

		List<DenreishinkiRadarPayload.Contact> contacts = candidates.stream().limit(64L)
				.map(candidate -> new DenreishinkiRadarPayload.Contact(candidate.entityId(), candidate.x(), candidate.z())).toList();
		return new DenreishinkiRadarPayload(dimensionId(level), level.getGameTime(), contacts);
	}

	static boolean isLiveHollow(LivingEntity entity) {
		// Players count by resolved race. Mobs count by class or by type name. Any other living
		// entity is never a hollow.
		if (entity == null || !entity.isAlive() || entity.isRemoved())
			return false;
		if (entity instanceof ServerPlayer player)
			return isActualHollowPlayer(player);
		if (entity instanceof Mob)
			return entity instanceof HollowClassified
					|| entity instanceof AbstractStaticHollowEntity
					|| entity instanceof ProceduralHollowEntity.CustomEntity
					// Fallback: any bleachcraft entity type whose registry path mentions "hollow", cached per type
					|| HOLLOW_NAMED_TYPES.computeIfAbsent(entity.getType(), type -> {
						Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
						return id != null && "bleachcraft".equals(id.getNamespace())
								&& id.getPath().toLowerCase(Locale.ROOT).contains("hollow");
					});
		return false;
	}

	/**
	 * Caches the name check per entity type, so each type's registry key is examined once.
	 */
	private static final Map<EntityType<?>, Boolean> HOLLOW_NAMED_TYPES = new ConcurrentHashMap<>();

	static boolean isActualHollowPlayer(Player player) {
		if (player == null || player.isSpectator())
			return false;
		var variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return false;
		// Spectators and players without mod variables are excluded. Otherwise the effective race
		// from race, rank and arrancar stage must be "hollow".
		return "hollow".equals(RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage));
	}

	static double horizontalDistanceSqr(double centerX, double centerZ, double targetX, double targetZ) {
		double dx = targetX - centerX;
		double dz = targetZ - centerZ;
		return dx * dx + dz * dz;
	}

	private static void stopScanning(ServerPlayer player, boolean sendClear) {
		// remove returns false for a player not in the set, so repeated stops send nothing
		// further.
		if (player == null || !SCANNING.remove(player.getUUID()))
			return;
		if (sendClear && !player.hasDisconnected()) {
			ServerLevel level = player.level();
			PacketDistributor.sendToPlayer(player,
					new DenreishinkiRadarPayload(dimensionId(level), level.getGameTime(), List.of()));
		}
	}

	private static String dimensionId(ServerLevel level) {
		return level.dimension().identifier().toString();
	}

	private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Passes false because a logged-out player has no connection to receive the clear.
		if (event.getEntity() instanceof ServerPlayer player)
			stopScanning(player, false);
	}

	private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			stopScanning(player, true);
	}

	private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			stopScanning(player, true);
	}

	private static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			stopScanning(player, true);
	}

	private static void onServerStopped(ServerStoppedEvent event) {
		// Forgets every scanning player, so nothing carries into a later server run in the same
		// process.
		SCANNING.clear();
	}

	/**
	 * Keeps the squared distance only for sorting; it is dropped when mapped to a Contact.
	 */
	private record Candidate(int entityId, double x, double z, double distanceSqr) {
	}
}
