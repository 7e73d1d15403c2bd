package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The five Giralda skill-slot abilities and the single place that decides which ability IDs are
 * Giralda-owned.
 *
 * <p>Slots: {@code C} El Uno Picotear + its recast (Doble) · {@code X} Paso del Barón + its recast
 * (Cuello) · {@code Z} Barón Puntapiés Alto, the counter · {@code G} the Cero · {@code R} the
 * Ave Mellizos ultimate.</p>
 */
public final class GiraldaSkills {
    private GiraldaSkills() {
    }

    /** One slot: its id, display title, legacy key, description and move. */
    public static final class Skill {
        public final String id;
        public final String title;
        public final String legacyKey;
        public final String desc;
        public final GiraldaMoves.Move move;

        /**
         * Package-private: only this package can build a Skill, so LIST stays the full kit.
         */
        Skill(String id, String title, String legacyKey, String desc, GiraldaMoves.Move move) {
            this.id = id;
            this.title = title;
            this.legacyKey = legacyKey;
            this.desc = desc;
            this.move = move;
        }
    }

    public static final String ID_C = "giralda_c";
    public static final String ID_X = "giralda_x";
    public static final String ID_Z = "giralda_z";
    public static final String ID_G = "giralda_g";
    public static final String ID_R = "giralda_r";

    /** The kit, in slot order. */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "El Uno Picotear", "C",
                    "The left beak bites the target at range and reels them in, held;"
                            + " recast: Picotear Doble, the right beak slams them down.",
                    GiraldaMoves.Move.PICOTEAR),
            new Skill(ID_X, "Paso del Barón", "X",
                    "Sonido behind the target and a side kick that launches them;"
                            + " caught in the air if they are airborne; recast: Cuello,"
                            + " collar and three kicks into a wall.",
                    GiraldaMoves.Move.PASO),
            new Skill(ID_Z, "Barón Puntapiés Alto", "Z",
                    "A counter: a blow or a shot taken in the window is split and answered"
                            + " with a high heel that flings a wind blade back.",
                    GiraldaMoves.Move.BARON),
            new Skill(ID_G, "Cero", "G",
                    "A swiping gust, then the pentagon hand sign and a Cero beam.",
                    GiraldaMoves.Move.CERO),
            new Skill(ID_R, "Ave Mellizos", "R",
                    "Twelve beaks erupt from the cyclones, dive in turn, seize the target"
                            + " by the arms, and a giant Barón kick sends them flying.",
                    GiraldaMoves.Move.AVE_MELLIZOS)));

    /** A Giralda-owned ability id (after normalization). */
    public static boolean isGiraldaAbility(String id) {
        return byId(id) != null;
    }

    /** The {@link Skill} for an id, or null for a foreign/empty id. */
    public static Skill byId(String id) {
        // Every quote is removed, not only surrounding ones: "\"GIRALDA_C\" " becomes "giralda_c".
        // Hyphens are not unified, so "giralda-c" does not match.
        String a = normalize(id);
        if (a.isEmpty()) return null;
        for (Skill s : LIST) if (s.id.equals(a)) return s;
        return null;
    }

    /** Null-safe, quote-stripped, lowercase-trimmed form of an ability id. */
    public static String normalize(String raw) {
        // Locale.ROOT keeps lowercasing independent of the default locale, for example the Turkish
        // dotted i.
        return raw == null ? "" : raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
