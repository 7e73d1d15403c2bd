// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Saves what a render target shows as a PNG; the stand-in draws nothing, so the image is blank. */
public final class Screenshot {
    private Screenshot() { }

    /**
     * The downscale argument is ignored in this stub, while Minecraft's grab shrinks the saved
     * image by it.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> messageConsumer) {
        takeScreenshot(target, image -> {
            File folder = new File(gameDirectory, "screenshots");
            File file = new File(folder, name);
            try (image) {
                folder.mkdirs();
                image.writeToFile(file.toPath());
                messageConsumer.accept(Component.translatable("screenshot.success", file.getName()));
            } catch (IOException e) {
                messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
            }
        });
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        int width = Math.max(1, target.width);
        int height = Math.max(1, target.height);
        // This stub hands over a blank image, while Minecraft reads the pixels the render target
        // holds.
        callback.accept(new NativeImage(width, height, true));
    }
}
