/*
 * Owns the offscreen GPU textures that reiatsu rendering draws into: three full-size capture
 * targets (emission, object depth, post policy), two half-size bloom textures, and a bloom chain
 * created on demand. ensureSize tracks the viewport, and any size change frees everything, so
 * ensureReferenceBloom must run after it to get bloom textures that match the new size. Accessors
 * hand out views that remain owned here. close frees views before their textures, zeroes the size,
 * and can safely be called again.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

final class ReiatsuTargets implements AutoCloseable {
    private static final int USAGE = 12;

    private int width;
    private int height;
    private GpuTexture emission;
    private GpuTextureView emissionView;
    private GpuTexture objectDepth;
    private GpuTextureView objectDepthView;
    private GpuTexture postPolicy;
    private GpuTextureView postPolicyView;
    private GpuTexture bloomPing;
    private GpuTextureView bloomPingView;
    private GpuTexture bloomPong;
    private GpuTextureView bloomPongView;
    /**
     * Created on the first call to enhancedBloom() and dropped by close(), so it is rebuilt after
     * any resize.
     */
    private net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuBloomChain enhancedBloom;

    boolean ensureSize(GpuDevice device, int requestedWidth, int requestedHeight) {
        return ensureSize(device, requestedWidth, requestedHeight, true);
    }

    /**
     * Returns true only when this call allocated the three capture textures. Sizes below 1 are
     * clamped to 1, so a zero or negative viewport still yields 1x1 targets.
     */
    boolean ensureSize(GpuDevice device, int requestedWidth, int requestedHeight, boolean captureNeeded) {
        int safeWidth = Math.max(1, requestedWidth);
        int safeHeight = Math.max(1, requestedHeight);
        // A resize frees every texture, the bloom ones included; close() zeroes width and height,
        // so they are set again right after.
        if (width != safeWidth || height != safeHeight) {
            close();
            width = safeWidth;
            height = safeHeight;
        }
        // With captureNeeded false only the size is tracked and nothing is allocated.
        if (!captureNeeded || resourcesReady()) {
            return false;
        }

        try {
            emission = device.createTexture("BleachCraft Reiatsu Emission", USAGE, GpuFormat.RGBA16_FLOAT, safeWidth, safeHeight, 1, 1);
            emissionView = device.createTextureView(emission);
            objectDepth = device.createTexture("BleachCraft Reiatsu Object Depth", USAGE, GpuFormat.R32_FLOAT, safeWidth, safeHeight, 1, 1);
            objectDepthView = device.createTextureView(objectDepth);
            postPolicy = device.createTexture("BleachCraft Reiatsu Post Policy", USAGE, GpuFormat.RGBA16_FLOAT, safeWidth, safeHeight, 1, 1);
            postPolicyView = device.createTextureView(postPolicy);
            width = safeWidth;
            height = safeHeight;
            return true;
        } catch (RuntimeException | Error allocationFailure) {
            close();
            throw allocationFailure;
        }
    }

    /**
     * Allocates the two half-size bloom textures once; they last until close(), which any resize
     * triggers. The half sizes come from the width and height set by ensureSize, and a failure
     * here also frees the capture textures.
     */
    void ensureReferenceBloom(GpuDevice device) {
        if (bloomPingView != null && bloomPongView != null) {
            return;
        }
        try {
            bloomPing = device.createTexture("BleachCraft Reiatsu Bloom Ping", USAGE, GpuFormat.RGBA16_FLOAT, halfWidth(), halfHeight(), 1, 1);
            bloomPingView = device.createTextureView(bloomPing);
            bloomPong = device.createTexture("BleachCraft Reiatsu Bloom Pong", USAGE, GpuFormat.RGBA16_FLOAT, halfWidth(), halfHeight(), 1, 1);
            bloomPongView = device.createTextureView(bloomPong);
        } catch (RuntimeException | Error allocationFailure) {
            close();
            throw allocationFailure;
        }
    }

    ReiatsuBloomChain enhancedBloom() {
        if (enhancedBloom == null) {
            enhancedBloom = new ReiatsuBloomChain();
        }
        return enhancedBloom;
    }

    void endFrame() {
        if (enhancedBloom != null) {
            enhancedBloom.endFrame();
        }
    }

    /**
     * The capture targets cost 8 + 4 + 8 = 20 bytes per pixel (RGBA16_FLOAT, R32_FLOAT,
     * RGBA16_FLOAT), and the two half-size bloom textures cost 8 + 8 = 16. For example, 1920x1080
     * gives 41,472,000 bytes for capture. Only emission and bloomPing are checked to decide
     * whether each cost counts.
     */
    long estimatedBytes() {
        return (emission == null ? 0L : 20L * width * height)
                + (bloomPing == null ? 0L : 16L * halfWidth() * halfHeight())
                + (enhancedBloom == null ? 0L : enhancedBloom.estimatedBytes());
    }

    private boolean resourcesReady() {
        return emission != null && emissionView != null
                && objectDepth != null && objectDepthView != null
                && postPolicy != null && postPolicyView != null;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    /**
     * Rounds up: width 1921 gives 961 and width 1 gives 1; the floor of 1 covers width 0 after
     * close().
     */
    int halfWidth() {
        return Math.max(1, (width + 1) / 2);
    }

    int halfHeight() {
        return Math.max(1, (height + 1) / 2);
    }

    GpuTextureView emissionView() {
        return emissionView;
    }

    GpuTextureView objectDepthView() {
        return objectDepthView;
    }

    GpuTextureView postPolicyView() {
        return postPolicyView;
    }

    GpuTextureView bloomPingView() {
        return bloomPingView;
    }

    GpuTextureView bloomPongView() {
        return bloomPongView;
    }

    @Override
    public void close() {
        if (enhancedBloom != null) {
            enhancedBloom.close();
            enhancedBloom = null;
        }
        closeView(emissionView);
        closeView(objectDepthView);
        closeView(postPolicyView);
        closeView(bloomPingView);
        closeView(bloomPongView);
        closeTexture(emission);
        closeTexture(objectDepth);
        closeTexture(postPolicy);
        closeTexture(bloomPing);
        closeTexture(bloomPong);
        emission = null;
        emissionView = null;
        objectDepth = null;
        objectDepthView = null;
        postPolicy = null;
        postPolicyView = null;
        bloomPing = null;
        bloomPingView = null;
        bloomPong = null;
        bloomPongView = null;
        width = 0;
        height = 0;
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) {
            view.close();
        }
    }

    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) {
            texture.close();
        }
    }
}
