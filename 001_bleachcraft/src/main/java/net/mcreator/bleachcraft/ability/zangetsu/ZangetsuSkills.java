/*
 * Holds the fixed table of five Zangetsu skills and looks entries up by id. byId cleans the
 * incoming id with normalize before comparing it with each entry's id, and isZangetsuAbility is
 * only a non-null test on that lookup.
 */
package net.mcreator.bleachcraft.ability.zangetsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Zangetsu ability list: C, X, Z, G and R, each with its title, key and description.
 */
public final class ZangetsuSkills {

    public static final String ID_C = "zangetsu_c";
    public static final String ID_X = "zangetsu_x";
    public static final String ID_Z = "zangetsu_z";
    public static final String ID_G = "zangetsu_g";
    public static final String ID_R = "zangetsu_r";

    private ZangetsuSkills() {
    }

    /**
     * One skill entry; {@code legacyKey} is the single-letter key the skill is known by.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        public final String legacyKey;
        public final String desc;

        Skill(String id, String title, String legacyKey, String desc) {
            this.id = id;
            this.title = title;
            this.legacyKey = legacyKey;
            this.desc = desc;
        }
    }

    /**
     * Fixed order C, X, Z, G, R. The list cannot be modified, and byId returns the first entry
     * whose id matches.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Getsuga Tensho", "C",
                    "Shikai: a Getsuga torn up off the ground. Bankai: the black Getsuga."),
            new Skill(ID_X, "Zangetsu Counter", "X",
                    "Shikai: a counter stance; a blow parried stuns the attacker, answered from the air with three Getsugas. Bankai: the air barrage."),
            new Skill(ID_Z, "Getsuga Cleave", "Z",
                    "Shikai: a dash and a Getsuga-charged cleave. Bankai: the afterimage blitz."),
            new Skill(ID_G, "Getsuga Blast", "G",
                    "Bankai: one great Getsuga slammed forward, its energy parting either side."),
            new Skill(ID_R, "Point-blank Getsuga", "R",
                    "Bankai: the target seized, the blade driven in and a Getsuga erupted out of it.")));

    public static boolean isZangetsuAbility(String id) {
        return byId(id) != null;
    }

    /**
     * Scans the five entries in order. An input such as " Zangetsu_C " normalizes to zangetsu_c
     * and finds the C skill. Null, or a string made only of quotes, normalizes to empty and
     * returns null before the scan.
     */
    public static Skill byId(String id) {
        String normalized = normalize(id);
        if (normalized.isEmpty())
            return null;
        for (Skill skill : LIST)
            if (skill.id.equals(normalized))
                return skill;
        return null;
    }

    /**
     * Removes every double quote anywhere in the string, then trims and lowercases with the root
     * locale. Unlike ZangetsuUtils.normalize, it leaves hyphens and spaces inside the value
     * unchanged.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
