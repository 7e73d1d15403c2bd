// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;
import java.util.ArrayList;
import java.util.List;

/** A vertex layout: named attributes packed one after the other. */
public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;
    private final int stepRate;

    private VertexFormat(List<VertexFormatElement> elements, int vertexSize, int stepRate) {
        this.elements = elements;
        this.vertexSize = vertexSize;
        this.stepRate = stepRate;
    }

    public static Builder builder(int stepRate) { return new Builder(stepRate); }

    public int getVertexSize() { return vertexSize; }
    public int getStepRate() { return stepRate; }
    public List<VertexFormatElement> getElements() { return elements; }

    public VertexFormatElement getElement(String name) {
        for (VertexFormatElement element : elements) if (element.name().equals(name)) return element;
        return null;
    }

    public boolean contains(String name) { return getElement(name) != null; }

    @Override
    public String toString() { return "VertexFormat" + elements.stream().map(VertexFormatElement::name).toList(); }

    public static class Builder {
        private final int stepRate;
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int offset;

        private Builder(int stepRate) { this.stepRate = stepRate; }

        public Builder addAttribute(String name, GpuFormat format) {
            elements.add(new VertexFormatElement(name, format, offset));
            offset += format.size();
            return this;
        }

        public VertexFormat build() { return new VertexFormat(List.copyOf(elements), offset, stepRate); }
    }
}
