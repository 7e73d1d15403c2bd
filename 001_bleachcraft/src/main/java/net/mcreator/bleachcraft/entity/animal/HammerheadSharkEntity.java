/*
 * Binds the hammerhead shark entity type to the HAMMERHEAD_SHARK definition and takes all
 * behaviour from the aquatic animal base.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class HammerheadSharkEntity extends AbstractAquaticAnimalEntity {

    public HammerheadSharkEntity(EntityType<? extends HammerheadSharkEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.HAMMERHEAD_SHARK);
    }
}
