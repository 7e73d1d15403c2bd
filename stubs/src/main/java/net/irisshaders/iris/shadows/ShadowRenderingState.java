// Stand-in for the host (net.irisshaders.iris.shadows): the members the mods call; not the real library.
package net.irisshaders.iris.shadows;

/** Whether the shadow pass is being drawn; only a shader pack has one. */
public final class ShadowRenderingState {
    private ShadowRenderingState() {
    }

    public static boolean areShadowsCurrentlyBeingRendered() {
        // Always false here; Iris reports true while its shadow pass is drawing.
        return false;
    }
}
