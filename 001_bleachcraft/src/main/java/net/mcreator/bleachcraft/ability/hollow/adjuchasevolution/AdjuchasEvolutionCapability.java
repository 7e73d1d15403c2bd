/*
 * Looks up the adjuchas evolution progress attached to an entity; a null entity yields null
 * instead of a lookup.
 */
package net.mcreator.bleachcraft.ability.hollow.adjuchasevolution;

import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.world.entity.Entity;

public final class AdjuchasEvolutionCapability {

	private AdjuchasEvolutionCapability() {
	}

	public static AdjuchasEvolutionProgress get(Entity entity) {
		return entity == null ? null : entity.getData(BleachAttachments.ADJUCHAS_EVOLUTION);
	}
}
