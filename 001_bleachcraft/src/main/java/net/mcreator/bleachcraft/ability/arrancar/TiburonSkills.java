/*
 * Static catalogue of the five Tiburon skills, each with an id, title, single-key legacy binding
 * and description, plus lookup of a skill by a loosely formatted id.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class TiburonSkills {

    public static final String ID_C = "tiburon_c";
    public static final String ID_X = "tiburon_x";
    public static final String ID_Z = "tiburon_z";
    public static final String ID_G = "tiburon_g";
    public static final String ID_R = "tiburon_r";

    private TiburonSkills() {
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
     * The list is unmodifiable and its order is C, X, Z, G, R; byId scans it front to back.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "La Gota", "C", "La Gota water projectile with stun."),
            new Skill(ID_X, "Ola Azul", "X", "Ola Azul: a Sonido dash closing on the target, then a rising cut that unleashes the water held in the blade."),
            new Skill(ID_Z, "Trident", "Z", "Trident slash after a cancellable charge; a cut brings a wave in from behind the target, pushing them toward you."),
            new Skill(ID_G, "Tsunami", "G", "Tsunami: a wall of water rises behind you, then sweeps ahead and carries foes."),
            new Skill(ID_R, "Cascada", "R", "Cascada water-domain impact and cyclone control.")
    ));

    public static boolean isTiburonAbility(String id) {
        return byId(id) != null;
    }

    /**
     * Normalizes and then scans linearly, returning null for a blank or unknown id; e.g. "
     * \"Tiburon_C\" " becomes "tiburon_c" and matches the first entry.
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
     * Removes every double quote anywhere in the value, unlike TiburonUtils.normalize, which
     * strips only an enclosing pair and also maps hyphens and spaces to underscores.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
