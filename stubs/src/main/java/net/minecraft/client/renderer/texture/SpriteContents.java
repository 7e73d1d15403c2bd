// Stand-in for the host (net.minecraft.client.renderer.texture): the members the mods call; not the real library.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's own image: its name and size. */
public record SpriteContents(Identifier name, int width, int height) {
}
