/*
 * Event posted on the NeoForge bus that carries the summoning NPC and the ally it brought in. Both
 * are fixed when the event is constructed and only read afterwards.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.neoforged.bus.api.Event;

/** NPC が味方の NPC を呼び出した時に流すイベント */
public final class SummonedAllyEvent extends Event {
	private final HumanNpcEntity summoner;
	private final HumanNpcEntity ally;

	public SummonedAllyEvent(HumanNpcEntity summoner, HumanNpcEntity ally) {
		this.summoner = summoner;
		this.ally = ally;
	}

	public HumanNpcEntity summoner() { return summoner; }

	public HumanNpcEntity ally() { return ally; }
}
