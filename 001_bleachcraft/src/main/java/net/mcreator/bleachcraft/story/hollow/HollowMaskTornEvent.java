package net.mcreator.bleachcraft.story.hollow;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Posted when a Hollow player tears their mask. The {@code hollow.mask.torn} flag is
 * already set when this is posted.
 */
public final class HollowMaskTornEvent extends Event {

	private final ServerPlayer player;
	private final String adjuchasLineage;
	private final String vastoLineage;
	private final String release;

	public HollowMaskTornEvent(ServerPlayer player, String adjuchasLineage, String vastoLineage, String release) {
		this.player = player;
		// Null lineages and release become empty strings, so listeners never need a null check.
		this.adjuchasLineage = adjuchasLineage == null ? "" : adjuchasLineage;
		this.vastoLineage = vastoLineage == null ? "" : vastoLineage;
		this.release = release == null ? "" : release;
	}

	public ServerPlayer player() {
		return player;
	}

	/** Lineage of the Adjuchas form at the moment the mask tore; empty if none. */
	public String adjuchasLineage() {
		return adjuchasLineage;
	}

	/** Lineage of the Vasto form at the moment the mask tore; empty if none. */
	public String vastoLineage() {
		return vastoLineage;
	}

	/** Current release id at tear-time; empty if none. */
	public String release() {
		return release;
	}
}
