/*
 * Uploads the Blut Vene tables to the GPU once, on demand, and binds them for drawing. ensure()
 * fetches the data and turns each float table into a row-wrapped RGBA32F texture through
 * floatTexture and dataTextureSize. It also builds a mipmapped RGBA8 interior texture by repeated
 * downsample. Every texture and view created is recorded in TEXTURES and VIEWS, so close() can
 * release them together. After a failure, ensure() keeps returning false until invalidate() clears
 * the flag, and bind() uses the views cached by a successful ensure().
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneData;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneResources;
import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryUtil;

/** GPU copies of the Blut Vene data: RGBA32F data textures (segments,
 *  branches, hubs, cells, faces) and a mipmapped RGBA8 interior texture.
 *  Creation is lazy and all-or-nothing: any failure closes everything and
 *  disables veins until the next invalidation. */
public final class BlutVeneGpuData {
    private BlutVeneGpuData() {}

    static final int ROW = 1024; // data texture row width; taller tables wrap

    /**
     * Every texture and view is recorded as soon as it is made, so close() can free a partial set
     * when a later upload throws.
     */
    private static final List<GpuTexture> TEXTURES = new ArrayList<>();
    private static final List<GpuTextureView> VIEWS = new ArrayList<>();
    private static GpuTextureView segments;
    private static GpuTextureView branches;
    private static GpuTextureView hubs;
    private static GpuTextureView cells;
    private static GpuTextureView faces;
    /**
     * Created last in ensure(), so a non-null value means all six views exist.
     */
    private static GpuTextureView interior;
    /**
     * Set when the data is missing or an upload throws. Only invalidate() clears it, so a broken
     * resource is not retried every frame.
     */
    private static boolean failed;

    static synchronized boolean ensure() {
        if (interior != null) return true;
        if (failed) return false;
        BlutVeneData data = BlutVeneResources.data();
        if (data == null) {
            failed = true; // no veins until the next invalidation
            return false;
        }
        try {
            GpuDevice device = RenderSystem.getDevice();
            // One encoder is shared by all six uploads.
            CommandEncoder encoder = device.createCommandEncoder();
            segments = floatTexture(device, encoder, "segments", data.segmentsRaw());
            branches = floatTexture(device, encoder, "branches", data.branchesRaw());
            hubs = floatTexture(device, encoder, "hubs", data.hubsRaw());
            cells = floatTexture(device, encoder, "cells", data.cellTexels());
            faces = floatTexture(device, encoder, "faces", data.faceTexels());
            interior = interiorTexture(device, encoder);
            return true;
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.error("Blut Vene GPU data upload failed; veins disabled until reload", failure);
            // Frees whatever was created before the exception and nulls all six fields, so a
            // half-built set is never bound.
            close();
            failed = true;
            return false;
        }
    }

    /** Binds every table on the pass. */
    static void bind(RenderPass pass) {
        // Nearest filtering with clamping reads exact texels, so neighbouring records are never
        // blended together.
        GpuSampler table = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        pass.bindTexture("BvSegments", segments, table);
        pass.bindTexture("BvBranches", branches, table);
        pass.bindTexture("BvHubs", hubs, table);
        pass.bindTexture("BvCells", cells, table);
        pass.bindTexture("BvFaces", faces, table);
        // The interior texture repeats and is filtered linearly, unlike the data tables.
        pass.bindTexture("BvInterior", interior,
                RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR, true));
    }

    public static synchronized void invalidate() {
        // GPU objects are closed first. The flag is then reset and the cached data dropped, so the
        // next ensure() reloads everything from scratch.
        close();
        failed = false; // allow the upload to be retried
        BlutVeneResources.invalidate();
    }

    private static void close() {
        // Views are closed before the textures they were created from.
        VIEWS.forEach(GpuTextureView::close);
        TEXTURES.forEach(GpuTexture::close);
        VIEWS.clear();
        TEXTURES.clear();
        segments = branches = hubs = cells = faces = interior = null;
    }

    /** Row-wrapped layout of the data textures: one texel per four floats. */
    static int[] dataTextureSize(int floats) {
        // Four floats fill one texel, rounded up, with at least one. For example, 4100 floats give
        // 1025 texels, so the width is 1024 and the height is 2, while 0 floats give a 1x1
        // texture.
        int texels = Math.max(1, (floats + 3) / 4);
        int width = Math.min(ROW, texels);
        return new int[] {width, (texels + width - 1) / width};
    }

    private static GpuTextureView floatTexture(GpuDevice device, CommandEncoder encoder,
                                               String name, float[] values) {
        int[] size = dataTextureSize(values.length);
        GpuTexture texture = device.createTexture("BleachCraft Blut Vene " + name,
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA32_FLOAT,
                size[0], size[1], 1, 1);
        TEXTURES.add(texture);
        // An RGBA32F texel is 16 bytes.
        ByteBuffer bytes = MemoryUtil.memAlloc(size[0] * size[1] * 16).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Pads the unused tail of the last row with zeros. For example, 4100 floats fill 4100
            // of the 8192 float slots of a 1024x2 texture.
            for (int i = 0; i < size[0] * size[1] * 4; i++) {
                bytes.putFloat(i < values.length ? values[i] : 0f);
            }
            // The flip rewinds the buffer so the upload reads from position 0 up to the written
            // data.
            bytes.flip();
            upload(encoder, texture, bytes, size[0], size[1], 0);
        } finally {
            // The native buffer is freed whether or not the upload throws.
            MemoryUtil.memFree(bytes);
        }
        GpuTextureView view = device.createTextureView(texture);
        VIEWS.add(view);
        return view;
    }

    private static GpuTextureView interiorTexture(GpuDevice device, CommandEncoder encoder) throws Exception {
        int size;
        int[] rgba;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(BlutVeneResources.INTERIOR);
             NativeImage image = NativeImage.read(in)) {
            size = image.getWidth();
            // A square power-of-two size lets each mip level halve exactly down to 1x1, and
            // bitCount == 1 also rejects a size of 0.
            if (size != image.getHeight() || Integer.bitCount(size) != 1) {
                throw new IllegalStateException("Blut Vene interior must be square power-of-two");
            }
            rgba = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                rgba[y * size + x] = image.getPixel(x, y);
            }
        }
        // For example, a size of 256 has 8 trailing zeros, giving 9 levels from 256x256 down to
        // 1x1.
        int levels = Integer.numberOfTrailingZeros(size) + 1;
        GpuTexture texture = device.createTexture("BleachCraft Blut Vene interior",
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8_UNORM,
                size, size, 1, levels);
        TEXTURES.add(texture);
        int[] level = rgba;
        for (int mip = 0, s = size; mip < levels; mip++, s = Math.max(1, s / 2)) {
            if (mip > 0) {
                // Each level is built from the previous one, whose side is twice the current s.
                level = downsample(level, s * 2);
            }
            ByteBuffer bytes = MemoryUtil.memAlloc(s * s * 4);
            try {
                // Writes bits 16–23, 8–15 and 0–7 of each pixel, then bits 24–31 last.
                for (int argb : level) {
                    bytes.put((byte) (argb >>> 16)).put((byte) (argb >>> 8))
                            .put((byte) argb).put((byte) (argb >>> 24));
                }
                bytes.flip();
                upload(encoder, texture, bytes, s, s, mip);
            } finally {
                MemoryUtil.memFree(bytes);
            }
        }
        GpuTextureView view = device.createTextureView(texture);
        VIEWS.add(view);
        return view;
    }

    /** Box-filter 2x2 → 1, channel-wise with rounding, edges clamped. */
    static int[] downsample(int[] src, int srcSize) {
        int size = Math.max(1, srcSize / 2);
        int[] out = new int[size * size];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int argb = 0;
            // Each of the four 8-bit channels is averaged on its own.
            for (int shift = 0; shift < 32; shift += 8) {
                int sum = 0;
                for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
                    // The clamp only takes effect when srcSize is 1, where the single pixel is
                    // read four times.
                    int sx = Math.min(srcSize - 1, x * 2 + dx);
                    int sy = Math.min(srcSize - 1, y * 2 + dy);
                    sum += (src[sy * srcSize + sx] >>> shift) & 0xFF;
                }
                // The +2 rounds to nearest. For example, channel values 10, 11, 11 and 11 sum to
                // 43, and (43+2)/4 gives 11.
                argb |= ((sum + 2) / 4) << shift;
            }
            out[y * size + x] = argb;
        }
        return out;
    }

    /** Staging slice, then a copy into the given mip level of the texture. */
    private static void upload(CommandEncoder encoder, GpuTexture texture, ByteBuffer bytes,
                               int width, int height, int mip) {
        GpuBufferSlice staging = encoder.transientMemory().uploadStaging(bytes, 16L, 16);
        encoder.copyBufferToTexture(staging, 0, 0, width, height, texture,
                0, 0, width, height, mip, 0);
    }
}
