// Stand-in for the host (com.mojang.blaze3d.pipeline): the members the mods call; not the real library.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import java.util.ArrayList;
import java.util.List;

/** The samplers and uniform blocks a pipeline binds, by name. */
public record BindGroupLayout(List<String> samplers, List<Uniform> uniforms) {
    public static Builder builder() { return new Builder(); }

    public record Uniform(String name, UniformType type) {
    }

    public static class Builder {
        private final List<String> samplers = new ArrayList<>();
        private final List<Uniform> uniforms = new ArrayList<>();

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new Uniform(name, type));
            return this;
        }

        public BindGroupLayout build() { return new BindGroupLayout(List.copyOf(samplers), List.copyOf(uniforms)); }
    }
}
