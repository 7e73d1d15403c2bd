/*
 * Computes a virtual layout canvas and a matrix scale so that HUD elements designed in fixed units
 * scale with the window's framebuffer, independent of the GUI scale setting. bars() and controls()
 * read the live window and pass their own zoom to compute(). Canvas.apply then scales a pose stack
 * to match. Scissor wraps scissor enable/disable for use in try-with-resources.
 */
package net.mcreator.bleachcraft.client.hud;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public final class BleachHudCanvas {
    public static final int BASE_WIDTH = 1920;
    public static final int BASE_HEIGHT = 1080;
    public static final float MIN_SCALE = 0.75f;
    public static final float MAX_SCALE = 1.35f;
    public static final float BARS_ZOOM = 3.0f;
    public static final float CONTROLS_ZOOM = 2.5f;

    private static final float REFERENCE_MULTIPLIER = 2.0f;
    private static final float MIN_SCALE_FACTOR = 0.25f;

    private BleachHudCanvas() {
    }

    public static Canvas bars(GuiGraphicsExtractor graphics) {
        return fromWindow(graphics, BARS_ZOOM);
    }

    public static Canvas controls(GuiGraphicsExtractor graphics) {
        return fromWindow(graphics, CONTROLS_ZOOM);
    }

    /**
     * Example: a 1920x1080 framebuffer, GUI scale 2 and zoom 3. The proportional scale is min(0.5,
     * 0.5) * 1.35 = 0.675, which is raised to the 0.75 floor, giving a target of 2.25. That yields
     * a 853x480 canvas and a pose scale of 1.125.
     */
    public static Canvas compute(
        int framebufferWidth,
        int framebufferHeight,
        double guiScale,
        float layoutZoom
    ) {
        double safeGuiScale = Math.max(1.0, guiScale);
        float frameWidth = Math.max(1, framebufferWidth);
        float frameHeight = Math.max(1, framebufferHeight);
        float referenceWidth = BASE_WIDTH * REFERENCE_MULTIPLIER;
        float referenceHeight = BASE_HEIGHT * REFERENCE_MULTIPLIER;
        float proportionalScale = Math.min(frameWidth / referenceWidth, frameHeight / referenceHeight) * MAX_SCALE;
        // Floor on the screen scale: the larger of MIN_SCALE and a quarter of MAX_SCALE, and never
        // below 0.05.
        float safetyMinimum = Math.max(0.05f, Math.max(MIN_SCALE, MAX_SCALE * MIN_SCALE_FACTOR));
        float screenScale = Math.min(MAX_SCALE, Math.max(safetyMinimum, proportionalScale));
        float zoom = Math.max(0.1f, layoutZoom);
        float targetScale = screenScale * zoom;
        int width = Math.max(1, (int) Math.floor(frameWidth / targetScale));
        int height = Math.max(1, (int) Math.floor(frameHeight / targetScale));
        // Dividing by the GUI scale turns the framebuffer-pixel scale into a factor relative to
        // GUI coordinates.
        float poseScale = (float) (targetScale / safeGuiScale);
        return new Canvas(width, height, poseScale);
    }

    public static Scissor clip(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // An invalid region returns an already-disabled Scissor, so the caller's close() is a
        // harmless no-op.
        if (graphics == null || width <= 0 || height <= 0) {
            return new Scissor(null, false);
        }
        graphics.enableScissor(x, y, x + width, y + height);
        return new Scissor(graphics, true);
    }

    private static Canvas fromWindow(GuiGraphicsExtractor graphics, float zoom) {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        // Without a window, the canvas falls back to the GUI size (or the base size when graphics
        // is also null) at scale 1.
        if (window == null) {
            int width = graphics == null ? BASE_WIDTH : Math.max(1, graphics.guiWidth());
            int height = graphics == null ? BASE_HEIGHT : Math.max(1, graphics.guiHeight());
            return new Canvas(width, height, 1.0f);
        }
        return compute(window.getWidth(), window.getHeight(), window.getGuiScale(), zoom);
    }

    public record Canvas(int width, int height, float poseScale) {
        public void apply(Matrix3x2fStack pose) {
            if (pose != null) {
                pose.scale(poseScale, poseScale);
            }
        }
    }

    public static final class Scissor implements AutoCloseable {
        private final GuiGraphicsExtractor graphics;
        private boolean enabled;

        private Scissor(GuiGraphicsExtractor graphics, boolean enabled) {
            this.graphics = graphics;
            this.enabled = enabled;
        }

        @Override
        public void close() {
            // Clearing enabled first makes repeated close() calls disable the scissor only once.
            if (enabled && graphics != null) {
                enabled = false;
                graphics.disableScissor();
            }
        }
    }
}
