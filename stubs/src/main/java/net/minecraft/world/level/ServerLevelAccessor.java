// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** A level accessor backed by a server level. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    /** Adds an entity and, after it, those riding it. */
    default void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) {
            addFreshEntityWithPassengers(passenger);
        }
    }
}
