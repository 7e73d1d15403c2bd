// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.ShaderType;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The shader sources of the resources: assets/NAMESPACE/shaders/PATH.vsh or .fsh. */
public class ShaderManager {
    private final ResourceManager resources;

    public ShaderManager(ResourceManager resources) { this.resources = resources; }

    public String getShader(Identifier id, ShaderType type) {
        // Reads the resource again on every call and gives null on a read error, whereas the
        // game's ShaderManager serves shader sources it loaded during resource reload.
        String file = "shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh");
        Optional<Resource> resource = resources.getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), file));
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
