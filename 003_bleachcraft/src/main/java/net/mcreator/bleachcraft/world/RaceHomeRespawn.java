package net.mcreator.bleachcraft.world;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Sends respawning players to their faction's home dimension: Shinigami to Soul Society, Hollows to
 * Hueco Mundo, Quincies to Silbern. Players with their own respawn point, or a soul slot target in the
 * dimension they respawned in, are left alone.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class RaceHomeRespawn {
	/**
	 * Not instantiable; holds only static event handlers.
	 */
	private RaceHomeRespawn() {}

	/** The home dimension of the player's main faction, or null when there is none. */
	public static ResourceKey<Level> homeFor(ServerPlayer player) {
		FactionIdentity identity = Factions.ofPlayer(player);
		if (identity == null || identity.main() == null)
			return null;
		return switch (identity.main()) {
			case SHINIGAMI -> BleachDimensions.SOUL_SOCIETY;
			case HOLLOW -> BleachDimensions.HUECO_MUNDO;
			case QUINCY -> BleachDimensions.SILBERN;
			default -> null;
		};
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Only real respawns, not the return from the End.
		if (event.isEndConquered())
			return;
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// An explicit respawn point outranks the faction home.
		if (player.getRespawnConfig() != null)
			return;

		// A soul slot target in the current dimension is kept.
		SlotRespawn.Target bonfire = SlotRespawn.get(player);
		// The soul slot target is honoured only when the player already respawned in its
		// dimension.
		if (bonfire != null && player.level().dimension().equals(bonfire.dimension())) {
			return;
		}

		var home = homeFor(player);
		// Nothing to do when the player has no faction home or is already in it.
		if (home == null || player.level().dimension().equals(home)) {
			return;
		}

		// Preload the home arrival area before moving the player when an arrival hint exists.
		var server = player.level().getServer();
		ServerLevel homeLevel = server.getLevel(home);
		BlockPos hint = DimensionTravelHelper.arrivalHint(homeLevel);
		if (hint != null) {
			// The single callback (count 1) moves the player only after the hint area has loaded.
			SitePreload.afterLoaded(player, homeLevel, hint, 1, p -> goHome(p, home));
		} else {
			// Without a hint, move the player on a later server task.
			server.execute(() -> goHome(player, home));
		}
	}

	private static void goHome(ServerPlayer player, ResourceKey<Level> home) {
		// Rechecked at run time because the move is deferred; the player may have died or changed
		// dimension meanwhile.
		if (!player.isAlive() || player.level().dimension().equals(home))
			return;
		if (DimensionTravelHelper.teleportToHomeDimension(player)) {
			ArrivalBonfire.afterArrival(player);
		} else {
			BleachcraftMod.LOGGER.warn("Race home respawn: {} could not reach {}",
					player.getGameProfile().name(), home.identifier());
		}
	}
}
