// Stand-in for the host (net.minecraft.client.renderer.texture): the members the mods call; not the real library.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import java.util.function.Supplier;

/** A texture whose pixels the game keeps and uploads again when they change. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        createTexture(label, pixels.getWidth(), pixels.getHeight());
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
        createTexture(label, width, height);
    }

    private void createTexture(Supplier<String> label, int width, int height) {
        texture = RenderSystem.getDevice().createTexture(label, GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST,
                GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    /** Sends the pixels to the texture (the stand-in device keeps no texels, so this only counts). */
    public void upload() {
        // A closed texture throws here; the game only logs a warning and skips the upload.
        if (pixels == null || texture == null) throw new IllegalStateException("Uploading a closed texture");
        uploads++;
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) this.pixels.close();
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
