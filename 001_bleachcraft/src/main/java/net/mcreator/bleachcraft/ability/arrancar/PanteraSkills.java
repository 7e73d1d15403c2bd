/*
 * Lists the five Pantera player skills with their titles, key letters and descriptions, and looks
 * skills up by id after normalizing the input.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PanteraSkills {
    public static final String ID_C = "pantera_c";
    public static final String ID_X = "pantera_x";
    public static final String ID_Z = "pantera_z";
    public static final String ID_G = "pantera_g";
    public static final String ID_R = "pantera_r";

    private PanteraSkills() {
    }

    /**
     * legacyKey holds the single key letter given for the skill in LIST.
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
     * LIST is unmodifiable, and byId scans it in this order.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Pantera C", "C", "Supersonic Pierce dash through a looked-at target."),
            new Skill(ID_X, "Pantera X", "X", "Garra del Pantera five-claw projectile burst."),
            new Skill(ID_Z, "Pantera Z", "Z", "Panther Strike three-hit claw area combo."),
            new Skill(ID_G, "Pantera G", "G", "Sonic Roar control pulse around the caster."),
            new Skill(ID_R, "Pantera R", "R", "Desgarron leap into three giant claw slashes.")
    ));

    public static boolean isPanteraAbility(String id) {
        return byId(id) != null;
    }

    /**
     * Does a linear scan over the five entries. Null or blank input normalizes to empty and
     * returns null. A quoted, padded, upper-case PANTERA_X normalizes to pantera_x and matches.
     */
    public static Skill byId(String id) {
        id = normalize(id);
        if (id.isEmpty()) return null;
        for (Skill skill : LIST) {
            if (skill.id.equals(id)) return skill;
        }
        return null;
    }

    /**
     * Removes every double quote anywhere in the string, then trims and lowercases. Unlike
     * PanteraUtils.normalize, it leaves hyphens and spaces as they are.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
