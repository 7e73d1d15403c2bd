package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.mcreator.bleachcraft.story.core.StoryState;

import org.jspecify.annotations.Nullable;

/**
 * Brings one character's quest log and story flags back in line with each
 * other and with the storyline. One pass, in order:
 * <ul>
 *   <li>progress from another character (foreign storyline ids, or gated
 *       quests above the character's level and past its proven point) is
 *       removed along with the flags it paid;</li>
 *   <li>capture objectives are credited from their questline's points
 *       counter, finished captures move on, and stale capture markers and
 *       sites are cleared;</li>
 *   <li>a quest whose {@code .done} reward flag is set is completed;</li>
 *   <li>a completed quest whose lasting reward flag is missing gets the
 *       flag back;</li>
 *   <li>storyline quests up to the proven point are completed, with their
 *       reward and code flags set.</li>
 * </ul>
 */
public final class QuestSaveRepair {
    private QuestSaveRepair() {}

    /** Flag suffixes that mark a lasting outcome; such flags are restored
     * for completed quests. */
    static final List<String> LASTING = List.of(".done", ".complete", ".graduated");

    public record Facts(
            int level,
            List<String> storyline,
            List<List<String>> branches,
            Set<String> notOpened,
            Map<String, List<String>> codeFlags,
            Set<String> proven,
            Function<String, @Nullable QuestDefinition> quests,
            BiPredicate<String, QuestMarkers.Marker> siteValid,
            List<String> foreign) {
        public Facts(
                int level,
                List<String> storyline,
                List<List<String>> branches,
                Set<String> notOpened,
                Map<String, List<String>> codeFlags,
                Set<String> proven,
                Function<String, @Nullable QuestDefinition> quests,
                BiPredicate<String, QuestMarkers.Marker> siteValid) {
            this(level, storyline, branches, notOpened, codeFlags, proven, quests, siteValid, List.of());
        }
    }

    /** Repair one character's records. Returns the human-readable list
     * of what was written; empty when there was nothing wrong. */
    public static List<String> repair(QuestLog log, StoryState state, Facts facts, long now) {
        // Steps run in this order on purpose: foreign progress goes before anything can be
        // credited or rebuilt from it, points are reconciled before flags are read, and the
        // rebuild runs last so it sees the log the earlier steps left.
        List<String> changes = new ArrayList<>();
        foreign(log, state, facts, changes);
        points(log, state, facts, changes);
        flagsToLog(log, state, facts, now, changes);
        logToFlags(log, state, facts, changes);
        rebuild(log, state, facts, now, changes);
        return changes;
    }

    /** Remove another character's records and the flags they paid. */
    static void foreign(QuestLog log, StoryState state, Facts facts, List<String> changes) {
        if (facts.foreign().isEmpty()) {
            return;
        }
        // Ids on this character's own storyline are never treated as foreign.
        Set<String> foreignIds = new HashSet<>(facts.foreign());
        // Without this, a shared id listed as foreign would strip this character's own storyline
        // progress and the flags it paid.
        foreignIds.removeAll(facts.storyline());
        // Index of the last proven storyline quest; only quests beyond it
        // are checked against their level gate.
        int provenUpTo = -1;
        for (int i = 0; i < facts.storyline().size(); i++) {
            if (facts.proven().contains(facts.storyline().get(i))) {
                provenUpTo = i;
            }
        }
        List<String> drop = new ArrayList<>();
        for (String id : List.copyOf(log.quests().keySet())) {
            if (foreignIds.contains(id)) {
                drop.add(id);
                continue;
            }
            int index = facts.storyline().indexOf(id);
            // Quests off the storyline and quests at or before the proven point are kept whatever
            // their gate, so a proven character never loses passed progress to a level check.
            if (index < 0 || index <= provenUpTo) {
                continue;
            }
            QuestDefinition quest = facts.quests().apply(id);
            // A quest with no definition counts as ungated and is never dropped here.
            int gate = quest == null ? 0 : levelGate(quest);
            if (gate > 0 && facts.level() < gate) {
                drop.add(id);
            }
        }
        // Even with nothing to drop, a non-empty foreign set still reaches the prefix sweep below.
        if (drop.isEmpty() && foreignIds.isEmpty()) {
            return;
        }
        // A flag that a kept, completed quest also pays stays set.
        Set<String> kept = new HashSet<>();
        // The kept set is built before any removal, from every quest not being dropped, so a flag
        // paid by both a dropped and a kept completed quest survives.
        for (String id : log.quests().keySet()) {
            if (drop.contains(id)) {
                continue;
            }
            QuestDefinition quest = facts.quests().apply(id);
            QuestLog.Progress progress = log.get(id);
            if (quest != null && progress != null && progress.status() == QuestLog.Status.COMPLETE) {
                kept.addAll(quest.rewards().flags());
                kept.addAll(facts.codeFlags().getOrDefault(id, List.of()));
            }
        }
        for (String id : drop) {
            log.remove(id);
            QuestDefinition quest = facts.quests().apply(id);
            List<String> flags = new ArrayList<>(facts.codeFlags().getOrDefault(id, List.of()));
            if (quest != null) {
                flags.addAll(quest.rewards().flags());
            }
            for (String flag : flags) {
                if (!kept.contains(flag) && state.flag(flag)) {
                    state.setFlag(flag, false);
                }
            }
            changes.add(id + ": removed (another character's progress: "
                    + (foreignIds.contains(id) ? "another race's storyline" : "level gate above the character's level "
                            + facts.level())
                    + ")");
        }
        // Flags under a foreign questline's prefix that this storyline
        // does not share are cleared too.
        Set<String> lines = new HashSet<>();
        for (String id : foreignIds) {
            lines.add(line(id) + ".");
        }
        Set<String> ownLines = new HashSet<>();
        for (String id : facts.storyline()) {
            ownLines.add(line(id) + ".");
        }
        // Removing own prefixes keeps a questline shared with this storyline from being wiped,
        // e.g. foreign "a/x" with own "a/y" clears nothing under "a.".
        lines.removeAll(ownLines);
        // Iterates a copy because clearing a flag may change the live flag set.
        for (String flag : List.copyOf(state.flags())) {
            for (String prefix : lines) {
                if (flag.startsWith(prefix) && !kept.contains(flag)) {
                    state.setFlag(flag, false);
                    changes.add("flag " + flag + " cleared (another race's storyline)");
                    break;
                }
            }
        }
    }

    /** The counter a questline's capture objectives share. */
    static String pointsCounter(String questId) {
        int slash = questId.indexOf('/');
        // "line/step" gives "line.points"; an id with no slash gives "id.points".
        return (slash < 0 ? questId : questId.substring(0, slash)) + ".points";
    }

    /** The flag that marks a capture marker as held. */
    static String heldFlag(String marker) {
        return marker + ".held";
    }

    private static QuestDefinition.@Nullable Objective capture(@Nullable QuestDefinition quest) {
        if (quest == null) {
            return null;
        }
        for (QuestDefinition.Objective objective : quest.objectives()) {
            if (objective.type() == ObjectiveType.CAPTURE_POINT) {
                return objective;
            }
        }
        return null;
    }

    /**
     * Reconcile capture objectives with their questline's points counter.
     *
     * <p>Points on the counter beyond what the log already accounts for are
     * credited to the one open capture of the line, if there is exactly one.
     * A capture whose count is full moves on to its next stage. A marker
     * whose capture is not open loses its held flag and its site; an open
     * capture's site that is no longer valid is cleared so a new one is
     * picked.</p>
     */
    static void points(QuestLog log, StoryState state, Facts facts, List<String> changes) {
        // The questlines that have a capture objective, in storyline order.
        Map<String, List<String>> lines = new LinkedHashMap<>();
        for (String id : facts.storyline()) {
            if (capture(facts.quests().apply(id)) != null) {
                // Quests are grouped by counter name, so every capture quest of one questline
                // shares one counter.
                lines.computeIfAbsent(pointsCounter(id), k -> new ArrayList<>())
                        .add(id);
            }
        }
        lines.forEach((counter, quests) -> {
            // Points already accounted for: a completed quest counts its
            // whole objective, an unfinished one its current count.
            int credited = 0;
            List<String> open = new ArrayList<>();
            for (String questId : quests) {
                QuestDefinition quest = facts.quests().apply(questId);
                QuestDefinition.Objective objective = capture(quest);
                QuestLog.Progress progress = log.get(questId);
                // Every id in these groups passed the capture check above, so quest and objective
                // are non-null here.
                int index = quest.objectives().indexOf(objective);
                if (progress == null) {
                    continue;
                }
                if (progress.status() == QuestLog.Status.COMPLETE) {
                    // A completed quest accounts for its full objective count even if its stored
                    // count is lower.
                    credited += objective.count();
                } else {
                    // An unfinished quest accounts for at most its objective count, so an
                    // overfilled count cannot hide points; it is open only while its stage is the
                    // capture.
                    credited += Math.min(objective.count(), progress.count(index));
                    if (progress.stage() == index) {
                        open.add(questId);
                    }
                }
            }
            // The excess goes to the open capture only when exactly one is open.
            int excess = state.counter(counter) - credited;
            // With two or more captures open the excess cannot be assigned to one, so nothing is
            // credited.
            if (excess > 0 && open.size() == 1) {
                String questId = open.get(0);
                QuestDefinition quest = facts.quests().apply(questId);
                QuestDefinition.Objective objective = capture(quest);
                int index = quest.objectives().indexOf(objective);
                QuestLog.Progress progress = log.get(questId);
                int was = progress.count(index);
                int now = Math.min(objective.count(), was + excess);
                if (now > was) {
                    progress.setCount(index, now);
                    changes.add(questId + ": " + (now - was) + " captured point(s) counted (" + counter + " "
                            + state.counter(counter) + ")");
                }
            }
            for (String questId : quests) {
                QuestDefinition quest = facts.quests().apply(questId);
                QuestDefinition.Objective objective = capture(quest);
                int index = quest.objectives().indexOf(objective);
                QuestLog.Progress progress = log.get(questId);
                // An objective with no area gives an empty marker, which skips the marker checks
                // below.
                String marker = objective.area() == null ? "" : objective.area().marker();
                boolean openHere = progress != null
                        && progress.status() == QuestLog.Status.ACTIVE
                        && progress.stage() == index;
                // Only an ACTIVE quest at the capture stage advances; a full count on any other
                // status is left alone.
                if (openHere && progress.count(index) >= objective.count()) {
                    progress.setStage(index + 1);
                    changes.add(questId + ": every point captured, the step moves on");
                    // The capture is finished, so its marker is treated as stale below.
                    openHere = false;
                }
                if (marker.isEmpty()) {
                    // No marker area: nothing to clear or check.
                    continue;
                }
                if (!openHere) {
                    // The capture is not open: its held flag and site are stale.
                    if (state.flag(heldFlag(marker))) {
                        state.setFlag(heldFlag(marker), false);
                        changes.add(questId + ": stale capture of " + marker + " cleared");
                    }
                    if (QuestMarkers.get(state, marker) != null) {
                        QuestMarkers.clear(state, marker);
                        changes.add(questId + ": stale site " + marker + " cleared");
                    }
                    continue;
                }
                // An open capture keeps its site only while the site is still valid.
                QuestMarkers.Marker site = QuestMarkers.get(state, marker);
                if (site != null && !facts.siteValid().test(questId, site)) {
                    QuestMarkers.clear(state, marker);
                    changes.add(questId + ": site " + site.x() + " " + site.z()
                            + " is not a capture site any more, a new one is picked");
                }
            }
        });
    }

    /** The reward flag that records a quest as done, when it has one. */
    static @Nullable String doneFlag(QuestDefinition quest) {
        // For example quest "line/step" has done flag "line.step.done", but only when its rewards
        // list that flag.
        String done = quest.id().replace('/', '.') + ".done";
        return quest.rewards().flags().contains(done) ? done : null;
    }

    static void flagsToLog(QuestLog log, StoryState state, Facts facts, long now, List<String> changes) {
        for (String id : facts.storyline()) {
            QuestDefinition quest = facts.quests().apply(id);
            if (quest == null) {
                continue;
            }
            String done = doneFlag(quest);
            // Quests without a done reward flag are never completed from flags.
            if (done == null || !state.flag(done)) {
                continue;
            }
            QuestLog.Progress progress = log.get(id);
            if (progress != null && progress.status() == QuestLog.Status.COMPLETE) {
                continue;
            }
            completed(log, quest, now);
            changes.add(id + ": complete (its flag " + done + " was set)");
        }
    }

    static void logToFlags(QuestLog log, StoryState state, Facts facts, List<String> changes) {
        for (String id : facts.storyline()) {
            QuestDefinition quest = facts.quests().apply(id);
            QuestLog.Progress progress = log.get(id);
            if (quest == null || progress == null || progress.status() != QuestLog.Status.COMPLETE) {
                continue;
            }
            for (String flag : quest.rewards().flags()) {
                // Only lasting flags are restored; other reward flags stay as they are, since they
                // may have been cleared on purpose.
                if (lasting(flag) && !state.flag(flag)) {
                    state.setFlag(flag, true);
                    changes.add(id + ": flag " + flag + " set again");
                }
            }
        }
    }

    static boolean lasting(String flag) {
        for (String suffix : LASTING) {
            if (flag.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** The questline an id belongs to: the part before the first slash. */
    static String line(String questId) {
        int slash = questId.indexOf('/');
        return slash < 0 ? questId : questId.substring(0, slash);
    }

    /**
     * Whether this character's records show the first questline of the
     * storyline: a log entry from it, or a flag under its prefix. An empty
     * storyline counts as having one.
     */
    static boolean firstArcRecord(QuestLog log, StoryState state, Facts facts) {
        if (facts.storyline().isEmpty()) {
            return true;
        }
        // Only the first storyline quest's questline is checked, by log entry or by a flag under
        // "line." prefix.
        String first = line(facts.storyline().getFirst());
        for (String id : log.quests().keySet()) {
            if (line(id).equals(first)) {
                return true;
            }
        }
        String prefix = first + ".";
        for (String flag : state.flags()) {
            if (flag.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lowest level gate among a questline's storyline quests; 0 when
     * none of them is gated.
     */
    static int entryLevel(Facts facts, String questline) {
        int entry = 0;
        for (String id : facts.storyline()) {
            if (!line(id).equals(questline)) {
                continue;
            }
            QuestDefinition quest = facts.quests().apply(id);
            int gate = quest == null ? 0 : levelGate(quest);
            // Zero means no gate so far, so the first positive gate is taken and smaller ones
            // replace it.
            if (gate > 0 && (entry == 0 || gate < entry)) {
                entry = gate;
            }
        }
        return entry;
    }

    static int levelGate(QuestDefinition quest) {
        int level = 0;
        for (QuestCondition condition : quest.prerequisites()) {
            if (!"level_at_least".equals(condition.type())) {
                continue;
            }
            try {
                // The largest parseable gate wins; a missing or non-numeric value is skipped and
                // leaves the level unchanged.
                level = Math.max(level, Integer.parseInt(condition.arg("value").trim()));
            } catch (RuntimeException e) {
                // unparseable gate simply never raises the level
            }
        }
        return level;
    }

    /**
     * Index of the last storyline quest the records prove passed, or -1.
     * Quests in {@code facts.proven()} always count. Without a first-arc
     * record, completed quests count as well, and every later questline
     * whose entry level the character has reached proves the quest before it.
     */
    static int provenIndex(QuestLog log, StoryState state, Facts facts) {
        List<String> order = facts.storyline();
        // Lost means the first-arc record is missing; only then do completed quests and reached
        // entry levels count as proof.
        boolean lost = !firstArcRecord(log, state, facts);
        int proven = -1;
        for (int i = 0; i < order.size(); i++) {
            QuestLog.Progress progress = log.get(order.get(i));
            boolean complete = progress != null && progress.status() == QuestLog.Status.COMPLETE;
            if ((lost && complete) || facts.proven().contains(order.get(i))) {
                proven = i;
            }
        }
        if (lost) {
            String arc = "";
            for (int i = 0; i < order.size(); i++) {
                String questline = line(order.get(i));
                if (!questline.equals(arc)) {
                    arc = questline;
                    // Reaching a questline's entry level proves everything before it.
                    int entry = entryLevel(facts, questline);
                    // The first questline (i 0) never proves anything by level; a later one with
                    // entry level E proves index i - 1 once level is at least E.
                    if (i > 0 && entry > 0 && facts.level() >= entry) {
                        proven = Math.max(proven, i - 1);
                    }
                }
            }
        }
        return proven;
    }

    static void rebuild(QuestLog log, StoryState state, Facts facts, long now, List<String> changes) {
        List<String> order = facts.storyline();
        int proven = provenIndex(log, state, facts);
        if (proven < 0) {
            return;
        }
        boolean lost = !firstArcRecord(log, state, facts);
        for (int i = 0; i <= proven; i++) {
            String id = order.get(i);
            QuestDefinition quest = facts.quests().apply(id);
            // Unopened quests and quests whose branch sibling is already in the log are never
            // completed here.
            if (quest == null || facts.notOpened().contains(id) || branchTaken(log, facts, id)) {
                continue;
            }
            QuestLog.Progress progress = log.get(id);
            if (progress != null && progress.status() == QuestLog.Status.COMPLETE) {
                continue;
            }
            // An in-progress quest is only closed when the first-arc record is missing.
            if (!lost && progress != null) {
                continue;
            }
            completed(log, quest, now);
            for (String flag : quest.rewards().flags()) {
                // All reward flags are set, not only lasting ones, plus the code flags for this
                // id.
                state.setFlag(flag, true);
            }
            for (String flag : facts.codeFlags().getOrDefault(id, List.of())) {
                state.setFlag(flag, true);
            }
            changes.add(id + ": complete (the character's data shows it is past it)");
        }
    }

    private static boolean branchTaken(QuestLog log, Facts facts, String id) {
        for (List<String> group : facts.branches()) {
            if (!group.contains(id)) {
                continue;
            }
            for (String other : group) {
                // Any log entry for a sibling, complete or not, counts as that branch being taken.
                if (!other.equals(id) && log.get(other) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void completed(QuestLog log, QuestDefinition quest, long now) {
        QuestLog.Progress progress = log.get(quest.id());
        if (progress == null) {
            progress = new QuestLog.Progress(quest.objectives().size(), now);
            log.put(quest.id(), progress);
        }
        for (int i = 0; i < quest.objectives().size(); i++) {
            // Every objective count is filled to its target and the stage put past the last
            // objective before the quest is marked complete.
            progress.setCount(i, quest.objectives().get(i).count());
        }
        progress.setStage(quest.objectives().size());
        progress.complete(now);
    }
}
