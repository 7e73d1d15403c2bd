package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Land animal configured by the RACCOON definition.
 */
public final class RaccoonEntity extends AbstractBleachAnimalEntity {

    public RaccoonEntity(EntityType<? extends RaccoonEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.RACCOON);
    }
}
