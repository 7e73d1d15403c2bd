/*
 * Turns a mask look into two textures for the render layer. paint() builds a key from the
 * quantised look and repaints a wearer's pair of NativeImages only when that key changes, then
 * uploads them and returns their identifiers. Fields and source pixels are cached per mask, and
 * texture slots per entity id up to a fixed count. Every entry point is synchronized on the class
 * because all share the same static maps.
 */
package net.mcreator.bleachcraft.client.vizard;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * The mask's textures for one frame of its look: the mask's own texture with
 * the broken, unrevealed, melted or popped texels cut out, and a glow sheet
 * holding the crack rims, the don front, the melting edge and the arrival
 * flash in the reiatsu tint.
 *
 * <p>Each wearer has one pair of dynamic textures, painted again only when
 * the look changes.
 */
public final class VizardMaskTextures {

    private VizardMaskTextures() {}

    /** Wearers with a painted pair at most; past it every pair is let go. */
    private static final int MAX_SLOTS = 32;
    /** Break-order distance above the break amount that still glows as the crack's rim. */
    private static final float CRACK_RIM = 0.05f;
    /** Height band, in lab units, above the don front that glows. */
    private static final float FRONT_RIM = 1.5f;
    /** Release-progress band ahead of the melt that glows. */
    private static final float MELT_RIM = 0.12f;

    /**
     * Keyed by mask id, pattern and seed; entries are never removed.
     */
    private static final Map<String, VizardMaskField> FIELDS = new HashMap<>();
    /**
     * Keyed by mask id; a null value records a texture that could not be read.
     */
    private static final Map<Integer, int[]> SOURCES = new HashMap<>();
    /**
     * Keyed by entity id; cleared all at once when the cap is reached.
     */
    private static final Map<Integer, Slot> SLOTS = new HashMap<>();

    private static final class Slot {
        final Identifier base, glow;
        final DynamicTexture baseTexture, glowTexture;
        String key = "";
        boolean glows;

        Slot(int entityId, int w, int h) {
            // The entity id in each path gives every wearer a separately registered pair.
            base = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/vizard_mask/" + entityId);
            glow = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/vizard_mask_glow/" + entityId);
            baseTexture = new DynamicTexture(() -> "BleachCraft vizard mask " + entityId, w, h, true);
            glowTexture = new DynamicTexture(() -> "BleachCraft vizard mask glow " + entityId, w, h, true);
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            textures.register(base, baseTexture);
            textures.register(glow, glowTexture);
        }

        boolean fits(int w, int h) {
            // Compares the existing image size with the mask's texel grid.
            return baseTexture.getPixels().getWidth() == w && baseTexture.getPixels().getHeight() == h;
        }

        void release() {
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            textures.release(base);
            textures.release(glow);
        }
    }

    /** The field of this mask for a wearer's pattern and seed, built once. */
    static synchronized VizardMaskField field(VizardMaskData.Mask mask, int pattern, float seed) {
        return FIELDS.computeIfAbsent(mask.id() + ":" + pattern + ":" + seed,
                key -> new VizardMaskField(mask, pattern, seed));
    }

    /** The textures to draw this wearer's mask with this frame. */
    static synchronized VizardMaskLayerBridge.Drawn paint(int entityId, VizardMaskVfxClient.Look look) {
        Identifier plain = VizardMaskCatalog.getTexture(look.maskId());
        VizardMaskData.Mask mask = VizardMaskData.mask(look.maskId());
        VizardMaskField.Look l = look.field();
        // An unknown mask, or one with no texels, is drawn with its plain texture and no glow.
        if (mask == null || mask.count() == 0) {
            return new VizardMaskLayerBridge.Drawn(look.maskId(), plain, null, false);
        }
        VizardMaskField field = field(mask, look.pattern(), look.seed());
        float lowest = Float.MAX_VALUE;
        // The lowest texel height; a front at least FRONT_RIM below it leaves every texel shown
        // and no rim glowing.
        for (float h : field.h) lowest = Math.min(lowest, h);
        // A whole, settled mask is its own texture.
        if (l.amount() <= 0f && l.dissolve() <= 0f && l.shatter() <= 0f && l.flash() <= 0f
                && l.fresh() < 0.01f && l.front() < lowest - FRONT_RIM) {
            return new VizardMaskLayerBridge.Drawn(look.maskId(), plain, null, false);
        }
        Slot slot = SLOTS.get(entityId);
        // A grid size change drops the old pair and registers a new one at the right size.
        if (slot != null && !slot.fits(mask.w(), mask.h())) {
            slot.release();
            SLOTS.remove(entityId);
            slot = null;
        }
        if (slot == null) {
            // At the cap every pair is released, not only the oldest, and each wearer repaints on
            // next use.
            if (SLOTS.size() >= MAX_SLOTS) {
                SLOTS.values().forEach(Slot::release);
                SLOTS.clear();
            }
            slot = new Slot(entityId, mask.w(), mask.h());
            SLOTS.put(entityId, slot);
        }
        // Quantised: front to half units, fresh, shatter and flash to 1/16, dissolve to 1/32, time
        // to 1/8 second; amount goes in raw. Time alone can trigger a repaint up to eight times a
        // second.
        String key = mask.id() + ":" + look.pattern() + ":" + look.seed() + ":" + (int) Math.floor(l.front() * 2f)
                + ":" + l.amount() + ":" + (int) (l.fresh() * 16f) + ":" + (int) (l.dissolve() * 32f)
                + ":" + (int) (l.shatter() * 16f) + ":" + (int) (l.flash() * 16f) + ":" + (int) (l.time() * 8.0);
        if (!key.equals(slot.key)) {
            slot.glows = paint(mask, field, l, slot.baseTexture.getPixels(), slot.glowTexture.getPixels());
            // Painting only changes the CPU images, so both must be uploaded for the change to
            // show.
            slot.baseTexture.upload();
            slot.glowTexture.upload();
            slot.key = key;
        }
        return new VizardMaskLayerBridge.Drawn(look.maskId(), slot.base, slot.glow, slot.glows);
    }

    /** Paints both sheets; true when any texel glows. */
    private static boolean paint(VizardMaskData.Mask mask, VizardMaskField field, VizardMaskField.Look l,
            NativeImage base, NativeImage glow) {
        int w = mask.w(), h = mask.h();
        int[] source = source(mask);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The whole sheet is reset first, base to the source or transparent and glow to
                // clear, so no texel from the last paint survives.
                base.setPixel(x, y, source == null ? 0 : source[y * w + x]);
                glow.setPixel(x, y, 0);
            }
        // The held cracks breathe slowly; a fresh fissure burns brighter.
        float crack = Math.max(l.fresh(), 0.45f + 0.15f * (float) Math.sin(l.time() * 4.0));
        boolean glows = false;
        for (int t = 0; t < mask.count(); t++) {
            int u = mask.u(t), v = mask.v(t);
            // Texels outside the grid are skipped.
            if (u < 0 || v < 0 || u >= w || v >= h) continue;
            // Dissolve and shatter count only once started, so a threshold of 0 does not remove a
            // texel early.
            boolean gone = field.s[t] < l.amount() || field.h[t] <= l.front()
                    || l.dissolve() > 0f && field.dissolve[t] < l.dissolve()
                    || l.shatter() > 0f && field.pop[t] < l.shatter();
            if (gone) {
                base.setPixel(u, v, 0);
                continue;
            }
            // With no readable source, each kept texel takes the mask's own colour for it.
            if (source == null) base.setPixel(u, v, mask.color(t));
            float heat = 0f;
            // Later checks override earlier ones: the don-front and melt rims set full heat even
            // over a breathing crack.
            if (l.amount() > 0f && field.s[t] - l.amount() < CRACK_RIM) heat = crack;
            if (field.h[t] - l.front() < FRONT_RIM) heat = 1f;
            if (l.dissolve() > 0f && field.dissolve[t] - l.dissolve() < MELT_RIM) heat = 1f;
            // The arrival flash lifts every kept texel to at least its own strength.
            float alpha = Math.clamp(Math.max(heat, l.flash()), 0f, 1f);
            // Nearly clear texels are skipped, leaving them transparent in the glow sheet.
            if (alpha <= 0.01f) continue;
            // The flash turns the glow white; otherwise it is the reiatsu tint.
            int r = lerp(l.tint() >> 16 & 0xFF, 255, l.flash());
            int g = lerp(l.tint() >> 8 & 0xFF, 255, l.flash());
            int b = lerp(l.tint() & 0xFF, 255, l.flash());
            // Alpha goes in the top byte, with the colour channels in the same order as the tint
            // they came from.
            glow.setPixel(u, v, Math.round(alpha * 255f) << 24 | r << 16 | g << 8 | b);
            glows = true;
        }
        return glows;
    }

    private static int lerp(int from, int to, float k) {
        // k is clamped, so a flash above 1 still gives at most pure white.
        return Math.round(from + (to - from) * Math.clamp(k, 0f, 1f));
    }

    /** The mask texture's pixels, or null when it cannot be read at the texel grid's size. */
    private static int[] source(VizardMaskData.Mask mask) {
        // An unreadable texture is remembered as null, so it is tried only once.
        if (!SOURCES.containsKey(mask.id())) SOURCES.put(mask.id(), read(mask));
        return SOURCES.get(mask.id());
    }

    private static int[] read(VizardMaskData.Mask mask) {
        // A mask with no catalogued texture has no source.
        Identifier texture = VizardMaskCatalog.getTexture(mask.id());
        if (texture == null) return null;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(texture);
             NativeImage image = NativeImage.read(in)) {
            // A texture whose size does not match the texel grid is not used, and paint falls back
            // to per-texel colours.
            if (image.getWidth() != mask.w() || image.getHeight() != mask.h()) return null;
            int[] pixels = new int[mask.w() * mask.h()];
            for (int y = 0; y < mask.h(); y++)
                for (int x = 0; x < mask.w(); x++) pixels[y * mask.w() + x] = image.getPixel(x, y);
            return pixels;
        } catch (RuntimeException | IOException failure) {
            BleachcraftMod.LOGGER.warn("Vizard mask: could not read {}: {}", texture, failure.toString());
            return null;
        }
    }
}
