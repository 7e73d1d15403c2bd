package net.mcreator.bleachcraft.ability.kendo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Kendo skill definitions and their index mapping.
 *
 * <p><b>Exclusivity:</b> there is none; any skill may be unlocked alongside any other.
 */
public final class KendoSkills {

    public static final String RACE_SHINIGAMI = "shinigami";
    public static final String RACE_ANY = "any";

    private KendoSkills() {}

    public static final class Skill {
        public final String id;
        public final String title;
        /** Kendo stat requirement. */
        public final int reqKendo;
        public final String desc;
        public final boolean passive;
        /**
         * Race token required to use the skill. {@link #RACE_ANY} means no race restriction;
         * other tokens are compared case-insensitively against the given race.
         */
        public final String requiredRace;

        Skill(String id, String title, int reqKendo, String desc, boolean passive) {
            // Skills built without a race are Shinigami-only; every entry in LIST uses this
            // constructor.
            this(id, title, reqKendo, desc, passive, RACE_SHINIGAMI);
        }

        Skill(String id, String title, int reqKendo, String desc, boolean passive, String requiredRace) {
            this.id = id;
            this.title = title;
            this.reqKendo = reqKendo;
            this.desc = desc;
            this.passive = passive;
            this.requiredRace = requiredRace;
        }
    }

    /** List order is the index used by {@link #byIndex} and {@link #indexOf}. */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("strike", "Strike", 5,
                    "Dual slash attack. [4x2 damage]", false),
            new Skill("thrust", "Thrust", 9,
                    "Brace, then lunge 9 blocks behind a two-handed thrust. Procs Kisei. [11 damage]", false),
            new Skill("tobikomi", "Tobikomi", 14,
                    "Quickstep in; on a hit (or right after a Thrust hit) dash through them three times in a star, cutting each pass. [5x3 damage]", false),
            new Skill("suriage", "Suriage", 45,
                    "Two-handed counter stance (2s): any attack is parried, then flash-step in and cut upward, breaking their guard (1s). 22s CD. [10 damage]", false),
            new Skill("harai", "Harai", 65,
                    "Flash-step over a target in sight and slam down 0.5s later; they are slowed while it charges: dodge, block or hit you first. Procs Kisei. [20-9 damage]", false),
            new Skill("debana", "Debana", 85,
                    "A charged, slow horizontal slash; anyone it cuts is stunned and stabbed, their Reiryoku drawn out into you. [12+4 damage, +25 steal]", false),
            new Skill("uchiotoshi", "Uchiotoshi", 110,
                    "An uptilt from the low right; a clean hit throws them up and holds them 3s for an air combo. Procs Kisei. [10 damage]", false),
            new Skill("kaeshi", "Kaeshi", 115,
                    "A 0.3s seal (you can still move), then you step out behind the opponent you are looking at. Listen for its sound.", false),
            new Skill("empowered_waza", "Empowered Waza", 150,
                    "For 30s every hit (M1s and techniques) deals +2 and steals 4 Reiryoku. [60s cooldown]", false)
    ));

    /** Looks up a skill by id, case/whitespace-tolerant. Null when unknown. */
    public static Skill byId(String id) {
        if (id == null) return null;
        // Ids in LIST are already lowercase, so only the input needs lowercasing.
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (Skill s : LIST) {
            if (s.id.equals(lower)) return s;
        }
        return null;
    }

    /** Returns the skill at the given index, or null when out of range. */
    public static Skill byIndex(int idx) {
        if (idx < 0 || idx >= LIST.size()) return null;
        return LIST.get(idx);
    }

    /** Returns the 0-based index of a skill id, or -1. */
    public static int indexOf(String id) {
        if (id == null) return -1;
        String lower = id.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < LIST.size(); i++) {
            if (LIST.get(i).id.equals(lower)) return i;
        }
        return -1;
    }

    /** Always false: skills have no exclusivity. */
    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        return false;
    }

    /**
     * Returns all Kendo skills that the given race may use, in list order.
     */
    public static List<Skill> getSkillsForRace(String race) {
        // A null race becomes an empty string, which matches only skills whose requiredRace is
        // RACE_ANY.
        String normalizedRace = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        List<Skill> out = new ArrayList<>();
        for (Skill s : LIST) {
            // The RACE_ANY check is case-sensitive, so a requiredRace of "ANY" would be treated as
            // a race named "any" rather than as no restriction.
            if (!s.requiredRace.equals(RACE_ANY)
                    && !s.requiredRace.equalsIgnoreCase(normalizedRace)) continue;
            out.add(s);
        }
        return out;
    }

    /**
     * True when this skill exists and is available to the given race.
     */
    public static boolean isSkillAvailableForRace(String skillId, String race) {
        Skill s = byId(skillId);
        if (s == null) return false;
        String normalizedRace = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        if (s.requiredRace.equals(RACE_ANY)) return true;
        return s.requiredRace.equalsIgnoreCase(normalizedRace);
    }
}
