/*
 * Gives static access to an entity's Menos evolution progress through its data attachment,
 * returning null for a null entity.
 */
package net.mcreator.bleachcraft.ability.hollow.menosevolution;

import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.world.entity.Entity;

public final class MenosEvolutionCapability {
    private MenosEvolutionCapability() { }

    public static MenosEvolutionProgress get(Entity entity) {
        return entity == null ? null : entity.getData(BleachAttachments.MENOS_EVOLUTION);
    }
}
