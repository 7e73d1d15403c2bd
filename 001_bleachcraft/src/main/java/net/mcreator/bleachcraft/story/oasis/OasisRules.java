package net.mcreator.bleachcraft.story.oasis;

import java.util.List;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Quest lines, timings and spawn rules of the Oasis story for the Shinigami and Quincy factions.
 */
public final class OasisRules {

    /**
     * One faction's three Oasis quests and the flags they use.
     */
    public record Line(String id, String prologue, String hunts, String fraccion,
                       String disappearanceDone, String voiceFlag,
                       String allyCounter, String completeFlag, String phrase) {

        /** All three, in order. */
        public List<String> quests() {
            // The order is prologue, hunts, fraccion; ofQuest only tests membership, so the order
            // matters only to callers that walk the list.
            return List.of(prologue, hunts, fraccion);
        }

        /** Flag key for the prologue quest's completion, built from the part after the slash. */
        public String arrivedFlag() {
            // Takes the text after the first slash, so "shinigami_oasis/order" gives
            // "shinigami_oasis.order.done". With no slash, indexOf is -1 and the whole prologue id
            // is kept.
            return id + "." + prologue.substring(prologue.indexOf('/') + 1) + ".done";
        }

        public String alliesKey() {
            return id + ".allies";
        }
    }

    public static final Line SHINIGAMI = new Line(
            "shinigami_oasis", "shinigami_oasis/order", "shinigami_oasis/hunts",
            "shinigami_oasis/fraccion", "shinigami_disappearance.complete",
            "shinigami_oasis.voice", "shinigami_oasis.ally", "shinigami_oasis.complete",
            "Can you hear me yet?");

    public static final Line QUINCY = new Line(
            "quincy_oasis", "quincy_oasis/directive", "quincy_oasis/hunts", "quincy_oasis/fraccion",
            "quincy_disappearance.complete",
            "quincy_oasis.voice", "quincy_oasis.ally", "quincy_oasis.complete",
            "Can you hear me, child?");

    /** The line for a race, or {@code null} for races without one. */
    public static @Nullable Line of(FactionIdentity.@Nullable Faction race) {
        // Every faction other than SHINIGAMI and QUINCY, and null, maps to null.
        return race == FactionIdentity.Faction.SHINIGAMI ? SHINIGAMI : race == FactionIdentity.Faction.QUINCY ? QUINCY : null;
    }

    /** The line a quest belongs to; {@code null} for every quest that is not an Oasis quest. */
    public static @Nullable Line ofQuest(@Nullable String questId) {
        if (questId == null) {
            return null;
        }
        // SHINIGAMI is checked first, so if both lines ever shared a quest id, it would resolve to
        // SHINIGAMI.
        if (SHINIGAMI.quests().contains(questId)) {
            return SHINIGAMI;
        }
        return QUINCY.quests().contains(questId) ? QUINCY : null;
    }

    // --- the ally ---------------------------------------------------------------------------------------

    public static final int ALLY_CALLED = 1;
    public static final int ALLY_ALONE = 2;

    // --- the voice --------------------------------------------------------------------------------------

    public static final String CAMPFIRE_GIVEN = "oasis.campfire.given";

    /** The voice comes one to four minutes later. */
    public static final int VOICE_MIN_TICKS = 20 * 60;
    /**
     * 4800 ticks, which is four minutes at 20 ticks per second; VOICE_MIN_TICKS is 1200.
     */
    public static final int VOICE_MAX_TICKS = 20 * 240;
    public static final int VOICE_SHOW_TICKS = 40;

    public static final double VOICE_RESOLVE_CHANCE = 0.25;

    /** Every five seconds. */
    public static final int PULSE_TICKS = 100;

    // --- the island -------------------------------------------------------------------------------------

    public static final int DUNE_HOLLOWS = 3;
    public static final int SPIDERS = 2;
    public static final int FISHBONES = 1;

    /** Spawn ring around the player. */
    public static final double SPAWN_MIN = 18d;
    public static final double SPAWN_MAX = 30d;

    /** Distance past which a hunted hollow counts as strayed. */
    public static final double STRAY = 72d;

    public static final List<String> DUNE_TYPES = List.of(
            "bleachcraft:hollow_demi_mindless",
            "bleachcraft:hollow_scorpion",
            "bleachcraft:hollow_cyclops");
    public static final String SPIDER = "bleachcraft:hollow_spider";
    public static final String FISHBONE = "bleachcraft:hollow_fishbone_d";

    /** Entity tags marking Oasis spawns. */
    public static final String HUNT_TAG = "bc_oasis_hunt";
    public static final String FRACCION_TAG = "bc_oasis_fraccion";
    public static final String ALLY_TAG = "bc_oasis_ally";

    // --- the escort --------------------------------------------------------------------------------------

    public static final double FRACCION_HEALTH = 220d;
    /**
     * Matches the 120.0 health in the QUINCY_ALLY combat profile, just as FRACCION_HEALTH matches
     * 220.0; the two values are kept separately and must be changed together.
     */
    public static final double ALLY_HEALTH = 120d;

    // --- the ally's word ---------------------------------------------------------------------------------

    public static final int ALLY_LINE_DELAY = 30;
    public static final int ALLY_DISSOLVE_DELAY = 50;

    private OasisRules() {
    }

    // --- timing -------------------------------------------------------------------------------------------

    /** Ticks until the voice, spread evenly from {@link #VOICE_MIN_TICKS} to {@link #VOICE_MAX_TICKS} by roll. */
    public static int voiceDelay(double roll) {
        // The roll is clamped below 1 so that floor never reaches the span. For example, a roll of
        // 1.0 gives 1200 + floor(0.999999 * 3601) = 4799, still under VOICE_MAX_TICKS. NaN is
        // passed through by clamp and casts to 0, giving the minimum.
        double r = Math.clamp(roll, 0d, 0.999999d);
        // The span is +1 so that the top value can be reached. A roll of 0.5 gives 1200 +
        // floor(1800.5) = 3000 ticks.
        return VOICE_MIN_TICKS + (int) Math.floor(r * (VOICE_MAX_TICKS - VOICE_MIN_TICKS + 1d));
    }

    // --- difficulty ---------------------------------------------------------------------------------------

    /**
     * How many hunts an objective keeps: the needed count, capped per objective.
     */
    public static int keep(int objectiveIndex, int needed) {
        int cap = switch (objectiveIndex) {
            case 0 -> DUNE_HOLLOWS;
            case 1 -> SPIDERS;
            case 2 -> FISHBONES;
            default -> 0;
        };
        // Never negative. An unknown index has a cap of 0, so it keeps nothing. For example,
        // keep(0, 5) is 3 and keep(1, -2) is 0.
        return Math.max(0, Math.min(cap, needed));
    }

    /** Which entity a hunt objective spawns, by objective index. */
    public static String huntType(int objectiveIndex, int pick) {
        return switch (objectiveIndex) {
            // floorMod keeps a negative pick in range: a pick of -1 gives index 2, the cyclops.
            case 0 -> DUNE_TYPES.get(Math.floorMod(pick, DUNE_TYPES.size()));
            case 1 -> SPIDER;
            case 2 -> FISHBONE;
            // Unknown indices give an empty id and not an exception, so callers must treat "" as
            // no spawn.
            default -> "";
        };
    }

    // --- praise -------------------------------------------------------------------------------------------
    //
    // Addresses the player by first name, or drops the name when there is none.
    public static String goodWork(@Nullable String playerName) {
        String name = playerName == null ? "" : playerName.trim();
        int space = name.indexOf(' ');
        // space > 0, not >= 0: after trim a leading space cannot occur, and a name with no space
        // is kept whole. For example, "Ichigo Kurosaki" gives "Ichigo".
        String first = space > 0 ? name.substring(0, space) : name;
        return first.isEmpty() ? "Good work." : "Good work, " + first + ".";
    }
}
