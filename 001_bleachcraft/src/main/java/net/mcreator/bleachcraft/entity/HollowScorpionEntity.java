/*
 * A Hollow type that only binds AbstractStaticHollowEntity to StaticHollowDefinition.SCORPION; it
 * adds no behaviour.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowScorpionEntity extends AbstractStaticHollowEntity {
    public HollowScorpionEntity(EntityType<? extends HollowScorpionEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.SCORPION);
    }
}
