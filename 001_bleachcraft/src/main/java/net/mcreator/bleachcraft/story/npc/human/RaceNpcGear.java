package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;
import java.util.random.RandomGenerator;

/**
 * The weighted outfit pools rolled per NPC. The encoded form is
 * {@code slots|torso=<item>;legs=<item>;torso_outer=<item>}, skipping empty slots.
 */
public final class RaceNpcGear {
    private RaceNpcGear() {
    }

    /**
     * One weighted outfit: any slot may be empty. {@code male}/{@code female} gate the roll to the bodies it fits.
     */
    public record Outfit(String torso, String legs, String torsoOuter, int weight, boolean male, boolean female) {
        public String encoded() {
            var out = new StringBuilder("slots|");
            boolean first = true;
            for (String[] slot : new String[][]{{"torso", torso}, {"legs", legs}, {"torso_outer", torsoOuter}}) {
                // Null or empty slots are dropped entirely, e.g. torso "a", legs "", outer "b"
                // encodes as "slots|torso=a;torso_outer=b".
                if (slot[1] == null || slot[1].isEmpty()) continue;
                if (!first) out.append(';');
                out.append(slot[0]).append('=').append(slot[1]);
                first = false;
            }
            return out.toString();
        }

        boolean fits(boolean female) {
            // A female body takes outfits marked female; any other body takes those marked male.
            return female ? this.female : male;
        }
    }

    static Outfit both(String torso, String legs, int weight) {
        return new Outfit(torso, legs, "", weight, true, true);
    }

    static Outfit maleOnly(String torso, String legs, int weight) {
        return new Outfit(torso, legs, "", weight, true, false);
    }

    /** The single trainee uniform. */
    public static final List<Outfit> TRAINEE = List.of(
        both("trainee_kimono", "trainee_hakama", 1)
    );

    /** The shihakusho set: kimono most common, sleeveless next, open chest rarest and male-only. */
    public static final List<Outfit> SHIHAKUSHO = List.of(
        both("shihakusho_kimono", "shihakusho_hakama", 6),
        both("shihakusho_sleeveless", "shihakusho_hakama", 2),
        maleOnly("shihakusho_open_chest", "shihakusho_hakama", 1)
    );

    /** The two quincy pieces as one set. */
    public static final List<Outfit> QUINCY = List.of(
        both("quincy_trainee_kimono", "quincy_trainee_legs", 1)
    );

    /** Four floral shirts over black trousers, evenly weighted. */
    public static final List<Outfit> PLUS = List.of(
        both("floral_shirt_blue", "black_trousers", 1),
        both("floral_shirt_green", "black_trousers", 1),
        both("floral_shirt_purple", "black_trousers", 1),
        both("floral_shirt_grey", "black_trousers", 1)
    );

    /**
     * Kit-backed archetypes use their kit's outfit table; the rest pick by archetype.
     */
    public static List<Outfit> table(RaceNpcArchetype archetype) {
        var kit = archetype.kit();
        // A kit's table replaces the archetype pools entirely, so roll's precondition of a
        // non-empty list falls on the kit data.
        if (kit != null) return kit.outfit();
        return switch (archetype) {
            case SHINIGAMI_TRAINEE -> TRAINEE;
            case PLUS_SOUL, PLUS_CHILD -> PLUS;
            // Unseated officers and lieutenants share the shihakusho pool.
            default -> SHIHAKUSHO;
        };
    }

    /** Weighted pick among the outfits the body fits; falls back to the first entry. */
    public static Outfit roll(List<Outfit> table, boolean female, RandomGenerator random) {
        int total = 0;
        for (Outfit outfit : table) {
            if (outfit.fits(female)) total += outfit.weight();
        }
        // When no outfit fits the body or all weights are zero, the first entry is returned even
        // if it does not fit; an empty table throws here.
        if (total <= 0) return table.getFirst();
        // Draws in [0, total); e.g. male with weights 6, 2, 1 gives total 9, picks 0-5 to kimono,
        // 6-7 to sleeveless, 8 to open chest.
        int pick = random.nextInt(total);
        for (Outfit outfit : table) {
            if (!outfit.fits(female)) continue;
            pick -= outfit.weight();
            if (pick < 0) return outfit;
        }
        // Unreachable while weights are non-negative, as the second loop subtracts the same total
        // the draw was bounded by.
        return table.getFirst();
    }
}
