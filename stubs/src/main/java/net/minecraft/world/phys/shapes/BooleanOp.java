// Stand-in for the host (net.minecraft.world.phys.shapes): the members the mods call; not the real library.
package net.minecraft.world.phys.shapes;

/** How two shapes are joined: union, intersection, or the first less the second. */
public enum BooleanOp {
    /**
     * Only three operations here; the game's BooleanOp is an interface with sixteen constants.
     */
    OR,
    AND,
    ONLY_FIRST
}
