package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.world.entity.Entity;

/** Accessor for the Vasto evolution attachment of an entity. */
public final class VastoEvolutionCapability {
    private VastoEvolutionCapability() {}

    public static VastoEvolutionProgress get(Entity entity) {
        // A null entity gives null instead of reaching the attachment lookup.
        return entity == null ? null : entity.getData(BleachAttachments.VASTO_EVOLUTION);
    }
}
