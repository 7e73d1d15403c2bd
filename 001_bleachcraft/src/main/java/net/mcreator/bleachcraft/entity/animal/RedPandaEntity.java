package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Land animal configured by the RED_PANDA definition.
 */
public final class RedPandaEntity extends AbstractBleachAnimalEntity {

    public RedPandaEntity(EntityType<? extends RedPandaEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.RED_PANDA);
    }
}
