/*
 * Carries a server player and a HumanNpcEntity on the NeoForge event bus; both are set once in the
 * constructor and read back through plain accessors.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Konso event carrying the player and the soul involved.
 */
public final class KonsoEvent extends Event {
    private final ServerPlayer player;
    private final HumanNpcEntity soul;

    public KonsoEvent(ServerPlayer player, HumanNpcEntity soul) {
        this.player = player;
        this.soul = soul;
    }

    public ServerPlayer player() {
        return player;
    }

    public HumanNpcEntity soul() {
        return soul;
    }
}
