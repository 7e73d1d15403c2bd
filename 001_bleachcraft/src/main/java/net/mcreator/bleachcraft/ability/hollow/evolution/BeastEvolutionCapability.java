/*
 * Looks up an entity's Beast Evolution attachment through the registered attachment type,
 * returning null when the entity is null.
 */
package net.mcreator.bleachcraft.ability.hollow.evolution;

import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.world.entity.Entity;

public final class BeastEvolutionCapability {
    private BeastEvolutionCapability() {}

    public static BeastEvolutionProgress get(Entity entity) {
        return entity == null ? null : entity.getData(BleachAttachments.BEAST_EVOLUTION);
    }
}
