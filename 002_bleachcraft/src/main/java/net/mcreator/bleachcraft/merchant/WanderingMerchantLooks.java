package net.mcreator.bleachcraft.merchant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;

import org.jspecify.annotations.Nullable;

/**
 * The merchant's face and clothing.
 *
 * <p>Every part is rolled from a seed, so the same seed always gives the same look.
 */
public final class WanderingMerchantLooks {

    /**
     * Hairstyle ids for male merchants. The roll picks from this list or FEMALE_HAIR according to
     * the rolled sex, and the two lists share ids 1 and 14.
     */
    static final int[] MALE_HAIR = {
            0, 1, 5, 10, 11, 12, 14, 16, 17, 18, 23, 26, 27, 28, 29, 30, 32
    };

    static final int[] FEMALE_HAIR = {1, 2, 3, 8, 9, 13, 14, 19, 20, 21, 22};

    // The six skin tones, as RGB.
    static final int[][] SKIN = {
            {166, 120, 80}, {210, 160, 110}, {240, 200, 160}, {152, 117, 98}, {100, 70, 50},
            {180, 150, 110}
    };

    static final int[][] NATURAL_HAIR = {
            {20, 16, 14}, {35, 28, 22}, {45, 35, 28}, {65, 45, 30}, {80, 55, 35}, {90, 65, 40},
            {110, 80, 50}, {130, 95, 60}, {140, 105, 70}, {160, 125, 85}, {175, 140, 100},
            {185, 150, 110}, {200, 170, 110}, {215, 185, 130}, {230, 210, 160}, {240, 225, 180},
            {245, 235, 200}, {140, 50, 30}, {165, 65, 35}, {180, 80, 40}, {195, 95, 50}, {150, 55, 40},
            {210, 130, 60}, {200, 115, 50}, {120, 120, 120}, {150, 150, 150}, {180, 180, 180},
            {200, 200, 200}, {220, 215, 210}, {235, 230, 225}, {245, 242, 238}, {250, 250, 250}
    };

    /**
     * Eye colours, packed as 0xRRGGBB.
     */
    static final int[] EYE_RGB = {0x3B2618, 0x4A3020, 0x2E3A4A, 0x3C4A2E, 0x5A4630, 0x2A2A30};

    /**
     * The roll indexes into this list, so reordering or inserting entries changes the mouth of
     * every existing seed.
     */
    static final int[] MOUTHS = {
            15, 36, 22, 31, 23, 10, 30, 16, 8, 33, 4, 24, 12, 35, 14, 11, 39, 19, 7, 29, 32, 3, 17,
            21, 41, 18, 37, 20, 38, 27, 9, 5, 40, 6, 25, 13, 26, 28
    };

    /**
     * Same rule as MOUTHS: the order is part of every seed's look.
     */
    static final int[] EYES = {
            19, 26, 20, 23, 36, 21, 14, 15, 13, 16, 24, 27, 7, 33, 39, 9, 30, 12, 38, 2, 5, 17, 18,
            35, 1, 10, 32, 28, 3, 22, 0, 34, 25, 8, 37, 6, 11
    };

    // Hats the merchant may wear; these do not count as a hair layer.
    public static final List<String> HAT_POOL = List.of(
            "hat_shunsui", "hat_rukia_headscarf", "clothing_white_bandana");

    // Worn items that count as a hair layer even though their id does not say "hair".
    public static final Set<String> HAIR_CARRYING = Set.of(
            "quincy_hat_giselle", "hair_bambietta_hat", "rangiku_halloween_outfit", "hat_kisuke");

    // Outfits as slot=id lists.
    public static final List<String> OUTFITS = List.of(
            "torso=shihakusho_kimono;legs=shihakusho_hakama",
            "torso=clothing_shinji_shirt;torso_outer=clothing_shinji_jacket"
                    + ";legs=clothing_shinji_pants",
            "torso=clothing_ryuken_master_shirt;torso_outer=clothing_ryuken_master_jacket"
                    + ";legs=clothing_ryuken_master_pants");

    private WanderingMerchantLooks() {
    }

    /** One rolled look. */
    public record Roll(boolean female, int hair, int hairRgb, int eyes, int eyeRgb, int mouth,
            int skinRgb, @Nullable String hat, int outfit, String gear) {
    }

    /** The look for {@code seed}. Always the same one. */
    public static Roll roll(long seed) {
        // The order of the draws below is part of the look. Adding, removing or moving a draw
        // shifts every later part for every seed.
        MerchantRules.Stream r = new MerchantRules.Stream(
                MerchantRules.fnv1a("wandering_look|" + seed));
        boolean female = r.next() < 0.5;
        int hair = pick(r, female ? FEMALE_HAIR : MALE_HAIR);
        int[] base = NATURAL_HAIR[index(r, NATURAL_HAIR.length)];
        int hairRgb = 0;
        for (int c = 0; c < 3; c++) {
            // The offset is floor(next * 21) - 10, so -10..+10 per channel, clamped to 0..255. For
            // example, a base of 250 plus 10 gives 255.
            int v = Math.max(0, Math.min(255, base[c] + (int) Math.floor(r.next() * 21) - 10));
            // Packs the channels as 0xRRGGBB. For example, {20, 16, 14} with no offset gives
            // 0x14100E.
            hairRgb = hairRgb << 8 | v;
        }
        int[] skin = SKIN[index(r, SKIN.length)];
        int mouth = pick(r, MOUTHS);
        int eyes = pick(r, EYES);
        int eyeRgb = pick(r, EYE_RGB);
        // Half of the merchants wear a hat from the pool.
        String hat = r.next() < 0.5 ? null : HAT_POOL.get(index(r, HAT_POOL.size()));
        int outfit = index(r, OUTFITS.size());
        // For example "slots|head=hat_shunsui;torso=shihakusho_kimono;legs=shihakusho_hakama", or
        // the same without the head part.
        String gear = "slots|" + (hat == null ? "" : "head=" + hat + ";") + OUTFITS.get(outfit);
        return new Roll(female, hair, hairRgb, eyes, eyeRgb, mouth,
                skin[0] << 16 | skin[1] << 8 | skin[2], hat, outfit, gear);
    }

    /** The rolled look as an NPC look. */
    public static NpcLook look(long seed) {
        Roll r = roll(seed);
        // Re-rolls from the seed on every call, so this look always matches roll(seed).
        return new NpcLook(r.female, r.hair, r.hairRgb, r.eyes, r.eyeRgb, r.mouth, -1, 1.0,
                r.skinRgb, r.gear, Maiden.Look.Weapon.ZANPAKUTO, "", "", 0, 0, -1, -1, -1, -1,
                List.of(), 0);
    }

    /**
     * Every item id in a gear string, with or without a "prefix|" in front.
     */
    public static List<String> wornIds(String gear) {
        List<String> ids = new ArrayList<>();
        int pipe = gear.indexOf('|');
        // Only the text after the first '|' is split. A gear string with no '|' is split whole.
        for (String part : (pipe < 0 ? gear : gear.substring(pipe + 1)).split(";")) {
            int eq = part.indexOf('=');
            // Skips parts with no '=', with an empty slot, or with nothing after the '=', so
            // "head=" adds nothing.
            if (eq > 0 && eq < part.length() - 1) {
                ids.add(part.substring(eq + 1));
            }
        }
        return ids;
    }

    /**
     * How many hair layers a look needs: the hairstyle, every hair-carrying item and every
     * head item outside the hat pool.
     */
    public static int hairLayers(int hair, String gear) {
        // A negative hairstyle id means no hairstyle layer.
        int n = hair >= 0 ? 1 : 0;
        int pipe = gear.indexOf('|');
        for (String part : (pipe < 0 ? gear : gear.substring(pipe + 1)).split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String slot = part.substring(0, eq);
            String id = part.substring(eq + 1);
            // Any id containing "hair" counts, in any slot. A head item from HAT_POOL adds no
            // layer.
            if (id.contains("hair") || HAIR_CARRYING.contains(id)) {
                n++;
            } else if (slot.equals("head") && !HAT_POOL.contains(id)) {
                n++;
            }
        }
        return n;
    }

    private static int index(MerchantRules.Stream r, int length) {
        // Gives a valid index only while next() is below 1.
        return (int) Math.floor(r.next() * length);
    }

    private static int pick(MerchantRules.Stream r, int[] list) {
        return list[index(r, list.length)];
    }
}
