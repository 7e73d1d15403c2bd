/*
 * Defines the fixed list of five Los Lobos skills, one for each key C, X, Z, G and R, each with an
 * id, title, key letter and description, and looks skills up by an id that has been normalized
 * first. normalize strips double quotes, trims, lowercases and rewrites "loslobos_" to
 * "los_lobos_" before the linear search in byId.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Common Los Lobos ability registry.
 */
public final class LosLobosSkills {
    public static final String ID_C = "los_lobos_c";
    public static final String ID_X = "los_lobos_x";
    public static final String ID_Z = "los_lobos_z";
    public static final String ID_G = "los_lobos_g";
    public static final String ID_R = "los_lobos_r";

    private LosLobosSkills() {
    }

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
     * The list cannot be modified, and its order is C, X, Z, G, R.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Los Lobos C", "C", "Gun wolf-pack pressure or sword Fanged Strike."),
            new Skill(ID_X, "Los Lobos X", "X", "Toggle Los Lobos gun and sword stances."),
            new Skill(ID_Z, "Los Lobos Z", "Z", "Cero Trigger beam or sword Blade Dance."),
            new Skill(ID_G, "Los Lobos G", "G", "Gun Carrera dash or chained sword Carrera."),
            new Skill(ID_R, "Los Lobos R", "R", "Cero Metralleta barrage or Judging Strikes.")
    ));

    public static boolean isLosLobosAbility(String id) {
        return byId(id) != null;
    }

    public static Skill byId(String id) {
        String normalized = normalize(id);
        // A null or blank id normalizes to "" and returns null without scanning the list.
        if (normalized.isEmpty()) return null;
        for (Skill skill : LIST) if (skill.id.equals(normalized)) return skill;
        return null;
    }

    public static String normalize(String value) {
        if (value == null) return "";
        // For example, "\"LosLobos_Z\"" becomes "loslobos_z" and then "los_lobos_z", which matches
        // ID_Z.
        String out = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        return out.replace("loslobos_", "los_lobos_");
    }
}
