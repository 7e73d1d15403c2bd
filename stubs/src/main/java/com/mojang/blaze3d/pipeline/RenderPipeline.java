// Stand-in for the host (com.mojang.blaze3d.pipeline): the members the mods call; not the real library.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;

/** How a draw is made: shaders and their defines, bindings, vertex layout, topology, depth and color state. */
public class RenderPipeline {
    private final Builder settings;

    private RenderPipeline(Builder settings) { this.settings = settings; }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.copyFrom(snippet.settings);
        return builder;
    }

    public Identifier getLocation() { return settings.location; }
    public Identifier getVertexShader() { return settings.vertexShader; }
    public Identifier getFragmentShader() { return settings.fragmentShader; }
    public Map<String, Object> getShaderDefines() { return Map.copyOf(settings.defines); }
    public List<BindGroupLayout> getBindGroupLayouts() { return List.copyOf(settings.bindGroupLayouts); }
    public DepthStencilState getDepthStencilState() { return settings.depthStencilState; }
    public boolean isCull() { return settings.cull; }
    public Map<Integer, VertexFormat> getVertexBindings() { return Map.copyOf(settings.vertexBindings); }
    public PrimitiveTopology getPrimitiveTopology() { return settings.primitiveTopology; }
    public Map<Integer, ColorTargetState> getColorTargetStates() { return Map.copyOf(settings.colorTargetStates); }

    /** A builder that starts from this pipeline's settings. */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.copyFrom(settings);
        return builder;
    }

    @Override
    public String toString() { return String.valueOf(settings.location); }

    /** Shared settings that several pipelines start from. */
    public record Snippet(Builder settings) {
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private final Map<Integer, VertexFormat> vertexBindings = new TreeMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private final Map<Integer, ColorTargetState> colorTargetStates = new TreeMap<>();

        private void copyFrom(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            defines.putAll(other.defines);
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
            // Cull and topology are copied even when the other builder never set them, so a later
            // snippet's defaults (cull on, triangles) replace a choice made by an earlier snippet;
            // Minecraft's builder takes only the values a snippet actually set.
            cull = other.cull;
            vertexBindings.putAll(other.vertexBindings);
            primitiveTopology = other.primitiveTopology;
            colorTargetStates.putAll(other.colorTargetStates);
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }
        public Builder withVertexShader(String shader) { return withVertexShader(Identifier.withDefaultNamespace(shader)); }
        public Builder withFragmentShader(String shader) { return withFragmentShader(Identifier.withDefaultNamespace(shader)); }
        public Builder withShaderDefine(String name) { defines.put(name, Boolean.TRUE); return this; }
        public Builder withShaderDefine(String name, int value) { defines.put(name, value); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroupLayouts.add(layout); return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.primitiveTopology = topology; return this; }
        public Builder withColorTargetState(ColorTargetState state) { return withColorTargetState(0, state); }
        public Builder withColorTargetState(int slot, ColorTargetState state) { colorTargetStates.put(slot, state); return this; }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.copyFrom(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("A render pipeline needs a location");
            if (vertexShader == null || fragmentShader == null) throw new IllegalStateException("Pipeline " + location + " needs both shaders");
            Builder copy = new Builder();
            copy.copyFrom(this);
            if (copy.colorTargetStates.isEmpty()) copy.colorTargetStates.put(0, ColorTargetState.DEFAULT);
            return new RenderPipeline(copy);
        }
    }
}
