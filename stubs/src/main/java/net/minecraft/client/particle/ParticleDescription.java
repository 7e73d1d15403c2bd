// Stand-in for the host (net.minecraft.client.particle): the members the mods call; not the real library.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** A particle description file: the textures of its frames. */
public record ParticleDescription(List<Identifier> textures) {
    public static ParticleDescription fromJson(JsonObject json) {
        List<Identifier> textures = new ArrayList<>();
        if (json.has("textures"))
            for (JsonElement texture : json.getAsJsonArray("textures")) textures.add(Identifier.parse(texture.getAsString()));
        return new ParticleDescription(List.copyOf(textures));
    }

    public List<Identifier> getTextures() { return textures; }
}
