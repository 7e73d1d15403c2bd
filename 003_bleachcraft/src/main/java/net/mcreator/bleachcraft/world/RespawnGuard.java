package net.mcreator.bleachcraft.world;

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

import org.jspecify.annotations.Nullable;

/**
 * Makes sure a respawn position is inside the world and safe for the player. An unsafe position is
 * replaced by a safe point near it, then by the arrival of the player's home dimension or the Overworld,
 * and, if the position was below the world, finally by the Overworld's spawn.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class RespawnGuard {
	private RespawnGuard() {}

	/** Finite Y that is at least one block above the floor and not above max. */
	public static boolean inWorld(double y, int minY, int maxY) {
		// The lowest block layer is excluded, so with minY -64 the smallest accepted Y is -63.
		return Double.isFinite(y) && y >= minY + 1 && y <= maxY;
	}

	/** A finite feet point whose Y lies inside the level's height range. */
	public static boolean inWorld(ServerLevel level, Vec3 feet) {
		return level != null && feet != null && Double.isFinite(feet.x) && Double.isFinite(feet.z)
				&& inWorld(feet.y, level.getMinY(), level.getMaxY());
	}

	/**
	 * Runs after the other respawn listeners so an unsafe chosen position is redirected. A position below
	 * the world always gets replaced, falling back to the Overworld's spawn if nothing else is found.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
		// LOWEST priority lets this see the final choice of the other listeners.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		TeleportTransition chosen = event.getTeleportTransition();
		if (chosen == null || chosen.newLevel() == null)
			return;
		ServerLevel level = chosen.newLevel();
		Vec3 at = chosen.position();
		// A non-finite X or Z also counts as "below", so such a position is always replaced.
		boolean below = !inWorld(level, at);
		if (!below && SafeArrivalResolver.isSafe(level, player, at))
			return;

		// Try a safe point near the chosen position first, then the home dimension, then the Overworld.
		Vec3 fixed = safeNear(player, level, at);
		ServerLevel fixedLevel = level;
		if (fixed == null) {
			MinecraftServer server = level.getServer();
			// A null home entry is skipped, so players without a faction go straight to the
			// Overworld candidate.
			for (ResourceKey<Level> dimension : new ResourceKey[] { RaceHomeRespawn.homeFor(player),
					Level.OVERWORLD }) {
				ServerLevel other = dimension == null ? null : server.getLevel(dimension);
				var arrival = other == null ? null
						: DimensionTravelHelper.arrivalFeet(player, other).filter(feet -> inWorld(other, feet)).orElse(null);
				if (arrival != null) {
					fixed = arrival;
					fixedLevel = other;
					break;
				}
			}
		}
		if (fixed == null) {
			if (!below)
				return; // an in-world position with no alternative is left unchanged
			// Lifted to at least minY+1 so the fallback itself passes inWorld's floor rule.
			BlockPos spawn = level.getServer().getRespawnData().pos();
			fixedLevel = level.getServer().overworld();
			fixed = new Vec3(spawn.getX() + 0.5D,
					Math.max(spawn.getY(), fixedLevel.getMinY() + 1), spawn.getZ() + 0.5D);
		}
		BleachcraftMod.LOGGER.warn("[RespawnGuard] {}'s respawn at {} in {} was {}; moved to {} in {}",
				player.getGameProfile().name(), at, level.dimension().identifier(),
				below ? "below the world" : "not safe", fixed, fixedLevel.dimension().identifier());
		// Velocity is reset to zero and the original facing is kept.
		event.setTeleportTransition(new TeleportTransition(fixedLevel, fixed,
				Vec3.ZERO, chosen.yRot(), chosen.xRot(),
				TeleportTransition.DO_NOTHING));
	}

	/**
	 * Returns a safe feet point near the given position that lies inside the world, or null when none is
	 * found or the position is not finite horizontally.
	 */
	static @Nullable Vec3 safeNear(
			ServerPlayer player, ServerLevel level, Vec3 at) {
		if (at == null || !Double.isFinite(at.x) || !Double.isFinite(at.z))
			return null;
		// Y is clamped into the world, or set to the floor when non-finite, so that a surface
		// search still has a column to start from.
		double y = Double.isFinite(at.y) ? Math.clamp(at.y, level.getMinY() + 1, level.getMaxY()) : level.getMinY() + 1;
		var inside = new Vec3(at.x, y, at.z);
		// A nearby search is done only when the original point was in the world; otherwise only
		// the column's surface is searched.
		var near = inWorld(level, at) ? SafeArrivalResolver.findNear(level, player, inside) : Optional.<SafeArrival>empty();
		if (near.isEmpty())
			near = SafeArrivalResolver.findSurface(level, player, BlockPos.containing(inside));
		return near.map(SafeArrival::feet)
				.filter(feet -> inWorld(level, feet))
				.orElse(null);
	}
}
