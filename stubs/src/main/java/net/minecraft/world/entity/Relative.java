// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** Which parts of a teleport are added to the current values instead of replacing them. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT,
    DELTA_X,
    DELTA_Y,
    DELTA_Z,
    ROTATE_DELTA;

    public static final Set<Relative> ALL = Set.copyOf(EnumSet.allOf(Relative.class));
}
