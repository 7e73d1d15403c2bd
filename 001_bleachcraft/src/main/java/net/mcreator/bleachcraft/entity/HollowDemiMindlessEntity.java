/*
 * A Hollow type with no logic of its own; AbstractStaticHollowEntity drives it using
 * StaticHollowDefinition.DEMI_MINDLESS.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowDemiMindlessEntity extends AbstractStaticHollowEntity {
    public HollowDemiMindlessEntity(EntityType<? extends HollowDemiMindlessEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.DEMI_MINDLESS);
    }
}
