package net.mcreator.bleachcraft.story.quest;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Quest progress rules. Pure: plain facts in, plain verdicts out, no
 * game objects anywhere, so the rules run under test without a server.
 */
public final class QuestRules {
    private QuestRules() {}

    // ---- strike matching -------------------------------------------------

    /**
     * What a kill was, boiled down to the facts that decide credit.
     * A null {@code orderKey} becomes "" and null {@code tags} an empty set.
     */
    public record KillFacts(
        String entityType, FactionIdentity identity, String npcId, boolean hostile, String orderKey, java.util.Set<String> tags
    ) {
        public KillFacts {
            orderKey = orderKey == null ? "" : orderKey;
            // Copying the tags freezes them, so later changes to the caller's set cannot alter a
            // recorded kill's credit.
            tags = tags == null ? java.util.Set.of() : java.util.Set.copyOf(tags);
        }

        public KillFacts(String entityType, FactionIdentity identity, String npcId, boolean hostile, String orderKey) {
            this(entityType, identity, npcId, hostile, orderKey, java.util.Set.of());
        }

        /** A kill with no order key and no tags. */
        public KillFacts(String entityType, FactionIdentity identity, String npcId, boolean hostile) {
            this(entityType, identity, npcId, hostile, "", java.util.Set.of());
        }
    }

    /**
     * Does this kill fulfill the objective's target? A null target or kill
     * never matches, and an order-owned target is never matched here.
     * Otherwise every field the target sets must agree with the kill.
     */
    public static boolean matches(QuestDefinition.@Nullable KillTarget target, KillFacts kill) {
        if (target == null || kill == null) return false;
        // Order-owned targets are credited only through the order path, so a matching plain kill
        // must not count twice.
        if (target.orderOwned()) return false;
        if (target.hostileOnly() && !kill.hostile()) return false;
        if (!target.entities().isEmpty() && !target.entities().contains(kill.entityType())) return false;
        // A kill with no identity is read as NONE, so it fails any target that names a faction or
        // sub-faction.
        FactionIdentity kid = kill.identity() == null ? FactionIdentity.NONE : kill.identity();
        // Faction and sub are compared by reference, which holds for enum constants or shared
        // instances.
        if (target.faction() != null && kid.main() != target.faction()) return false;
        if (target.sub() != null && kid.sub() != target.sub()) return false;
        if (!target.tag().isEmpty() && !kill.tags().contains(target.tag())) return false;
        return target.npc().isEmpty() || target.npc().equals(kill.npcId());
    }

    /** A missing target admits any kill. */
    public static boolean matchesOptional(
        QuestDefinition.@Nullable KillTarget target, KillFacts facts
    ) {
        return target == null || matches(target, facts);
    }

    /**
     * Does the weapon used match what the quest demands? A null, blank or
     * {@code "any"} demand accepts every weapon.
     */
    public static boolean weaponMatches(String needed, String used) {
        if (needed == null || needed.isEmpty() || needed.equals("any")) return true;
        return needed.equals(used);
    }

    /** Is the objective still inside its time box? No limit = never out of time. */
    public static boolean inTime(QuestDefinition.Objective objective, long elapsedTicks) {
        if (objective == null || objective.timeLimit() <= 0) return true;
        // The limit is in seconds and elapsed time in ticks, at 20 ticks a second: a 30 second
        // limit allows up to 600 ticks, and 600 itself still counts.
        return elapsedTicks <= objective.timeLimit() * 20L;
    }

    // ---- step-gated explore ----------------------------------------------

    /** EXPLORE objective keys that demand a step technique. */
    public static final String NEEDS_SHUNPO = "shunpo";
    public static final String NEEDS_HIRENKYAKU = "hirenkyaku";

    /** Does this explore objective demand Shunpo? */
    public static boolean needsShunpo(QuestDefinition.@Nullable Objective objective) {
        return objective != null
            && objective.type() == ObjectiveType.EXPLORE
            && NEEDS_SHUNPO.equals(objective.key());
    }

    /** Does this explore objective demand Hirenkyaku? */
    public static boolean needsHirenkyaku(QuestDefinition.@Nullable Objective objective) {
        return objective != null
            && objective.type() == ObjectiveType.EXPLORE
            && NEEDS_HIRENKYAKU.equals(objective.key());
    }

    /** Does it demand either step technique? */
    public static boolean needsStep(QuestDefinition.@Nullable Objective objective) {
        return needsShunpo(objective) || needsHirenkyaku(objective);
    }

    /** Is the objective inside its time box, with a step technique used
     *  where the objective demands one? */
    public static boolean inTime(
        QuestDefinition.Objective objective, long elapsedTicks, boolean stepUsed
    ) {
        // Running out of time fails regardless of the step flag. A step technique is needed only
        // for a shunpo or hirenkyaku explore objective.
        return inTime(objective, elapsedTicks) && (stepUsed || !needsStep(objective));
    }

    // ---- Blut Vene survival (the escalating barrage) ---------------------

    /** SURVIVE objective key for the Blut Vene barrage;
     *  {@link #blutVeneSurvive} recognizes it. */
    public static final String SURVIVE_BLUT_VENE = "blut_vene";

    /** Largest gap between hits, in ticks (3s), that {@link #veneTicks}
     *  still grants. */
    public static final long VENE_GAP_TICKS = 60L;

    /** Is this a survival objective keyed to the Blut Vene barrage? */
    public static boolean blutVeneSurvive(QuestDefinition.@Nullable Objective objective) {
        return objective != null
            && objective.type() == ObjectiveType.SURVIVE
            && SURVIVE_BLUT_VENE.equals(objective.key());
    }

    /**
     * Granted ticks for one barrage hit: the elapsed time since the previous
     * hit while within {@link #VENE_GAP_TICKS}, zero beyond it. Negative
     * elapsed time grants nothing.
     */
    public static long veneTicks(long sincePreviousHit) {
        if (sincePreviousHit < 0) return 0;
        // A gap of exactly 60 ticks still grants all 60 ticks. A gap of 61 grants nothing, so a
        // slow barrage never builds up progress.
        return sincePreviousHit > VENE_GAP_TICKS ? 0 : sincePreviousHit;
    }

    // ---- casts -----------------------------------------------------------

    /** Key prefix naming a Ginto cast instead of a single spell;
     *  {@link #GINTO_ANY} accepts every Ginto cast. */
    public static final String GINTO_PREFIX = "ginto:";
    public static final String GINTO_ANY = GINTO_PREFIX + "any";

    /**
     * Does a cast answer the objective's key? A plain cast must equal a
     * key without the {@link #GINTO_PREFIX}; a Ginto cast matches
     * {@link #GINTO_ANY} or the prefixed spell id. A null key or spell
     * credits nothing.
     */
    public static boolean castMatches(String key, String spell, boolean ginto) {
        if (key == null || spell == null) return false;
        // A plain cast never matches a prefixed key, so "ginto:x" is not satisfied by a normal
        // spell named "ginto:x".
        if (!ginto) return !key.startsWith(GINTO_PREFIX) && key.equals(spell);
        // For spell "y" a Ginto cast matches the key "ginto:y" or "ginto:any".
        return key.equals(GINTO_ANY) || key.equals(GINTO_PREFIX + spell);
    }

    // ---- exploration ------------------------------------------------------

    /** The player's place, reduced to facts. {@code blockNear} tests for a
     *  block within a radius; {@code markers} looks up quest markers by name
     *  and may be null. */
    public record PlaceFacts(
        String dimension, double x, double y, double z, String biome, BiPredicate<String, Double> blockNear,
        @Nullable Function<String, QuestMarkers.@Nullable Marker> markers
    ) {
        /** Place facts with no marker lookup. */
        public PlaceFacts(
            String dimension, double x, double y, double z, String biome,
            BiPredicate<String, Double> blockNear
        ) {
            this(dimension, x, y, z, biome, blockNear, null);
        }
    }

    /** Reached a site area: horizontally within its radius of the given
     *  block column, in the given dimension (blank = any). */
    public static boolean reachedSite(
        QuestDefinition.@Nullable Area area, String dimension, int x, int z, PlaceFacts place
    ) {
        if (area == null || place == null || !area.site()) return false;
        if (!dimension.isEmpty() && !dimension.equals(place.dimension())) return false;
        // The half-block offset measures to the centre of the column. Standing at x 10.5 for
        // column 10 gives dx 0.
        double dx = place.x() - (x + 0.5);
        double dz = place.z() - (z + 0.5);
        // Squared distances are compared so no root is taken. With radius 8, dx 6 and dz 6 give
        // 72, which is within 64? No: 72 exceeds 64, so it fails.
        return dx * dx + dz * dz <= area.radius() * area.radius();
    }

    /** Reached a non-site explore area: every field the area sets must hold.
     *  A named marker must exist, lie horizontally within the radius and
     *  vertically within 6 blocks. */
    public static boolean reached(QuestDefinition.@Nullable Area area, PlaceFacts place) {
        if (area == null || place == null || area.site()) return false;
        if (!area.dimension().isEmpty() && !area.dimension().equals(place.dimension())) return false;
        // An unknown marker answers nothing.
        if (!area.marker().isEmpty()) {
            QuestMarkers.Marker marker = place.markers() == null ? null : place.markers().apply(area.marker());
            if (marker == null) return false;
            if (!marker.dimension().isEmpty() && !marker.dimension().equals(place.dimension())) return false;
            double mx = place.x() - (marker.x() + 0.5);
            double mz = place.z() - (marker.z() + 0.5);
            if (mx * mx + mz * mz > area.radius() * area.radius()) return false;
            // The marker check is horizontal radius plus a fixed vertical band of 6, not a sphere,
            // so a deep cave under the marker does not count.
            if (Math.abs(place.y() - marker.y()) > 6) return false;
        }
        if (area.hasPosition()) {
            double dx = place.x() - area.x();
            double dy = place.y() - area.y();
            double dz = place.z() - area.z();
            // Unlike the marker check, an explicit position is tested as a 3D sphere with no
            // half-block offset.
            if (dx * dx + dy * dy + dz * dz > area.radius() * area.radius()) return false;
        }
        if (!area.biome().isEmpty() && !area.biome().equals(place.biome())) return false;
        return area.block().isEmpty()
                || (place.blockNear() != null && place.blockNear().test(area.block(), area.radius()));
    }

    // ---- state machine ----------------------------------------------------

    /** The objective the player is working, or {@code null} when the quest
     *  is not active. */
    public static QuestDefinition.@Nullable Objective current(QuestDefinition quest, QuestLog.Progress p) {
        if (p.status() != QuestLog.Status.ACTIVE) return null;
        return quest.objective(p.stage());
    }

    /**
     * Credit {@code amount} of {@code type} against the current objective, iff
     * it is that type and the predicate admits it. Clamps at the target, then
     * walks the hand onward across any objectives the advance finishes.
     */
    public static boolean credit(
        QuestDefinition quest, QuestLog.Progress p, ObjectiveType type,
        Predicate<QuestDefinition.Objective> match, int amount
    ) {
        QuestDefinition.Objective o = current(quest, p);
        if (o == null || o.type() != type || amount <= 0) return false;
        if (!match.test(o)) return false;
        int s = p.stage();
        // The count is capped at the objective's target, so over-crediting never carries into the
        // next stage.
        p.setCount(s, Math.min(o.count(), p.count(s) + amount));
        // One credit may finish several stages in a row if the later ones are already full, for
        // example from creditAhead.
        advance(quest, p);
        return true;
    }

    /**
     * Is this objective of {@code type} credited through orders? A KILL only
     * when its target is order-owned; KONSO and INTERACT always.
     */
    public static boolean orderOwned(QuestDefinition.Objective objective, ObjectiveType type) {
        if (objective == null || objective.type() != type) return false;
        return switch (type) {
            case KILL -> objective.kill() != null && objective.kill().orderOwned();
            case KONSO, INTERACT -> true;
            default -> false;
        };
    }

    /**
     * The count still owed on order-owned objectives of {@code type}, from
     * the current stage onward. Zero when the quest is not active.
     */
    public static int orderNeed(QuestDefinition quest, QuestLog.Progress p, ObjectiveType type) {
        if (p.status() != QuestLog.Status.ACTIVE) return 0;
        int need = 0;
        for (int i = p.stage(); i < quest.objectives().size(); i++) {
            QuestDefinition.Objective o = quest.objectives().get(i);
            // Stages already past are skipped, and objectives credited beyond their count add
            // nothing rather than a negative need.
            if (orderOwned(o, type)) need += Math.max(0, o.count() - p.count(i));
        }
        return need;
    }

    /**
     * Does this objective need periodic checking? RETRIEVE always, and
     * EXPLORE of a non-site area.
     */
    public static boolean needsCheck(QuestDefinition.@Nullable Objective current) {
        if (current == null) return false;
        if (current.type() == ObjectiveType.RETRIEVE) return true;
        return current.type() == ObjectiveType.EXPLORE
            && current.area() != null
            && !current.area().site();
    }

    /**
     * Re-count the held items against the current RETRIEVE and settle any
     * change, clamped to the objective's count. True when the count moved;
     * the hand then walks onward across any finished objectives.
     */
    public static boolean updateHeld(
        QuestDefinition quest, QuestLog.Progress p, ToIntFunction<QuestDefinition.Objective> held
    ) {
        QuestDefinition.Objective o = current(quest, p);
        if (o == null || o.type() != ObjectiveType.RETRIEVE) return false;
        int s = p.stage();
        // A negative held count reads as 0. The result can drop below the stored count, so
        // dropping items lowers progress here.
        int now = Math.min(o.count(), Math.max(0, held.applyAsInt(o)));
        if (now == p.count(s)) return false;
        p.setCount(s, now);
        advance(quest, p);
        return true;
    }

    /**
     * Credit one kill to the first tagged KILL objective after the current
     * stage that still needs it and that the predicate admits, without moving
     * the hand. A TURN_IN ends the scan. Returns true when one was credited.
     */
    public static boolean creditAhead(
        QuestDefinition quest, QuestLog.Progress p, Predicate<QuestDefinition.Objective> match
    ) {
        if (p.status() != QuestLog.Status.ACTIVE) return false;
        for (int i = p.stage() + 1; i < quest.objectives().size(); i++) {
            QuestDefinition.Objective o = quest.objectives().get(i);
            // Credit ahead never crosses a turn-in, so kills cannot fill objectives that belong
            // after a delivery.
            if (o.type() == ObjectiveType.TURN_IN) return false;
            if (o.type() != ObjectiveType.KILL || o.kill() == null
                || o.kill().tag().isEmpty()) continue;
            if (p.count(i) >= o.count() || !match.test(o)) continue;
            // Only one objective gets credited per kill. The hand stays put, and advance later
            // skips the stages that were filled.
            p.setCount(i, p.count(i) + 1);
            return true;
        }
        return false;
    }

    /**
     * Walk the hand forward across objectives already fully credited. Stops at
     * a TURN_IN: a finished hand with no delivery yet is ready, not done.
     */
    public static void advance(QuestDefinition quest, QuestLog.Progress p) {
        // The loop ends only at a turn-in, at a stage still owed, or past the last objective,
        // where objective() returns null. Status is checked each time in case it changes.
        while (p.status() == QuestLog.Status.ACTIVE) {
            QuestDefinition.Objective o = quest.objective(p.stage());
            if (o == null) return;                         // ran off the end (no turn-in)
            if (o.type() == ObjectiveType.TURN_IN) return; // waits on delivery
            if (p.count(p.stage()) < o.count()) return;    // still owed
            p.setStage(p.stage() + 1);
        }
    }

    /** Holding a ready turn-in — optionally at a specific NPC's hand. */
    public static boolean readyToTurnIn(QuestDefinition quest, QuestLog.Progress p, @Nullable String npcAtHand) {
        QuestDefinition.Objective o = current(quest, p);
        if (o == null || o.type() != ObjectiveType.TURN_IN) return false;
        if (npcAtHand == null) return true;
        // With no turn-in NPC of its own, the turn-in falls back to the quest's NPC.
        return npcAtHand.equals(turnInNpc(quest, o));
    }

    /** The NPC a turn-in lands at: its own, or the quest's. */
    public static String turnInNpc(QuestDefinition quest, QuestDefinition.Objective turnIn) {
        return turnIn.npc().isEmpty() ? quest.turnIn() : turnIn.npc();
    }

    /** True when every objective is past and the quest is still active —
     *  a quest with no {@code turn_in} stage. */
    public static boolean finishedWithoutTurnIn(QuestDefinition quest, QuestLog.Progress p) {
        return p.status() == QuestLog.Status.ACTIVE && p.stage() >= quest.objectives().size();
    }

    // ---- carry integrity --------------------------------------------------

    /**
     * The index of the first RETRIEVE objective behind the hand whose items
     * are no longer held in full, or -1 when everything is still held.
     */
    public static int retrieveShortfall(
        QuestDefinition quest, QuestLog.Progress p, ToIntFunction<QuestDefinition.Objective> held
    ) {
        // The bound guards a stage that has run past the end of the list, which happens when a
        // quest has no turn-in.
        for (int i = 0; i < Math.min(p.stage(), quest.objectives().size()); i++) {
            QuestDefinition.Objective o = quest.objectives().get(i);
            if (o.type() != ObjectiveType.RETRIEVE) continue;
            if (held.applyAsInt(o) < o.count()) return i;
        }
        return -1;
    }

    /** Rewind the hand to a carrying objective no longer in hand, its count
     *  set to exactly what is held. */
    public static void rewind(QuestLog.Progress p, int index, int held) {
        p.setStage(index);
        // The rewound stage keeps what is held, so regaining the items finishes it again through
        // advance.
        p.setCount(index, held);
    }

    // ---- dialogue facade --------------------------------------------------

    /**
     * The player's standing with the quest in {@link QuestConditions.State}
     * terms: NONE without progress, COMPLETE when done, READY when an active
     * quest waits at its turn-in, ACTIVE otherwise.
     */
    public static QuestConditions.State state(
        @Nullable QuestDefinition quest, QuestLog.@Nullable Progress progress
    ) {
        if (progress == null) return QuestConditions.State.NONE;
        if (progress.status() == QuestLog.Status.COMPLETE) return QuestConditions.State.COMPLETE;
        // With no definition, a progress that is not complete reads as ACTIVE.
        return quest != null && readyToTurnIn(quest, progress, null)
            ? QuestConditions.State.READY : QuestConditions.State.ACTIVE;
    }

    /**
     * May this quest be started now? An unstarted quest always; a completed
     * one only when it is repeatable.
     */
    public static boolean startable(QuestDefinition quest, QuestLog.@Nullable Progress progress) {
        return progress == null
            || (progress.status() == QuestLog.Status.COMPLETE && quest.repeatable());
    }
}
