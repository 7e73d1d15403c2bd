// Stand-in for the host (net.minecraft.client.resources.model.sprite): the members the mods call; not the real library.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture in an atlas, as a model names it. */
public record Material(Identifier atlasLocation, Identifier texture) {
    /** A material resolved to its sprite. */
    public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
    }
}
