/*
 * A cancellable event that carries the level and the terrain destruction request; both fields are
 * set once by the constructor and are only read afterwards.
 */
package net.mcreator.bleachcraft.combat.terrain;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Event for a combat terrain destruction request in a level; cancellable.
 */
public final class CombatTerrainDestructionEvent extends Event implements ICancellableEvent {
	private final ServerLevel level;
	private final CombatTerrainDestructionService.Request request;

	public CombatTerrainDestructionEvent(ServerLevel level, CombatTerrainDestructionService.Request request) {
		this.level = level; this.request = request;
	}

	public ServerLevel getLevel() { return level; }
	public CombatTerrainDestructionService.Request getRequest() { return request; }
}
