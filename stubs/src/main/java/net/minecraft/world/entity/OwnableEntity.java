// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

public interface OwnableEntity {
    LivingEntity getOwner();
}
