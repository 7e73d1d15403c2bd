/*
 * The constructor passes the entity type and level straight through and fixes the
 * StaticHollowDefinition to ADJUCHA_MASKED, so every instance of this type shares it.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Binds the ADJUCHA_MASKED definition; all behaviour comes from the base class.
 */
public class HollowAdjuchaMaskedEntity extends AbstractStaticHollowEntity {
    public HollowAdjuchaMaskedEntity(EntityType<? extends HollowAdjuchaMaskedEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.ADJUCHA_MASKED);
    }
}
