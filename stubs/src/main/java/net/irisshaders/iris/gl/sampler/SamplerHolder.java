// Stand-in for the host (net.irisshaders.iris.gl.sampler): the members the mods call; not the real library.
package net.irisshaders.iris.gl.sampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.texture.TextureType;

/**
 * The samplers a program declares, and the textures bound to them. Only a declared sampler takes a texture.
 */
public class SamplerHolder {
    /** What a sampler is bound to. */
    public record Binding(TextureType type, IntSupplier texture, Supplier<GlSampler> sampler) {
    }

    private final Set<String> declared;
    private final Map<String, Binding> bindings = new LinkedHashMap<>();

    public SamplerHolder(Set<String> declared) {
        this.declared = declared;
    }

    public boolean hasSampler(String name) {
        return this.declared.contains(name);
    }

    /** Binds the texture to the first of the names the program declares; false when it declares none. */
    public boolean addDynamicSampler(TextureType type, IntSupplier texture, Supplier<GlSampler> sampler, String... names) {
        for (String name : names) {
            if (hasSampler(name)) {
                this.bindings.put(name, new Binding(type, texture, sampler));
                return true;
            }
        }
        return false;
    }

    public Binding getBinding(String name) {
        return this.bindings.get(name);
    }
}
