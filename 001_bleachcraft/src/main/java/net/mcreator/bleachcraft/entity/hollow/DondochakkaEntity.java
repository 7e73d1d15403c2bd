/*
 * Neutral Hollow entity bound to the DONDOCHAKKA definition; it adds nothing beyond the shared
 * NeutralHollowEntity code.
 */
package net.mcreator.bleachcraft.entity.hollow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class DondochakkaEntity extends NeutralHollowEntity {
    public DondochakkaEntity(EntityType<? extends DondochakkaEntity> type, Level level) {
        super(type, level, NeutralHollowDefinition.DONDOCHAKKA);
    }
}
