package net.mcreator.bleachcraft.story.fight;

import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Pure decisions of the fight clearing contract — kept free of {@code net.minecraft.*} so the
 * whole thing is unit-testable. Classification picks one fate per entity.
 */
public final class FightClearRules {

    private FightClearRules() {}

    public enum Role {
        /** A friendly human the fighter is shown and no other nearby player is. Hide it. */
        HIDE,
        /** A hollow that neither rides nor is ridden. Dissolve it. */
        DISSOLVE,
        /** Leave it completely alone. The fallback for everything else. */
        KEEP
    }

    /**
     * Everything about an entity the decision may read. Booleans only.
     *
     * @param leaving the NPC has been sent on its way
     * @param seenByOthersNear the entity is currently broadcast to at least one player near the
     *     fight who is not the fighter
     */
    public record Subject(boolean alive, boolean leaving, boolean boss, boolean participant,
            boolean human, boolean enemyHuman, boolean seenByFighter, boolean hollow, boolean ridden,
            boolean othersOwned, boolean seenByOthersNear) {

        /**
         * Short form: othersOwned and seenByOthersNear default to false.
         */
        public Subject(boolean alive, boolean leaving, boolean boss, boolean participant,
                boolean human, boolean enemyHuman, boolean seenByFighter, boolean hollow, boolean ridden) {
            this(alive, leaving, boss, participant, human, enemyHuman, seenByFighter, hollow, ridden,
                    false, false);
        }
    }

    /**
     * The fate of one entity.
     *
     * <ol>
     *   <li>not alive, leaving, a boss, a participant or owned by someone else → KEEP</li>
     *   <li>an enemy human → KEEP</li>
     *   <li>a human the fighter is shown and no nearby other player is → HIDE, otherwise KEEP</li>
     *   <li>a hollow that neither rides nor is ridden → DISSOLVE</li>
     *   <li>everything else → KEEP</li>
     * </ol>
     */
    public static Role classify(Subject s) {
        // These exemptions come before the human test, so a boss or participant human is kept even
        // when only the fighter sees it.
        if (!s.alive() || s.leaving() || s.boss() || s.participant() || s.othersOwned()) {
            return Role.KEEP;
        }
        if (s.human()) {
            if (s.enemyHuman()) {
                return Role.KEEP;
            }
            // A human is never dissolved; it is either hidden or kept.
            return s.seenByFighter() && !s.seenByOthersNear() ? Role.HIDE : Role.KEEP;
        }
        // Non-humans that are not hollows, and hollows that ride or are ridden, fall through to
        // KEEP.
        return s.hollow() && !s.ridden() ? Role.DISSOLVE : Role.KEEP;
    }

    /** Horizontal sweep radius. */
    public static final double RADIUS = 44.0D;

    /** Vertical reach of the sweep above and below the centre. */
    public static final double MAX_DY = 32.0D;

    /** Ticks a dissolve or hide takes to play out. */
    public static final int BURN_TICKS = 22;

    public static boolean inRange(double dx, double dy, double dz, double radius) {
        // A vertical cylinder, not a sphere: the squared horizontal distance is compared with
        // radius squared, and the height with a fixed MAX_DY. With radius 44, offset (30, 0, 30)
        // gives 1800 ≤ 1936 and is in. Offset (32, 0, 32) gives 2048 and is out. A dy of 33 is out
        // at any distance.
        return dx * dx + dz * dz <= radius * radius && Math.abs(dy) <= MAX_DY;
    }

    /**
     * Why a running fight must stop right now. {@link #NONE} means the fight may continue.
     * {@link #FIGHT_OVER} is checked last, after every other reason.
     */
    public enum EndReason {
        NONE,
        FIGHT_OVER,
        LEVEL_GONE,
        PLAYER_GONE,
        PLAYER_DEAD,
        LEFT_LEVEL,
        CHARACTER_CHANGED,
        TIMEOUT
    }

    /** The whole end-of-fight contract, where a test can reach it. */
    public static EndReason endReason(boolean fightOn, boolean levelPresent, boolean playerOnline,
            boolean playerAlive, boolean playerInLevel, @Nullable UUID startCharacter,
            @Nullable UUID liveCharacter, long now, long startedAt) {
        // Checks run in this order and the first failure wins, so a vanished level or player is
        // reported before a timeout.
        if (!levelPresent) {
            return EndReason.LEVEL_GONE;
        }
        if (!playerOnline) {
            return EndReason.PLAYER_GONE;
        }
        if (!playerAlive) {
            return EndReason.PLAYER_DEAD;
        }
        if (!playerInLevel) {
            return EndReason.LEFT_LEVEL;
        }
        if (!sameCharacter(startCharacter, liveCharacter)) {
            return EndReason.CHARACTER_CHANGED;
        }
        // Strictly greater: at exactly HARD_LIMIT ticks the fight still runs.
        if (now - startedAt > HARD_LIMIT) {
            return EndReason.TIMEOUT;
        }
        return fightOn ? EndReason.NONE : EndReason.FIGHT_OVER;
    }

    /** An unknown character on either side never counts as a change. */
    public static boolean sameCharacter(@Nullable UUID start, @Nullable UUID live) {
        // Unknown means null here; two known ids must be equal.
        return start == null || live == null || start.equals(live);
    }

    /**
     * Ticks a hold lasts past the tick it was granted.
     */
    public static final int HOLD_WINDOW = 40;

    /**
     * Example: a hold granted at tick 1000 lasts until 1040. A running fight renews it every
     * RENEW_EVERY ticks, well before it lapses.
     */
    public static long holdUntil(long now) {
        return now + HOLD_WINDOW;
    }

    /** How often an active fight re-grants the hiding it holds. */
    public static final int RENEW_EVERY = 10;

    /** How often the sweep runs while a fight is underway. */
    public static final int SWEEP_EVERY = 20;

    /** Grace, in ticks, for the gap between rounds. */
    public static final int ROUND_GAP_GRACE = 80;

    /**
     * In ticks; at the standard 20 ticks per second this is 15 minutes.
     */
    public static final long HARD_LIMIT = 18_000;

    /** How many humans one fight may hide at once. */
    public static final int MAX_FRIENDS = 48;

    /** How many hollows one fight may dissolve at once. */
    public static final int MAX_ENEMIES = 64;

    /** Enemy humans are not dissolved; only hollows are. */
    public static final boolean DISSOLVE_ENEMY_HUMANS = false;

    /** A mob tagged this is a fight participant and is never touched by a sweep. */
    public static final String KEEP_TAG = "bc_fight_keep";

    /** The tag written on a dissolving mob; such a mob is refused when it joins a level again. */
    public static final String DISSOLVED_TAG = "bc_fight_dissolved";

    /** Every tag that marks a mob as belonging to a story fight rather than the room. */
    public static final Set<String> PARTICIPANT_TAGS = Set.of(KEEP_TAG, "bc_oasis_ally");
}
