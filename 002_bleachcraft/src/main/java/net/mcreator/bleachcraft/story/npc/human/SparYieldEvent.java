/*
 * A bus event that carries the spar NPC whose bout ended in a yield, so listeners can read it
 * through npc().
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.neoforged.bus.api.Event;

/**
 * A spar NPC yielded its bout: the fight was won without a kill.
 */
public final class SparYieldEvent extends Event {
    private final HumanNpcEntity npc;

    public SparYieldEvent(HumanNpcEntity npc) {
        this.npc = npc;
    }

    public HumanNpcEntity npc() {
        return npc;
    }
}
