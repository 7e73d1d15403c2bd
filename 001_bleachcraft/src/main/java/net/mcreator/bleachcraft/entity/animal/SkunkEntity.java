/*
 * Binds the skunk entity type to the SKUNK definition and takes every behaviour from the shared
 * animal base unchanged.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SkunkEntity extends AbstractBleachAnimalEntity {

    public SkunkEntity(EntityType<? extends SkunkEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.SKUNK);
    }
}
