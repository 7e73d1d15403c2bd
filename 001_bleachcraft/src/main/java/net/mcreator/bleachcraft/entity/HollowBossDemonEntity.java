/*
 * A Hollow type whose behaviour comes entirely from AbstractStaticHollowEntity, configured with
 * StaticHollowDefinition.BOSS_DEMON.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HollowBossDemonEntity extends AbstractStaticHollowEntity {
    public HollowBossDemonEntity(EntityType<? extends HollowBossDemonEntity> type, Level level) {
        super(type, level, StaticHollowDefinition.BOSS_DEMON);
    }
}
