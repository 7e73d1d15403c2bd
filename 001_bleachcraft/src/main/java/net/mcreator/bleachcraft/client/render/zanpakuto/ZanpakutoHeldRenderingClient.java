/*
 * Connects the texture cache's reload listener to client resource reloads. register subscribes to
 * the mod event bus, and the AddClientReloadListenersEvent handler adds the listener under
 * RELOAD_LISTENER_ID, so each reload clears the recoloured textures.
 */
package net.mcreator.bleachcraft.client.render.zanpakuto;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** Registers the client reload listener for the dynamic Zanpakuto textures. */
public final class ZanpakutoHeldRenderingClient {
	public static final Identifier RELOAD_LISTENER_ID = Identifier.fromNamespaceAndPath(
			BleachcraftMod.MODID, "zanpakuto_dynamic_textures");

	private ZanpakutoHeldRenderingClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(ZanpakutoHeldRenderingClient::registerReloadListener);
	}

	private static void registerReloadListener(AddClientReloadListenersEvent event) {
		event.addListener(RELOAD_LISTENER_ID, ZanpakutoDynamicTextureCache.RELOAD_LISTENER);
	}
}
