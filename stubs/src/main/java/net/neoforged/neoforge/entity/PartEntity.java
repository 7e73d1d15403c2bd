// Stand-in for the host (net.neoforged.neoforge.entity): the members the mods call; not the real library.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A piece of a large entity with its own hitbox; it lives in its parent's level and belongs to it. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
