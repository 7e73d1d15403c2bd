package net.mcreator.bleachcraft.client.hotbar;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Lock overlay for a circle slot: dark ink over the face with the lock epithet sprite
 * stamped on top. A missing sprite draws just the ink.
 */
public final class CircleEpithetLock {
    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/gui/underbelly/lock_epithet.png");
    public static final int SIZE = 44;
    static final long POP_MS = 120;
    static final long FADE_MS = 300;
    /** Ink filled over the slot face beneath the lock sprite. */
    private static final int[] INK = {0x08, 0x09, 0x0E};

    private static int[] sprite;
    private static boolean tried;

    private CircleEpithetLock() {
    }

    /** Opacity of the lock; endAge is negative while it stays, else ms into its fade. */
    static double alpha(long endAge) {
        // For example, endAge 150 gives 0.5, and 300 or more gives 0.
        return endAge < 0 ? 1.0 : Math.max(0.0, 1.0 - endAge / (double) FADE_MS);
    }

    /** The snap of the click: 130% easing to rest; 1.0 while age is negative. */
    static double pop(long age) {
        if (age < 0) {
            return 1.0;
        }
        // Age 0 gives 1.3, age 60 gives 1.15, and from 120 on it gives 1.0.
        return 1.0 + 0.3 * Math.max(0.0, 1.0 - age / (double) POP_MS);
    }

    static void draw(CirclePaint.Slot s, long age, long endAge) {
        int[] art = sprite();
        double alpha = alpha(endAge);
        // A fully faded lock draws nothing, not even the ink.
        if (alpha <= 0.0) {
            return;
        }
        CirclePaint.fillFace(s, CirclePixels.argb(INK, 0.42 * alpha));
        if (art != null) {
            stamp(s.px(), art, s.cx(), s.cy(), pop(age), alpha);
        }
    }

    /**
     * Above a scale of 1.0 the sprite is stamped nearest-neighbour, centred on (cx, cy),
     * and may reach past the circle's bounds.
     */
    static void stamp(CirclePixels px, int[] art, int cx, int cy, double scale, double alpha) {
        if (scale <= 1.0) {
            px.stamp(art, SIZE, SIZE, cx - SIZE / 2, cy - SIZE / 2, alpha);
            return;
        }
        // At scale 1.3 this gives round(57.2) = 57 pixels, which start 28 left of and above the
        // centre.
        int dst = (int) Math.round(SIZE * scale);
        int x0 = cx - dst / 2;
        int y0 = cy - dst / 2;
        for (int dy = 0; dy < dst; dy++) {
            // Clamping guards the last row, where dy / scale can round up to SIZE.
            int sy = Math.min(SIZE - 1, (int) (dy / scale));
            for (int dx = 0; dx < dst; dx++) {
                int color = art[sy * SIZE + Math.min(SIZE - 1, (int) (dx / scale))];
                int a = (int) Math.round((color >>> 24) * Math.min(1.0, alpha));
                if (a > 0) {
                    px.over(x0 + dx, y0 + dy, (color & 0xFFFFFF) | (a << 24));
                }
            }
        }
    }

    private static int[] sprite() {
        // The flag is set before loading, so a missing or unreadable sprite is tried only once and
        // then stays null.
        if (tried) {
            return sprite;
        }
        tried = true;
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(TEXTURE);
            if (res.isPresent()) {
                try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                    // An image of any other size is ignored, which leaves only the ink.
                    if (img.getWidth() == SIZE && img.getHeight() == SIZE) {
                        int[] px = new int[SIZE * SIZE];
                        for (int y = 0; y < SIZE; y++) {
                            for (int x = 0; x < SIZE; x++) {
                                px[y * SIZE + x] = img.getPixel(x, y);
                            }
                        }
                        sprite = px;
                    }
                }
            }
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Could not read the Underbelly lock epithet.", e);
        }
        return sprite;
    }
}
