/*
 * Holds a fixed list of five skills and the lookups over it. byId normalizes an incoming id
 * (quotes stripped, trimmed, lowercased) and scans the list for an exact id match, and
 * isHozukimaruAbility is just that lookup tested for null. key pulls the single letter that
 * follows the hozukimaru_ prefix, and title maps each move constant to its display name. The list
 * and its records are read-only after class load.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The five Hozukimaru skills, keyed by id, with the display names of their moves.
 */
public final class HozukimaruSkills {

    /**
     * Each id is hozukimaru_ plus one lowercase letter, the form key() expects; byId compares
     * against these after normalize, so they must stay lowercase.
     */
    public static final String ID_C = "hozukimaru_c";
    public static final String ID_X = "hozukimaru_x";
    public static final String ID_Z = "hozukimaru_z";
    public static final String ID_G = "hozukimaru_g";
    public static final String ID_R = "hozukimaru_r";

    private HozukimaruSkills() {
    }

    /**
     * legacyKey repeats the id's final letter in uppercase, and desc summarises what the skill
     * does in each of its three forms: Spear, Split and Bankai.
     */
    public static final class Skill {
        public final String id, title, legacyKey, desc;

        Skill(String id, String title, String legacyKey, String desc) {
            this.id = id;
            this.title = title;
            this.legacyKey = legacyKey;
            this.desc = desc;
        }
    }

    /**
     * byId scans in this order; the ids are distinct, so the first match is the only match.
     */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill(ID_C, "Hozukimaru C", "C",
                    "Spear: Lunge, a point-first burst piercing the line; again on a hit, Tassel Rebound. "
                            + "Split: Tassel Leap, a leaping smash, the blade section whipping after. "
                            + "Bankai: Rising Guandao, a dash and a launching crescent."),
            new Skill(ID_X, "Hozukimaru X", "X",
                    "Spear: Sakero!, the staff splits round their guard (no block or parry stops it) and "
                            + "leaves it split. Split: Rejoin, a shoving thrust back into the spear. "
                            + "Bankai: Spade Drop, a leap and a spade-first drop."),
            new Skill(ID_Z, "Hozukimaru Z", "Z",
                    "Spear: Ground Rip, the blade torn up through the ground and them. "
                            + "Split: Chain Bind, bound for 1.5 s; again, Reel them in. "
                            + "Bankai: Dragon Wheel, the whole Bankai spun overhead and slammed down."),
            new Skill(ID_G, "Hozukimaru G", "G",
                    "Spear: Hundred Thrusts, a walking barrage ending in a sweep. "
                            + "Split: Windmill, a spin that strikes all round and stops projectiles; "
                            + "again, lash early. Bankai: Twin-Blade Onslaught, ending in an X cut."),
            new Skill(ID_R, "Hozukimaru R", "R",
                    "Spear: Vault Crash, over their guard and down blade-first. "
                            + "Split: Chain Catch, a melee blow caught and answered. "
                            + "Bankai: Ryumon Finale (a full crest): the dragon dives; the Bankai shatters.")));

    public static boolean isHozukimaruAbility(String id) {
        return byId(id) != null;
    }

    /**
     * Returns null both for an unknown id and for one that normalizes to empty, such as null or
     * blanks; an input like " Hozukimaru_Z " normalizes to hozukimaru_z and finds the Z skill.
     */
    public static Skill byId(String id) {
        String key = normalize(id);
        // No skill has an empty id, so this early exit gives the same null the scan would.
        if (key.isEmpty()) return null;
        for (Skill skill : LIST) {
            if (skill.id.equals(key)) return skill;
        }
        return null;
    }

    /** The lowercase key an id of the form {@code hozukimaru_<key>} ends in, or a space for any other id. */
    public static char key(String id) {
        String normalized = normalize(id);
        // Needs exactly one character after the prefix: hozukimaru_g gives 'g', while
        // hozukimaru_gx or the bare prefix give a space. The letter is not checked against LIST,
        // so hozukimaru_q still yields 'q'.
        return normalized.startsWith("hozukimaru_") && normalized.length() == "hozukimaru_".length() + 1
                ? normalized.charAt(normalized.length() - 1) : ' ';
    }

    /** The display name of a move, or an empty string for null. */
    public static String title(HozukimaruMoves.Move move) {
        // The switch has no default branch, so a move constant missing here is a compile error
        // rather than a silent fall-through.
        return move == null ? "" : switch (move) {
            case LUNGE -> "Lunge";
            case REBOUND -> "Tassel Rebound";
            case SAKERO -> "Sakero!";
            case GROUND_RIP -> "Ground Rip";
            case HUNDRED_THRUSTS -> "Hundred Thrusts";
            case VAULT_CRASH -> "Vault Crash";
            case REJOIN -> "Rejoin";
            case TASSEL_LEAP -> "Tassel Leap";
            case CHAIN_BIND -> "Chain Bind";
            case REEL -> "Reel";
            case WINDMILL -> "Windmill";
            case CHAIN_CATCH -> "Chain Catch";
            case RISING -> "Rising Guandao";
            case SPADE_DROP -> "Spade Drop";
            case WHEEL -> "Dragon Wheel";
            case ONSLAUGHT -> "Twin-Blade Onslaught";
            case FINALE -> "Ryumon Finale";
            case BANKAI_RELEASE -> "Ryumon Hozukimaru";
            case SHIKAI_RELEASE -> "Nobiro";
        };
    }

    /**
     * Removes every double quote anywhere in the string, not only at the ends, then trims and
     * lowercases with the root locale so the result does not depend on the system language.
     */
    public static String normalize(String id) {
        return id == null ? "" : id.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
