// Stand-in for the host (net.irisshaders.iris.gl.uniform): the members the mods call; not the real library.
package net.irisshaders.iris.gl.uniform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.joml.Vector3f;

/** The uniforms of a program whose values are read from suppliers as they update. */
public class DynamicUniformHolder {
    /** A uniform: how often it updates and where its value comes from. */
    public record Uniform(UniformUpdateFrequency frequency, Object supplier) {
    }

    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public DynamicUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, FloatSupplier value) {
        this.uniforms.put(name, new Uniform(frequency, value));
        return this;
    }

    public DynamicUniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value) {
        this.uniforms.put(name, new Uniform(frequency, value));
        return this;
    }

    public DynamicUniformHolder uniform3f(UniformUpdateFrequency frequency, String name, Supplier<Vector3f> value) {
        this.uniforms.put(name, new Uniform(frequency, value));
        return this;
    }

    public Map<String, Uniform> getUniforms() {
        return this.uniforms;
    }
}
