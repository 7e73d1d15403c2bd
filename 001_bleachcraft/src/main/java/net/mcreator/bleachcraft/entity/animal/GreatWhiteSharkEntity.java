/*
 * Binds the great white shark entity type to the GREAT_WHITE_SHARK definition and takes all
 * behaviour from the aquatic animal base.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class GreatWhiteSharkEntity extends AbstractAquaticAnimalEntity {

    public GreatWhiteSharkEntity(EntityType<? extends GreatWhiteSharkEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.GREAT_WHITE_SHARK);
    }
}
