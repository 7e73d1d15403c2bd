/*
 * Holds a fixed table of ten Quincy Kendo skills, each with the Kendo level that unlocks it and a
 * passive flag, plus lookups by id or by list position. The id lookups trim and lowercase their
 * input before comparing, so they match the lowercase ids in the table regardless of case or
 * surrounding spaces. Migration helpers rewrite the legacy blut_arterie id to blut_vene, both for
 * a single id and for a stored list of unlocked ids separated by commas or semicolons.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Quincy Kendo skill tree: each skill unlocks at a required Kendo level.
 */
public final class QuincyKendoSkills {

    private QuincyKendoSkills() {
    }

    /**
     * Immutable description of one skill; it holds display text and gating data only, and the
     * skill's behaviour lives elsewhere.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        /**
         * Minimum Kendo level needed to unlock this skill; the table lists skills in rising order
         * of this value, from 5 to 150.
         */
        public final int reqKendo;
        public final String desc;
        /**
         * Marks an always-on skill; in this table only Blut Vene sets it, and isPassive reads it.
         */
        public final boolean passive;

        Skill(String id, String t, int k, String d, boolean p) {
            this.id = id;
            this.title = t;
            this.reqKendo = k;
            this.desc = d;
            this.passive = p;
        }
    }

    public static final String BLUT_VENE_ID = "blut_vene";
    /**
     * Old id kept only so that stored data can be recognised and rewritten to BLUT_VENE_ID.
     */
    public static final String LEGACY_BLUT_ARTERIE_ID = "blut_arterie";

    /**
     * The position in this list is the index used by byIndex and indexOf, so reordering or
     * inserting entries changes the index of every later skill.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            // 0 Heilig Geschoss
            new Skill("heilig_geschoss", "Heilig Geschoss", 5,
                    "Summon 4 reishi orbs for 20s. Each hit with your Quincy arrows or abilities launches one orb that arcs onto the target. 24 block range. [18s CD] [4.5x4, 18 max]",
                    false),
            // 1 Blut Vene
            new Skill("blut_vene", "Blut Vene", 9,
                    "Passive: Blut Vene hardens your body against damage (rank defence). Each hit taken drains 3 Rei.",
                    true),
            // 2 Licht Schild
            new Skill("licht_schild", "Licht Schild", 14,
                    "Raise a hexagonal reishi shield and rush forward for up to 4s, negating frontal damage. Slam the first enemy hit (15 damage, 1.5s hitstun, knockback). Costs 16 Rei. CD starts when the rush ends. [36s CD]",
                    false),
            // 3 Licht Regen
            new Skill("licht_regen", "Licht Regen", 45,
                    "Rush forward up to 6 blocks. On contact: 4 damage and 1s hitstun, then backflip into a 1.6s hover volley of 30 arrows raining on a 4.5-block area at your aim (aimable for the first 1s). A miss ends the cast: half the Rei back, 8s CD. Requires Quincy ranged focus. [38s CD] [6/arrow, up to 32/target]",
                    false),
            // 4 Schatten
            new Skill("schatten", "Schatten", 65,
                    "Hold to aim (a shadow arrow on the ground only you see), release to sink into the shadows and emerge up to 14 blocks away. Aimed at an enemy: emerge behind it, drive a reishi arrow into its back (10 damage, locks it) and kick it away (+3 damage, knockback). Invulnerable while sinking. [32s CD] [10 stab + 3 kick]",
                    false),
            // 5 Pfeil Sturm
            new Skill("pfeil_sturm", "Pfeil Sturm", 85,
                    "Charge a giant reishi arrow for 1s (rooted, free to aim), then fire it at your crosshair (dodgeable, 30 blocks). On a hit: 6 damage and the target is bound, then you Hirenkyaku around it 8 times, firing a fan of 5 arrows each blink (14 of the 40 arrows hit for 1.43 each, 20 in all). A single hit of 10+ damage interrupts the charge or the barrage. Requires Quincy ranged focus. [36s CD] [6 + 14 x 1.43 = 26]",
                    false),
            // 6 Blut Vene Anhaben
            new Skill("blut_vene_anhaben", "Blut Vene Anhaben", 110,
                    "Blut pours from your arms and spreads into a ring, then a 7-block dome forms for 10s: a 100 HP barrier against attacks from outside. Every 2.5s enemies inside are erupted by Blut Vene. Costs 14 Rei. [48s CD] [6 damage per eruption]",
                    false),
            // 7 Qual Kreis
            new Skill("qual_kreis", "Qual Kreis", 115,
                    "Thrust a palm at a target in sight (24 blocks): 8 crystal pillars erupt round it, bind it and turn into bows that loose at once. On breakable ground (when terrain destruction is enabled) the arrows tear up the earth and crush the target in it. 0.5s windup. [44s CD] [4.5x8 or a 36 crush]",
                    false),
            // 8 Sankt Bogen
            new Skill("sankt_bogen", "Sankt Bogen", 130,
                    "Raise a palm to the sky: a huge crystal bow forms overhead, six giant arrows grow in it and it follows your aim (up to 32 blocks). It fires one arrow on the aim point and five round it; each blasts the ground (craters when terrain destruction is enabled). Rooted while casting; 1s windup. [60s CD] [14 per blast, up to 6 blasts]",
                    false),
            // 9 Kirchenlied: Sankt Zwinger
            new Skill("sankt_zwinger", "Kirchenlied: Sankt Zwinger", 150,
                    "Hold a hand out: bands of reishi inscribed with numerals shoot to the ground and the Quincy Zeichen erupts round you, ringed by ten columns (a Quincy cross and nine Hagal runes). For 15s every enemy inside (10 blocks) is struck every 3s; allies inside take 10% less damage. Rooted while casting; a hit in the first 1s cancels. [80s CD] [18x5, up to 90/target]",
                    false)));

    public static Skill byId(String id) {
        if (id == null) return null;
        // The ids in the table are all lowercase, so a lookup for " Blut_Vene" still finds the
        // Blut Vene entry.
        String k = id.trim().toLowerCase(Locale.ROOT);
        for (Skill s : LIST) if (s.id.equals(k)) return s;
        return null;
    }

    public static Skill byIndex(int i) {
        // Any index outside 0 to 9, including a negative one, gives null instead of throwing.
        return i >= 0 && i < LIST.size() ? LIST.get(i) : null;
    }

    public static int indexOf(String id) {
        if (id == null) return -1;
        String k = id.trim().toLowerCase(Locale.ROOT);
        // Returns the position of the first match, or -1 for an unknown or null id, using the same
        // normalisation as byId.
        for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(k)) return i;
        return -1;
    }

    /**
     * No skill currently excludes another.
     */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        // Returns false whatever the arguments, so every unlock passes this check.
        return false;
    }

    public static boolean isPassive(String id) {
        Skill s = byId(id);
        // An unknown or null id counts as not passive.
        return s != null && s.passive;
    }

    /**
     * Maps the legacy Blut Arterie id to Blut Vene; other ids pass through unchanged.
     */
    public static String migrateId(String id) {
        if (id == null) return null;
        // Only the legacy id is normalised; any other id comes back exactly as given, untrimmed
        // and in its original case.
        return LEGACY_BLUT_ARTERIE_ID.equals(id.trim().toLowerCase(Locale.ROOT)) ? BLUT_VENE_ID : id;
    }

    public static String migrateUnlockedCsv(String csv) {
        // This is a case-insensitive substring test, so a list without the legacy id is returned
        // untouched and keeps its separators and quotes.
        if (csv == null || !csv.toLowerCase(Locale.ROOT).contains(LEGACY_BLUT_ARTERIE_ID)) return csv;
        Set<String> ids = new LinkedHashSet<>();
        // Quotes are removed first, and then the string is split on commas or semicolons.
        for (String part : csv.replace("\"", "").split("[,;]")) {
            String id = part.trim().toLowerCase(Locale.ROOT);
            // The LinkedHashSet keeps the order in which ids first appear and drops duplicates,
            // including a blut_vene produced by migration.
            if (!id.isEmpty()) ids.add(migrateId(id));
        }
        // For example, "\"heilig_geschoss\";Blut_Arterie,blut_vene" becomes heilig_geschoss,
        // blut_vene, blut_vene after migration and is joined as "heilig_geschoss,blut_vene".
        return String.join(",", ids);
    }

    public static boolean isLegacyHotbarId(String id) {
        // A null id compares equal to nothing, so it gives false.
        return LEGACY_BLUT_ARTERIE_ID.equals(id == null ? null : id.trim().toLowerCase(Locale.ROOT));
    }
}
