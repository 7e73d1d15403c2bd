/*
 * Caches dynamically painted textures for one owner, one per name, each tagged with a key that
 * describes its contents. get returns the cached texture while the key matches. Otherwise it
 * queues the old texture on DeferredTextureRelease, paints a new image and registers it under a
 * fresh id. draw and drawRegion blit these textures with a per-call scale and tint, and close
 * queues every texture still held.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

final class MenuTextures implements AutoCloseable {
    private final String owner;

    record Tex(Identifier id, int width, int height) {
    }

    private record Entry(Object key, Tex tex) {
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * This counter is shared by all instances, so every paint attempt gets a distinct id and never
     * reuses one still waiting for release.
     */
    private static long paints;

    MenuTextures(String owner) {
        this.owner = owner;
    }

    // Returns the cached texture while its key matches; otherwise repaints it under a fresh id.
    Tex get(String name, Object key, Supplier<NativeImage> paint) {
        Entry entry = entries.get(name);
        if (entry != null && entry.key().equals(key)) {
            return entry.tex();
        }

        // The old entry is dropped before painting, so if painting fails the name has no entry and
        // the next call tries again.
        release(name);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return null;
        }
        TextureManager textures = minecraft.getTextureManager();

        Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path(owner, name) + "/p" + paints++);
        NativeImage image = null;
        try {
            image = paint.get();
            if (image == null) {
                return null;
            }
            Tex tex = new Tex(id, image.getWidth(), image.getHeight());
            textures.register(id, new DynamicTexture(() -> "BleachCraft menu " + name, image));
            entries.put(name, new Entry(key, tex));
            return tex;
        } catch (RuntimeException exception) {
            // An image that was painted but not registered is closed here before the failure is
            // logged.
            if (image != null) {
                image.close();
            }
            BleachcraftMod.LOGGER.warn("Could not paint the menu texture {}.", name, exception);
            return null;
        }
    }

    static String path(String owner, String name) {
        String raw = "dynamic/menu/" + owner + "/" + name;
        // Characters not allowed in an id become underscores. If anything changed, the name's hash
        // is appended, so for example Band and band still get different paths.
        String path = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");

        return path.equals(raw) ? path : path + "_" + Integer.toHexString(name.hashCode());
    }

    void release(String name) {
        Entry entry = entries.remove(name);
        if (entry != null) {
            DeferredTextureRelease.later(entry.tex().id());
        }
    }

    @Override
    public void close() {
        // The keys are copied first because release removes entries from the map being iterated.
        for (String name : entries.keySet().toArray(String[]::new)) {
            release(name);
        }
    }

    static void draw(GuiGraphicsExtractor graphics, Tex tex, float x, float y, float texel, int tint) {
        drawRegion(graphics, tex, x, y, texel, 0, 0, tex.width(), tex.height(), tint);
    }

    static void drawRegion(GuiGraphicsExtractor graphics, Tex tex, float x, float y, float texel, int u, int v, int width, int height, int tint) {
        // Skips null textures, empty regions and tints whose alpha byte is zero.
        if (tex == null || width <= 0 || height <= 0 || (tint >>> 24 & 0xff) == 0) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            // texel sets the drawn size of one texture pixel, and the blit then covers width by
            // height texels at the translated origin.
            pose.scale(texel, texel);

            graphics.blit(RenderPipelines.GUI_TEXTURED, tex.id(), 0, 0, u, v, width, height, width, height, tex.width(), tex.height(), tint);
        } finally {
            pose.popMatrix();
        }
    }
}
