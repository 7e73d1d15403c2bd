// Stand-in for the host (net.irisshaders.iris.vertices): the members the mods call; not the real library.
package net.irisshaders.iris.vertices;

/** Flags Iris keeps about the immediate-mode draws under way; mods set them around their own draws. */
public final class ImmediateState {
    public static boolean isRenderingLevel;
    public static boolean isRenderingBEs;
    public static boolean bypass;
    public static boolean temporarilyIgnorePass;
    public static boolean usingTessellation;
    public static boolean renderWithExtendedVertexFormat;
    public static boolean safeToMultiply = true;
    public static final ThreadLocal<Boolean> skipExtension = ThreadLocal.withInitial(() -> false);

    private ImmediateState() {
    }
}
