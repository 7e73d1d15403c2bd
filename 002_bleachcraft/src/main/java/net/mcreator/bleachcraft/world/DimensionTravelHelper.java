/*
 * Moves a server-side player into another dimension and chooses where they land. The public
 * teleport methods refuse sealed targets, client-side players and unknown levels. They then either
 * take a SafeArrival from a per-dimension arrival service or build a block position with
 * resolveTargetPos and finish in teleportToResolved. Dangai and Inner World skip surface searches
 * and get a glass pad with cleared headroom under the target instead. Every successful move clears
 * fall distance and motion and sets hurtMarked so the zeroed velocity reaches the client.
 */
package net.mcreator.bleachcraft.world;

import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.portal.GargantaTravelGeometry;
import net.mcreator.bleachcraft.story.quest.MissionArrival;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DimensionTravelHelper {
	/**
	 * Half-width of the glass landing pad: with dx and dz running from -2 to 2, a radius of 2
	 * gives a 5x5 floor one block below the feet.
	 */
	private static final int VOID_BRIDGE_PAD_RADIUS = 2;

	private DimensionTravelHelper() {
	}

	public static boolean teleportTo(ServerPlayer player, ResourceKey<Level> targetDimension) {
		// A null requested position lets the dimension's automatic arrival logic choose the spot.
		return teleportTo(player, targetDimension, null);
	}

	/** Warms the site at the requested position, or at the dimension's arrival hint. */
	public static void warmArrival(MinecraftServer server, ResourceKey<Level> dimension,
			BlockPos requested) {
		// With a null server or dimension the level stays null, so arrivalHint returns null and
		// only a requested position can reach SitePreload.warm.
		ServerLevel level = server == null || dimension == null ? null : server.getLevel(dimension);
		BlockPos hint = requested != null ? requested : arrivalHint(level);
		if (hint != null) {
			SitePreload.warm(level, hint);
		}
	}

	/** Best-known arrival column for the level's dimension, or null if there is none. */
	public static BlockPos arrivalHint(ServerLevel level) {
		if (level == null) {
			return null;
		}
		// Returns cheap hints without any surface search: the Hueco Mundo column has y 0, and
		// dimensions with no hint branch, such as Dangai, fall through to null.
		ResourceKey<Level> dimension = level.dimension();
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) {
			return HuecoMundoArrivalService.home(level);
		}
		if (BleachDimensions.SILBERN.equals(dimension)) {
			return SilbernArrivalService.CITY_ARRIVAL_COLUMN;
		}
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) {
			return SoulSocietyArrivalData.get(level).arrival()
					.orElse(SeireiteiCityLayout.ARRIVAL);
		}
		if (Level.OVERWORLD.equals(dimension)) {
			return level.getRespawnData().pos();
		}
		return null;
	}

	/**
	 * Teleports the player into the target dimension. Without a requested position the
	 * dimension's own arrival logic picks the landing spot; fall distance and motion are reset.
	 */
	public static boolean teleportTo(ServerPlayer player, ResourceKey<Level> targetDimension, BlockPos requestedPos) {
		// The sealed check comes before the null checks, so a non-null player still receives the
		// chat message.
		if (BleachDimensions.isSealed(targetDimension)) {
			if (player != null) {
				player.sendSystemMessage(Component.literal("The Dangai is sealed."));
			}
			return false;
		}
		// Teleports run only on the server; a client-side player is rejected at once.
		if (player == null || targetDimension == null || player.level().isClientSide()) {
			return false;
		}
		if (!(player.level() instanceof ServerLevel currentLevel)) {
			return false;
		}
		MinecraftServer server = currentLevel.getServer();
		if (server == null) {
			return false;
		}
		ServerLevel targetLevel = server.getLevel(targetDimension);
		if (targetLevel == null) {
			BleachcraftMod.LOGGER.warn("[BleachDimension] Target dimension {} not found", targetDimension.identifier());
			return false;
		}
		// Silbern: land on the arrival resolved by the Silbern arrival service.
		if (requestedPos == null && BleachDimensions.SILBERN.equals(targetDimension)) {
			// An empty resolve returns false here; Silbern never falls through to the generic
			// resolveTargetPos path.
			return SilbernArrivalService.resolve(targetLevel, player)
					.map(safeArrival -> teleportToSafeArrival(player, targetLevel, safeArrival,
							player.getYRot(), player.getXRot()))
					.orElse(false);
		}
		// Hueco Mundo: land on the resolved arrival, checked with the Garganta hitbox first.
		if (requestedPos == null && BleachDimensions.HUECO_MUNDO.equals(targetDimension)) {
			// An empty resolve returns false without trying the generic path; both hitbox attempts
			// use an always-true condition.
			return HuecoMundoArrivalService.resolve(targetLevel, player)
					.map(safeArrival -> teleportToSafeArrivalLoaded(player, targetLevel, safeArrival,
								player.getYRot(), player.getXRot(),
								GargantaTravelGeometry.dimensions(player), () -> true)
							// Fall back to the standing hitbox if the Garganta one does not fit.
							|| teleportToSafeArrivalLoaded(player, targetLevel, safeArrival,
								player.getYRot(), player.getXRot(),
								player.getDimensions(Pose.STANDING), () -> true))
					.orElse(false);
		}
		// Overworld: search for a safe surface around the world spawn first.
		if (requestedPos == null && Level.OVERWORLD.equals(targetDimension)) {
			// If no overworld surface is found, control falls through to resolveTargetPos using
			// the default spawn from BleachDimensions.
			Optional<SafeArrival> arrival = overworldArrival(targetLevel, player);
			if (arrival.isPresent()) {
				return teleportToSafeArrival(player, targetLevel, arrival.get(), player.getYRot(),
						player.getXRot());
			}
		}
		// Make sure the Dangai portals exist before arriving.
		if (BleachDimensions.DANGAI.equals(targetDimension)) {
			DangaiPortalService.ensureLoadedPortals(targetLevel);
		}
		// resolveTargetPos can return null, for example when Soul Society has no resolved arrival;
		// teleportToResolved then reports the failure to the player.
		BlockPos targetPos = resolveTargetPos(targetLevel, targetDimension, requestedPos);
		return teleportToResolved(player, targetLevel, targetDimension, targetPos);
	}

	/** Teleports to an exact position already chosen by the caller. */
	public static boolean teleportToExact(ServerPlayer player, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		// Never consults arrival services or resolveTargetPos, but the given position still goes
		// through teleportToResolved, so out-of-world, buried and bridge-pad handling all apply.
		if (BleachDimensions.isSealed(targetDimension)) {
			if (player != null) {
				player.sendSystemMessage(Component.literal("The Dangai is sealed."));
			}
			return false;
		}
		if (player == null || targetDimension == null || targetPos == null || player.level().isClientSide()
				|| !(player.level() instanceof ServerLevel currentLevel)) {
			return false;
		}
		MinecraftServer server = currentLevel.getServer();
		if (server == null) {
			return false;
		}
		ServerLevel targetLevel = server.getLevel(targetDimension);
		if (targetLevel == null) {
			BleachcraftMod.LOGGER.warn("[BleachDimension] Target dimension {} not found", targetDimension.identifier());
			return false;
		}
		if (BleachDimensions.DANGAI.equals(targetDimension)) {
			DangaiPortalService.ensureLoadedPortals(targetLevel);
		}
		return teleportToResolved(player, targetLevel, targetDimension, targetPos);
	}

	/**
	 * Treats targetPos as the feet block and centres the player on it at x+0.5 and z+0.5.
	 */
	private static boolean teleportToResolved(ServerPlayer player, ServerLevel targetLevel,
			ResourceKey<Level> targetDimension, BlockPos targetPos) {
		if (targetPos == null) {
			player.sendSystemMessage(Component.literal("No safe dry arrival point was found near Soul Society's homeland."));
			return false;
		}

		// A target outside the world's height range falls back to a surface search.
		if (!RespawnGuard.inWorld(targetPos.getY(), targetLevel.getMinY(), targetLevel.getMaxY())) {
			Optional<SafeArrival> surface = SafeArrivalResolver.findSurface(targetLevel, player, targetPos);
			if (surface.isEmpty()) {
				BleachcraftMod.LOGGER.warn("[BleachDimension] Refused a teleport of {} to {} below the world in {}",
						player.getGameProfile().name(), targetPos, targetDimension.identifier());
				return false;
			}
			return teleportToSafeArrival(player, targetLevel, surface.get(), player.getYRot(), player.getXRot());
		}

		// Places the pad before the chunk load and buried test; bridge-pad dimensions then skip
		// the buried test entirely.
		ensureBridgeLandingPad(targetLevel, targetDimension, targetPos);
		// If the player would be buried at the target, search for a surface; otherwise lift the
		// target to at least the heightmap.
		targetLevel.getChunk(targetPos);
		// The getChunk call just above loads the chunk so collision and heightmap reads see real
		// blocks. For example, a buried target at y 60 whose column heightmap is 72 is raised to
		// 72 when no surface is found.
		if (!requiresBridgePad(targetDimension) && buried(targetLevel, player, targetPos)) {
			Optional<SafeArrival> surface = SafeArrivalResolver.findSurface(targetLevel, player, targetPos);
			if (surface.isPresent()) {
				return teleportToSafeArrival(player, targetLevel, surface.get(), player.getYRot(), player.getXRot());
			}
			targetPos = new BlockPos(targetPos.getX(),
					Math.max(targetPos.getY(), targetLevel.getHeight(
							Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetPos.getX(), targetPos.getZ())),
					targetPos.getZ());
		}

		// If the move fails, fall distance and motion are left untouched.
		if (!player.teleportTo(targetLevel,
				targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5,
				Set.of(), player.getYRot(), player.getXRot(), false)) {
			return false;
		}
		// Resetting after the move stops a fall from before the teleport from carrying into the
		// arrival.
		player.fallDistance = 0.0;
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.hurtMarked = true;
		return true;
	}

	/** Teleports to a resolved safe arrival. */
	public static boolean teleportToSafeArrival(ServerPlayer player, ServerLevel targetLevel, SafeArrival arrival,
			float yaw, float pitch) {
		// Supplies an always-true condition, so only the safety recheck can stop the move.
		return teleportToSafeArrival(player, targetLevel, arrival, yaw, pitch, () -> true);
	}

	/**
	 * Rechecks that the arrival is still safe and that the caller's condition still holds right
	 * before moving the player.
	 */
	public static boolean teleportToSafeArrival(ServerPlayer player, ServerLevel targetLevel, SafeArrival arrival,
			float yaw, float pitch, BooleanSupplier stillValid) {
		// Rejects non-finite angles and pitch beyond ±90 degrees before any world lookup.
		if (player == null || targetLevel == null || arrival == null
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F) {
			return false;
		}
		// Short-circuit order: stillValid is evaluated only after the position passes isSafe.
		if (!SafeArrivalResolver.isSafe(targetLevel, player, arrival.feet()) || !stillValid.getAsBoolean()) {
			return false;
		}
		if (!player.teleportTo(targetLevel, arrival.feet().x, arrival.feet().y, arrival.feet().z,
				Set.of(), yaw, pitch, false)) {
			return false;
		}
		player.fallDistance = 0.0;
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.hurtMarked = true;
		return true;
	}

	/** Tries the mission's arrival column first, then the normal dimension arrival. */
	public static boolean teleportForMission(ServerPlayer player, ResourceKey<Level> targetDimension) {
		// A mission column is searched for a surface and checked with the standing hitbox; a
		// missing column, level or surface, or a failed move, falls back to the automatic arrival
		// in teleportTo.
		BlockPos column = missionColumn(player, targetDimension);
		if (column != null && player.level().getServer() != null) {
			ServerLevel level = player.level().getServer().getLevel(targetDimension);
			boolean moved = level != null
					&& SafeArrivalResolver.findSurface(level, player, column)
							.map(arrival -> teleportToSafeArrivalLoaded(player, level, arrival,
									player.getYRot(), player.getXRot(),
									player.getDimensions(Pose.STANDING), () -> true))
							.orElse(false);
			if (moved) {
				return true;
			}
		}
		return teleportTo(player, targetDimension);
	}

	public static BlockPos missionColumn(ServerPlayer player, ResourceKey<Level> dimension) {
		if (player == null || dimension == null || player.level().getServer() == null) {
			return null;
		}
		ServerLevel level = player.level().getServer().getLevel(dimension);
		// The target level's arrival hint is passed to MissionArrival; an unknown level gives a
		// null hint.
		return MissionArrival.column(player, dimension, arrivalHint(level)).orElse(null);
	}

	public static boolean teleportToHomeDimension(ServerPlayer player) {
		// getRace yields an empty string for a null player or a missing race; a null home
		// dimension returns false without a teleport.
		ResourceKey<Level> homeDimension = BleachDimensions.getHomeDimension(getRace(player));
		return homeDimension != null && teleportTo(player, homeDimension);
	}

	/** Like teleportToSafeArrival, but checks safety for the given hitbox in loaded chunks. */
	public static boolean teleportToSafeArrivalLoaded(ServerPlayer player, ServerLevel targetLevel,
			SafeArrival arrival, float yaw, float pitch, EntityDimensions dimensions,
			BooleanSupplier stillValid) {
		if (player == null || targetLevel == null || arrival == null
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F) {
			return false;
		}
		// Unlike teleportToSafeArrival, the check uses the caller's hitbox and isSafeLoaded, which
		// lets Hueco Mundo test the Garganta size.
		if (!SafeArrivalResolver.isSafeLoaded(targetLevel, player, arrival.feet(), dimensions)
				|| !stillValid.getAsBoolean()) {
			return false;
		}
		if (!player.teleportTo(targetLevel, arrival.feet().x, arrival.feet().y, arrival.feet().z,
				Set.of(), yaw, pitch, false)) {
			return false;
		}
		player.fallDistance = 0.0;
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.hurtMarked = true;
		return true;
	}

	/** Feet position of an automatic arrival in the given dimension, if one can be found. */
	public static Optional<Vec3> arrivalFeet(ServerPlayer player, ServerLevel targetLevel) {
		// Mirrors the automatic branches of teleportTo without moving the player, though the
		// overworld search and resolveTargetPos may still load chunks.
		ResourceKey<Level> dimension = targetLevel.dimension();
		if (BleachDimensions.isSealed(dimension)) {
			return Optional.empty();
		}
		if (BleachDimensions.SILBERN.equals(dimension)) {
			return SilbernArrivalService.resolve(targetLevel, player).map(SafeArrival::feet);
		}
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) {
			return HuecoMundoArrivalService.resolve(targetLevel, player).map(SafeArrival::feet);
		}
		if (Level.OVERWORLD.equals(dimension)) {
			Optional<SafeArrival> arrival = overworldArrival(targetLevel, player);
			if (arrival.isPresent()) {
				return arrival.map(SafeArrival::feet);
			}
		}
		// Bridge-pad dimensions give empty here; other dimensions report the centre of the
		// resolved block.
		BlockPos column = requiresBridgePad(dimension) ? null
				: resolveTargetPos(targetLevel, dimension, null);
		return column == null ? Optional.empty()
				: Optional.of(new Vec3(column.getX() + 0.5, column.getY(), column.getZ() + 0.5));
	}

	public static boolean teleportToOverworld(ServerPlayer player) {
		return teleportTo(player, Level.OVERWORLD);
	}

	/**
	 * Soul Society uses its arrival service; bridge-pad dimensions keep the requested position
	 * as is; elsewhere the position is lifted above the column's surface.
	 */
	public static BlockPos resolveTargetPos(ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos requestedPos) {
		// For Soul Society without a requested position, the service result is used directly with
		// no heightmap lift, and null if it finds none.
		if (requestedPos == null && BleachDimensions.SOUL_SOCIETY.equals(targetDimension)) {
			return SoulSocietyArrivalService.resolve(targetLevel).orElse(null);
		}
		BlockPos base = requestedPos != null ? requestedPos : BleachDimensions.getDefaultSpawn(targetDimension);
		if (requiresBridgePad(targetDimension)) {
			return base;
		}

		// Loads the chunk so the heightmap is accurate. Example: base (100, 64, -20) with surfaceY
		// 70 gives y 71, while a base at y 90 stays at 90.
		targetLevel.getChunk(base);
		int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
		int y = Math.max(base.getY(), surfaceY + 1);
		return new BlockPos(base.getX(), y, base.getZ());
	}

	private static Optional<SafeArrival> overworldArrival(ServerLevel level, ServerPlayer player) {
		// Uses the server-wide respawn data; when that data points to another dimension, the
		// search is centred on the origin.
		LevelData.RespawnData spawn = level.getServer().getRespawnData();
		BlockPos center = spawn.dimension().equals(level.dimension()) ? spawn.pos() : BlockPos.ZERO;
		return SafeArrivalResolver.findSurface(level, player, center);
	}

	private static boolean buried(ServerLevel level, ServerPlayer player, BlockPos feet) {
		// Places the standing hitbox at the block centre; any block collision at all counts as
		// buried.
		AABB body = player.getDimensions(Pose.STANDING)
				.makeBoundingBox(new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5));
		return level.getBlockCollisions(player, body).iterator().hasNext();
	}

	private static void ensureBridgeLandingPad(ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		if (!requiresBridgePad(targetDimension)) {
			return;
		}

		// Only air blocks become glass, so existing floor blocks are kept.
		int floorY = targetPos.getY() - 1;
		for (int dx = -VOID_BRIDGE_PAD_RADIUS; dx <= VOID_BRIDGE_PAD_RADIUS; dx++) {
			for (int dz = -VOID_BRIDGE_PAD_RADIUS; dz <= VOID_BRIDGE_PAD_RADIUS; dz++) {
				BlockPos floor = new BlockPos(targetPos.getX() + dx, floorY, targetPos.getZ() + dz);
				if (targetLevel.getBlockState(floor).isAir()) {
					targetLevel.setBlockAndUpdate(floor, Blocks.GLASS.defaultBlockState());
				}
			}
		}

		// Feet and head blocks are cleared; any non-air block there, including fluids, is replaced
		// with air.
		clearSpace(targetLevel, targetPos);
		clearSpace(targetLevel, targetPos.above());
	}

	private static void clearSpace(ServerLevel targetLevel, BlockPos pos) {
		if (!targetLevel.getBlockState(pos).isAir()) {
			targetLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
		}
	}

	private static boolean requiresBridgePad(ResourceKey<Level> targetDimension) {
		return BleachDimensions.DANGAI.equals(targetDimension) || BleachDimensions.INNER_WORLD.equals(targetDimension);
	}

	private static String getRace(ServerPlayer player) {
		if (player == null) {
			return "";
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// A missing variables object or a null Race gives an empty string instead of null.
		return vars == null || vars.Race == null ? "" : vars.Race;
	}
}
