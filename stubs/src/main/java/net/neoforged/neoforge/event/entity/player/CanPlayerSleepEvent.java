// Stand-in for the host (net.neoforged.neoforge.event.entity.player): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;

/** Posted when a player tries to sleep in a bed. */
public class CanPlayerSleepEvent extends PlayerEvent {
    /**
     * No bed position or sleep problem here, unlike NeoForge.
     */
    public CanPlayerSleepEvent(ServerPlayer player) {
        super(player);
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }
}
