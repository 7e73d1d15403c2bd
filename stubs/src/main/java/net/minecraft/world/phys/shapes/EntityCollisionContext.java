// Stand-in for the host (net.minecraft.world.phys.shapes): the members the mods call; not the real library.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** The context of a shape asked for by an entity, or by nobody (no entity). */
public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
