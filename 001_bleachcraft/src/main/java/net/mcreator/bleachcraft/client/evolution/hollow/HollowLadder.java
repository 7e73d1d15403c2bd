package net.mcreator.bleachcraft.client.evolution.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.world.entity.player.Player;

/**
 * The hollow evolution ladder: the bodies a Hollow can wear, the tiers they sit in,
 * and where a player stands on it.
 */
public final class HollowLadder {

    private HollowLadder() {}

    /** One body a Hollow can wear. */
    public enum Body {
        FISHBONE(HollowForm.FISHBONE, 0, "Fishbone Hollow", "Fishbone", -28f,
                "A lean, bone-jawed Demi-Hollow. Its line carries into the Fishbone Adjuchas.",
                "Fishbone Roar"),
        SPIDER(HollowForm.SPIDER, 0, "Spider Hollow", "Spider", -36f,
                "Eight legs and a web of reishi thread. Its line carries into the Masked Adjuchas.",
                "Web Snare"),
        BEAST_MINDLESS(HollowForm.BEAST_MINDLESS, 1, "Mindless Hollow", "Mindless", -28f,
                "All jaw and weight. It grabs, crushes and lunges.", "Mindless Lunge"),
        BEAST_SCORPION(HollowForm.BEAST_SCORPION, 1, "Scorpion Hollow", "Scorpion", -40f,
                "A shell, a barb and twin venom sacs.", "Venom Shot"),
        BEAST_MOSQUITO(HollowForm.BEAST_MOSQUITO, 1, "Mosquito Hollow", "Mosquito", -40f,
                "A feeder on wings. It drains prey to keep itself whole.", "Siphon"),
        BEAST_CYCLOPS(HollowForm.BEAST_CYCLOPS, 1, "Cyclops Hollow", "Cyclops", -28f,
                "One eye, one skull, and a lens of reishi behind it.", "Eye Burst"),
        MENOS(HollowForm.MENOS, 2, "Gillian", "Gillian", -18f,
                "A tower of swallowed Hollows. One will has to win out over all the others.", "Stomp Rush"),
        ADJUCHAS_DEFAULT(HollowForm.ADJUCHAS_DEFAULT, 3, "Masked Adjuchas", "Masked", -28f,
                "The common Adjuchas body: mask, frame and Cero.", "Pressure Roar"),
        ADJUCHAS_FISHBONE(HollowForm.ADJUCHAS_FISHBONE, 3, "Fishbone Adjuchas", "Fishbone", -28f,
                "The Fishbone line grown up: a bone Cero and a rending bite.", "Bone Cero"),
        ADJUCHAS_HORNED(HollowForm.ADJUCHAS_HORNED, 3, "Horned Adjuchas", "Horned", -28f,
                "A pack-caller. Its echoes fight beside it.", "Echo Call"),
        ADJUCHAS_TENTACLES(HollowForm.ADJUCHAS_TENTACLES, 3, "Tentacle Adjuchas", "Tentacle", -28f,
                "It binds the ground and pulls prey into its maw.", "Ground Bind"),
        ADJUCHAS_PANTHER(HollowForm.ADJUCHAS_PANTHER, 3, "Panther Adjuchas", "Panther", -40f,
                "A solitary hunter that refuses to be prey.", "Panther Roar"),
        VASTO_WATER(HollowForm.VASTO_WATER, 4, "Water Vasto Lorde", "Water", -28f,
                "A Vasto that rules a territory and drowns everything in it.", "La Gota"),
        VASTO_WHITE(HollowForm.VASTO_WHITE, 4, "White Vasto Lorde", "White", -28f,
                "The rare white body. It does not claim ground; it chooses prey.", "Projectile Slash"),
        ARRANCAR(null, 5, "Arrancar", "Arrancar", -24f,
                "The mask torn away. A sealed sword, a hole, and a release still to be learned.", "Resurreccion");

        /** {@code null} for the Arrancar, which has no hollow form. */
        public final HollowForm form;
        public final int tier;
        public final String title;
        public final String shortName;
        /** Resting body angle, in degrees. */
        public final float yaw;
        public final String blurb;
        public final String signature;

        Body(HollowForm form, int tier, String title, String shortName, float yaw, String blurb, String signature) {
            this.form = form;
            this.tier = tier;
            this.title = title;
            this.shortName = shortName;
            this.yaw = yaw;
            this.blurb = blurb;
            this.signature = signature;
        }

        /** The tree this body sits on, {@code null} where there is none. */
        public EvoTree tree() {
            return EvoTree.forForm(form);
        }

        /** RGB accent for icons: the tree's tint, or a fixed colour where there is no tree. */
        public int[] accent() {
            EvoTree tree = tree();
            if (tree != null) return tree.tint();
            // The Arrancar has no form and so no tree; any other tree-less body gets the grey.
            if (this == ARRANCAR) return new int[]{0xE8, 0xE6, 0xDC};
            return new int[]{0xB7, 0xBE, 0xC9};
        }

        /** The body wearing the given form, {@code null} when none does. */
        public static Body of(HollowForm form) {
            if (form == null) return null;
            for (Body body : values()) if (body.form == form) return body;
            return null;
        }

        /** The chance of the roll that lands here, {@code null} when there is no roll. */
        public String odds() {
            return switch (this) {
                case BEAST_MINDLESS, BEAST_SCORPION, BEAST_MOSQUITO, BEAST_CYCLOPS -> "25%";
                case VASTO_WATER -> "85%";
                case VASTO_WHITE -> "15%";
                default -> null;
            };
        }
    }

    /** A band on the ladder. */
    public record Tier(int index, String name, List<Body> bodies, String rule, String roll, boolean gate) {
        /** The minimum level of this rank. */
        public int level() {
            return levelOf(index);
        }
    }

    /** The bands a Hollow walks through, up to the Arrancar. */
    public static final List<Tier> TIERS = List.of(
            new Tier(0, shown("Demi-Hollow"), List.of(Body.FISHBONE, Body.SPIDER),
                    "Where every Hollow starts", null, false),
            new Tier(1, shown("Beast Hollow"), List.of(Body.BEAST_MINDLESS, Body.BEAST_SCORPION,
                    Body.BEAST_MOSQUITO, Body.BEAST_CYCLOPS),
                    "Rolled", "One of four, at random", false),
            new Tier(2, shown("Menos Grande"), List.of(Body.MENOS),
                    "Finish the Beast tree", null, true),
            new Tier(3, shown("Adjuchas"), List.of(Body.ADJUCHAS_DEFAULT, Body.ADJUCHAS_FISHBONE,
                    Body.ADJUCHAS_HORNED, Body.ADJUCHAS_TENTACLES, Body.ADJUCHAS_PANTHER),
                    "By lineage", null, true),
            new Tier(4, shown("Vasto Lorde"), List.of(Body.VASTO_WATER, Body.VASTO_WHITE),
                    "Rolled", "Water 85% - White 15%", true),
            new Tier(5, shown("Arrancar"), List.of(Body.ARRANCAR),
                    "The mask tears", null, false));

    /**
     * The rank's display name from the rank data, or the rank itself; without rank
     * data the Menos Grande band shows as {@code Gillian}.
     */
    private static String shown(String rank) {
        try {
            String name = RankData.displayName(rank);
            return name.isEmpty() ? rank : name;
        } catch (RuntimeException ignored) {
            // Without rank data only the Menos band is renamed; every other rank shows as given.
            return "Menos Grande".equals(rank) ? "Gillian" : rank;
        }
    }

    /**
     * The minimum level of one rank on the hollow ladder, with fixed fallback numbers
     * when no ladder is loaded.
     */
    public static int levelOf(int rankIndex) {
        try {
            List<RankData.Rank> ladder = RankData.getLadder("hollow");
            // An index outside the loaded ladder falls through to the fallback table instead of
            // failing.
            if (rankIndex >= 0 && rankIndex < ladder.size()) {
                return ladder.get(rankIndex).minLevel;
            }
        } catch (RuntimeException ignored) {
        }
        // Fallback minimum levels, indexed by rank; the index is clamped, so -1 reads 0 and 12
        // reads 100.
        int[] fallback = {0, 5, 15, 25, 30, 35, 40, 55, 75, 100};
        return fallback[Math.max(0, Math.min(fallback.length - 1, rankIndex))];
    }

    /**
     * Every rank on the hollow ladder with its level (at least 1), from the rank data,
     * or from a fixed list when none is loaded.
     */
    public static List<Object[]> rankRail() {
        List<Object[]> out = new ArrayList<>();
        try {
            for (RankData.Rank rank : RankData.getLadder("hollow")) {
                out.add(new Object[]{rank.displayName, Math.max(1, rank.minLevel)});
            }
        } catch (RuntimeException ignored) {
        }
        // Falls back when the rank data throws or the ladder is empty; levels are floored at 1 in
        // both paths.
        if (out.isEmpty()) {
            String[] names = {"Demi-Hollow", "Beast Hollow", "Gillian", "Adjuchas", "Vasto Lorde",
                    "Arrancar", "Fraccion", "Espada", "Primero", "King of Hueco Mundo"};
            for (int i = 0; i < names.length; i++) out.add(new Object[]{names[i], Math.max(1, levelOf(i))});
        }
        return out;
    }

    /**
     * The bodies linked into this one: the whole tier below, only the Gillian for the
     * Masked and Fishbone Adjuchas, nothing for the other Adjuchas or a Demi-Hollow.
     */
    public static List<Body> linksInto(Body body) {
        // Demi-Hollows have nothing below them.
        if (body.tier <= 0) return List.of();
        if (body.tier == 3) {
            return (body == Body.ADJUCHAS_FISHBONE || body == Body.ADJUCHAS_DEFAULT)
                    ? List.of(Body.MENOS) : List.of();
        }
        // Bands 1, 2, 4 and 5 link from every body of the band below; for tier 5 that is both
        // Vasto bodies.
        return TIERS.get(body.tier - 1).bodies();
    }

    /**
     * Where the person is: the band reached, the level, the current body and the body
     * worn in each band on the way, {@code null} where it is not known.
     */
    public record Standing(int tier, int level, Body body, Body[] path) {
        /** This body was walked on the way. */
        public boolean walked(Body b) {
            // A body counts as walked only if its band slot holds exactly that body; bands above
            // the current one are beyond the array.
            return b != null && b.tier < path.length && path[b.tier] == b;
        }

        /** This band was passed without a known body. */
        public boolean unknown(int t) {
            // Only bands strictly below the current one can be unknown; the current band always
            // has a body.
            return t < tier && t < path.length && path[t] == null;
        }
    }

    /** Reads the player's standing, {@code null} for a player who is neither Hollow nor Arrancar. */
    public static Standing standing(Player player) {
        if (player == null) return null;
        BleachcraftModVariables.PlayerVariables ability = BleachcraftModVariables.get(player);
        if (ability == null) return null;
        String race = ability.Race == null ? "" : ability.Race.trim().toLowerCase(Locale.ROOT);
        int level = (int) Math.floor(ability.Level);
        int tier;
        Body body;
        if ("arrancar".equals(race)) {
            tier = 5;
            body = Body.ARRANCAR;
        } else if ("hollow".equals(race)) {
            // rankIndex is taken as is; a rank of 5 or above is shown as the Arrancar even while
            // the race still reads hollow, and a negative rank counts as band 0.
            int rank = HollowForms.rankIndex(player);
            if (rank >= 5) {
                tier = 5;
                body = Body.ARRANCAR;
            } else {
                tier = Math.max(0, rank);
                body = Body.of(HollowForms.resolve(player));
                // When the worn form maps to no body, the first body of the band stands in, so
                // body is never null from here on.
                if (body == null) body = TIERS.get(tier).bodies().get(0);
            }
        } else {
            return null;
        }
        // The path holds one slot per band up to the current one; slots left null read as "passed
        // without a known body" in Standing.unknown.
        Body[] path = new Body[tier + 1];
        path[tier] = body;
        // Earlier bands are filled in from the recorded variants where possible.
        String adjuchas = EvoTree.adjuchasVariant(player);
        // The Demi-Hollow is only inferred as Fishbone once past the Adjuchas band (tier above 3),
        // from the recorded Adjuchas variant; otherwise path[0] stays unknown.
        if (tier > 0 && "adjuchas_fishbone".equals(HollowFormTypes.normalize(adjuchas)) && tier > 3) {
            path[0] = Body.FISHBONE;
        }
        // An unrecognised or empty beast variant leaves path[1] null rather than guessing a beast.
        if (tier > 1) {
            String beast = HollowFormTypes.normalize(EvoTree.beastVariant(player));
            path[1] = switch (beast) {
                case "beast_mindless" -> Body.BEAST_MINDLESS;
                case "beast_scorpion" -> Body.BEAST_SCORPION;
                case "beast_mosquito" -> Body.BEAST_MOSQUITO;
                case "beast_cyclops" -> Body.BEAST_CYCLOPS;
                default -> null;
            };
        }
        // Menos has a single body, so any walk past band 2 must have worn it.
        if (tier > 2) path[2] = Body.MENOS;
        // An empty Adjuchas variant leaves path[3] null; Body.of also yields null when the variant
        // resolves to no known body.
        if (tier > 3 && !adjuchas.isEmpty()) {
            path[3] = Body.of(HollowForms.resolve(3, adjuchas));
        }
        return new Standing(tier, level, body, path);
    }

    /** The bodies the next band can lead to, each with its chance. */
    public static List<Object[]> outcomes(Standing standing) {
        List<Object[]> out = new ArrayList<>();
        int next = standing.tier() + 1;
        // At the Arrancar (tier 5) there is no next band, so the list comes back empty.
        if (next >= TIERS.size()) return out;
        Tier tier = TIERS.get(next);
        // The Adjuchas outcome follows the Demi-Hollow line: a known Fishbone or Spider start
        // gives one certain body, an unknown start splits 0.5 and 0.5.
        if (next == 3) {
            Body demi = standing.path().length > 0 ? standing.path()[0] : null;
            if (demi == Body.FISHBONE) {
                out.add(new Object[]{Body.ADJUCHAS_FISHBONE, 1.0});
            } else if (demi == Body.SPIDER) {
                out.add(new Object[]{Body.ADJUCHAS_DEFAULT, 1.0});
            } else {
                out.add(new Object[]{Body.ADJUCHAS_FISHBONE, 0.5});
                out.add(new Object[]{Body.ADJUCHAS_DEFAULT, 0.5});
            }
            return out;
        }
        // The Vasto chances here must match the odds strings on Body and the Tier 4 roll text.
        if (next == 4) {
            out.add(new Object[]{Body.VASTO_WATER, 0.85});
            out.add(new Object[]{Body.VASTO_WHITE, 0.15});
            return out;
        }
        // Other bands split evenly, e.g. the four Beast bodies get 0.25 each, matching the "25%"
        // odds.
        for (Body body : tier.bodies()) out.add(new Object[]{body, 1.0 / tier.bodies().size()});
        return out;
    }

    /** How one body sits against the person's standing. */
    public enum Relation { CURRENT, BEEN, NEXT, SIBLING, BEYOND }

    /**
     * Checks run in order: CURRENT beats BEEN, which beats SIBLING in an unknown band, then NEXT,
     * then same-band SIBLING; anything else is BEYOND.
     */
    public static Relation relation(Standing standing, Body body) {
        if (body == standing.body()) return Relation.CURRENT;
        if (standing.walked(body)) return Relation.BEEN;
        // A band passed without a known body could have held this one.
        if (standing.unknown(body.tier)) return Relation.SIBLING;
        if (body.tier == standing.tier() + 1) {
            for (Object[] o : outcomes(standing)) if (o[0] == body) return Relation.NEXT;
        }
        // Same-band bodies without a tree, such as the Arrancar, fall through to BEYOND.
        if (body.tier == standing.tier() && body.tree() != null) return Relation.SIBLING;
        return Relation.BEYOND;
    }
}
