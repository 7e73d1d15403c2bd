/*
 * Moves a server-side player into another dimension and picks where they land. `teleportTo`
 * rejects sealed targets first. For a default (null-position) entry into Silbern, Hueco Mundo or
 * the Overworld, it asks a resolver for a safe arrival and teleports there. In every other case it
 * resolves a surface column with `resolveTargetPos`, and `teleportToResolved` does the move.
 * Before teleporting, `teleportToResolved` checks the height range, builds a glass pad in Dangai
 * and Inner World, and lifts a buried body to the surface. `arrivalFeet` repeats the default
 * choice as a dry run without moving anyone.
 */
package net.mcreator.bleachcraft.world;

import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.portal.GargantaTravelGeometry;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DimensionTravelHelper {
	/**
	 * A radius of 2 spans -2..2 on both axes, so the pad is a 5x5 square of 25 floor cells.
	 */
	private static final int VOID_BRIDGE_PAD_RADIUS = 2;

	private DimensionTravelHelper() {
	}

	public static boolean teleportTo(ServerPlayer player, ResourceKey<Level> targetDimension) {
		return teleportTo(player, targetDimension, null);
	}

	/**
	 * Preloads the arrival area of a destination. Uses the requested position when given, otherwise the
	 * dimension's arrival hint.
	 */
	public static void warmArrival(MinecraftServer server, ResourceKey<Level> dimension, BlockPos requested) {
		// The level is null when either argument is null or the server has no such dimension.
		// `arrivalHint` then yields null, so only an explicitly requested position is warmed.
		net.minecraft.server.level.ServerLevel level = server == null || dimension == null ? null : server.getLevel(dimension);
		BlockPos hint = requested != null ? requested : arrivalHint(level);
		if (hint != null)
			SitePreload.warm(level, hint);
	}

	/**
	 * Returns the arrival anchor for a travel destination: the Overworld's respawn position, or the stored
	 * or default arrival column of a story dimension. Returns null for other dimensions.
	 */
	public static BlockPos arrivalHint(net.minecraft.server.level.ServerLevel level) {
		if (level == null)
			return null;
		ResourceKey<Level> dimension = level.dimension();
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) {
			// The column remembered by `HuecoMundoArrivalService` is preferred, and the origin is
			// used until one is stored.
			return HuecoMundoArrivalData.get(level).column().orElse(BlockPos.ZERO);
		}
		if (BleachDimensions.SILBERN.equals(dimension)) {
			return SilbernArrivalService.CITY_ARRIVAL_COLUMN;
		}
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) {
			return SoulSocietyArrivalData.get(level).arrival().orElse(SeireiteiCityLayout.ARRIVAL);
		}
		if (Level.OVERWORLD.equals(dimension))
			return level.getRespawnData().pos();
		return null;
	}

	public static boolean teleportTo(ServerPlayer player, ResourceKey<Level> targetDimension, BlockPos requestedPos) {
		// The sealed check runs before the null checks, so a sealed target still messages a
		// non-null player and returns false.
		if (BleachDimensions.isSealed(targetDimension)) {
			if (player != null)
				player.sendSystemMessage(Component.literal("The Dangai is sealed."));
			return false;
		}
		if (player == null || targetDimension == null || player.level().isClientSide())
			return false;

		if (player.level() instanceof ServerLevel currentLevel) {
			MinecraftServer server = currentLevel.getServer();
			if (server == null)
				return false;

			ServerLevel targetLevel = server.getLevel(targetDimension);
			if (targetLevel == null) {
				BleachcraftMod.LOGGER.warn("[BleachDimension] Target dimension {} not found", targetDimension.identifier());
				return false;
			}

			// An explicit caller target is used unchanged. Default entry into Silbern goes to a resolved
			// safe arrival instead of a guessed position.
			if (requestedPos == null && BleachDimensions.SILBERN.equals(targetDimension)) {
				// An empty resolution returns false directly; Silbern never falls through to the
				// generic column path below.
				return SilbernArrivalService.resolve(targetLevel, player)
						.map(arrival -> teleportToSafeArrival(player, targetLevel, arrival, player.getYRot(), player.getXRot()))
						.orElse(false);
			}
			if (requestedPos == null && BleachDimensions.HUECO_MUNDO.equals(targetDimension)) {
				// Because of the short-circuit `||`, the standing-body attempt runs only after the
				// Garganta-sized attempt returns false, whether it failed the safety check or the
				// teleport itself.
				return HuecoMundoArrivalService.resolve(targetLevel, player)
						.map(arrival -> teleportToSafeArrivalLoaded(player, targetLevel, arrival,
								player.getYRot(), player.getXRot(), GargantaTravelGeometry.dimensions(player), () -> true)
								// If the travel body does not fit, retry with the standing body.
								|| teleportToSafeArrivalLoaded(player, targetLevel, arrival,
								player.getYRot(), player.getXRot(), player.getDimensions(Pose.STANDING), () -> true))
						.orElse(false);
			}

			// Default Overworld entry searches for a safe surface near the server's respawn position.
			if (requestedPos == null && Level.OVERWORLD.equals(targetDimension)) {
				// When no safe Overworld surface is found, control falls through to the generic
				// path with the dimension's default spawn.
				var arrival = overworldArrival(targetLevel, player);
				if (arrival.isPresent())
					return teleportToSafeArrival(player, targetLevel, arrival.get(), player.getYRot(), player.getXRot());
			}

			if (BleachDimensions.DANGAI.equals(targetDimension)) {
				// Portals are loaded before any arrival is resolved or the player is moved;
				// `teleportToExact` does the same.
				DangaiPortalService.ensureLoadedPortals(targetLevel);
			}

			// Resolve against the destination level's terrain to avoid underground arrivals.
			BlockPos targetPos = resolveTargetPos(targetLevel, targetDimension, requestedPos);
			// For Soul Society default entry, `targetPos` may be null here, and
			// `teleportToResolved` reports that to the player.
			return teleportToResolved(player, targetLevel, targetDimension, targetPos);
		}

		return false;
	}

	/**
	 * Teleports to the given position without resolving a default arrival column; the position is only
	 * moved when it lies outside the world or the player's body would be buried there.
	 */
	public static boolean teleportToExact(ServerPlayer player, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		if (BleachDimensions.isSealed(targetDimension)) {
			if (player != null)
				player.sendSystemMessage(Component.literal("The Dangai is sealed."));
			return false;
		}
		if (player == null || targetDimension == null || targetPos == null || player.level().isClientSide()
				|| !(player.level() instanceof ServerLevel currentLevel))
			return false;
		MinecraftServer server = currentLevel.getServer();
		if (server == null)
			return false;
		ServerLevel targetLevel = server.getLevel(targetDimension);
		if (targetLevel == null) {
			BleachcraftMod.LOGGER.warn("[BleachDimension] Target dimension {} not found", targetDimension.identifier());
			return false;
		}
		if (BleachDimensions.DANGAI.equals(targetDimension))
			DangaiPortalService.ensureLoadedPortals(targetLevel);
		return teleportToResolved(player, targetLevel, targetDimension, targetPos);
	}

	private static boolean teleportToResolved(ServerPlayer player, ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		// Only the failed Soul Society default resolution reaches here with null, because
		// `teleportToExact` rejects a null position earlier.
		if (targetPos == null) {
			player.sendSystemMessage(Component.literal("No safe dry arrival point was found near Soul Society's homeland."));
			return false;
		}

		// `inWorld` needs `minY + 1 <= y <= maxY`. With minY -64, a Y of -64 takes this branch and
		// -63 does not. Out-of-range targets search for a surface in that column, and the teleport
		// is refused when none exists.
		if (!RespawnGuard.inWorld(targetPos.getY(), targetLevel.getMinY(), targetLevel.getMaxY())) {
			var surface = SafeArrivalResolver.findSurface(targetLevel, player, targetPos);
			if (surface.isEmpty()) {
				BleachcraftMod.LOGGER.warn("[BleachDimension] Refused a teleport of {} to {} below the world in {}",
						player.getGameProfile().name(), targetPos, targetDimension.identifier());
				return false;
			}
			return teleportToSafeArrival(player, targetLevel, surface.get(), player.getYRot(), player.getXRot());
		}

		// The pad is built before the burial check. Bridge-pad dimensions skip that check because
		// the pad clears the feet and head cells itself.
		ensureBridgeLandingPad(targetLevel, targetDimension, targetPos);

		// If the player's standing body would collide with blocks at the requested column, move up to the
		// surface first.
		targetLevel.getChunk(targetPos);
		// The `getChunk` call above forces the chunk to load, so the collision test and the
		// heightmap read real terrain rather than an unloaded chunk.
		if (!requiresBridgePad(targetDimension) && buried(targetLevel, player, targetPos)) {
			var surface = SafeArrivalResolver.findSurface(targetLevel, player, targetPos);
			if (surface.isPresent())
				return teleportToSafeArrival(player, targetLevel, surface.get(), player.getYRot(), player.getXRot());
			// Fallback when no safe surface exists: the Y is raised to the heightmap value but
			// never lowered. A target at y 40 with heightmap 72 becomes 72, while a target at y 90
			// stays 90.
			targetPos = new BlockPos(targetPos.getX(), Math.max(targetPos.getY(), targetLevel.getHeight(
					Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetPos.getX(), targetPos.getZ())), targetPos.getZ());
		}

		// X and Z are offset by 0.5 to stand in the block's center. The empty relative set makes
		// all coordinates absolute.
		if (!player.teleportTo(targetLevel, targetPos.getX() + 0.5D, targetPos.getY(), targetPos.getZ() + 0.5D,
				Set.of(), player.getYRot(), player.getXRot(), false))
			return false;

		// Normalize post-teleport state.
		player.fallDistance = 0.0F;
		// Fall distance and motion are zeroed so the player does not carry velocity or pending
		// fall damage across the jump.
		player.setDeltaMovement(0.0D, 0.0D, 0.0D);
		// Marking the player hurt makes the server send the zeroed motion to the client.
		player.hurtMarked = true;
		return true;
	}

	/** Teleports the player to the arrival's feet if it is still safe, then resets fall distance and motion. */
	public static boolean teleportToSafeArrival(ServerPlayer player, ServerLevel targetLevel, SafeArrival arrival, float yaw, float pitch) {
		// Same as the full overload with a validity check that always passes.
		return teleportToSafeArrival(player, targetLevel, arrival, yaw, pitch, () -> true);
	}

	public static boolean teleportToSafeArrival(ServerPlayer player, ServerLevel targetLevel, SafeArrival arrival, float yaw, float pitch, BooleanSupplier stillValid) {
		// Yaw and pitch must be finite and pitch within ±90. Safety is re-checked at the feet, and
		// `stillValid` is asked last, only after every other check passed.
		if (player == null || targetLevel == null || arrival == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| Math.abs(pitch) > 90.0F
				|| !SafeArrivalResolver.isSafe(targetLevel, player, arrival.feet())
				|| !stillValid.getAsBoolean())
			return false;
		if (!player.teleportTo(targetLevel, arrival.feet().x, arrival.feet().y, arrival.feet().z, Set.of(), yaw, pitch, false))
			return false;
		player.fallDistance = 0.0F;
		player.setDeltaMovement(0.0D, 0.0D, 0.0D);
		player.hurtMarked = true;
		return true;
	}

	public static boolean teleportToHomeDimension(ServerPlayer player) {
		// The race is an empty string when the player or their variables are missing. A null home
		// dimension returns false without teleporting.
		ResourceKey<Level> homeDimension = BleachDimensions.getHomeDimension(getRace(player));
		return homeDimension != null && teleportTo(player, homeDimension);
	}

	/** Like teleportToSafeArrival, but checks safety for the given body dimensions via isSafeLoaded. */
	public static boolean teleportToSafeArrivalLoaded(ServerPlayer player, ServerLevel targetLevel, SafeArrival arrival, float yaw, float pitch, EntityDimensions dimensions, BooleanSupplier stillValid) {
		// Differs from `teleportToSafeArrival` only in testing the given body dimensions with
		// `isSafeLoaded`.
		if (player == null || targetLevel == null || arrival == null || !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| Math.abs(pitch) > 90.0F
				|| !SafeArrivalResolver.isSafeLoaded(targetLevel, player, arrival.feet(), dimensions)
				|| !stillValid.getAsBoolean())
			return false;
		if (!player.teleportTo(targetLevel, arrival.feet().x, arrival.feet().y, arrival.feet().z, Set.of(), yaw, pitch, false))
			return false;
		player.fallDistance = 0.0F;
		player.setDeltaMovement(0.0D, 0.0D, 0.0D);
		player.hurtMarked = true;
		return true;
	}

	/**
	 * Dry-runs the feet position {@link #teleportTo} would use for a default arrival, so callers (e.g. the
	 * respawn layer) can treat an unusable destination as "no destination". Returns empty when the
	 * destination is sealed, needs a bridge pad, or no safe arrival was found.
	 */
	public static Optional<Vec3> arrivalFeet(ServerPlayer player, ServerLevel targetLevel) {
		// `targetLevel` must be non-null; it is dereferenced immediately.
		var dimension = targetLevel.dimension();
		if (BleachDimensions.isSealed(dimension))
			return Optional.empty();
		if (BleachDimensions.SILBERN.equals(dimension))
			return SilbernArrivalService.resolve(targetLevel, player).map(SafeArrival::feet);
		if (BleachDimensions.HUECO_MUNDO.equals(dimension))
			return HuecoMundoArrivalService.resolve(targetLevel, player).map(SafeArrival::feet);
		if (Level.OVERWORLD.equals(dimension)) {
			var overworld = overworldArrival(targetLevel, player);
			if (overworld.isPresent())
				return overworld.map(SafeArrival::feet);
		}
		// Bridge-pad dimensions give empty because no pad is built in a dry run. Soul Society's
		// failed resolution becomes empty through the null column.
		var column = requiresBridgePad(dimension) ? null : resolveTargetPos(targetLevel, dimension, null);
		return column == null ? Optional.empty()
				: Optional.of(new Vec3(column.getX() + 0.5D, column.getY(), column.getZ() + 0.5D));
	}

	public static boolean teleportToOverworld(ServerPlayer player) {
		return teleportTo(player, Level.OVERWORLD);
	}

	public static BlockPos resolveTargetPos(ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos requestedPos) {
		// Soul Society default entry uses its own resolver and returns null on failure instead of
		// the default spawn.
		if (requestedPos == null && BleachDimensions.SOUL_SOCIETY.equals(targetDimension)) {
			return SoulSocietyArrivalService.resolve(targetLevel).orElse(null);
		}

		BlockPos base = requestedPos != null ? requestedPos : BleachDimensions.getDefaultSpawn(targetDimension);
		// Only the surface lift below is skipped; the pad itself is built later by
		// `ensureBridgeLandingPad`.
		if (requiresBridgePad(targetDimension))
			return base; // constructed platform below is the intended arrival surface

		// Keep the requested column, but raise it to the loaded chunk's actual surface. This preserves
		// authored horizontal coordinates while avoiding hardcoded heights and underground entries.
		targetLevel.getChunk(base);
		int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
		// The column is lifted to one above the heightmap but never lowered. Base y 64 with
		// surface 70 gives 71, and base y 100 with surface 70 stays 100.
		int y = Math.max(base.getY(), surfaceY + 1);
		return new BlockPos(base.getX(), y, base.getZ());
	}

	private static java.util.Optional<SafeArrival> overworldArrival(ServerLevel level, ServerPlayer player) {
		var spawn = level.getServer().getRespawnData();
		// The server's respawn position is used only when it lies in this level; otherwise the
		// search centers on the origin.
		BlockPos center = spawn.dimension().equals(level.dimension()) ? spawn.pos() : BlockPos.ZERO;
		return SafeArrivalResolver.findSurface(level, player, center);
	}

	private static boolean buried(ServerLevel level, ServerPlayer player, BlockPos feet) {
		// A standing-pose box is placed at the block center of `feet`, and any block collision
		// inside it counts as buried.
		AABB body = player.getDimensions(Pose.STANDING).makeBoundingBox(
				new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D));
		return level.getBlockCollisions(player, body).iterator().hasNext();
	}

	private static void ensureBridgeLandingPad(ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		if (!requiresBridgePad(targetDimension)) {
			return;
		}

		// The floor sits one block under the feet. Only air cells become glass, so existing blocks
		// in the 5x5 area are kept.
		int floorY = targetPos.getY() - 1;
		for (int dx = -VOID_BRIDGE_PAD_RADIUS; dx <= VOID_BRIDGE_PAD_RADIUS; dx++) {
			for (int dz = -VOID_BRIDGE_PAD_RADIUS; dz <= VOID_BRIDGE_PAD_RADIUS; dz++) {
				BlockPos floor = new BlockPos(targetPos.getX() + dx, floorY, targetPos.getZ() + dz);
				if (targetLevel.getBlockState(floor).isAir()) {
					targetLevel.setBlockAndUpdate(floor, Blocks.GLASS.defaultBlockState());
				}
			}
		}

		// Clearing the feet cell and the one above leaves two free blocks for a standing body.
		clearSpace(targetLevel, targetPos);
		clearSpace(targetLevel, targetPos.above());
	}

	private static void clearSpace(ServerLevel targetLevel, BlockPos pos) {
		// Only non-air cells are replaced, which avoids a block update when the space is already
		// clear.
		if (!targetLevel.getBlockState(pos).isAir()) {
			targetLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
		}
	}

	private static boolean requiresBridgePad(ResourceKey<Level> targetDimension) {
		return BleachDimensions.DANGAI.equals(targetDimension)
				|| BleachDimensions.INNER_WORLD.equals(targetDimension);
	}

	private static String getRace(ServerPlayer player) {
		if (player == null)
			return "";

		var vars = BleachcraftModVariables.get(player);
		// Missing variables or a null race both give the empty string.
		return vars != null && vars.Race != null ? vars.Race : "";
	}
}
