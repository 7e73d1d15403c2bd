/*
 * Keeps the status cache in step with the client world. An entity leaving or a level unloading
 * drops data only for the level the cache belongs to, while logging out clears everything
 * unconditionally.
 */
package net.mcreator.bleachcraft.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BleachStatusClientEvents {
    private BleachStatusClientEvents() {}

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Server-side levels raise this event too, so only client levels touch the cache.
        if (event.getLevel().isClientSide()) BleachStatusClientCache.remove(event.getLevel(), event.getEntity().getId());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) BleachStatusClientCache.clear(event.getLevel());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BleachStatusClientCache.clear();
    }
}
