/*
 * Moves a server-side player into another dimension and reports success as a boolean, holding no
 * state of its own. teleportTo chooses how to arrive. Silbern and Hueco Mundo without a requested
 * position go to their arrival services and the safe-arrival methods. Every other case goes
 * through resolveTargetPos and then teleportToResolved, which builds a glass pad in Dangai and
 * Inner World, loads the chunk, moves the player and clears fall distance and motion.
 * teleportToExact skips the position lookup, and the safe-arrival methods recheck the spot and a
 * caller check just before moving.
 */
package net.mcreator.bleachcraft.world;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.portal.GargantaTravelGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DimensionTravelHelper {
	/**
	 * The pad spans dx and dz from -2 to 2, so it covers 5 by 5, up to 25 floor blocks.
	 */
	private static final int VOID_BRIDGE_PAD_RADIUS = 2;

	private DimensionTravelHelper() {
	}

	public static boolean teleportTo(ServerPlayer player, ResourceKey<Level> targetDimension) {
		return teleportTo(player, targetDimension, null);
	}

	public static boolean teleportTo(ServerPlayer player, ResourceKey<Level> targetDimension, BlockPos requestedPos) {
		// The sealed check runs before the null checks, so it returns false first. It messages the
		// player only when one is given.
		if (BleachDimensions.isSealed(targetDimension)) {
			if (player != null)
				player.sendSystemMessage(Component.literal("The Dangai is sealed."));
			return false;
		}
		// A client-side level is rejected so teleports only run on the server.
		if (player == null || targetDimension == null || player.level().isClientSide())
			return false;
		if (!(player.level() instanceof ServerLevel currentLevel))
			return false;

		MinecraftServer server = currentLevel.getServer();
		if (server == null)
			return false;

		ServerLevel targetLevel = server.getLevel(targetDimension);
		if (targetLevel == null) {
			BleachcraftMod.LOGGER.warn("[BleachDimension] Target dimension {} not found", targetDimension.identifier());
			return false;
		}
		// Only without a requested position. A requested position in Silbern or Hueco Mundo falls
		// through to the generic path below, and the arrival keeps the player's current yaw and
		// pitch.
		if (requestedPos == null && BleachDimensions.SILBERN.equals(targetDimension)) {
			return SilbernArrivalService.resolve(targetLevel, player)
					.map(arrival -> teleportToSafeArrival(player, targetLevel, arrival,
							player.getYRot(), player.getXRot()))
					.orElse(false);
		}
		// Hueco Mundo checks the spot with the player's Garganta travel dimensions and a validity
		// check that always passes.
		if (requestedPos == null && BleachDimensions.HUECO_MUNDO.equals(targetDimension)) {
			return HuecoMundoArrivalService.resolve(targetLevel, player)
					.map(arrival -> teleportToSafeArrivalLoaded(player, targetLevel, arrival,
							player.getYRot(), player.getXRot(),
							GargantaTravelGeometry.dimensions(player),
							() -> true))
					.orElse(false);
		}
		// Dangai portals are loaded before the position is resolved and the pad is built.
		if (BleachDimensions.DANGAI.equals(targetDimension)) {
			DangaiPortalService.ensureLoadedPortals(targetLevel);
		}
		// The result may be null when the Soul Society service finds nothing, and
		// teleportToResolved handles that case.
		BlockPos targetPos = resolveTargetPos(targetLevel, targetDimension, requestedPos);
		return teleportToResolved(player, targetLevel, targetDimension, targetPos);
	}

	public static boolean teleportToExact(ServerPlayer player, ResourceKey<Level> targetDimension,
			BlockPos targetPos) {
		if (BleachDimensions.isSealed(targetDimension)) {
			if (player != null)
				player.sendSystemMessage(Component.literal("The Dangai is sealed."));
			return false;
		}
		if (player == null || targetDimension == null || targetPos == null || player.level().isClientSide())
			return false;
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
		if (BleachDimensions.DANGAI.equals(targetDimension)) {
			DangaiPortalService.ensureLoadedPortals(targetLevel);
		}

		return teleportToResolved(player, targetLevel, targetDimension, targetPos);
	}

	private static boolean teleportToResolved(ServerPlayer player, ServerLevel targetLevel,
			ResourceKey<Level> targetDimension, BlockPos targetPos) {
		// The message speaks of Soul Society because a null here comes from resolveTargetPos when
		// the Soul Society arrival service returns empty.
		if (targetPos == null) {
			player.sendSystemMessage(Component.literal(
					"No safe dry arrival point was found near Soul Society's homeland."));
			return false;
		}
		ensureBridgeLandingPad(targetLevel, targetDimension, targetPos);
		// Forces the target chunk to load before the player is moved into it.
		targetLevel.getChunk(targetPos);

		// Adding 0.5 on X and Z centres the player on the block, and Y is the block's floor. The
		// empty relative set makes all coordinates absolute.
		if (!player.teleportTo(targetLevel, targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot(), false)) {
			return false;
		}
		// Zeroing fall distance and velocity keeps fall damage and momentum from carrying across
		// the jump. hurtMarked makes the zeroed motion sync to the client.
		player.fallDistance = 0.0;
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.hurtMarked = true;
		return true;
	}

	public static boolean teleportToSafeArrival(ServerPlayer player, ServerLevel targetLevel,
			SafeArrival arrival, float yaw, float pitch) {
		// The default validity check always passes.
		return teleportToSafeArrival(player, targetLevel, arrival, yaw, pitch, () -> true);
	}

	public static boolean teleportToSafeArrival(ServerPlayer player, ServerLevel targetLevel,
			SafeArrival arrival, float yaw, float pitch, BooleanSupplier stillValid) {
		// Angles must be finite, with pitch in -90..90, so a pitch of 95 returns false. The
		// arrival is rechecked with isSafe, and stillValid runs last, only once all other checks
		// pass.
		if (player == null || targetLevel == null || arrival == null
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| Math.abs(pitch) > 90.0F
				|| !SafeArrivalResolver.isSafe(targetLevel, player, arrival.feet())
				|| !stillValid.getAsBoolean()) {
			return false;
		}
		// Uses the arrival's feet exactly, with no block-centre offset and no pad.
		if (!player.teleportTo(targetLevel, arrival.feet().x, arrival.feet().y, arrival.feet().z,
				Set.of(), yaw, pitch, false)) {
			return false;
		}
		player.fallDistance = 0.0;
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.hurtMarked = true;
		return true;
	}

	public static boolean teleportToSafeArrivalLoaded(ServerPlayer player, ServerLevel targetLevel,
			SafeArrival arrival, float yaw, float pitch, EntityDimensions dimensions,
			BooleanSupplier stillValid) {
		// Same checks as teleportToSafeArrival, except safety is tested with isSafeLoaded and the
		// given entity dimensions.
		if (player == null || targetLevel == null || arrival == null
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| Math.abs(pitch) > 90.0F
				|| !SafeArrivalResolver.isSafeLoaded(targetLevel, player, arrival.feet(), dimensions)
				|| !stillValid.getAsBoolean()) {
			return false;
		}
		if (!player.teleportTo(targetLevel, arrival.feet().x, arrival.feet().y, arrival.feet().z,
				Set.of(), yaw, pitch, false)) return false;
		player.fallDistance = 0.0;
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.hurtMarked = true;
		return true;
	}

	public static boolean teleportToHomeDimension(ServerPlayer player) {
		// getRace gives "" when no race is stored. A null home returns false without teleporting.
		ResourceKey<Level> homeDimension = BleachDimensions.getHomeDimension(getRace(player));
		return homeDimension != null && teleportTo(player, homeDimension);
	}

	public static boolean teleportToOverworld(ServerPlayer player) {
		return teleportTo(player, Level.OVERWORLD);
	}

	/**
	 * For Soul Society with no requested position, the arrival service decides. Otherwise the
	 * requested position or the dimension's default spawn is used; Dangai and Inner World keep it
	 * as is, while other dimensions lift Y to at least surfaceY + 1.
	 */
	public static BlockPos resolveTargetPos(ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos requestedPos) {
		if (requestedPos == null && BleachDimensions.SOUL_SOCIETY.equals(targetDimension)) {
			return SoulSocietyArrivalService.resolve(targetLevel).orElse(null);
		}
		BlockPos base = requestedPos != null ? requestedPos : BleachDimensions.getDefaultSpawn(targetDimension);
		if (requiresBridgePad(targetDimension)) {
			return base;
		}
		int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
		// For example, base Y 64 with surfaceY 70 gives 71, and base Y 100 with surfaceY 70 stays
		// 100.
		int y = Math.max(base.getY(), surfaceY + 1);
		return new BlockPos(base.getX(), y, base.getZ());
	}

	private static void ensureBridgeLandingPad(ServerLevel targetLevel, ResourceKey<Level> targetDimension, BlockPos targetPos) {
		if (!requiresBridgePad(targetDimension)) {
			return;
		}

		// The floor is one block below the feet. Only air becomes glass, so existing blocks are
		// left in place.
		int floorY = targetPos.getY() - 1;
		for (int dx = -VOID_BRIDGE_PAD_RADIUS; dx <= VOID_BRIDGE_PAD_RADIUS; dx++) {
			for (int dz = -VOID_BRIDGE_PAD_RADIUS; dz <= VOID_BRIDGE_PAD_RADIUS; dz++) {
				BlockPos floor = new BlockPos(targetPos.getX() + dx, floorY, targetPos.getZ() + dz);
				if (targetLevel.getBlockState(floor).isAir()) {
					targetLevel.setBlockAndUpdate(floor, Blocks.GLASS.defaultBlockState());
				}
			}
		}

		// Clearing the feet block and the block above leaves a two-block-tall space to stand in.
		clearSpace(targetLevel, targetPos);
		clearSpace(targetLevel, targetPos.above());
	}

	private static void clearSpace(ServerLevel targetLevel, BlockPos pos) {
		// Blocks that are already air are skipped, so no update is issued for them.
		if (!targetLevel.getBlockState(pos).isAir()) {
			targetLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
		}
	}

	private static boolean requiresBridgePad(ResourceKey<Level> targetDimension) {
		return BleachDimensions.DANGAI.equals(targetDimension) || BleachDimensions.INNER_WORLD.equals(targetDimension);
	}

	/**
	 * Returns "" for a null player, missing variables or a null Race, so callers never get null.
	 */
	private static String getRace(ServerPlayer player) {
		if (player == null)
			return "";
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return vars != null && vars.Race != null ? vars.Race : "";
	}
}
