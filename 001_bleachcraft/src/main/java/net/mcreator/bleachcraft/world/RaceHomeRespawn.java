/*
 * Sends a respawning player with no respawn point to a home dimension. It first checks the home of
 * the player's main faction. The teleport itself goes through
 * DimensionTravelHelper.teleportToHomeDimension, which picks the dimension by the race stored in
 * the player's variables.
 */
package net.mcreator.bleachcraft.world;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class RaceHomeRespawn {
	private RaceHomeRespawn() {}

	/** The home dimension for the player's main faction; null if it has none. */
	public static ResourceKey<Level> homeFor(ServerPlayer player) {
		FactionIdentity identity = Factions.ofPlayer(player);
		if (identity == null || identity.main() == null) return null;
		return switch (identity.main()) {
			case SHINIGAMI -> BleachDimensions.SOUL_SOCIETY;
			case HOLLOW -> BleachDimensions.HUECO_MUNDO;
			case QUINCY -> BleachDimensions.SILBERN;
			default -> null;
		};
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Respawns after leaving the End are skipped, as are players that are not server players.
		if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return;
		// A player with a respawn point set respawns there; only players without one
		// are sent to their home dimension.
		if (player.getRespawnConfig() != null) return;
		final ResourceKey<Level> home = homeFor(player);
		// Nothing happens when the player has no faction home or is already in it.
		if (home == null || player.level().dimension().equals(home)) return;
		// Deferred to the server's task queue so the teleport runs after the respawn has finished.
		// The checks are repeated inside because the player may have died or moved by then.
		player.level().getServer().execute(() -> {
			if (!player.isAlive() || player.level().dimension().equals(home)) return;
			if (DimensionTravelHelper.teleportToHomeDimension(player)) {
				// The arrival bonfire runs only after a successful teleport.
				ArrivalBonfire.afterArrival(player);
			} else {
				BleachcraftMod.LOGGER.warn(
						"Race home respawn: {} could not reach {}", player.getGameProfile().name(), home.identifier());
			}
		});
	}
}
