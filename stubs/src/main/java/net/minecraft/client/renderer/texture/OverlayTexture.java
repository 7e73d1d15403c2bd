// Stand-in for the host (net.minecraft.client.renderer.texture): the members the mods call; not the real library.
package net.minecraft.client.renderer.texture;

/** Packs the hurt-flash overlay coordinates of a vertex. */
public final class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    private OverlayTexture() { }

    public static int pack(int u, int v) { return u | v << 16; }

    public static int u(float whiteOverlayProgress) { return (int) (whiteOverlayProgress * 15.0F); }

    public static int v(boolean hurt) { return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V; }
}
