/*
 * Defines the five zombie skills as records holding an id, a title, a key and a description. byId
 * normalizes the given string and scans LIST for an exact id match, and isZombieAbility simply
 * tests that lookup for null.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.List;
import java.util.Locale;

/**
 * The five zombie abilities in slots C, X, Z, G and R, looked up by their id strings.
 */
public final class ZombieSkills {

    public static final String ID_C = "zombie_c";
    public static final String ID_X = "zombie_x";
    public static final String ID_Z = "zombie_z";
    public static final String ID_G = "zombie_g";
    public static final String ID_R = "zombie_r";

    private ZombieSkills() {}

    /**
     * vollstandig is true only for G and R, whose descriptions also start with "Vollstandig.".
     */
    public record Skill(String id, String title, String key, String desc, boolean vollstandig) {}

    public static final List<Skill> LIST = List.of(
            new Skill(ID_C, "Zombie Control", "C",
                    "Look at your zombie: store it (30 s cooldown). Shift: store all. "
                            + "No zombie in sight: open storage and summon one. Max 10.", false),
            new Skill(ID_X, "Severance", "X",
                    "A fan of blood (18 blocks). The first enemy hit: 15 damage, root 1 s, +1 Zombification.",
                    false),
            new Skill(ID_Z, "Graverobber", "Z",
                    "A wave of bones along the ground (24 blocks). Each enemy in the lane: "
                            + "24 damage, root 2 s.", false),
            new Skill(ID_G, "Munchy Munchy Babies", "G",
                    "Vollstandig. Fly 16 blocks at the target and bite: 32 damage, root 1 s, +1 Zombification.",
                    true),
            new Skill(ID_R, "Dancing Dead Boys Club", "R",
                    "Vollstandig. 4 Dead Boys run at the nearest enemy and pop: 35 damage in 6 blocks. "
                            + "Press again within 2 s: bones pin it, 25 damage, root 3 s, +1 Zombification.",
                    true));

    public static boolean isZombieAbility(String id) {
        return byId(id) != null;
    }

    public static Skill byId(String id) {
        final String key = normalize(id);
        // A null or blank id normalizes to "" and returns null without scanning.
        if (key.isEmpty()) return null;
        for (Skill skill : LIST) if (skill.id.equals(key)) return skill;
        return null;
    }

    public static String normalize(String value) {
        // Example: " \"Zombie_X\" " loses its quotes and spaces and becomes "zombie_x", which
        // matches ID_X.
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
