/*
 * Hooks up the inner-world listeners. Payload registration goes on the mod bus; arena containment,
 * content protection, QA tick placement, level-load publishing, arena sync for players and cleanup
 * on server stop go on the NeoForge game bus.
 */
package net.mcreator.bleachcraft.world.inner;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Registers the inner-world event listeners once at startup.
 */
public final class InnerWorldSystems {

    /**
     * Set on the first call so later calls add no duplicate listeners, which would otherwise fire
     * twice per event.
     */
    private static boolean registered;

    private InnerWorldSystems() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;

        // Only payload registration uses the mod bus; every other listener below is a game event.
        modBus.addListener(InnerWorldPayloads::register);

        IEventBus bus = NeoForge.EVENT_BUS;

        // Arena containment.
        bus.addListener(InnerWorldArenaGuard::onLevelTick);
        bus.addListener(InnerWorldArenaGuard::onTeleport);
        bus.addListener(InnerWorldArenaGuard::onProjectileImpact);
        bus.addListener(InnerWorldArenaGuard::onLeftClick);
        bus.addListener(InnerWorldArenaGuard::onExplosion);

        // Content protection.
        bus.addListener(InnerWorldProtection::onBreak);
        bus.addListener(InnerWorldProtection::onPlace);
        bus.addListener(InnerWorldProtection::onExplosion);

        // QA placement streams outside the normal chunk lifecycle.
        bus.addListener(InnerWorldQaPlacer::onLevelTick);
        // Only server levels republish their saved QA arenas; client levels are ignored.
        bus.addListener((LevelEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                InnerWorldQaArenas.load(level);
            }
        });

        // Send the arena list to players on login and dimension change.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                InnerWorldPayloads.sendArenas(player);
            }
        });
        // A player who changes dimension is sent the arena list again, just as at login.
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                InnerWorldPayloads.sendArenas(player);
            }
        });
        // Clears the locator's server-side arena entries once the server has stopped.
        bus.addListener((ServerStoppedEvent event) -> InnerWorldArenaLocator.clearServer());
    }
}
