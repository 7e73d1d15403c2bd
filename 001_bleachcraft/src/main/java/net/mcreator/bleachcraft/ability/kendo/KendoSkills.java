/*
 * Holds a fixed, read-only catalogue of nine Kendo skills, each with an id, title, required Kendo
 * stat, description, passive flag and required race, and offers lookups over it. Lookups by id
 * trim and lower-case the input before comparing, so " Strike " finds "strike"; byIndex and
 * indexOf use the catalogue's list position. The race filters keep a skill when its race is the
 * "any" marker or equals the given race ignoring case. Every listed skill is built with the
 * five-argument constructor, so each one requires Shinigami.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Shinigami Kendo skills (race-specific). Two-handed zanjutsu skills. */
public final class KendoSkills {

    private KendoSkills() {}

    public static final String RACE_SHINIGAMI = "shinigami";
    /**
     * Compared with equals, so a skill's race must be exactly this lower-case text to count as
     * open to all races.
     */
    public static final String RACE_ANY = "any";

    public static final class Skill {
        public final String id;
        public final String title;
        public final int reqKendo;
        public final String desc;
        public final boolean passive;
        public final String requiredRace;

        /**
         * Defaults requiredRace to RACE_SHINIGAMI.
         */
        Skill(String id, String title, int reqKendo, String desc, boolean passive) {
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

    /** All skills, in unlock order; all Shinigami. */
    public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
            new Skill("strike", "Strike", 5,
                    "Dual slash attack. [4x2 damage]", false),
            new Skill("thrust", "Thrust", 9,
                    "Brace, then lunge 9 blocks behind a two-handed thrust. Procs Kisei. [11 damage]", false),
            new Skill("tobikomi", "Tobikomi", 14,
                    "Quickstep in; on a hit (or right after a Thrust hit) dash through them three times in a star, cutting each pass. [5x3 damage]", false),
            new Skill("suriage", "Suriage", 29,
                    "Two-handed counter stance (2s): any attack is parried, then flash-step in and cut upward, breaking their guard (1s). 22s CD. [10 damage]", false),
            new Skill("harai", "Harai", 36,
                    "Flash-step over a target in sight and slam down 0.5s later; they are slowed while it charges: dodge, block or hit you first. Procs Kisei. [20-9 damage]", false),
            new Skill("debana", "Debana", 42,
                    "A charged, slow horizontal slash; anyone it cuts is stunned and stabbed, their Reiryoku drawn out into you. [12+4 damage, +25 steal]", false),
            new Skill("uchiotoshi", "Uchiotoshi", 50,
                    "An uptilt from the low right; a clean hit throws them up and holds them 3s for an air combo. Procs Kisei. [10 damage]", false),
            new Skill("kaeshi", "Kaeshi", 51,
                    "A 0.3s seal (you can still move), then you step out behind the opponent you are looking at. Listen for its sound.", false),
            new Skill("empowered_waza", "Empowered Waza", 60,
                    "For 30s every hit (M1s and techniques) deals +2 and steals 4 Reiryoku. [60s cooldown]", false)));

    /**
     * Returns the first match, or null for a null or unknown id; catalogue ids must be lower-case
     * to be found, since only the input is normalised.
     */
    public static Skill byId(String id) {
        if (id == null) return null;
        String low = id.trim().toLowerCase(Locale.ROOT);
        for (Skill s : LIST) if (s.id.equals(low)) return s;
        return null;
    }

    /**
     * Out-of-range indexes such as -1 or 9 give null instead of throwing.
     */
    public static Skill byIndex(int idx) {
        if (idx < 0 || idx >= LIST.size()) return null;
        return LIST.get(idx);
    }

    /**
     * Uses the same normalisation as byId, so a found id's index matches its position in LIST; -1
     * means null or unknown.
     */
    public static int indexOf(String id) {
        if (id == null) return -1;
        String low = id.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(low)) return i;
        return -1;
    }

    public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) {
        return false;
    }

    public static List<Skill> getSkillsForRace(String race) {
        // A null race becomes an empty string, which matches no race-bound skill, so only "any"
        // skills are returned.
        String raceNorm = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        // A fresh mutable list on each call, in catalogue order: "SHINIGAMI" returns all nine
        // skills and "hollow" returns none.
        List<Skill> result = new ArrayList<>();
        for (Skill skill : LIST) {
            if (skill.requiredRace.equals(RACE_ANY) || skill.requiredRace.equalsIgnoreCase(raceNorm)) {
                result.add(skill);
            }
        }
        return result;
    }

    public static boolean isSkillAvailableForRace(String skillId, String race) {
        Skill skill = byId(skillId);
        // An unknown id is never available, whatever the race.
        if (skill == null) return false;
        String raceNorm = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        return skill.requiredRace.equals(RACE_ANY) || skill.requiredRace.equalsIgnoreCase(raceNorm);
    }
}
