/*
 * The constructor passes the entity type and level straight through and fixes the
 * StaticHollowDefinition to ADJUCHA_PANTHER, so every instance of this type shares that
 * definition.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Binds the ADJUCHA_PANTHER definition; all behaviour comes from the base class.
 */
public class HollowAdjuchaPantherEntity extends AbstractStaticHollowEntity {
    public HollowAdjuchaPantherEntity(EntityType<? extends HollowAdjuchaPantherEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.ADJUCHA_PANTHER);
    }
}
