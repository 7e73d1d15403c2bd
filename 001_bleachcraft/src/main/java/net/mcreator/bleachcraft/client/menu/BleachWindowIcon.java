/*
 * Sets the game window's icon once, on the first client tick, and skips macOS. Each bundled PNG
 * size is loaded into a native pixel buffer and described in a stack-allocated GLFWImage array,
 * and the loaded images go to GLFW in one call. Any failure is logged and the existing icon stays.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Replaces the OS window's icon with the mod's icons on the first client tick.
 *
 * <p>macOS is skipped.
 */
public final class BleachWindowIcon {
    private static final int[] SIZES = {16, 32, 48, 128, 256};

    private static boolean applied;

    private BleachWindowIcon() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (applied) {
            return;
        }
        // The flag is set before applying, so a failure is not retried on every tick.
        applied = true; // only ever attempted once
        apply();
    }

    static void apply() {
        if (Util.getPlatform() == Util.OS.OSX) {
            return;
        }

        // Every native buffer is tracked here so the finally block frees all of them, even when
        // loading fails partway.
        List<ByteBuffer> pixels = new ArrayList<>(SIZES.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GLFWImage.Buffer images = GLFWImage.malloc(SIZES.length, stack);
            int count = 0;
            for (int size : SIZES) {
                try (InputStream in = BleachWindowIcon.class
                        .getResourceAsStream("/assets/bleachcraft/icons/window_" + size + ".png")) {
                    if (in == null) {
                        continue; // a missing size is skipped
                    }
                    try (NativeImage image = NativeImage.read(in)) {
                        ByteBuffer buffer = MemoryUtil
                                .memAlloc(image.getWidth() * image.getHeight() * 4);
                        // The buffer is registered before it is filled, so it is still freed if a
                        // later step throws.
                        pixels.add(buffer);
                        // ABGR little-endian == the RGBA byte order GLFW wants.
                        buffer.asIntBuffer().put(image.getPixelsABGR());
                        // count only advances for images that loaded, so the filled slots stay
                        // contiguous.
                        images.position(count++);
                        images.width(image.getWidth());
                        images.height(image.getHeight());
                        images.pixels(buffer);
                    }
                }
            }
            if (count == 0) {
                return;
            }
            images.position(0);
            // Limiting the buffer means GLFW only sees the filled slots.
            images.limit(count);
            GLFW.glfwSetWindowIcon(Minecraft.getInstance().getWindow().handle(), images);
        } catch (Exception | LinkageError e) {
            BleachcraftMod.LOGGER.warn("Keeping the vanilla window icon: {}", e.toString());
        } finally {
            // GLFW copies the icon pixels during glfwSetWindowIcon, so the buffers can be freed
            // straight afterwards.
            pixels.forEach(MemoryUtil::memFree);
        }
    }
}
