/*
 * Hooks hollow-form upkeep onto the NeoForge event bus: after each player tick the server updates
 * form stats and both sides resize eyes, after each server tick combos advance, size events apply
 * the eye height, and logout drops combo state. Nothing runs until register is called.
 */
package net.mcreator.bleachcraft.hollowform;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class HollowFormEvents {
    private HollowFormEvents() {}

    public static void register() {
        // Each listener's event type is taken from its method's parameter.
        NeoForge.EVENT_BUS.addListener(HollowFormEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(HollowFormEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(HollowFormEvents::onLogout);
        NeoForge.EVENT_BUS.addListener(HollowFormEyes::onSize);
        HollowNameReveal.register();
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HollowFormStats.tick(player);
        }
        // Eye sizing runs on both client and server.
        HollowFormEyes.tick(event.getEntity());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        HollowFormCombat.tick(event.getServer());
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        HollowFormCombat.forget(event.getEntity().getUUID());
    }
}
