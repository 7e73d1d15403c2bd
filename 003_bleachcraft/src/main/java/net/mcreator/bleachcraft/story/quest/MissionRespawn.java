package net.mcreator.bleachcraft.story.quest;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

import org.jspecify.annotations.Nullable;

/**
 * Sends a respawning player into the dimension their mission happens in, or failing that into
 * their race's home dimension.
 *
 * <p>The placing is left to a lit bonfire in that dimension when there is one, otherwise to
 * {@link DimensionTravelHelper#arrivalFeet}. This class chooses the dimension.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MissionRespawn {

	/**
	 * How close, in blocks, a chosen spawn must be to a point the player set for that point to
	 * count as their own.
	 */
	static final double OWN_POINT_REACH = 8.0;

	/** Players moved without landing at a bonfire; their respawn runs {@link ArrivalBonfire#afterArrival}. */
	private static final Set<java.util.UUID> MOVED = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private MissionRespawn() {}

	/**
	 * The dimension to send the player to, or {@code null} to leave the spawn alone.
	 *
	 * <p>A respawnable mission dimension wins. Otherwise the race's home is used, unless the
	 * chosen spawn is a point the player set themself.
	 */
	static @Nullable ResourceKey<Level> respawnIn(@Nullable ResourceKey<Level> mission,
												  @Nullable ResourceKey<Level> chosen,
												  boolean own,
												  @Nullable ResourceKey<Level> home) {
		// The tutorial island is never overridden, and a respawn with no target level is left to
		// vanilla.
		if (chosen == null || BleachDimensions.TUTORIAL_ISLAND.equals(chosen)) return null;
		if (mission == null || !respawnable(mission)) {
			// No usable mission: fall back to the race's home unless the player picked this spawn.
			if (!own && home != null && respawnable(home) && !home.equals(chosen)) return home;
			return null;
		}
		// Already going to the mission dimension: keeping the vanilla spot avoids a needless move.
		if (mission.equals(chosen)) return null;
		return mission;
	}

	/** Neither the tutorial island, the inner world nor a sealed dimension. */
	static boolean respawnable(ResourceKey<Level> dim) {
		return !BleachDimensions.TUTORIAL_ISLAND.equals(dim)
			&& !BleachDimensions.INNER_WORLD.equals(dim)
			&& !BleachDimensions.isSealed(dim);
	}

	/**
	 * Low priority lets earlier handlers set the transition first, so this reads their choice as
	 * the chosen spawn.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Respawns after the end fight keep their vanilla exit.
		if (event.isFromEndFight()) return;
		// Already on the tutorial island: leave the spawn alone.
		if (BleachDimensions.TUTORIAL_ISLAND.equals(player.level().dimension())) return;
		TeleportTransition chosen = event.getTeleportTransition();
		if (chosen == null || chosen.newLevel() == null) return;
		try {
			QuestWaypointPayload wp = waypoint(player);
			ResourceKey<Level> mission = wp == null ? null : key(wp.dimension());
			ResourceKey<Level> dest = respawnIn(mission, chosen.newLevel().dimension(), own(player, chosen),
				BleachDimensions.getHomeDimension(race(player)));
			if (dest == null) return;
			ServerLevel level = player.level().getServer().getLevel(dest);
			if (level == null) return;
			// Only a mission destination has a point to search near; for home, null takes the
			// first lit bonfire.
			BlockPos beside = wp != null && dest.equals(mission) ? new BlockPos(wp.x(), wp.y(), wp.z()) : null;
			Vec3 spot = besideBonfire(level, beside);
			boolean bonfire = spot != null;
			if (spot == null) spot = DimensionTravelHelper.arrivalFeet(player, level).orElse(null);
			if (spot == null) {
				BleachcraftMod.LOGGER.warn("[MissionRespawn] No arrival in {} for {}; normal respawn", dest.identifier(), player.getGameProfile().name());
				return;
			}
			// Zero velocity and pitch; the yaw of the chosen spawn is kept.
			event.setTeleportTransition(new TeleportTransition(level, spot, Vec3.ZERO, chosen.yRot(), 0.0F, TeleportTransition.DO_NOTHING));
			// Not landed at a bonfire: run the arrival step once the respawn has happened.
			if (!bonfire) MOVED.add(player.getUUID());
			BleachcraftMod.LOGGER.info("[MissionRespawn] {} respawns in {} ({})", player.getGameProfile().name(), dest.identifier(),
				dest.equals(mission) ? "the mission's dimension" : "their race's home");
		} catch (RuntimeException e) {
			BleachcraftMod.LOGGER.warn("[MissionRespawn] Failed for {}; normal respawn", player.getGameProfile().name(), e);
		}
	}

	/**
	 * A spot beside the lit bonfire nearest {@code near} (the first lit one when {@code near} is
	 * {@code null}), or {@code null} when the dimension has none.
	 */
	private static @Nullable Vec3 besideBonfire(ServerLevel level, @Nullable BlockPos near) {
		BlockPos best = null;
		double bestDist = Double.MAX_VALUE;
		for (BlockPos pos : ArrivalBonfire.Data.get(level).bonfires()) {
			// With no target every distance is 0, so the strict less-than keeps the first lit
			// bonfire found.
			double d = near == null ? 0 : pos.distSqr(near);
			// Recorded positions whose block is no longer a bonfire are skipped.
			if (d < bestDist && level.getBlockState(pos).getBlock() instanceof ReishiBonfireBlock) {
				bestDist = d;
				best = pos;
			}
		}
		return best == null ? null : SlotRespawn.spotBeside(level, best, 0.0f);
	}

	private static @Nullable ResourceKey<Level> key(String dimension) {
		net.minecraft.resources.Identifier id = dimension == null || dimension.isEmpty() ? null : net.minecraft.resources.Identifier.tryParse(dimension);
		return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
	}

	private static String race(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars == null || vars.Race == null ? "" : vars.Race;
	}

	/**
	 * Whether the chosen spawn is a point the player set themself: their slot bonfire or their
	 * respawn config, in the same dimension and within {@link #OWN_POINT_REACH}.
	 */
	private static boolean own(ServerPlayer player, TeleportTransition chosen) {
		ResourceKey<Level> dest = chosen.newLevel().dimension();
		SlotRespawn.Target target = SlotRespawn.get(player);
		if (target != null
			&& target.dimension().equals(dest)
			&& Vec3.atCenterOf(target.pos()).closerThan(chosen.position(), OWN_POINT_REACH)) return true;
		ServerPlayer.RespawnConfig config = player.getRespawnConfig();
		return config != null
			&& config.respawnData().dimension().equals(dest)
			&& Vec3.atCenterOf(config.respawnData().pos()).closerThan(chosen.position(), OWN_POINT_REACH);
	}

	/** Runs the arrival step for a player moved by {@link #onRespawnPosition} without a bonfire. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// remove returns true only once, so the arrival step runs at most once per marked respawn.
		if (MOVED.remove(player.getUUID())) ArrivalBonfire.afterArrival(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Clears the mark for a player who leaves before respawning, so it cannot fire on a later
		// respawn.
		MOVED.remove(event.getEntity().getUUID());
	}

	/** The player's mission waypoint, or {@code null} when there is none with a dimension. */
	private static @Nullable QuestWaypointPayload waypoint(ServerPlayer player) {
		QuestWaypointPayload payload = QuestWaypoints.mission(player);
		return payload.present() && !payload.dimension().isEmpty() ? payload : null;
	}
}
