/*
 * NeoForge registers onLogout on the game event bus on its own because the class carries
 * @EventBusSubscriber. On logout it passes the leaving player's UUID to the forget method of six
 * services.
 */
package net.mcreator.bleachcraft;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer;
import net.mcreator.bleachcraft.entity.ProceduralHollowSpawner;
import net.mcreator.bleachcraft.hollowform.HollowBrace;
import net.mcreator.bleachcraft.hollowform.HollowNameReveal;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * On logout, evicts the player's entries from the per-player runtime maps of
 * several systems by calling each system's {@code forget(UUID)}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MemoryHygiene {
    private MemoryHygiene() {}

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // The calls run in this fixed order and do not depend on one another. A new per-player
        // service is only covered at logout if a call for it is added here.
        HollowNameReveal.forget(id);
        HollowProgressionService.forget(id);
        HollowBrace.forget(id);
        TiburonMovesServer.forget(id);
        ProceduralHollowSpawner.forget(id);
        LasNochesHollowZone.forget(id);
    }
}
