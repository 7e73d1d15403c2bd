// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

/** Packs block and sky light of a vertex. */
public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() { }

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
}
