/*
 * Wires the inner-world features to NeoForge. register adds the payload registration to the mod
 * bus, then puts each of the game-bus listeners in place: tick, teleport, projectile, click,
 * explosion, block break and place, level load, login, respawn, server start and server stop. Each
 * listener hands off to a separate handler class. A static flag makes later register calls do
 * nothing.
 */
package net.mcreator.bleachcraft.world.inner;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Registers the Inner World payloads and event listeners: arena guarding, block protection, QA
 * arena placement, arena sync to players, the world border and locator cleanup.
 */
public final class InnerWorldSystems {

    /**
     * Set by the first register call; without it a second call would add every listener again and
     * each handler would run twice per event.
     */
    private static boolean registered;

    private InnerWorldSystems() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;

        // Payload types are registered through the mod bus passed in, not the game bus used for
        // everything below.
        modBus.addListener(InnerWorldPayloads::register);

        var bus = NeoForge.EVENT_BUS;
        bus.addListener(InnerWorldArenaGuard::onLevelTick);
        bus.addListener(InnerWorldArenaGuard::onTeleport);
        bus.addListener(InnerWorldArenaGuard::onProjectileImpact);
        bus.addListener(InnerWorldArenaGuard::onLeftClick);
        bus.addListener(InnerWorldArenaGuard::onExplosion);

        bus.addListener(InnerWorldProtection::onBreak);
        bus.addListener(InnerWorldProtection::onPlace);
        bus.addListener(InnerWorldProtection::onExplosion);

        bus.addListener(InnerWorldQaPlacer::onLevelTick);

        // Loads the QA arenas when a server level loads.
        bus.addListener((LevelEvent.Load event) -> {
            // The same event also fires for non-server levels; only server levels get QA arenas
            // loaded.
            if (event.getLevel() instanceof ServerLevel level) {
                InnerWorldQaArenas.load(level);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Login and respawn both resend the arena list, so the client has it after joining
                // and again after a respawn.
                InnerWorldPayloads.sendArenas(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                InnerWorldPayloads.sendArenas(player);
            }
        });

        bus.addListener((ServerStartedEvent event) -> {
            // Waits for server start so the inner-world level can be looked up from the running
            // server.
            InnerWorldBorder.open(event.getServer().getLevel(BleachDimensions.INNER_WORLD));
        });

        // Clears locator state once the server has stopped, so no arena data outlives that server.
        bus.addListener((ServerStoppedEvent event) -> InnerWorldArenaLocator.clearServer());
    }
}
