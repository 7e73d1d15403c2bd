/*
 * An aquatic animal configured entirely by the ANGLER_FISH definition, with no behavior of its
 * own.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class AnglerFishEntity extends AbstractAquaticAnimalEntity {
    public AnglerFishEntity(EntityType<? extends AnglerFishEntity> type, Level level) {
        super(type, level, AnimalDefinition.ANGLER_FISH);
    }
}
