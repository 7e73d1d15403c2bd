/*
 * Holds the five Underbelly skill definitions in a fixed list and resolves a raw id string to one
 * of them. byId first normalizes its input by removing every double quote, trimming, and
 * lower-casing with the root locale, so "\"Underbelly_C \"" matches the C entry. It then scans
 * LIST for an exact id match and returns that skill, or null. isUnderbellyAbility is just a
 * non-null check on that lookup.
 */
package net.mcreator.bleachcraft.ability.underbelly;

import java.util.List;
import java.util.Locale;

/** Underbelly (U) kit skill definitions and id lookup. */
public final class UnderbellySkills {
    public static final String ID_C = "underbelly_c";
    public static final String ID_X = "underbelly_x";
    public static final String ID_Z = "underbelly_z";
    public static final String ID_G = "underbelly_g";
    public static final String ID_R = "underbelly_r";

    private UnderbellySkills() {
    }

    /**
     * vollstandig is true for the G and R entries and false for C, X and Z; key holds the single
     * letter each entry is listed under.
     */
    public record Skill(String id, String title, String key, String desc, boolean vollstandig) {
    }

    /**
     * List.of gives an unmodifiable list whose order is the order byId scans in; the five ids are
     * distinct, so at most one entry can match.
     */
    public static final List<Skill> LIST = List.of(
            new Skill(ID_C, "Morphine Pattern", "C",
                    "Scan: a grid shows enemies and opens 0-4 Reiatsu holes. Press again on a target: a homing U, 15 damage, root 2 s. Press again with no target: grid off.",
                    false),
            new Skill(ID_X, "Blind Spot", "X",
                    "Hold to aim, release: a U flies up to 24 blocks. Hit: 20 damage, root 1-5 s by holes, +1 hole. Miss: it hovers; press X to dash to it.",
                    false),
            new Skill(ID_Z, "Weakness Policy", "Z",
                    "A large red U at your aim (24). Hit: 2.5% max Rei damage per hole (max 12.5%) and 1-3 of their abilities locked for 10 s.",
                    false),
            new Skill(ID_G, "Opium Pattern", "G",
                    "Vollstandig. Rooted, charge a giant U for 1.5 s, then it bursts at your aim: 30 damage in 4 blocks, +2 holes.",
                    true),
            new Skill(ID_R, "Lidocaine Pattern", "R",
                    "Vollstandig. Green scan, then 3 sends 3 s apart: each heals the nearest teammate (Rei 10/5/3%, HP 7/5/3%; you half). Enemies hit are rooted 2 s.",
                    true));

    public static boolean isUnderbellyAbility(String id) {
        return byId(id) != null;
    }

    public static Skill byId(String id) {
        String key = normalize(id);
        // Null, blank or quote-only input normalizes to the empty string and returns null without
        // scanning.
        if (key.isEmpty())
            return null;
        for (Skill skill : LIST)
            if (skill.id.equals(key))
                return skill;
        return null;
    }

    public static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
