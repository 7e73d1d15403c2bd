// Stand-in for the host (net.irisshaders.iris.gl.blending): the members the mods call; not the real library.
package net.irisshaders.iris.gl.blending;

/** Which blend override is in force; while one is, the game's blend mode is locked. */
public final class BlendModeStorage {
    private static BlendModeOverride blendOverride;
    private static BufferBlendOverride bufferBlendOverride;

    private BlendModeStorage() {
    }

    static void overrideBlend(BlendModeOverride override) {
        // This stub only records the override, unlike Iris, which also saves the game's blend
        // state and sets the OpenGL one.
        blendOverride = override;
    }

    static void overrideBufferBlend(BufferBlendOverride override) {
        bufferBlendOverride = override;
    }

    static void restoreBlend() {
        blendOverride = null;
        bufferBlendOverride = null;
    }

    public static boolean isBlendLocked() {
        return blendOverride != null || bufferBlendOverride != null;
    }
}
