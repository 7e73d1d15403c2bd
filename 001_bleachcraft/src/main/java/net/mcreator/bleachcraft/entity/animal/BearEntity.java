/*
 * Binds the bear entity type to the BEAR definition and takes every behaviour from the shared
 * animal base unchanged.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class BearEntity extends AbstractBleachAnimalEntity {

    public BearEntity(EntityType<? extends BearEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.BEAR);
    }
}
