// Stand-in for the host (net.irisshaders.iris.targets): the members the mods call; not the real library.
package net.irisshaders.iris.targets;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** A shader pack's render targets: the depth copies taken before translucents and before the hand. */
public class RenderTargets {
    private final GpuTexture depthTextureNoTranslucents = depth("Iris depth no translucents");
    private final GpuTexture depthTextureNoHand = depth("Iris depth no hand");

    private static GpuTexture depth(String label) {
        // Every size is 1 here; Iris sizes its depth copies to the render resolution.
        return new GpuTexture(GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, label, GpuFormat.D32_FLOAT, 1, 1, 1, 1);
    }

    public GpuTexture getDepthTextureNoTranslucents() {
        return this.depthTextureNoTranslucents;
    }

    public GpuTexture getDepthTextureNoHand() {
        return this.depthTextureNoHand;
    }
}
