// Stand-in for the host (net.minecraft.client.resources): the members the mods call; not the real library.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A texture per map id, registered with the texture manager. */
public class MapTextureManager {
    private final TextureManager textures;
    private final Map<MapId, Identifier> byId = new HashMap<>();

    public MapTextureManager(TextureManager textures) { this.textures = textures; }

    /** The texture of a map (128 by 128), made on first use. */
    public Identifier prepareMapTexture(MapId id, MapItemSavedData data) {
        // The data is ignored, so the texture stays blank; the game copies the map's colors into
        // it.
        return byId.computeIfAbsent(id, key -> {
            Identifier location = Identifier.fromNamespaceAndPath("minecraft", "map/" + key.id());
            textures.register(location, new DynamicTexture(() -> "Map " + key.id(), 128, 128, true));
            return location;
        });
    }
}
