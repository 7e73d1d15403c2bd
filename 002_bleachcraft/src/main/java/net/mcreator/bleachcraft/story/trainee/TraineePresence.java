package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestRules;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.server.level.ServerPlayer;

/**
 * Trainee presence: which trainee cast members should be present, derived from the quest state.
 * A cast member with no quest or rule calling for them is not present.
 */
public final class TraineePresence {

    /** The quest facts presence is computed from; a live player's come from {@link #of}. */
    public interface Facts {
        /**
         * In of(): not in the log means OFFERED if available, else NONE; in the log means COMPLETE
         * or else OPEN.
         */
        Phase phase(String quest);

        /** The current objective id of a quest (empty when there is none). */
        String objective(String quest);

        boolean flag(String flag);

        /**
         * May hold duplicates and non-trainee ids; needed() filters and dedupes.
         */
        List<String> questNpcs(String quest);
    }

    public enum Phase {NONE, OFFERED, OPEN, COMPLETE}

    /** Extra presence rules keyed per id, on top of the quest NPCs of {@link TraineeRules#QUESTS}. */
    static final Map<String, Predicate<Facts>> EXTRA = new LinkedHashMap<>();

    static {
        // Quilge: once the four training quests are complete and the missions scene flag is not
        // yet set, or while through_the_shadow or oath is open.
        EXTRA.put("quilge", (Predicate<Facts>) f -> (f.phase("quincy_trainee/heilig_pfeil") == Phase.COMPLETE
                && f.phase("quincy_trainee/hirenkyaku") == Phase.COMPLETE
                && f.phase("quincy_trainee/blut") == Phase.COMPLETE
                && f.phase("quincy_trainee/ginto") == Phase.COMPLETE
                && !f.flag("quincy_trainee.scene.missions"))
                || open(f, "quincy_trainee/through_the_shadow") || open(f, "quincy_trainee/oath"));
        // Mila and Tobias: during through_the_shadow's "squad" objective.
        Predicate<Facts> squad = f -> at(f, "quincy_trainee/through_the_shadow", "squad");
        EXTRA.put("mila", squad);
        EXTRA.put("tobias", squad);
        // Liltotto: during inspection's "greet" and "question" objectives.
        EXTRA.put("liltotto", (Predicate<Facts>) f -> at(f, "quincy_trainee/inspection", "greet", "question"));
        // The Soldat pair: during patrol's "briefing" objective.
        Predicate<Facts> briefing = f -> at(f, "quincy_trainee/patrol", "briefing");
        EXTRA.put("trainee_soldat_a", briefing);
        EXTRA.put("trainee_soldat_b", briefing);
    }

    static boolean open(Facts f, String q) {
        return f.phase(q) == Phase.OPEN;
    }

    /** True when the quest is open and its current objective is one of the given ids. */
    static boolean at(Facts f, String q, String... objectives) {
        // Only an OPEN quest matches; an empty objective matches none of the given ids unless ""
        // is passed.
        if (!open(f, q))
            return false;
        String now = f.objective(q);
        for (String o : objectives)
            if (o.equals(now))
                return true;
        return false;
    }

    private TraineePresence() {
    }

    /**
     * The trainee ids this player's quest state calls for: the trainee NPCs of every offered or
     * open quest in {@link TraineeRules#QUESTS}, plus every id whose {@link #EXTRA} rule holds.
     */
    public static Set<String> needed(Facts f) {
        // Ordered by TraineeRules.QUESTS, then EXTRA's insertion order; an id wanted by several
        // sources appears once.
        Set<String> out = new LinkedHashSet<>();
        for (String quest : TraineeRules.QUESTS) {
            Phase p = f.phase(quest);
            // Quest NPCs count only for OFFERED or OPEN quests; EXTRA rules can still add ids
            // after a quest completes.
            if (p != Phase.OFFERED && p != Phase.OPEN)
                continue;
            for (String id : f.questNpcs(quest))
                if (TraineeNpcs.isTrainee(id))
                    out.add(id);
        }
        for (Map.Entry<String, Predicate<Facts>> e : EXTRA.entrySet())
            if (e.getValue().test(f))
                out.add(e.getKey());
        return out;
    }

    /** A dialogue cast filtered to who is needed. If nobody is left, keeps Quilge when he is in
     *  the cast, else the first cast member. */
    public static List<String> filter(Facts f, List<String> cast) {
        Set<String> needed = needed(f);
        List<String> out = new ArrayList<>();
        for (String id : cast)
            if (needed.contains(id))
                out.add(id);
        // A non-empty cast never filters to empty. [mila, quilge] with nobody needed gives
        // [quilge]; [mila, tobias] gives [mila]. An empty cast stays empty.
        if (out.isEmpty() && !cast.isEmpty())
            out.add(cast.contains(TraineeNpcs.QUILGE) ? TraineeNpcs.QUILGE : cast.getFirst());
        return out;
    }

    /** The live quest facts of a player. */
    public static Facts of(ServerPlayer player) {
        // Every method of the returned Facts reads through these three objects, fetched once here.
        final StoryState st = StoryState.of(player);
        final QuestConditions.Context ctx = QuestService.context(player);
        final QuestLog log = QuestService.log(player);
        return new Facts() {
            @Override
            public Phase phase(String quest) {
                QuestLog.Progress p = log.get(quest);
                if (p == null)
                    return ctx.available(quest) ? Phase.OFFERED : Phase.NONE;
                // Any logged status other than COMPLETE counts as OPEN.
                return p.status() == QuestLog.Status.COMPLETE ? Phase.COMPLETE : Phase.OPEN;
            }

            @Override
            public String objective(String quest) {
                QuestDefinition.Objective o = current(quest);
                return o == null ? "" : o.id();
            }

            /** the current objective, or null for an unknown or untracked quest */
            private QuestDefinition.Objective current(String quest) {
                QuestDefinition def = QuestRegistry.get(quest);
                QuestLog.Progress p = log.get(quest);
                // Needs both a registered definition and a log entry; QuestRules.current may still
                // return null.
                return def == null || p == null ? null : QuestRules.current(def, p);
            }

            @Override
            public boolean flag(String flag) {
                return st.flag(flag);
            }

            @Override
            public List<String> questNpcs(String quest) {
                QuestDefinition def = QuestRegistry.get(quest);
                List<String> out = new ArrayList<>();
                if (def == null)
                    return out;
                // The giver is listed even before the quest is logged, so an OFFERED quest already
                // brings them in.
                add(out, def.giver());
                // Turn-in and objective NPCs join only once the quest is in the log.
                if (log.get(quest) != null) {
                    // once the quest is in the log: the turn-in NPCs and the current objective's NPCs
                    add(out, def.turnIn());
                    QuestDefinition.Objective o = current(quest);
                    if (o != null)
                        add(out, o.npc());
                }
                return out;
            }

            /** an npc field is a single id or a {@code |}-separated list of ids */
            private void add(List<String> out, String npc) {
                // Null or blank fields add nothing.
                if (npc == null || npc.isBlank())
                    return;
                // "mila|tobias" gives [mila, tobias]; blank pieces such as in "mila||" are
                // skipped, and kept ids are trimmed.
                for (String id : npc.split("\\|"))
                    if (!id.isBlank())
                        out.add(id.trim());
            }
        };
    }
}
