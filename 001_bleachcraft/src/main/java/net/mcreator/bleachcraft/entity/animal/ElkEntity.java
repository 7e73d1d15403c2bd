/*
 * Binds the elk entity type to the ELK definition and takes every behaviour from the shared animal
 * base unchanged.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class ElkEntity extends AbstractBleachAnimalEntity {

    public ElkEntity(EntityType<? extends ElkEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.ELK);
    }
}
