// Stand-in for the host (net.minecraft.world.phys.shapes): the members the mods call; not the real library.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
