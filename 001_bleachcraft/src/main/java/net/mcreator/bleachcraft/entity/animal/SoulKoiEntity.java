/*
 * Binds the soul koi entity type to the SOUL_KOI definition and takes all behaviour from the
 * aquatic animal base.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SoulKoiEntity extends AbstractAquaticAnimalEntity {

    public SoulKoiEntity(EntityType<? extends SoulKoiEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.SOUL_KOI);
    }
}
