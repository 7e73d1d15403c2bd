/*
 * Holds a fixed, ordered catalogue of ten Quincy skills and looks them up by id, by list index, or
 * the reverse. Id lookups trim and lowercase the input before matching. The remaining methods
 * rewrite the legacy Blut Arterie id to Blut Vene: in a single id, in a comma- or
 * semicolon-separated unlocked list, and as a hotbar-label check. A skill's index is its position
 * in LIST, so reordering entries changes the results of byIndex and indexOf.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Quincy skill catalogue: ids, titles, required Kendo levels, descriptions and passive flags.
 */
public final class QuincyKendoSkills {

    /**
     * Target id for migrating the legacy id below.
     */
    public static final String BLUT_VENE_ID = "blut_vene";
    public static final String LEGACY_BLUT_ARTERIE_ID = "blut_arterie";

    private QuincyKendoSkills() {}

    /**
     * One catalogue entry. reqKendo is the Kendo level the skill needs, and passive marks skills
     * that are not cast. The package-private constructor keeps entries from being built outside
     * this package.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        public final int reqKendo;
        public final String desc;
        public final boolean passive;

        Skill(String id, String title, int reqKendo, String desc, boolean passive) {
            this.id = id;
            this.title = title;
            this.reqKendo = reqKendo;
            this.desc = desc;
            this.passive = passive;
        }
    }

    /**
     * Read-only list whose order defines skill indices: heilig_geschoss is 0 and sankt_zwinger is
     * 9. The descriptions are display text only, and no code here reads the numbers inside them.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("heilig_geschoss", "Heilig Geschoss", 5,
                    "Summon 4 reishi orbs for 20s. Each hit with your Quincy arrows or abilities " +
                    "launches one orb that arcs onto the target. " +
                    "24 block range. [18s CD] [4.5x4, 18 max]", false),
            new Skill("blut_vene", "Blut Vene", 9,
                    "Passive: Blut Vene hardens your body against damage (rank defence). " +
                    "Each hit taken drains 3 Rei.", true),
            new Skill("licht_schild", "Licht Schild", 14,
                    "Raise a hexagonal reishi shield and rush forward for up to 4s, " +
                    "negating frontal damage. Slam the first enemy hit (15 damage, " +
                    "1.5s hitstun, knockback). " +
                    "Costs 16 Rei. CD starts when the rush ends. [36s CD]", false),
            new Skill("licht_regen", "Licht Regen", 29,
                    "Rush forward up to 6 blocks. On contact: 4 damage and 1s " +
                    "hitstun, then backflip into a 1.6s hover volley of 30 arrows " +
                    "raining on a 4.5-block area at your aim (aimable for the first " +
                    "1s). A miss ends the cast: half the Rei back, 8s CD. " +
                    "Requires Quincy ranged focus. [38s CD] [6/arrow, up to 32/target]", false),
            new Skill("schatten", "Schatten", 36,
                    "Hold to aim (a shadow arrow on the ground only you see), release " +
                    "to sink into the shadows and emerge up to 14 blocks away. Aimed " +
                    "at an enemy: emerge behind it, drive a reishi arrow into its " +
                    "back (10 damage, locks it) and kick it away (+3 damage, knockback). " +
                    "Invulnerable while sinking. [32s CD] [10 stab + 3 kick]", false),
            new Skill("pfeil_sturm", "Pfeil Sturm", 42,
                    "Charge a giant reishi arrow for 1s (rooted, free to aim), then " +
                    "fire it at your crosshair (dodgeable, 30 blocks). On a hit: 6 " +
                    "damage and the target is bound, then you Hirenkyaku around it 8 " +
                    "times, firing a fan of 5 arrows each blink (14 of the 40 arrows " +
                    "hit for 1.43 each, 20 in all). " +
                    "A single hit of 10+ damage interrupts the charge or the barrage. " +
                    "Requires Quincy ranged focus. [36s CD] [6 + 14 x 1.43 = 26]", false),
            new Skill("blut_vene_anhaben", "Blut Vene Anhaben", 50,
                    "Blut pours from your arms and spreads into a ring, then a 7-block " +
                    "dome forms for 10s: a 100 HP barrier against attacks from outside. " +
                    "Every 2.5s enemies inside are erupted by Blut Vene. Costs 14 Rei. " +
                    "[48s CD] [6 damage per eruption]", false),
            new Skill("qual_kreis", "Qual Kreis", 51,
                    "Thrust a palm at a target in sight (24 blocks): 8 crystal pillars " +
                    "erupt round it, bind it and turn into bows that loose at once. On " +
                    "breakable ground (when terrain destruction is enabled) the arrows " +
                    "tear up the earth and crush the target in it. 0.5s windup. " +
                    "[44s CD] [4.5x8 or a 36 crush]", false),
            new Skill("sankt_bogen", "Sankt Bogen", 55,
                    "Raise a palm to the sky: a huge crystal bow forms overhead, six " +
                    "giant arrows grow in it and it follows your aim (up to 32 blocks). " +
                    "It fires one arrow on the aim point and five round it; each blasts " +
                    "the ground (craters when terrain destruction is enabled). Rooted " +
                    "while casting; 1s windup. [60s CD] [14 per blast, up to 6 blasts]", false),
            new Skill("sankt_zwinger", "Kirchenlied: Sankt Zwinger", 60,
                    "Hold a hand out: bands of reishi inscribed with numerals shoot to " +
                    "the ground and the Quincy Zeichen erupts round you, ringed by ten " +
                    "columns (a Quincy cross and nine Hagal runes). For 15s every enemy " +
                    "inside (10 blocks) is struck every 3s; allies inside take 10% less " +
                    "damage. Rooted while casting; a hit in the first 1s cancels. " +
                    "[80s CD] [18x5, up to 90/target]", false)
    ));

    /**
     * Linear scan over LIST. " Blut_Vene " matches blut_vene. Legacy ids are not migrated here, so
     * "blut_arterie" returns null unless it goes through migrateId first.
     */
    public static Skill byId(String id) {
        if (id == null)
            return null;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (Skill s : LIST)
            if (s.id.equals(lower))
                return s;
        return null;
    }

    /**
     * Any out-of-range index returns null rather than throwing.
     */
    public static Skill byIndex(int idx) {
        if (idx < 0 || idx >= LIST.size())
            return null;
        return LIST.get(idx);
    }

    /**
     * Normalises like byId: "Schatten" gives 4, while null or unknown ids give -1.
     */
    public static int indexOf(String id) {
        if (id == null)
            return -1;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < LIST.size(); i++)
            if (LIST.get(i).id.equals(lower))
                return i;
        return -1;
    }

    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        // Returns false for every input, so no unlock is refused on exclusivity grounds.
        return false;
    }

    public static boolean isPassive(String id) {
        // Unknown ids give false; in LIST only blut_vene is marked passive.
        Skill s = byId(id);
        return s != null && s.passive;
    }

    /** Maps the legacy Blut Arterie id to Blut Vene; other ids pass through unchanged. */
    public static String migrateId(String id) {
        if (id == null)
            return null;
        // Only the comparison is normalised. A non-legacy id comes back exactly as given, so "
        // Schatten " is returned with its spaces and case.
        if (LEGACY_BLUT_ARTERIE_ID.equals(id.trim().toLowerCase(Locale.ROOT)))
            return BLUT_VENE_ID;
        return id;
    }

    /**
     * Input without the legacy substring, matched case-insensitively, is returned untouched and
     * unnormalised. Otherwise quotes are stripped, tokens are split on commas or semicolons,
     * trimmed, lowercased, migrated and deduplicated in first-seen order.
     */
    public static String migrateUnlockedCsv(String csv) {
        if (csv == null || !csv.toLowerCase(Locale.ROOT).contains(LEGACY_BLUT_ARTERIE_ID))
            return csv;
        Set<String> out = new LinkedHashSet<>();
        // For "\"Blut_Arterie\";blut_vene, schatten" the tokens become blut_vene, blut_vene and
        // schatten, and the set joins them as "blut_vene,schatten".
        for (String token : csv.replace("\"", "").split("[,;]")) {
            String id = token.trim().toLowerCase(Locale.ROOT);
            // Empty tokens from doubled or trailing separators are dropped.
            if (!id.isEmpty())
                out.add(migrateId(id));
        }
        return String.join(",", out);
    }

    /**
     * True only for the legacy id, ignoring case and surrounding spaces; null gives false.
     */
    public static boolean isLegacyHotbarId(String label) {
        return label != null
                && LEGACY_BLUT_ARTERIE_ID.equals(label.trim().toLowerCase(Locale.ROOT));
    }
}
