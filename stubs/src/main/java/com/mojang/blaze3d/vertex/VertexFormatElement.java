// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

/** One attribute of a vertex: its name, format and byte offset. */
public record VertexFormatElement(String name, GpuFormat format, int offset) {
}
