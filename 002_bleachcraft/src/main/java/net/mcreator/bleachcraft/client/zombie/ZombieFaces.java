package net.mcreator.bleachcraft.client.zombie;

import java.util.Locale;

import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.NpcLookCodec;

/**
 * Pure math for a zombie's face: 64 ARGB pixels, derived from a look token
 * or a mob type id alone, so the same input paints the same face everywhere.
 *
 * <p>A look token paints a person: hair over a skin base, eyes in the look's
 * iris color. Anything else paints a mob face with dark eyes over a skin
 * color picked from the type id. Skin is pulled toward the zombie tint
 * ({@link ZombieTint#toward}).
 */
public final class ZombieFaces {
    /** Fallbacks for colors a look token leaves unset. */
    static final int DEFAULT_SKIN = 0xE0B090;
    static final int DEFAULT_HAIR = 0x3A2A20;
    static final int DEFAULT_EYE = 0x4A6AB0;

    static final int SCLERA = 0xE6E2DA;

    /** How far a person's skin is pulled toward the zombie tint. */
    static final double ZOMBIE_PULL = 0.7;

    private ZombieFaces() {
    }

    /**
     * The 64 pixels as ARGB ints, 8 columns x 8 rows, row by row. Input
     * containing the look token separator (U+001F) is decoded as a look;
     * anything else is read as a mob type id.
     */
    public static int[] face(String face) {
        // A null face is read as an empty mob id and gets the default mob skin 0x8A7A6A.
        String pic = face == null ? "" : face;
        // 31 is the U+001F separator. If decoding fails or yields null, the whole string is read
        // as a mob id.
        if (pic.indexOf(31) >= 0) {
            NpcLook look;
            try {
                look = NpcLookCodec.decode(pic);
            } catch (RuntimeException e) {
                look = null;
            }
            if (look != null) {
                return person(rgb(look.skinRgb(), DEFAULT_SKIN),
                        rgb(look.hairRgb(), DEFAULT_HAIR), rgb(look.eyeRgb(), DEFAULT_EYE));
            }
        }
        return mob(pic);
    }

    /** Negative values fall back; others are masked to 24-bit RGB. */
    private static int rgb(int value, int fallback) {
        // -1 and any other negative value mean unset.
        return value != -1 && value >= 0 ? value & 0xFFFFFF : fallback;
    }

    /** A person: hair over the skin base, eyes in the iris color. */
    static int[] person(int skin, int hair, int eye) {
        // Pixel (x, y) is index y*8 + x.
        int s = ZombieTint.toward(0xFF000000 | skin, ZOMBIE_PULL);
        int[] px = base(s);
        int h = 0xFF000000 | hair;
        int hd = shade(h, 0.7);
        for (int x = 0; x < 8; x++) {
            px[x] = h;                      // row 0: hair
            // Index 23 is (7,2), the shaded hair pixel on the right temple.
            px[8 + x] = x == 7 ? hd : h;    // row 1: hair, shaded at the right edge
        }
        px[16] = h; // (0,2) hair at the temple
        px[23] = hd;
        // Same color as SCLERA, made opaque.
        eyes(px, 0xFFE6E2DA, 0xFF000000 | eye);
        // Mouth pixels (3,6) and (4,6).
        px[51] = px[52] = shade(s, 0.55); // mouth
        return px;
    }

    /** A mob: the skin base picked from the type id, dark eyes and mouth. */
    static int[] mob(String typeId) {
        String id = typeId.toLowerCase(Locale.ROOT);
        int skin = 0x8A7A6A;
        // The first matching substring wins, so the order of these checks matters.
        if (id.contains("skeleton") || id.contains("stray")) skin = 0xC8C4B4;
        else if (id.contains("zombie") || id.contains("drowned")) skin = 0x5E8A4A;
        else if (id.contains("husk")) skin = 0x9A8A5A;
        else if (id.contains("creeper")) skin = 0x4E9A3E;
        else if (id.contains("piglin")) skin = 0xD48A80;
        else if (id.contains("enderman")) skin = 0x202020;
        else if (id.contains("hollow") || id.contains("menos") || id.contains("gillian")) skin = 0xE8E4DA;
        // Mobs are pulled less (0.42) than people (ZOMBIE_PULL 0.7).
        int s = ZombieTint.toward(0xFF000000 | skin, 0.42);
        int[] px = base(s);
        int dark = 0xFF14060A;
        eyes(px, dark, dark);
        int shade = shade(s, 0.5);
        // A wider mouth than a person's: (2,6) to (5,6).
        px[53] = shade;
        px[52] = shade;
        px[51] = shade;
        px[50] = shade;
        return px;
    }

    /** The skin base: lit top row and left column, shaded bottom row and right column. */
    private static int[] base(int skin) {
        int[] px = new int[64];
        int lit = lighten(skin, 0.12);
        int dark = shade(skin, 0.75);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The dark test comes first, so the corners (7,0) and (0,7) are dark and only
                // (0,0) is both lit edges.
                px[y * 8 + x] = x == 7 || y == 7 ? dark : x == 0 || y == 0 ? lit : skin;
            }
        }
        return px;
    }

    private static void eyes(int[] px, int sclera, int iris) {
        // Eye row 4. Sclera goes in columns 1 and 6, iris in columns 2 and 5.
        int row = 4 * 8;
        px[row + 1] = sclera;
        px[row + 2] = iris;
        px[row + 5] = iris;
        px[row + 6] = sclera;
    }

    static int shade(int argb, double k) {
        // Each channel is scaled and truncated, with alpha kept: red 0xE0 at k 0.5 becomes 0x70.
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8) & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        // & binds tighter than |, so only the alpha byte of argb survives here.
        return argb & 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static int lighten(int argb, double k) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Each channel moves k of the way to 255, truncated: 138 at k 0.12 gains 14 and becomes
        // 152.
        r += (int) ((0xFF - r) * k);
        g += (int) ((0xFF - g) * k);
        b += (int) ((0xFF - b) * k);
        return argb & 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
