// Stand-in for the host (net.minecraft.gizmos): the members the mods call; not the real library.
package net.minecraft.gizmos;

import net.minecraft.world.phys.Vec3;

/** Debug shapes drawn in the world; the stand-in host draws nothing. */
public final class Gizmos {
    private Gizmos() {
    }

    public static void line(Vec3 from, Vec3 to, int color) {
    }
}
