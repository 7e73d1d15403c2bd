// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Whatever holds or shows an item: where it is and, if it is one, the living entity. */
public interface ItemOwner {
    Level level();

    Vec3 position();

    LivingEntity asLivingEntity();

    record OffsetFromOwner(ItemOwner owner, Vec3 offset) implements ItemOwner {
        @Override public Level level() { return owner.level(); }
        @Override public Vec3 position() { return owner.position().add(offset); }
        @Override public LivingEntity asLivingEntity() { return owner.asLivingEntity(); }
    }
}
