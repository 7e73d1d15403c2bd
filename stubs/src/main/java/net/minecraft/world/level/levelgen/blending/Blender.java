// Stand-in for the host (net.minecraft.world.level.levelgen.blending): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the stand-in has no old chunks, so only the empty blender. */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
