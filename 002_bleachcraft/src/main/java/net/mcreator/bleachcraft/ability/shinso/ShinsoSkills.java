/*
 * Looks up the Shinso skills by id and gives each one's deck letter and each move's display title.
 * Every id goes through normalize first, so quoted, padded or mixed-case ids match. byId scans
 * LIST in order, and isShinsoAbility and key are both built on it. title is separate: it maps
 * ShinsoMoves.Move values to names for display.
 */
package net.mcreator.bleachcraft.ability.shinso;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shared skill mappings for Shinso: the listed skills, their deck keys and move titles.
 */
public final class ShinsoSkills {
    public static final String ID_C = "shinso_c";
    public static final String ID_X = "shinso_x";
    public static final String ID_Z = "shinso_z";
    public static final String ID_G = "shinso_g";
    public static final String ID_R = "shinso_r";

    private static final String PREFIX = "shinso_";

    private ShinsoSkills() {}

    /** One listed skill: its id, display title, legacy key letter and description. */
    public static final class Skill {
        public final String id;
        public final String title;
        public final String legacyKey;
        public final String desc;

        /**
         * Package-private, so LIST holds the only Skill instances built outside this package.
         */
        Skill(String id, String title, String legacyKey, String desc) {
            this.id = id;
            this.title = title;
            this.legacyKey = legacyKey;
            this.desc = desc;
        }
    }

    /** C, X, Z, G, R, in deck order. */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Shinso C", "C",
                    "Ikorose: the blade levelled at the crosshair shoots out and back, through up to three bodies; then the window, where every strike may fire Shinso down the line it crosses. Bankai: the same at 40 blocks."),
            new Skill(ID_X, "Shinso X", "X",
                    "Urozuki: on the run, Shinso shoots out behind him at the nearest chaser. Bankai: the Sleeve, a flash step past the target and the blade back through it, a deep sliver."),
            new Skill(ID_Z, "Shinso Z", "Z",
                    "Shinso Sweep: 14 blocks round the whole front; again after a hit, the Drag into the ground. Bankai: Buto, the thrust nobody sees; again during it, Buto: Renjin."),
            new Skill(ID_G, "Shinso G", "G",
                    "Serpent's Return: aimed past them, then back through them from the blind side, twice. Bankai: Thirteen Kilometres, two hard passes at 40 blocks."),
            new Skill(ID_R, "Shinso R", "R",
                    "Senkaimon Shove: the line driven back 15 blocks into the walls. Bankai: Korose, the slivers in the target dissolve it from inside.")));

    public static boolean isShinsoAbility(String id) {
        return byId(id) != null;
    }

    /**
     * A linear scan of the listed skills. For example, "\"Shinso_X \"" normalizes to "shinso_x"
     * and matches the X skill. An id that is null or blank after normalizing returns null before
     * the scan.
     */
    public static Skill byId(String id) {
        String n = normalize(id);
        if (n.isEmpty()) return null;
        for (Skill skill : LIST) if (skill.id.equals(n)) return skill;
        return null;
    }

    /** The deck letter for {@code id}, or {@code ' '} for an id that is not a listed skill. */
    public static char key(String id) {
        String n = normalize(id);
        // Accepts only the prefix plus exactly one character. For "shinso_c", the length 8 equals
        // 7 + 1, so it returns 'c'. That result is the id's lowercase last character, not the
        // skill's uppercase legacyKey.
        if (!n.startsWith(PREFIX) || n.length() != PREFIX.length() + 1) return ' ';
        return byId(n) == null ? ' ' : n.charAt(n.length() - 1);
    }

    public static String title(ShinsoMoves.Move move) {
        if (move == null) return "";
        // A switch expression with no default must cover every Move constant, so adding a constant
        // without a case here stops compilation.
        return switch (move) {
            case IKOROSE -> "Ikorose";
            case SWEEP -> "Shinso Sweep";
            case DRAG -> "the Drag";
            case UROZUKI -> "Urozuki";
            case SERPENT -> "Serpent's Return";
            case SHOVE -> "Senkaimon Shove";
            case BANKAI_IKOROSE -> "Ikorose (Bankai)";
            case BUTO -> "Buto";
            case RENJIN -> "Buto: Renjin";
            case SLEEVE -> "the Sleeve";
            case THIRTEEN_KM -> "Thirteen Kilometres";
            case KOROSE -> "Korose";
            case BANKAI_RELEASE -> "Kamishini no Yari";
            case SHIKAI_RELEASE -> "Ikorose, Shinso";
        };
    }

    public static String normalize(String value) {
        // Strips every double quote, wherever it appears. Locale.ROOT keeps the lowercasing the
        // same whatever the default locale is.
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
