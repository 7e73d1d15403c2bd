/*
 * A Hollow type with no logic of its own; AbstractStaticHollowEntity drives it using
 * StaticHollowDefinition.ADJUCHA_HORNED.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowAdjuchaHornedEntity extends AbstractStaticHollowEntity {
    public HollowAdjuchaHornedEntity(EntityType<? extends HollowAdjuchaHornedEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.ADJUCHA_HORNED);
    }
}
