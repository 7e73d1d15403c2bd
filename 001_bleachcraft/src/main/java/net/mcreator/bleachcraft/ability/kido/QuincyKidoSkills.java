/*
 * Holds the fixed, ordered table of Quincy Kido skills, looks entries up by id or by list
 * position, and rewrites the old kirchenlied id to geldschrank wherever ids are read or stored. Id
 * lookups trim and lower-case the input and pass it through migrateId first, so the old spelling
 * finds the Geldschrank entry. A skill's index is its position in LIST, so byIndex and indexOf
 * both depend on that order. Saved unlock lists and hotbar labels get the same rename through
 * their own migrate methods.
 */
package net.mcreator.bleachcraft.ability.kido;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Quincy Kido skill list, with migration of the old "kirchenlied" id to
 * "geldschrank".
 */
public final class QuincyKidoSkills {
    private QuincyKidoSkills() {
    }

    // Id rename: kirchenlied -> geldschrank; the old spelling stays readable.
    public static final String GELDSCHRANK_ID = "geldschrank";
    /** Old spelling, migrated to {@link #GELDSCHRANK_ID}. */
    public static final String LEGACY_KIRCHENLIED_ID = "kirchenlied";

    /**
     * One immutable skill entry; reqKido is the Kido value listed for unlocking it, and the
     * entries in LIST run in ascending reqKido order.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        public final int reqKido;
        public final String desc;
        /** Passive skill (reishi_mastery): no cast. */
        public final boolean passive;

        Skill(String id, String title, int reqKido, String desc, boolean passive) {
            this.id = id;
            this.title = title;
            this.reqKido = reqKido;
            this.desc = desc;
            this.passive = passive;
        }
    }

    /**
     * Order matters: positions run from heizen at 0 through geldschrank at 6 to reishi_mastery at
     * 8, and the list cannot be modified.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("heizen", "Heizen", 5,
                    "Chant (rooted), then a silver block summoned above you is driven point-first onto the aim: 14 to whatever it pierces (pinned 0.5s) or lands beside (knocked back). [10s CD] [14 damage]", false),
            new Skill("gritz", "Gritz", 9,
                    "Throw a Ginto tube at a target: where it lands the target is bound (no movement, abilities or melee) and sealed in a grey coffin for 3s; a 12+ damage hit breaks it early. [15s CD] [3s bind]", false),
            new Skill("wolke", "Wolke", 14,
                    "Throw a Ginto past the target: it blasts behind it and flings it at you while you draw a Seele Schneider and lunge; the blade meets it in the torso. [20s CD, 8s on a miss] [12 stab + 3 blast]", false),
            new Skill("sprenger", "Sprenger", 29,
                    "Stab a Seele Schneider into the ground (rooted to the blast): a Quincy seal races to the target and forms a pentagon; enemies inside are stunned until 1s after the blast, which hits everything in the pentagon. [25s CD] [32 damage]", false),
            new Skill("ransotengai", "Ransotengai", 36,
                    "Silver threads stitch your limbs and move your body: for 10s roots and slowness cannot hold you (stuns still do) and you gain Speed I. [30s CD]", false),
            new Skill("seele_schneider", "Seele Schneider", 42,
                    "Draw a Seele Schneider, dash up to 3 blocks and cut: everything in the arc takes 15; players lose up to 15 Rei to you, mobs give 5. [18s CD] [15 damage + drain]", false),
            new Skill(GELDSCHRANK_ID, "Geldschrank", 50,
                    "Fire a Seele Schneider: a reishi cube traps the enemy (rooted, abilities locked) and drains it; 1.5s later a flicked Ginto detonates it. [35s CD] [24 trapped, 14-6 around]", false),
            new Skill("letzt_stil", "Letzt Stil", 51,
                    "Mode: needs and spends 75% of the mode meter. For 5 min your arrows deal 2x damage and Hirenkyaku recovers twice as fast while a reishi wing drinks in the surroundings. Recast once per mode: charge a massive arrow (rooted) that tears a trench. [5 min] [80-30 arrow]", false),

            new Skill("reishi_mastery", "Reishi Mastery", 60, "Passive: all Ginto -20% cooldown, Reishi regen +10%.", true)));

    /**
     * Case and surrounding spaces are ignored, so " Kirchenlied " resolves to the geldschrank
     * entry; unknown ids give null.
     */
    public static Skill byId(String id) {
        if (id == null) return null;
        String key = migrateId(id.trim().toLowerCase(Locale.ROOT));
        for (Skill s : LIST) {
            if (s.id.equals(key)) return s;
        }
        return null;
    }

    /**
     * Out-of-range indices, including negatives, give null rather than throwing.
     */
    public static Skill byIndex(int idx) {
        return (idx >= 0 && idx < LIST.size()) ? LIST.get(idx) : null;
    }

    /**
     * Same normalisation as byId; an unknown or null id gives -1.
     */
    public static int indexOf(String id) {
        if (id == null) return -1;
        String key = migrateId(id.trim().toLowerCase(Locale.ROOT));
        for (int i = 0; i < LIST.size(); i++) {
            if (LIST.get(i).id.equals(key)) return i;
        }
        return -1;
    }

    /** No exclusivity between Quincy skills. */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        // Returns false for every input; neither argument is read.
        return false;
    }

    // ---- migration: old spellings stay readable ----

    /** old spelling -> current canonical id (pass-through otherwise). */
    public static String migrateId(String id) {
        if (id == null) return null;
        // A non-legacy id comes back exactly as given, untrimmed and in its original case, so
        // callers that need a canonical key normalise before calling, as byId does.
        return LEGACY_KIRCHENLIED_ID.equals(id.trim().toLowerCase(Locale.ROOT)) ? GELDSCHRANK_ID : id;
    }

    /** Migrate a stored comma/semicolon-separated unlock list that contains the old
     *  id; the result is lower-cased, de-duplicated and comma-joined. */
    public static String migrateUnlockedCsv(String csv) {
        // Input without the old id, in any case, is returned unchanged, so only affected lists are
        // rebuilt and reformatted.
        if (csv == null || !csv.toLowerCase(Locale.ROOT).contains(LEGACY_KIRCHENLIED_ID)) return csv;
        Set<String> ids = new LinkedHashSet<>();
        // Quotes and brackets are stripped first so list-like text parses too: "[\"Heizen\",
        // kirchenlied; geldschrank]" splits into Heizen, kirchenlied and geldschrank.
        for (String t : csv.replace("\"", "").replace("[", "").replace("]", "").split("[,;]")) {
            String s = t.trim().toLowerCase(Locale.ROOT);
            // Empty tokens from doubled separators are skipped, and the insertion-ordered set
            // keeps the first occurrence, so the example becomes "heizen,geldschrank".
            if (!s.isEmpty()) ids.add(migrateId(s));
        }
        return String.join(",", ids);
    }

    /** Old hotbar label -> current label. */
    public static String migrateHotbarLabel(String label) {
        if (label == null) return null;
        // Same rename rule as migrateId; any other label is returned untouched.
        return "kirchenlied".equals(label.trim().toLowerCase(Locale.ROOT)) ? GELDSCHRANK_ID : label;
    }

    /** Only reishi_mastery is passive. */
    public static boolean isPassive(String id) {
        if (id == null) return false;
        // The id is not migrated here, so only the exact reishi_mastery id, after trimming and
        // lower-casing, counts as passive.
        return "reishi_mastery".equals(id.trim().toLowerCase(Locale.ROOT));
    }
}
