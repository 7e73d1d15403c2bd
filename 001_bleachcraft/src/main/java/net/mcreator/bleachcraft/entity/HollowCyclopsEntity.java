/*
 * A Hollow type that only binds AbstractStaticHollowEntity to StaticHollowDefinition.CYCLOPS; it
 * defines nothing else.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowCyclopsEntity extends AbstractStaticHollowEntity {
    public HollowCyclopsEntity(EntityType<? extends HollowCyclopsEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.CYCLOPS);
    }
}
