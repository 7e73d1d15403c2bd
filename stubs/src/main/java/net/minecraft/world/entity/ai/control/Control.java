// Stand-in for the host (net.minecraft.world.entity.ai.control): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.control;

/** A part of a mob's movement that ticks. */
public interface Control {
}
