// Stand-in for the host (net.minecraft.client.renderer.texture): the members the mods call; not the real library.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The client's textures by id; asking for an unknown id gives the shared missing texture. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private final AbstractTexture missing = new DynamicTexture(() -> "missing", 16, 16, true);

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    /**
     * Unknown ids give the missing texture; the game loads and registers one from resources.
     */
    public AbstractTexture getTexture(Identifier id) { return byPath.getOrDefault(id, missing); }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }
}
