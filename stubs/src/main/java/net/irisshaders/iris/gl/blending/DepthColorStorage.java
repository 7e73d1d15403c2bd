// Stand-in for the host (net.irisshaders.iris.gl.blending): the members the mods call; not the real library.
package net.irisshaders.iris.gl.blending;

/** Whether a program has locked the depth and colour write masks; no program does without a pack. */
public final class DepthColorStorage {
    private DepthColorStorage() {
    }

    public static boolean isDepthColorLocked() {
        return false;
    }
}
