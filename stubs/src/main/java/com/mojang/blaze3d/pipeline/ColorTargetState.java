// Stand-in for the host (com.mojang.blaze3d.pipeline): the members the mods call; not the real library.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import java.util.Optional;

/** One color output of a pipeline: its blending, format and write mask (bits R, G, B, A = 1, 2, 4, 8). */
public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blendFunction) { this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, 15); }
}
