// Stand-in for the host (net.minecraft.client.renderer.texture): the members the mods call; not the real library.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Sprites stitched into one texture; an unknown sprite id gives the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, new SpriteContents(Identifier.fromNamespaceAndPath("minecraft", "missingno"), 16, 16),
                0.0F, 1.0F, 0.0F, 1.0F);
    }

    public Identifier location() { return location; }

    /**
     * Nothing fills sprites here, so every id gives the missing sprite; the game returns the
     * stitched sprite.
     */
    public TextureAtlasSprite getSprite(Identifier id) { return sprites.getOrDefault(id, missing); }

    public TextureAtlasSprite missingSprite() { return missing; }
}
