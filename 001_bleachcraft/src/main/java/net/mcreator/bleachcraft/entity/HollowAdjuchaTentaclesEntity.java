/*
 * A Hollow type that adds nothing; all behaviour comes from AbstractStaticHollowEntity configured
 * with StaticHollowDefinition.ADJUCHA_TENTACLES.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowAdjuchaTentaclesEntity extends AbstractStaticHollowEntity {
    public HollowAdjuchaTentaclesEntity(EntityType<? extends HollowAdjuchaTentaclesEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.ADJUCHA_TENTACLES);
    }
}
