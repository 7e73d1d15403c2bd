// Stand-in for the host (com.mojang.blaze3d.pipeline): the members the mods call; not the real library.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.BlendOp;

/** Blend factors for color and alpha, and the operation. */
public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha, BlendOp op) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
    public static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);
    public static final BlendFunction LIGHTNING = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);

    public BlendFunction(BlendFactor source, BlendFactor dest) { this(source, dest, source, dest, BlendOp.ADD); }

    public BlendFunction(BlendFactor source, BlendFactor dest, BlendOp op) { this(source, dest, source, dest, op); }

    public BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
        this(sourceColor, destColor, sourceAlpha, destAlpha, BlendOp.ADD);
    }
}
