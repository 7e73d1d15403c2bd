// Stand-in for the host (net.minecraft.world.level.entity): the members the mods call; not the real library.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** How an entity tells its level that it moved or was removed. */
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
        }
    };

    void onMove();

    void onRemove(Entity.RemovalReason reason);
}
