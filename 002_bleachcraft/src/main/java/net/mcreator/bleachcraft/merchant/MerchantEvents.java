/*
 * Three static handlers tie merchants to the server. One adds the definitions listener on each
 * server reload, one calls MerchantService.tick after every server tick, and one passes server
 * players to MerchantService.forget when they log out.
 */
package net.mcreator.bleachcraft.merchant;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The merchants' side of the server loop: the data hook, the per-tick service update and the cleanup
 * on logout.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MerchantEvents {
	private MerchantEvents() {}

	@SubscribeEvent
	public static void onReloadListeners(AddServerReloadListenersEvent event) {
		event.addListener(MerchantDefinitions.LISTENER_ID, new MerchantDefinitions.Listener());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MerchantService.tick(event.getServer());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// The pattern check skips any logout entity that is not a ServerPlayer.
		if (event.getEntity() instanceof ServerPlayer player)
			MerchantService.forget(player);
	}
}
