/*
 * Pesche's entity type passes the PESCHE definition to NeutralHollowEntity, which supplies all of
 * its behaviour.
 */
package net.mcreator.bleachcraft.entity.hollow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Pesche, a neutral hollow. */
public final class PescheEntity extends NeutralHollowEntity {
	public PescheEntity(EntityType<? extends PescheEntity> type, Level level) {
		super(type, level, NeutralHollowDefinition.PESCHE);
	}
}
