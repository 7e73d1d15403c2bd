/*
 * Keeps a fixed, read-only table of five Tigre skills, each pairing an id with a title, key
 * letter, description and TigreMoves move, and resolves raw id strings against it. A lookup cleans
 * the input with normalize, then scans the table in order for an exact id match. isTigreAbility is
 * simply a non-null check on that lookup.
 */
package net.mcreator.bleachcraft.ability.arrancar.tigre;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Skill IDs and hotbar bindings for the Tigre Arrancar.
 *
 * <p>The five abilities bind one-to-one to the C/X/Z/G/R keys:
 * Misil Diente / Acecho / Cola del Tigre / Tempestad / El Sable.
 */
public final class TigreSkills {

    /**
     * The ids are all lower case because byId compares them against normalize output, which is
     * always lower-cased; an id containing capitals could never be found.
     */
    public static final String ID_C = "tigre_c";
    public static final String ID_X = "tigre_x";
    public static final String ID_Z = "tigre_z";
    public static final String ID_G = "tigre_g";
    public static final String ID_R = "tigre_r";

    private TigreSkills() {
    }

    /**
     * Table order is the order byId scans, so if two entries shared an id the first would win. The
     * unmodifiable wrapper makes add, remove and set throw UnsupportedOperationException.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Misil Diente", "C",
                    "The mask's fangs fired at the target; a hit pins them, nailed to a wall behind.",
                    TigreMoves.Move.MISIL_DIENTE),
            new Skill(ID_X, "Acecho", "X",
                    "Sonido behind the target, a double cut and the braid's blade; recast to flash round once more.",
                    TigreMoves.Move.ACECHO),
            new Skill(ID_Z, "Cola del Tigre", "Z",
                    "A braid whirl cutting all close by, a ring cut thrown out, then everyone in the field dragged in.",
                    TigreMoves.Move.COLA),
            new Skill(ID_G, "Tempestad", "G",
                    "A storm of three-blade cuts ending in a spinning heel kick that launches through walls.",
                    TigreMoves.Move.TEMPESTAD),
            new Skill(ID_R, "El Sable", "R",
                    "The battle form: sabres burst from the forearms, a pounce and an X of fang tears.",
                    TigreMoves.Move.EL_SABLE)));

    public static boolean isTigreAbility(String id) {
        return byId(id) != null;
    }

    /**
     * Example: the input "\"TIGRE_C\" " normalizes to "tigre_c" and returns the Misil Diente
     * skill. A null or blank input normalizes to "" and returns null without scanning.
     */
    public static Skill byId(String id) {
        String normalized = normalize(id);
        if (normalized.isEmpty()) {
            return null;
        }
        for (Skill skill : LIST) {
            if (skill.id.equals(normalized)) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Double quotes are removed anywhere in the string, not only at the ends. This differs from
     * TigreUtils.normalize, which strips only a surrounding pair and also maps '-' and ' ' to '_'.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * One Tigre skill: id, label, hotbar key letter, description and bound move.
     */
    public static final class Skill {
        public final String id;
        public final String title;
        /**
         * Holds the one-letter key string given at construction, for example "C" for Misil Diente.
         */
        public final String legacyKey;
        public final String desc;
        public final TigreMoves.Move move;

        /**
         * The constructor is package-private, so only code in this package can create skills.
         * Values, including nulls, are stored exactly as passed.
         */
        Skill(String id, String title, String legacyKey, String desc, TigreMoves.Move move) {
            this.id = id;
            this.title = title;
            this.legacyKey = legacyKey;
            this.desc = desc;
            this.move = move;
        }
    }
}
