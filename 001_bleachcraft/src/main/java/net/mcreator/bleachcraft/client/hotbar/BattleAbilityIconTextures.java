package net.mcreator.bleachcraft.client.hotbar;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Turns an icon's PNG into a runtime texture, reiatsu colour included.
 *
 * <p>The {@code .png} carries the shape and this class tints it into a {@link DynamicTexture}.
 * The set and its logic live in {@link BattleAbilityIcons}.
 */
final class BattleAbilityIconTextures {

    /** Dynamic textures held before all of them are released. */
    private static final int MAX_TEXTURES = 192;
    /** Vertex colour for dimmed icons: an opaque grey. */
    private static final int DIM = 0xFF_686A76;

    private static BattleAbilityIcons.Library library;
    private static boolean libraryTried;

    /** png path → decoded ARGB and its size, or null when it failed to load. Cached so the art
     *  is read from the resource pack once. */
    private static final Map<String, Pixels> PIXELS = new HashMap<>();
    /** Recoloured texture per (icon, frame, radius, colour, lift step): the tint runs once, not
     *  per frame. */
    private static final Map<String, Identifier> TEXTURES = new LinkedHashMap<>();
    private static int serial;

    private record Pixels(int[] argb, int w, int h) {
    }

    private BattleAbilityIconTextures() {
    }

    /** The shipped manifest, read on the first call only. Null when it could not be read. */
    static BattleAbilityIcons.Library library() {
        // libraryTried stops a failed or absent manifest from being re-read every frame; it stays
        // null until restart.
        if (library != null || libraryTried) {
            return library;
        }
        libraryTried = true;
        try {
            final var resource = Minecraft.getInstance().getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath(
                            "bleachcraft", BattleAbilityIcons.MANIFEST));
            if (resource.isPresent()) {
                try (var reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                    library = BattleAbilityIcons.Library.parse(reader);
                }
            }
        } catch (final Exception exception) {
            BleachcraftMod.LOGGER.warn("Could not read the battle HUD ability icons.", exception);
        }
        return library;
    }

    /** The first icon the library resolves among {@code ids}, or null when the library has
     *  nothing to show. */
    static BattleAbilityIcons.Icon resolve(final Set<String> conditions, final String... ids) {
        final var lib = library();
        return lib == null ? null : lib.resolveFirst(conditions, ids);
    }

    /** Draw an icon into {@code bounds}, reiatsu-coloured where it is tinted. Returns false when
     *  the icon is null, its PNG could not be read, or the texture could not be uploaded.
     *
     *  @param lift 0..1; eases the tint toward white.
     *  @param dim  draw the icon greyed.
     */
    static boolean draw(final GuiGraphicsExtractor graphics, final BattleAbilityIcons.Icon icon,
                        final BattleControlsLayout.Rect bounds, final int[] reiatsu, final double lift,
                        final boolean dim, final long now) {
        if (icon == null) {
            return false;
        }
        final var plain = pixels(icon.png());
        if (plain == null) {
            return false;
        }
        final var tint = icon.tinted() ? pixels(icon.tint()) : null;

        // An animated icon's strip runs left-to-right; one frame is a sub-rect of each layer.
        final int frames = Math.max(1, icon.frames());
        // Frame advances every ms milliseconds of now and wraps, e.g. now 1000, ms 120, 4 frames
        // gives frame 0 (8 mod 4).
        final int frame = frames > 1 ? (int) ((now / icon.ms()) % frames) : 0;
        // Integer division drops any strip width left over past frames equal columns.
        final int fw = plain.w() / frames;
        final int fh = plain.h();
        // Clip the icon to the disc radius for this slot width.
        final int ri = CircleArt.Geometry.forWidth(bounds.width()).ri();
        final int liftStep = tint != null ? BattleAbilityIcons.liftStep(lift) : 0;
        final int[] colour = tint != null ? reiatsu : null;

        // The key must hold every input that changes the composed pixels, otherwise two different
        // looks would share one texture.
        final String key = icon.id() + "|" + frame + "|" + ri + "|"
                + (colour == null ? "-" : colour[0] + "," + colour[1] + "," + colour[2]) + "|" + liftStep;
        var id = TEXTURES.get(key);
        if (id == null) {
            final int[] framePlain = frame(plain, frame, fw);
            final int[] frameTint = tint == null ? null : frame(tint, frame, fw);
            final int[] art = BattleAbilityIcons.compose(framePlain, frameTint, fw, fh, colour, liftStep, ri);
            // A failed upload is not cached, so the next draw tries again.
            id = upload(art, fw, fh);
            if (id == null) {
                return false;
            }
            TEXTURES.put(key, id);
        }
        final int cx = bounds.x() + bounds.width() / 2;
        final int cy = bounds.y() + bounds.height() / 2;
        // The frame is drawn at its native size centred in bounds, not scaled to the slot.
        graphics.blit(RenderPipelines.GUI_TEXTURED, id, cx - fw / 2, cy - fh / 2, 0, 0,
                fw, fh, fw, fh, fw, fh, dim ? DIM : 0xFF_FFFFFF);
        return true;
    }

    /** A frame's pixels out of the horizontal strip. */
    private static int[] frame(final Pixels p, final int frame, final int fw) {
        // A single-frame strip returns the cached array itself, not a copy; compose clones before
        // writing.
        if (p.w() == fw) {
            return p.argb();
        }
        final int[] out = new int[fw * p.h()];
        for (int y = 0; y < p.h(); y++) {
            System.arraycopy(p.argb(), y * p.w() + frame * fw, out, y * fw, fw);
        }
        return out;
    }

    /** Decode a path under the HUD's texture root, cached; null when it will not load. */
    private static Pixels pixels(final String path) {
        // containsKey rather than get != null, so a path that failed once is not retried.
        if (PIXELS.containsKey(path)) {
            return PIXELS.get(path);
        }
        Pixels result = null;
        try {
            final var resource = Minecraft.getInstance().getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath("bleachcraft",
                            BattleAbilityIcons.TEXTURE_ROOT + path));
            if (resource.isPresent()) {
                try (InputStream stream = resource.get().open();
                     NativeImage image = NativeImage.read(stream)) {
                    final int w = image.getWidth();
                    final int h = image.getHeight();
                    final int[] argb = new int[w * h];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            argb[y * w + x] = image.getPixel(x, y);
                        }
                    }
                    result = new Pixels(argb, w, h);
                }
            }
        } catch (final Exception exception) {
            BleachcraftMod.LOGGER.warn("Could not read the battle HUD icon {}.", path, exception);
        }
        // The null result is stored too, caching the failure.
        PIXELS.put(path, result);
        return result;
    }

    /** Register an ARGB block as a dynamic texture. */
    private static Identifier upload(final int[] argb, final int w, final int h) {
        // Release every texture once the cap is reached, so the held textures stay bounded.
        if (TEXTURES.size() >= MAX_TEXTURES) {
            close();
        }
        try {
            final var image = new NativeImage(w, h, true);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setPixel(x, y, argb[y * w + x]);
                }
            }
            final var id = Identifier.fromNamespaceAndPath("bleachcraft",
                    "dynamic/battle_icons/" + (serial++));
            final var texture = new DynamicTexture(() -> "BleachCraft battle icon", image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            texture.upload();
            return id;
        } catch (final RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not upload a battle HUD icon.", exception);
            return null;
        }
    }

    /** Release every uploaded texture. */
    static void close() {
        final var minecraft = Minecraft.getInstance();
        for (final var id : TEXTURES.values()) {
            minecraft.getTextureManager().release(id);
        }
        TEXTURES.clear();
    }
}
