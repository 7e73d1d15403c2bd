package net.mcreator.bleachcraft.story.quest;

import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Pure quest rules — whether a fact matches an objective, and how the stage
 * advances — as stateless predicates over plain value facts. {@link QuestService}
 * gathers the facts and owns the side effects; this class decides what the facts
 * mean.
 */
public final class QuestRules {
    /**
     * Static rules only; no instances.
     */
    private QuestRules() {}

    /** Objective keys that flag special explore/survive handling. */
    public static final String NEEDS_SHUNPO = "shunpo";
    public static final String NEEDS_HIRENKYAKU = "hirenkyaku";
    public static final String SURVIVE_BLUT_VENE = "blut_vene";

    /** Prefix of an objective key that only accepts boosted (ginto) casts. */
    public static final String GINTO_PREFIX = "ginto:";

    /** Objective key that accepts any boosted cast; see {@link #castMatches}. */
    public static final String GINTO_ANY = "ginto:any";

    /** Blutvene: a hit continues the streak only within this many ticks of the
     *  previous hit; a longer gap restarts it. */
    public static final long VENE_GAP_TICKS = 60L;

    /** Everything known about a kill. Null order keys and tags become empty. */
    public record KillFacts(String entityType, FactionIdentity identity, String npcId, boolean hostile,
                            String orderKey, Set<String> tags) {
        /**
         * Null order key and tags are normalised here, so matches() can call isEmpty/contains
         * without null checks. Set.copyOf also detaches the tags from the caller's set and rejects
         * null elements.
         */
        public KillFacts {
            orderKey = orderKey == null ? "" : orderKey;
            tags = tags == null ? Set.of() : Set.copyOf(tags);
        }

        public KillFacts(String entityType, FactionIdentity identity, String npcId, boolean hostile,
                         String orderKey) {
            this(entityType, identity, npcId, hostile, orderKey, Set.of());
        }

        public KillFacts(String entityType, FactionIdentity identity, String npcId, boolean hostile) {
            this(entityType, identity, npcId, hostile, "", Set.of());
        }
    }

    /** Whether a kill satisfies a kill target. Order-owned targets never match here;
     *  every other filter that is set must agree with the kill. */
    public static boolean matches(QuestDefinition.@Nullable KillTarget target, KillFacts kill) {
        // A null target fails here; use matchesOptional when a missing target should accept any
        // kill.
        if (target == null || kill == null) return false;
        if (target.orderOwned()) return false;
        if (target.hostileOnly() && !kill.hostile()) return false;
        if (!target.entities().isEmpty() && !target.entities().contains(kill.entityType())) return false;
        // A kill without an identity is compared as FactionIdentity.NONE, so the faction and sub
        // checks never dereference null.
        FactionIdentity identity = kill.identity() == null ? FactionIdentity.NONE : kill.identity();
        if (target.faction() != null && identity.main() != target.faction()) return false;
        if (target.sub() != null && identity.sub() != target.sub()) return false;
        if (!target.tag().isEmpty() && !kill.tags().contains(target.tag())) return false;
        // An empty npc filter accepts any kill, including one whose npcId is null.
        return target.npc().isEmpty() || target.npc().equals(kill.npcId());
    }

    /** A missing target accepts any kill. */
    public static boolean matchesOptional(QuestDefinition.@Nullable KillTarget target, KillFacts facts) {
        return target == null || matches(target, facts);
    }

    /** An empty, null or "any" weapon requirement accepts every weapon. */
    public static boolean weaponMatches(String wanted, String used) {
        if (wanted == null || wanted.isEmpty() || wanted.equals("any")) return true;
        return wanted.equals(used);
    }

    /** Whether the elapsed ticks are within the objective's time limit (in seconds);
     *  an objective without a limit is always in time. */
    public static boolean inTime(QuestDefinition.Objective objective, long elapsedTicks) {
        // The limit is in seconds at 20 ticks per second, and the bound is inclusive. For example,
        // a 30-second limit allows up to 600 elapsed ticks. The 20L makes the product a long. A
        // limit of zero or less means no limit.
        return objective == null
            || objective.timeLimit() <= 0
            || elapsedTicks <= objective.timeLimit() * 20L;
    }

    /** An explore objective flagged as needing Shunpo. */
    public static boolean needsShunpo(QuestDefinition.@Nullable Objective objective) {
        return objective != null
            && objective.type() == ObjectiveType.EXPLORE
            && NEEDS_SHUNPO.equals(objective.key());
    }

    /** An explore objective flagged as needing Hirenkyaku. */
    public static boolean needsHirenkyaku(QuestDefinition.@Nullable Objective objective) {
        return objective != null
            && objective.type() == ObjectiveType.EXPLORE
            && NEEDS_HIRENKYAKU.equals(objective.key());
    }

    /** Either flash step. */
    public static boolean needsStep(QuestDefinition.@Nullable Objective objective) {
        return needsShunpo(objective) || needsHirenkyaku(objective);
    }

    /** Time check that additionally requires the step to have been used when the
     *  objective is flagged for one. */
    public static boolean inTime(QuestDefinition.Objective objective, long elapsedTicks, boolean stepUsed) {
        // stepUsed only counts for objectives flagged for Shunpo or Hirenkyaku; any other
        // objective ignores it.
        return inTime(objective, elapsedTicks) && (stepUsed || !needsStep(objective));
    }

    /** A survive objective keyed for Blutvene. */
    public static boolean blutVeneSurvive(QuestDefinition.@Nullable Objective objective) {
        return objective != null
            && objective.type() == ObjectiveType.SURVIVE
            && SURVIVE_BLUT_VENE.equals(objective.key());
    }

    /** The effective gap for a Blutvene hit: zero when there was no previous hit or
     *  the gap exceeded {@link #VENE_GAP_TICKS}, the measured gap otherwise. */
    public static long veneTicks(long sincePreviousHit) {
        // A negative gap means there was no previous hit.
        if (sincePreviousHit < 0L) return 0L;      // no previous hit
        // The bound is inclusive. A gap of 45 gives 45, a gap of 60 gives 60, and a gap of 61
        // gives 0.
        return sincePreviousHit > VENE_GAP_TICKS ? 0L : sincePreviousHit;  // gap too long
    }

    /** Matches a cast against an objective key. A plain cast needs the exact,
     *  unprefixed key; a boosted cast needs {@link #GINTO_ANY} or
     *  {@code ginto:<spell>}. */
    public static boolean castMatches(String key, String spell, boolean ginto) {
        if (key == null || spell == null) return false;
        // A plain cast never satisfies a ginto-prefixed key, even when the spell string equals
        // that key.
        if (!ginto) return !key.startsWith(GINTO_PREFIX) && key.equals(spell);
        // A boosted cast never satisfies a plain key. Key "ginto:" + spell matches only that
        // spell; GINTO_ANY matches every boosted cast.
        return key.equals(GINTO_ANY) || key.equals(GINTO_PREFIX + spell);
    }

    /** A site area is reached when the player is within its radius (horizontally) of
     *  the given block position, in the given dimension if one is set. */
    public static boolean reachedSite(QuestDefinition.@Nullable Area area, String dimension,
                                      int x, int z, PlaceFacts place) {
        if (area == null || place == null || !area.site()) return false;
        // An empty dimension accepts any dimension. It must not be null, because isEmpty() is
        // called on it.
        if (!dimension.isEmpty() && !dimension.equals(place.dimension())) return false;
        // 0.5 is added to measure from the block centre: block x = 10 is compared at 10.5.
        double dx = place.x() - (x + 0.5);
        double dz = place.z() - (z + 0.5);
        // Only horizontal distance counts; y is ignored. The inclusive squared test is done in
        // double, so a large radius cannot overflow an int.
        return dx * dx + dz * dz <= area.radius() * area.radius();
    }

    /** Where the player is, with the world lookups injected as functions so this class
     *  stays pure. {@code markers} resolves an area's marker key to a position;
     *  {@code null} means no resolver, under which a marker area never matches. */
    public record PlaceFacts(String dimension, double x, double y, double z,
                             String biome,
                             BiPredicate<String, Double> blockNear,
                             @Nullable Function<String, QuestMarkers.@Nullable Marker> markers) {
        /** Without a marker resolver. */
        public PlaceFacts(String dimension, double x, double y, double z, String biome,
                          BiPredicate<String, Double> blockNear) {
            this(dimension, x, y, z, biome, blockNear, null);
        }
    }

    /** Whether a non-site area is reached: dimension, marker, position, biome and
     *  block must all agree where set. */
    public static boolean reached(QuestDefinition.@Nullable Area area, PlaceFacts place) {
        // Site areas are handled only by reachedSite, so each area is checked by exactly one of
        // the two methods.
        if (area == null || place == null || area.site()) return false;
        if (!area.dimension().isEmpty() && !area.dimension().equals(place.dimension())) return false;
        if (!area.marker().isEmpty()) {
            // An unresolved marker fails closed.
            QuestMarkers.Marker resolved = place.markers() == null
                ? null : place.markers().apply(area.marker());
            if (resolved == null) return false;
            // A marker that carries a dimension must also agree with the player's dimension, on
            // top of the area's own dimension filter.
            if (!resolved.dimension().isEmpty() && !resolved.dimension().equals(place.dimension())) return false;
            double mdx = place.x() - (resolved.x() + 0.5);
            double mdz = place.z() - (resolved.z() + 0.5);
            if (mdx * mdx + mdz * mdz > area.radius() * area.radius()) return false;
            // A marker check covers a cylinder: the area radius horizontally around the block
            // centre, and 6 blocks up or down. A player 7 blocks above the marker fails.
            if (Math.abs(place.y() - resolved.y()) > 6.0) return false;
        }
        if (area.hasPosition()) {
            // A position check covers a sphere around the exact coordinates, with no half-block
            // offset and with y included.
            double dx = place.x() - area.x(), dy = place.y() - area.y(), dz = place.z() - area.z();
            if (dx * dx + dy * dy + dz * dz > area.radius() * area.radius()) return false;
        }
        if (!area.biome().isEmpty()) {
            if (!area.biome().equals(place.biome())) return false;
        }
        // Without a blockNear function a block requirement always fails. The area radius is passed
        // as the search distance.
        return area.block().isEmpty()
            || (place.blockNear() != null
                && place.blockNear().test(area.block(), area.radius()));
    }

    /** The active objective, or null when the quest isn't progressing. */
    public static QuestDefinition.@Nullable Objective current(QuestDefinition quest, QuestLog.Progress progress) {
        return progress.status() == QuestLog.Status.ACTIVE ? quest.objective(progress.stage()) : null;
    }

    // ---- progression -------------------------------------------------------

    /** Add credit of the given type to the active objective, capped at its count, and
     *  advance; returns true if credit was given. */
    public static boolean credit(QuestDefinition quest, QuestLog.Progress progress,
                                 ObjectiveType type, Predicate<QuestDefinition.Objective> accepts,
                                 int amount) {
        QuestDefinition.Objective obj = current(quest, progress);
        // A zero or negative amount gives no credit.
        if (obj == null || obj.type() != type || amount <= 0) return false;
        if (!accepts.test(obj)) return false;
        int stage = progress.stage();
        // Credit is capped at the objective's count. With a count of 5, a stored 4 and an amount
        // of 3, the stored count becomes 5.
        progress.setCount(stage, Math.min(obj.count(), progress.count(stage) + amount));
        // Advancing right away lets a finished stage, and any later stages already complete, move
        // on in this same call.
        advance(quest, progress);
        return true;
    }

    /** Whether an objective of {@code type} is owned by the order system: order-owned
     *  kill targets, and every KONSO or INTERACT objective. */
    public static boolean orderOwned(QuestDefinition.Objective obj, ObjectiveType type) {
        if (obj == null || obj.type() != type) return false;
        return switch (type) {
            // KILL objectives are order-owned only through their target's flag.
            case KILL -> obj.kill() != null && obj.kill().orderOwned();
            case KONSO, INTERACT -> true;
            default -> false;
        };
    }

    /** Completed amount across all order-owned objectives of {@code type}. */
    public static int orderDone(QuestDefinition quest, QuestLog.Progress progress, ObjectiveType type) {
        int done = 0;
        for (int i = 0; i < quest.objectives().size(); i++) {
            if (orderOwned(quest.objectives().get(i), type)) {
                // min clamps stored counts above the objective's count, which rewind() can leave,
                // so they cannot inflate the total.
                done += Math.min(quest.objectives().get(i).count(), progress.count(i));
            }
        }
        return done;
    }

    /** Unfinished order-owned amount at or after the active objective. */
    public static int orderNeed(QuestDefinition quest, QuestLog.Progress progress,
                                ObjectiveType type) {
        if (progress.status() != QuestLog.Status.ACTIVE) return 0;
        int need = 0;
        // Only the active stage and later stages count. Earlier stages and non-active quests
        // contribute nothing.
        for (int i = progress.stage(); i < quest.objectives().size(); i++) {
            var obj = quest.objectives().get(i);
            if (orderOwned(obj, type)) {
                // max(0, …) keeps an over-counted stage from subtracting from the total.
                need += Math.max(0, obj.count() - progress.count(i));
            }
        }
        return need;
    }

    /** Whether the active objective has to be re-checked against the world: retrieve
     *  objectives and non-site explore areas. */
    public static boolean needsCheck(QuestDefinition.@Nullable Objective current) {
        if (current == null) return false;
        if (current.type() == ObjectiveType.RETRIEVE) return true;
        return current.type() == ObjectiveType.EXPLORE
            && current.area() != null && !current.area().site();
    }

    /** Set the active RETRIEVE objective's count to the held amount (capped), then
     *  advance. Returns true iff the count changed. */
    public static boolean updateHeld(QuestDefinition quest, QuestLog.Progress progress,
                                     ToIntFunction<QuestDefinition.Objective> held) {
        QuestDefinition.Objective obj = current(quest, progress);
        if (obj == null || obj.type() != ObjectiveType.RETRIEVE) return false;
        int stage = progress.stage();
        // A negative held amount counts as 0; the result is capped at the objective's count.
        // Unlike credit(), the stored count can go down.
        int now = Math.min(obj.count(), Math.max(0, held.applyAsInt(obj)));
        // An unchanged count returns false and skips advance().
        if (now == progress.count(stage)) return false;
        progress.setCount(stage, now);
        advance(quest, progress);
        return true;
    }

    /** Credit one kill to the first unfinished tagged KILL objective after the active
     *  one, stopping at the next turn-in. Returns true iff credit was given. */
    public static boolean creditAhead(QuestDefinition quest, QuestLog.Progress progress,
                                      Predicate<QuestDefinition.Objective> accepts) {
        if (progress.status() != QuestLog.Status.ACTIVE) return false;
        // Starts after the active stage; the active stage itself is credited by credit().
        for (int i = progress.stage() + 1; i < quest.objectives().size(); i++) {
            var future = quest.objectives().get(i);
            // A turn-in is a barrier: objectives behind it are never credited early.
            if (future.type() == ObjectiveType.TURN_IN) return false;
            if (future.type() == ObjectiveType.KILL
                    && future.kill() != null && !future.kill().tag().isEmpty()
                    && progress.count(i) < future.count() && accepts.test(future)) {
                // No advance() here. The credit is picked up when advance() later reaches this
                // stage.
                progress.setCount(i, progress.count(i) + 1);
                return true;
            }
        }
        return false;
    }

    /** Move past every completed objective; stops at a turn-in, an unfinished
     *  objective, or the end. */
    public static void advance(QuestDefinition quest, QuestLog.Progress progress) {
        while (progress.status() == QuestLog.Status.ACTIVE) {
            QuestDefinition.Objective obj = quest.objective(progress.stage());
            // The loop never moves past a turn-in, and a null objective also stops it.
            if (obj == null || obj.type() == ObjectiveType.TURN_IN) return;
            // Credit given ahead by creditAhead can let several stages be skipped in one call.
            if (progress.count(progress.stage()) < obj.count()) return;
            progress.setStage(progress.stage() + 1);
        }
    }

    /** Whether the active objective is a turn-in; {@code npc} null matches any
     *  turn-in NPC, otherwise it must be the one that takes this turn-in. */
    public static boolean readyToTurnIn(QuestDefinition quest, QuestLog.Progress progress,
                                        @Nullable String npc) {
        QuestDefinition.Objective obj = current(quest, progress);
        return obj != null && obj.type() == ObjectiveType.TURN_IN
            && (npc == null || npc.equals(turnInNpc(quest, obj)));
    }

    /** The NPC that takes this turn-in: the objective's own, else the quest's. */
    public static String turnInNpc(QuestDefinition quest, QuestDefinition.Objective turnIn) {
        // An empty objective NPC falls back to the quest-level turn-in NPC.
        return turnIn.npc().isEmpty() ? quest.turnIn() : turnIn.npc();
    }

    /** True when the active stage has run past the last objective without reaching a
     *  turn-in. */
    public static boolean finishedWithoutTurnIn(QuestDefinition quest, QuestLog.Progress progress) {
        // advance() leaves the stage equal to the objective count when the last objective is not a
        // turn-in.
        return progress.status() == QuestLog.Status.ACTIVE
            && progress.stage() >= quest.objectives().size();
    }

    /** The earliest completed RETRIEVE objective whose count {@code held} no longer
     *  covers; -1 when none. */
    public static int retrieveShortfall(QuestDefinition quest, QuestLog.Progress progress,
                                        ToIntFunction<QuestDefinition.Objective> held) {
        // Only stages before the active one are checked. The bound by size is needed because the
        // stage can run past the last objective.
        for (int i = 0; i < Math.min(progress.stage(), quest.objectives().size()); i++) {
            QuestDefinition.Objective o = quest.objectives().get(i);
            // The earliest shortfall is returned, so a rewind goes back as far as needed.
            if (o.type() == ObjectiveType.RETRIEVE && held.applyAsInt(o) < o.count()) return i;
        }
        return -1;
    }

    /** Rewind to {@code index} with {@code held} already counted. */
    public static void rewind(QuestLog.Progress progress, int index, int held) {
        // Status and later counts are untouched, and held is not capped at the objective's count.
        progress.setStage(index);
        progress.setCount(index, held);
    }

    // ---- state derivation -------------------------------------------------

    /** Map a progress record to a {@link QuestConditions.State}: no record is NONE,
     *  a completed one COMPLETE, one waiting on a turn-in READY, otherwise ACTIVE. */
    public static QuestConditions.State state(@Nullable QuestDefinition quest,
                                              QuestLog.@Nullable Progress progress) {
        if (progress == null) return QuestConditions.State.NONE;
        if (progress.status() == QuestLog.Status.COMPLETE) return QuestConditions.State.COMPLETE;
        // no NPC to compare against here, so any turn-in NPC counts
        return quest != null && readyToTurnIn(quest, progress, null) ? QuestConditions.State.READY : QuestConditions.State.ACTIVE;
    }

    /** A quest with no progress is startable; a completed one only when repeatable. */
    public static boolean startable(QuestDefinition quest, QuestLog.@Nullable Progress progress) {
        // An active quest is never startable; a completed one only when repeatable.
        if (progress == null) return true;
        return progress.status() == QuestLog.Status.COMPLETE && quest.repeatable();
    }
}
