/*
 * Holds the fixed catalog of the five Sakanade skills, each with id, title, key letter and
 * description, and looks entries up by an id that is normalized first.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shared identity/catalog metadata for the Sakanade loadout.
 */
public final class SakanadeSkills {

    public static final String ID_C = "sakanade_c";
    public static final String ID_X = "sakanade_x";
    public static final String ID_Z = "sakanade_z";
    public static final String ID_G = "sakanade_g";
    public static final String ID_R = "sakanade_r";

    private SakanadeSkills() {}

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
     * Unmodifiable, so entries cannot be added or removed at runtime; order is C, X, Z, G, R.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Sakanade C", "C", "Collapse dash into a two-slash inversion combo."),
            new Skill(ID_X, "Sakanade X", "X", "Delayed inversion strike on a looked-at target."),
            new Skill(ID_Z, "Sakanade Z", "Z", "Sweet Scent field with a recast strike burst."),
            new Skill(ID_G, "Sakanade G", "G", "Bankai seven-strike teleport slash combo."),
            new Skill(ID_R, "Sakanade R", "R", "Bankai position swap into short inversion.")
    ));

    /**
     * True only when the normalized id matches a catalog entry.
     */
    public static boolean isSakanadeAbility(String id) {
        return byId(id) != null;
    }

    /**
     * A null or blank id normalizes to empty and returns null without searching.
     */
    public static Skill byId(String id) {
        String normalized = normalize(id);
        if (normalized.isEmpty()) return null;
        for (Skill skill : LIST) {
            if (skill.id.equals(normalized)) return skill;
        }
        return null;
    }

    /**
     * Strips double quotes, trims and lower-cases: "\" Sakanade_Z \"" becomes sakanade_z; null
     * becomes empty.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
