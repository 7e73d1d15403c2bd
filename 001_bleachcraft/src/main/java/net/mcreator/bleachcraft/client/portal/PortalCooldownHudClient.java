/*
 * Forwards every client post-tick to PortalHudState.clientTick, which clears the stored cooldown
 * whenever the client has no level or player.
 */
package net.mcreator.bleachcraft.client.portal;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PortalCooldownHudClient {
    private PortalCooldownHudClient() {}

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(PortalCooldownHudClient::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        PortalHudState.clientTick();
    }

}
