/*
 * A Hollow type that only binds AbstractStaticHollowEntity to StaticHollowDefinition.MOSQUITO; it
 * defines nothing else.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowMosquitoEntity extends AbstractStaticHollowEntity {
    public HollowMosquitoEntity(EntityType<? extends HollowMosquitoEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.MOSQUITO);
    }
}
