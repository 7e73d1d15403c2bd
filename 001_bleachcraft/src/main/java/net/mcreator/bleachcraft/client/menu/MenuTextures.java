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

/**
 * Dynamic textures for the menu's painted fields: each is painted once per key,
 * registered as a dynamic texture and drawn back by blit.
 *
 * <p>Textures are built lazily on first use and released when their key
 * changes or when the owner closes.
 */
final class MenuTextures implements AutoCloseable {
    private final String owner;
    private final Map<String, Entry> entries = new HashMap<>();

    MenuTextures(String owner) {
        this.owner = owner;
    }

    /** A registered field: the texture and the size it was painted at. */
    record Tex(Identifier id, int width, int height) {}

    private record Entry(Object key, Tex tex) {}

    /**
     * Returns the field for {@code name}, painting it through {@code paint} on
     * the first call — or whenever {@code key} changes. Returns null when there
     * is no client, or when painting or registering fails.
     */
    Tex get(String name, Object key, Supplier<NativeImage> paint) {
        // A matching key reuses the texture. The key needs a value-based equals, and a null key
        // throws here once an entry exists.
        Entry entry = entries.get(name);
        if (entry != null && entry.key().equals(key)) {
            return entry.tex();
        }
        // The previous texture is freed before a new one is painted, so even a failed repaint
        // leaves no stale entry.
        release(name);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return null;
        }
        TextureManager textures = minecraft.getTextureManager();
        Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path(owner, name));
        NativeImage image = null;
        try {
            // A paint that returns null leaves the field unregistered, and the supplier runs again
            // on the next call.
            image = paint.get();
            if (image == null) {
                return null;
            }
            Tex tex = new Tex(id, image.getWidth(), image.getHeight());
            textures.register(
                    id,
                    new DynamicTexture(() -> "BleachCraft menu " + name, image));
            entries.put(name, new Entry(key, tex));
            return tex;
        } catch (RuntimeException exception) {
            if (image != null) {
                image.close();
            }
            BleachcraftMod.LOGGER.warn("Could not paint the menu texture {}.", name, exception);
            return null;
        }
    }

    static String path(String owner, String name) {
        String raw = "dynamic/menu/" + owner + "/" + name;
        // identifier paths accept only [a-z0-9/._-]; anything else is replaced,
        // and a hash of the name keeps altered paths apart
        String path = raw.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9/._-]", "_");
        // Clean paths are kept as they are. With a hash of 1a2b, for example, an altered path gets
        // "_1a2b" appended; the hash is of the name alone.
        return path.equals(raw) ? path
                : path + "_" + Integer.toHexString(name.hashCode());
    }

    /** Unregisters one field, freeing its texture. */
    void release(String name) {
        Entry entry = entries.remove(name);
        if (entry != null) {
            Minecraft.getInstance().getTextureManager().release(entry.tex().id());
        }
    }

    /** Unregisters every field this owner holds. */
    @Override
    public void close() {
        // The keys are copied first, because release removes entries from the map during the loop.
        for (String name : entries.keySet().toArray(String[]::new)) {
            release(name);
        }
    }

    /**
     * Draws the whole field at {@code (x, y)}, each texel {@code texel} pixels
     * wide, tinted by {@code tint}.
     */
    static void draw(GuiGraphicsExtractor graphics, Tex tex, float x, float y, float texel, int tint) {
        drawRegion(graphics, tex, x, y, texel, 0, 0, tex.width(), tex.height(), tint);
    }

    /**
     * Draws only the source region {@code (u, v, w, h)} of a field at
     * {@code (x, y)}, each texel {@code texel} pixels wide, tinted by
     * {@code tint}. Does nothing for a missing field, an empty region or a fully
     * transparent tint.
     */
    static void drawRegion(GuiGraphicsExtractor graphics, Tex tex, float x, float y, float texel,
                           int u, int v, int w, int h, int tint) {
        // The tint's top byte is its alpha; when it is zero the blit is skipped entirely.
        if (tex == null || w <= 0 || h <= 0 || (tint >>> 24 & 0xFF) == 0) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            // After scaling, one texel covers texel pixels, so the blit is in texel units.
            pose.scale(texel, texel);
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    tex.id(),
                    0,
                    0,
                    u,
                    v,
                    w,
                    h,
                    w,
                    h,
                    tex.width(),
                    tex.height(),
                    tint);
        } finally {
            pose.popMatrix();
        }
    }
}
