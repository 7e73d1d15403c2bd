/*
 * Holds the fixed catalogue of nine Quincy skills, with lookups by id and by position and a
 * mapping of the old kirchenlied id to geldschrank. byId and indexOf trim and lowercase the id and
 * pass it through migrateId, so data saved with the legacy id still resolves to the Geldschrank
 * entry. migrateUnlockedCsv and migrateHotbarLabel apply the same mapping to a saved unlocked list
 * and to a hotbar label. Skill entries are immutable and the list is unmodifiable.
 */
package net.mcreator.bleachcraft.ability.kido;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Quincy Kido skills, including the Reishi Mastery passive
 * (-20 % Ginto cooldowns, +10 % Reishi regen). Mirrors
 * {@link ShinigamiKidoSkills} / {@link ArrancarKidoSkills} in structure.
 */
public final class QuincyKidoSkills {
    /**
     * Private constructor, so the class only serves static data and lookups.
     */
    private QuincyKidoSkills() {
    }

    /**
     * Immutable skill entry. Its constructor is package-private, so only code in this package can
     * create one.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        /**
         * Rises with position from 5 for Heizen to 150 for Reishi Mastery. Geldschrank at 110 and
         * Letzt Stil at 115 are the closest pair.
         */
        public final int reqKido;
        public final String desc;
        public final boolean passive;

        Skill(String id, String title, int reqKido, String desc, boolean passive) {
            this.id = id;
            this.title = title;
            this.reqKido = reqKido;
            this.desc = desc;
            this.passive = passive;
        }
    }

    // Order matters: byIndex and indexOf address skills by their position.
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("heizen", "Heizen", 5,
                    "Chant (rooted), then a silver block summoned above you is driven point-first onto the aim: 14 to whatever it pierces (pinned 0.5s) or lands beside (knocked back). [10s CD] [14 damage]", false),
            new Skill("gritz", "Gritz", 9,
                    "Throw a Ginto tube at a target: where it lands the target is bound (no movement, abilities or melee) and sealed in a grey coffin for 3s; a 12+ damage hit breaks it early. [15s CD] [3s bind]", false),
            new Skill("wolke", "Wolke", 14,
                    "Throw a Ginto past the target: it blasts behind it and flings it at you while you draw a Seele Schneider and lunge; the blade meets it in the torso. [20s CD, 8s on a miss] [12 stab + 3 blast]", false),
            new Skill("sprenger", "Sprenger", 45,
                    "Stab a Seele Schneider into the ground (rooted to the blast): a Quincy seal races to the target and forms a pentagon; enemies inside are stunned until 1s after the blast, which hits everything in the pentagon. [25s CD] [32 damage]", false),
            new Skill("ransotengai", "Ransotengai", 65,
                    "Silver threads stitch your limbs and move your body: for 10s roots and slowness cannot hold you (stuns still do) and you gain Speed I. [30s CD]", false),
            new Skill("seele_schneider", "Seele Schneider", 85,
                    "Draw a Seele Schneider, dash up to 3 blocks and cut: everything in the arc takes 15; players lose up to 15 Rei to you, mobs give 5. [18s CD] [15 damage + drain]", false),
            new Skill("geldschrank", "Geldschrank", 110,
                    "Fire a Seele Schneider: a reishi cube traps the enemy (rooted, abilities locked) and drains it; 1.5s later a flicked Ginto detonates it. [35s CD] [24 trapped, 14-6 around]", false),
            new Skill("letzt_stil", "Letzt Stil", 115,
                    "Mode: needs and spends 75% of the mode meter. For 5 min your arrows deal 2x damage and Hirenkyaku recovers twice as fast while a reishi wing drinks in the surroundings. Recast once per mode: charge a massive arrow (rooted) that tears a trench. [5 min] [80-30 arrow]", false),
            new Skill("reishi_mastery", "Reishi Mastery", 150,
                    "Passive: all Ginto -20% cooldown, Reishi regen +10%.", true)
    ));

    public static Skill byId(String id) {
        if (id == null) return null;
        // Normalises before migrating, so " KIRCHENLIED " resolves to the Geldschrank entry, which
        // sits at position 6.
        String k = migrateId(id.trim().toLowerCase(Locale.ROOT));
        for (Skill s : LIST) if (s.id.equals(k)) return s;
        return null;
    }

    /**
     * Valid positions are 0 to 8. Any other value yields null.
     */
    public static Skill byIndex(int idx) {
        return (idx >= 0 && idx < LIST.size()) ? LIST.get(idx) : null;
    }

    public static int indexOf(String id) {
        if (id == null) return -1;
        // Because the id is migrated first, "kirchenlied" gives 6, the same as "geldschrank". Null
        // or an unknown id gives -1.
        String k = migrateId(id.trim().toLowerCase(Locale.ROOT));
        for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(k)) return i;
        return -1;
    }

    /**
     * Returns false whatever the arguments, so no unlocked set blocks another unlock.
     */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        return false;
    }

    /** Current id of the skill that was formerly stored as "kirchenlied". */
    public static final String GELDSCHRANK_ID = "geldschrank";
    /**
     * The old id that may still appear in saved data. It is only ever compared with trimmed,
     * lowercased input.
     */
    public static final String LEGACY_KIRCHENLIED_ID = "kirchenlied";

    /** Legacy id migration: maps the old "kirchenlied" id to the Geldschrank id;
     *  any other id is returned unchanged. */
    public static String migrateId(String id) {
        if (id == null) return null;
        // The comparison uses a trimmed, lowercased copy, but a non-legacy id comes back exactly
        // as passed, spacing and case included. byId and indexOf normalise before calling, so
        // their scans still compare clean ids.
        return LEGACY_KIRCHENLIED_ID.equals(id.trim().toLowerCase(Locale.ROOT))
                ? GELDSCHRANK_ID : id;
    }

    /** CSV variant for the persisted unlocked set: if the legacy id occurs, splits
     *  on , and ;, maps the legacy id and re-emits the ids deduplicated. */
    public static String migrateUnlockedCsv(String csv) {
        // Input that never mentions the legacy id, in any letter case, is returned untouched and
        // unnormalised. The test is a substring check, so any longer id containing it also
        // triggers the rewrite.
        if (csv == null || !csv.toLowerCase(Locale.ROOT).contains(LEGACY_KIRCHENLIED_ID)) return csv;
        // A LinkedHashSet keeps first-seen order while dropping duplicates, which appear when both
        // the old and the new id were stored.
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        // Quotes and square brackets are stripped so a list-style string also parses. For example,
        // ["heizen";"kirchenlied","geldschrank"] yields the tokens heizen, kirchenlied and
        // geldschrank.
        for (String tk : csv.replace("\"", "").replace("[", "").replace("]", "").split("[,;]")) {
            String id = tk.trim().toLowerCase(Locale.ROOT);
            // Empty tokens from doubled or trailing separators are skipped. Continuing the
            // example, kirchenlied becomes geldschrank, which is already present, so only heizen
            // and geldschrank remain.
            if (!id.isEmpty()) out.add(migrateId(id));
        }
        // Joins with commas only, whatever separators the input used, so the example becomes
        // heizen,geldschrank.
        return String.join(",", out);
    }

    /** Maps a hotbar label holding the legacy id to the Geldschrank id. */
    public static String migrateHotbarLabel(String s) {
        if (s == null) return null;
        // Same test as migrateId. Any other label is returned unchanged, including its spacing and
        // case.
        return LEGACY_KIRCHENLIED_ID.equals(s.trim().toLowerCase(Locale.ROOT))
                ? GELDSCHRANK_ID : s;
    }

    /**
     * Matches the normalised id against reishi_mastery, the only entry here with passive set. Null
     * gives false.
     */
    public static boolean isPassive(String id) {
        if (id == null) return false;
        return "reishi_mastery".equals(id.trim().toLowerCase(Locale.ROOT));
    }
}
