// Stand-in for the host (net.minecraft.world.phys.shapes): the members the mods call; not the real library.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a shape is asked for: nobody, or an entity (and the height it stands at). */
public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** The stand-in's shapes do not depend on the height the entity stands at. */
    static CollisionContext withPosition(Entity entity, double y) {
        return new EntityCollisionContext(entity);
    }
}
