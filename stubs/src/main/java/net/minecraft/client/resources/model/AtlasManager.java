// Stand-in for the host (net.minecraft.client.resources.model): the members the mods call; not the real library.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/** The client's texture atlases by id. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        // Unknown ids get empty atlases; the game throws.
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
