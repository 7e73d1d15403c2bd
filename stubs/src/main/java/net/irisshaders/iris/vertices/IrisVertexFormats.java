// Stand-in for the host (net.irisshaders.iris.vertices): the members the mods call; not the real library.
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** Iris's extended entity vertex format: the vanilla entity attributes, then entity ids, mid texture coordinate and tangent. */
public final class IrisVertexFormats {
    public static final VertexFormat ENTITY = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_SINT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .addAttribute("iris_Entity", GpuFormat.RGBA16_UINT)
            .addAttribute("mc_midTexCoord", GpuFormat.RG32_FLOAT)
            .addAttribute("at_tangent", GpuFormat.RGBA8_SNORM)
            .build();

    private IrisVertexFormats() {
    }
}
