// Stand-in for the host (net.minecraft.client.gui.render): the members the mods call; not the real library.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures a GUI element samples: none, or one view with its sampler. */
public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

    public static TextureSetup noTexture() { return NO_TEXTURE; }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) { return new TextureSetup(texture, sampler); }
}
