// Stand-in for the host (net.minecraft.client.renderer.texture): the members the mods call; not the real library.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Where a sprite sits in its atlas, as texture coordinates. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    /** The u coordinate a fraction (0..1) across the sprite. */
    public float getU(float fraction) { return u0 + (u1 - u0) * fraction; }

    public float getV(float fraction) { return v0 + (v1 - v0) * fraction; }
}
