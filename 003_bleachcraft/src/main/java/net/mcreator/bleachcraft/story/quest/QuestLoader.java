/*
 * Turns one quest's JSON, as read by Gson, into a QuestDefinition, checking shapes, ranges and
 * cross references as it goes. Each problem is added as a message to a shared list instead of
 * stopping the parse. parse drives the pass: it reads the top-level fields and hands each
 * prerequisite, objective, order block and rewards object to its own reader. Those readers use the
 * small string, text, bool and integer helpers, and all of them write into the same error list.
 * Once the field pass is clean, parse checks the objectives against each other and against the
 * order's spawns. Any logged error makes the Result carry a null quest.
 */
package net.mcreator.bleachcraft.story.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;

import org.jspecify.annotations.Nullable;

/**
 * Parses one quest JSON into a QuestDefinition, and checks its fields:
 * NPC ids and condition types against the Known context, the shape of
 * ids, and the keys each objective and condition type needs.
 *
 * A quest JSON:
 * {
 *   "title": "Soletta Point",
 *   "summary": "Kon's partner will not board the ship ...",
 *   "giver": "ikkaku",
 *   "turn_in": "kon",                          // optional, default giver
 *   "category": "side",                       // story | side | order
 *   "questline": "chad_story",               // optional grouping id
 *   "repeatable": false,
 *   "prerequisites": [                       // optional gate terms
 *     { "type": "flag", "flag": "soul_heart_owned" },
 *     { "type": "realm", "realm": "hollow" },
 *     { "type": "not", "of": { "type": "flag", "flag": "done" } },
 *     { "type": "any", "of": [ ... ] }
 *   ],
 *   "order": {                               // category order only
 *     "kind": "hollow", "difficulty": "normal", "priority": "routine",
 *     "sender": "Vanaran", "brief": "...", "goal": "...",
 *     "timer_seconds": 1800,
 *     "min_distance": 100, "max_distance": 600,
 *     "site_radius": 10,
 *     "min_level": 0, "max_level": 40,
 *     "weight": 10, "fail_standing": 3,
 *     "spawns": [ { "entity": "npc:plus", "count": 1 } ]
 *   },
 *   "objectives": [ ... ],
 *   "rewards": { "souls": 100, "items": {"id": 1},
 *                "loyalty": { "shinigami": 25 },
 *                "flags": ["some_flag"] }
 * }
 *
 * Objectives:
 *   kill    : {"target": {"entities": ["bleachcraft:srs_hollow"],
 *              "faction": "gotei13", "sub": "ELITE_GUARD",
 *              "npc": "adjuchas", "hostile_only": true,
 *              "order_owned": true, "tag": "..."},
 *              "count": 5, "text": "...",
 *              "area": {...}}                     // optional
 *   cast    : {"kido": "shakkaho" | "ginto": "heizen" |
 *              "ginto": "any", "count": 3} — kido or ginto, "any"
 *              means any spell
 *   strike  : {"weapon": "any" | "sword" | "unarmed" | "bow",
 *              "target": {...}, "count": 5, "text": "..."}
 *   survive : {"condition": "blut_vene" (optional), "seconds": 180,
 *              "npc": "...", "area": {...}, "text": "..."}
 *   retrieve: {"item": "bleachcraft:weak_hollow_soul", "count": 5,
 *              "consume": true, "text": "..."}
 *   talk_to : {"npc": "ikkaku", "text": "..."}
 *   explore : {"area":
 *              {"dimension": "...", "pos": [x,y,z], "radius": 8,
 *               "biome": "...", "block": "...", "site": true,
 *               "marker": "id"},
 *              "text": "...",
 *              "time_limit": 180,                // optional timer
 *              "in_time_flag": "soul_transformed", // optional
 *              "in_time_needs": "shunpo"         // or hirenkyaku
 *             }
 *   turn_in : {"npc": "kon" (optional; omitted: quest giver),
 *              "text": "..."}
 *   interact: {"key": "echo_04", "npc": "kon", "text": "...",
 *              "area": {...}}            // all optional; a story interact needs a key
 *   capture_point: {"area": {"dimension": "...", "marker": "id"},
 *              "text": "...", "key": "karakura_store"}
 *   evolution: {"area": {...}, "count": 4, "key": "arrancar"}
 *   konso   : {"target": {...}, "count": 1, "text": "..."}
 *   rest    : {"key": "sensing", "text": "..."}
 *
 * Each objective takes an optional "auto": true.
 *
 * An order explore carries "area": {"site": true}; an order kill takes
 * "order_owned": true in its target. A "category": "order" quest needs an
 * "order" block and auto-fills repeatable.
 *
 * Errors, if any, land in the Result.
 */
public final class QuestLoader {

    /** An id: lowercase letters, digits and _ . / -. */
    static final Pattern ID = Pattern.compile("[a-z0-9_./-]+");
    /** A namespace:path id, the shape of blocks, items, entities. */
    static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * The cross ref context a parse resolves names against. A null
     * predicate skips that check. npc matches story NPC ids;
     * conditionType matches types beyond the condition's built-in set.
     */
    public record Known(@Nullable Predicate<String> npc,
                        @Nullable Predicate<String> conditionType) {
        /**
         * Both cross checks are off, so any NPC name and any condition type pass; the shape and
         * per-type key checks still run.
         */
        public static final Known ANY = new Known(null, null);
    }

    /**
     * quest is non-null only when parse found no errors, because every path that logs one returns
     * a null quest first; errors holds the messages in the order they were found.
     */
    public record Result(@Nullable QuestDefinition quest, List<String> errors) {
        public boolean ok() {
            return quest != null && errors.isEmpty();
        }
    }

    /**
     * Only static methods; the class is never instantiated.
     */
    private QuestLoader() {
    }

    /**
     * The field pass keeps going after most problems, so one load reports as many messages as it
     * can; only a non-object root stops it at once. Cross-checks that need the finished objective
     * list (order spawn budgets, site and key rules) run afterwards, and only if the field pass
     * logged nothing.
     */
    public static Result parse(String id, @Nullable JsonElement json, Known known) {
        List<String> errors = new ArrayList<>();
        // A bad id is logged but parsing goes on so the rest of the JSON is still checked; the
        // error gate further down is what drops the quest.
        if (id == null || !ID.matcher(id).matches()) {
            errors.add("bad quest id '" + id + "'");
        }
        if (json == null || !json.isJsonObject()) {
            errors.add("not a JSON object");
            // Nothing else can be read without an object root, so this is the one early return
            // with a partial report.
            return new Result(null, errors);
        }
        JsonObject root = json.getAsJsonObject();
        String title = text(root, "title", errors, true);
        String summary = text(root, "summary", errors, true);
        String giver = string(root, "giver");
        String turnIn = string(root, "turn_in");
        // An absent turn_in falls back to the giver, so turnIn is empty only when giver is empty
        // too.
        if (turnIn.isEmpty()) {
            turnIn = giver;
        }
        checkNpc(giver, "giver", known, errors);
        checkNpc(turnIn, "turn_in", known, errors);
        String category = string(root, "category");
        // A missing category reads as side.
        if (category.isEmpty()) {
            category = "side";
        }
        // An unknown category is logged but not treated as order, so an order block alongside it
        // draws a second message below.
        if (!category.equals("story") && !category.equals("side")
                && !category.equals("order")) {
            errors.add("category must be story, side or order: " + category);
        }
        QuestDefinition.OrderSpec order = null;
        // The order block is read only for order quests; on any other category its mere presence
        // is an error.
        if (category.equals("order")) {
            order = order(root.get("order"), errors);
        } else if (root.has("order")) {
            errors.add("an order block needs category order");
        }
        String questline = string(root, "questline");
        // repeatable is false unless set true; for an order it is forced to true once the order
        // checks pass.
        boolean repeatable = root.has("repeatable") && bool(root.get("repeatable"));
        List<QuestCondition> prerequisites = new ArrayList<>();
        JsonElement pre = root.get("prerequisites");
        // A missing or JSON null prerequisites value means no gates; any other non-array is an
        // error.
        if (pre != null && !pre.isJsonNull()) {
            if (!pre.isJsonArray()) {
                errors.add("prerequisites must be a list");
            } else {
                for (JsonElement element : pre.getAsJsonArray()) {
                    // A term that fails to parse has already logged why, and is left out of the
                    // list.
                    QuestCondition condition = condition(element, "prerequisites", known, errors);
                    if (condition != null) {
                        prerequisites.add(condition);
                    }
                }
            }
        }
        List<QuestDefinition.Objective> objectives = new ArrayList<>();
        JsonElement list = root.get("objectives");
        // An absent, non-array or empty list fails here, so a loaded quest always has at least one
        // objective.
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            errors.add("objectives must be a non-empty list");
        } else {
            // ids catches duplicates: a second objective named kill_1 is reported, though both
            // stay in the list until the error gate drops the quest.
            Set<String> ids = new HashSet<>();
            JsonArray array = list.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // The index names the objective in messages until its id has been read.
                QuestDefinition.Objective objective = objective(array.get(i), i, known, errors);
                if (objective == null) {
                    continue;
                }
                if (!ids.add(objective.id())) {
                    errors.add("objective id '" + objective.id() + "' is used twice");
                }
                // A turn_in may only sit in the final slot; with three objectives, a turn_in at
                // index 1 is reported.
                if (objective.type() == ObjectiveType.TURN_IN && i != array.size() - 1) {
                    errors.add("objective '" + objective.id() + "': a turn_in must be the last objective");
                }
                // A turn_in without its own npc falls back on the quest's turnIn, which is empty
                // only if both giver and turn_in were missing.
                if (objective.type() == ObjectiveType.TURN_IN && objective.npc().isEmpty()
                        && turnIn.isEmpty()) {
                    errors.add("objective '" + objective.id() + "': a turn_in needs an npc or the quest's turn_in/giver");
                }
                objectives.add(objective);
            }
        }
        // Rewards are read even after earlier failures, so their problems land in the same report.
        QuestDefinition.Rewards rewards = rewards(root.get("rewards"), errors);
        // First gate: the cross-checks below assume well-formed objectives, so any field error
        // drops the quest here.
        if (!errors.isEmpty()) {
            return new Result(null, errors);
        }
        if (order != null) {
            /*
             * An order completes without a turn_in, and at least one
             * objective must be at its site; kills, konso and interact
             * must fit what the order spawns.
             */
            boolean anySite = false;
            // These totals add counts across objectives: two order_owned kills of 3 each ask for 6
            // targets.
            int kills = 0;
            int konso = 0;
            int interact = 0;
            for (QuestDefinition.Objective objective : objectives) {
                if (objective.type() == ObjectiveType.TURN_IN) {
                    errors.add("objective '" + objective.id()
                            + "': an order completes without a turn_in");
                }
                if (objective.area() != null && objective.area().site()) {
                    anySite = true;
                }
                // Only order_owned kills count against the spawn budget; other kills in an order
                // are not compared with spawns.
                if (objective.kill() != null && objective.kill().orderOwned()) {
                    kills += objective.count();
                }
                if (objective.type() == ObjectiveType.KONSO) {
                    konso += objective.count();
                }
                if (objective.type() == ObjectiveType.INTERACT) {
                    interact += objective.count();
                }
            }
            // The spawn totals per role come from the OrderSpec and are compared with the summed
            // objective counts below.
            int targets = order.spawned(QuestDefinition.Spawn.Role.TARGET);
            int souls = order.spawned(QuestDefinition.Spawn.Role.SOUL);
            int nodes = order.spawned(QuestDefinition.Spawn.Role.NODE);
            // No targets at all gets its own message; the next check requires targets above zero
            // so the same shortfall is not reported twice.
            if (kills > 0 && targets == 0) {
                errors.add("order: an order_owned kill needs spawns to kill");
            }
            // For example, kills 6 against targets 4 logs that the kills ask for 6 but 4 are
            // spawned.
            if (kills > targets && targets > 0) {
                errors.add("order: the order_owned kills ask for "
                        + kills + " but " + targets + " are spawned");
            }
            // With no konso objectives the total is 0 and this passes whatever is spawned; the
            // same holds for interact below.
            if (konso > souls) {
                errors.add("order: konso asks for " + konso + " souls but "
                        + souls + " are spawned (npc:plus, npc:plus_child)");
            }
            if (interact > nodes) {
                errors.add("order: interact asks for " + interact + " but "
                        + nodes + " nodes are spawned (node:sample, node:clue)");
            }
            // An order must tie at least one objective to its site: a site explore, or any
            // order_owned kill, konso or interact counted above.
            if (!anySite && kills == 0 && konso == 0 && interact == 0) {
                errors.add("order: no objective is at the site (a site explore,"
                        + " an order_owned kill, konso or interact)");
            }
            if (!errors.isEmpty()) {
                return new Result(null, errors);
            }
            // Orders always repeat, whatever the JSON said.
            repeatable = true;
        } else {
            /* The order symbols exist for orders. */
            for (QuestDefinition.Objective objective : objectives) {
                if (objective.area() != null && objective.area().site()) {
                    errors.add("objective '" + objective.id() + "': a site area is for orders");
                }
                if (objective.kill() != null && objective.kill().orderOwned()) {
                    errors.add("objective '" + objective.id() + "': order_owned is for orders");
                }
                // Story interacts are told apart by key, so an empty key is rejected here even
                // though objective() lets it through.
                if (objective.type() == ObjectiveType.INTERACT && objective.key().isEmpty()) {
                    errors.add("objective '" + objective.id() + "': a story interact needs a key");
                }
            }
            if (!errors.isEmpty()) {
                return new Result(null, errors);
            }
        }
        // errors is empty at this point, so the Result is ok.
        return new Result(new QuestDefinition(id, title, summary, giver, turnIn,
                category, questline, prerequisites, objectives, rewards,
                repeatable, order), errors);
    }

    /**
     * Returns null only when nothing usable can be built: a non-object, a bad or missing id, or an
     * unknown type. Later problems are logged but the objective is still returned, so parse can go
     * on to check duplicate ids and turn_in placement.
     */
    private static QuestDefinition.@Nullable Objective objective(
            JsonElement element, int index, Known known, List<String> errors) {
        String where = "objective " + index;
        if (element == null || !element.isJsonObject()) {
            errors.add(where + ": not an object");
            return null;
        }
        JsonObject o = element.getAsJsonObject();
        String id = string(o, "id");
        // A missing id reads as empty and fails like a malformed one.
        if (id.isEmpty() || !ID.matcher(id).matches()) {
            errors.add(where + ": bad or missing id '" + id + "'");
            return null;
        }
        where = "objective '" + id + "'";
        // byName gives null for an unknown or missing type, which the next check reports.
        ObjectiveType type = ObjectiveType.byName(string(o, "type"));
        if (type == null) {
            errors.add(where + ": unknown type '" + string(o, "type") + "'");
            return null;
        }
        String text = text(o, "text", errors, true);
        // count defaults to 1. For survive, seconds replaces it, so seconds 180 becomes a count of
        // 180.
        int count = o.has("count") ? integer(o.get("count"), where + " count", errors) : 1;
        if (type == ObjectiveType.SURVIVE && o.has("seconds")) {
            count = integer(o.get("seconds"), where + " seconds", errors);
        }
        // A non-integer count reads as 0 through integer(), so it logs both the integer error and
        // this one.
        if (count < 1) {
            errors.add(where + ": count must be at least 1");
        }
        // These four types complete in one step, so only a count of 1 is allowed; a talk_to with
        // count 2 is reported.
        if ((type == ObjectiveType.TALK_TO || type == ObjectiveType.EXPLORE
                || type == ObjectiveType.TURN_IN || type == ObjectiveType.REST)
                && count != 1) {
            errors.add(where + ": a " + type.name().toLowerCase(java.util.Locale.ROOT) + " has a count of 1");
        }
        // Everything starts empty or off and the switch fills only what the type uses. key means
        // something different per type: the spell for cast, the weapon for strike, the condition
        // for survive, the needed move for explore, and a plain id for interact, rest,
        // capture_point and evolution.
        QuestDefinition.KillTarget kill = null;
        String item = "";
        boolean consume = false;
        String npc = string(o, "npc");
        // auto is off unless set to true; any objective type accepts it.
        boolean auto = o.has("auto") && bool(o.get("auto"));
        QuestDefinition.Area area = null;
        String key = "";
        int timeLimit = 0;
        String inTimeFlag = "";
        // The timer fields belong to explore only; on any other type they are reported but
        // otherwise ignored.
        if (type != ObjectiveType.EXPLORE && (o.has("time_limit")
                || o.has("in_time_flag") || o.has("in_time_needs"))) {
            errors.add(where + ": time_limit, in_time_flag and in_time_needs are for explore");
        }
        switch (type) {
            case KILL -> {
                // A kill needs a target; killTarget logs a missing one and returns null. The area
                // is optional.
                kill = killTarget(o.get("target"), where, known, errors);
                if (o.has("area")) {
                    area = area(o.get("area"), where, errors);
                }
            }
            case CAST -> {
                // A ginto spell is stored with a ginto: prefix so it cannot clash with a kido id.
                // {"ginto":"Heizen"} gives key ginto:heizen, while {"kido":"shakkaho"} gives
                // shakkaho. Naming both logs an error and keeps the ginto.
                if (o.has("ginto")) {
                    String spell = string(o, "ginto").toLowerCase(java.util.Locale.ROOT);
                    if (spell.isEmpty() || !ID.matcher(spell).matches()) {
                        errors.add(where + ": ginto must be any or a spell id like heizen");
                    }
                    if (o.has("kido")) {
                        errors.add(where + ": a cast names a kido or a ginto spell, not both");
                    }
                    key = "ginto:" + spell;
                } else {
                    key = string(o, "kido").toLowerCase(java.util.Locale.ROOT);
                    if (key.isEmpty() || !ID.matcher(key).matches()) {
                        errors.add(where + ": cast needs a kido id like shakkaho");
                    }
                }
                // For cast, strike and konso the target is optional; when given, it is checked the
                // same way as a kill target.
                if (o.has("target")) {
                    kill = killTarget(o.get("target"), where, known, errors);
                }
            }
            case STRIKE -> {
                // weapon is lowercased and defaults to any; only the four listed words pass.
                key = string(o, "weapon").toLowerCase(java.util.Locale.ROOT);
                if (key.isEmpty()) {
                    key = "any";
                }
                if (!List.of("any", "sword", "unarmed", "bow").contains(key)) {
                    errors.add(where + ": strike weapon must be any, sword, unarmed or bow");
                }
                if (o.has("target")) {
                    kill = killTarget(o.get("target"), where, known, errors);
                }
            }
            case SURVIVE -> {
                // condition is optional; when given, blut_vene is the only accepted value, in any
                // case.
                key = string(o, "condition").toLowerCase(java.util.Locale.ROOT);
                if (!key.isEmpty() && !key.equals("blut_vene")) {
                    errors.add(where + ": survive condition must be blut_vene");
                }
                // npc and area are optional for survive; checkNpc does nothing on an empty name.
                checkNpc(npc, where + " npc", known, errors);
                if (o.has("area")) {
                    area = area(o.get("area"), where, errors);
                }
            }
            case RETRIEVE -> {
                item = string(o, "item");
                if (!RESOURCE.matcher(item).matches()) {
                    errors.add(where + ": item must be an id like bleachcraft:weak_hollow_soul");
                }
                // consume defaults to true when the key is absent; only an explicit false-like
                // value turns it off.
                consume = !o.has("consume") || bool(o.get("consume"));
            }
            case TALK_TO -> {
                // talk_to is the one type here that requires an npc.
                if (npc.isEmpty()) {
                    errors.add(where + ": talk_to needs an npc");
                }
                checkNpc(npc, where + " npc", known, errors);
            }
            case EXPLORE -> {
                // An explore must name an area; a missing one is logged and leaves area null.
                area = area(o.get("area"), where, errors);
                if (o.has("time_limit")) {
                    // time_limit is whole seconds from 1 to 3600. A value of 0 means no timer, so
                    // the in-time fields below need a positive limit.
                    timeLimit = integer(o.get("time_limit"), where + " time_limit", errors);
                    if (timeLimit < 1 || timeLimit > 3600) {
                        errors.add(where + ": time_limit must be 1 to 3600 seconds");
                    }
                }
                inTimeFlag = string(o, "in_time_flag");
                if (!inTimeFlag.isEmpty() && !ID.matcher(inTimeFlag).matches()) {
                    errors.add(where + ": bad in_time_flag '" + inTimeFlag + "'");
                }
                if (!inTimeFlag.isEmpty() && timeLimit == 0) {
                    errors.add(where + ": in_time_flag needs a time_limit");
                }
                // The needed move is stored in key, lowercased, and only shunpo or hirenkyaku
                // pass.
                key = string(o, "in_time_needs").toLowerCase(java.util.Locale.ROOT);
                if (!key.isEmpty() && !key.equals("shunpo") && !key.equals("hirenkyaku")) {
                    errors.add(where + ": in_time_needs must be shunpo or hirenkyaku");
                }
                if (!key.isEmpty() && timeLimit == 0) {
                    errors.add(where + ": in_time_needs needs a time_limit");
                }
            }
            // The npc is optional here; when it is empty, parse falls back on the quest's turn_in
            // or giver.
            case TURN_IN -> checkNpc(npc, where + " npc", known, errors);
            case KONSO -> {
                if (o.has("target")) {
                    kill = killTarget(o.get("target"), where, known, errors);
                }
            }
            case INTERACT -> {
                // The key is optional at this stage. parse demands it outside orders, where an
                // order interact may go without one.
                key = string(o, "key");
                if (!key.isEmpty() && !ID.matcher(key).matches()) {
                    errors.add(where + ": bad interact key '" + key + "'");
                }
                checkNpc(npc, where + " npc", known, errors);
                if (o.has("area")) {
                    area = area(o.get("area"), where, errors);
                }
            }
            case REST -> {
                key = string(o, "key");
                if (key.isEmpty() || !ID.matcher(key).matches()) {
                    errors.add(where + ": rest needs a key like sensing");
                }
            }
            case CAPTURE_POINT -> {
                key = string(o, "key");
                if (key.isEmpty() || !ID.matcher(key).matches()) {
                    errors.add(where + ": capture_point needs a key");
                }
                // The area is required, and it must name both a marker and a dimension; a missing
                // area was already logged by area().
                area = area(o.get("area"), where, errors);
                if (area != null && (area.marker().isEmpty() || area.dimension().isEmpty())) {
                    errors.add(where + ": a capture_point area names a marker and a dimension");
                }
            }
            case EVOLUTION -> {
                key = string(o, "key");
                if (key.isEmpty() || !ID.matcher(key).matches()) {
                    errors.add(where + ": evolution needs a key");
                }
                if (o.has("area")) {
                    area = area(o.get("area"), where, errors);
                }
            }
        }
        // The stored count is clamped to at least 1 even on bad input; the error already logged
        // keeps such a quest from loading.
        return new QuestDefinition.Objective(id, type, Math.max(1, count), text,
                kill, item, consume, npc, auto, area, key, timeLimit, inTimeFlag);
    }

    /**
     * Builds a filter from any mix of entities, faction, sub, npc, tag and order_owned. Each given
     * field is checked, and the target must name at least one of them. Returns null only for a
     * missing or non-object target.
     */
    private static QuestDefinition.@Nullable KillTarget killTarget(
            @Nullable JsonElement element, String where, Known known, List<String> errors) {
        if (element == null || !element.isJsonObject()) {
            errors.add(where + ": kill needs a target object");
            return null;
        }
        JsonObject t = element.getAsJsonObject();
        List<String> entities = new ArrayList<>();
        JsonElement list = t.get("entities");
        if (list != null && list.isJsonArray()) {
            for (JsonElement entry : list.getAsJsonArray()) {
                // Entries are trimmed, and a non-string entry reads as empty and fails RESOURCE.
                // Bad entries are logged and skipped, so the list keeps only well-formed ids.
                String entity = entry.isJsonPrimitive() ? entry.getAsString().trim() : "";
                if (!RESOURCE.matcher(entity).matches()) {
                    errors.add(where + ": bad entity id '" + entity + "'");
                    continue;
                }
                entities.add(entity);
            }
        } else if (list != null) {
            errors.add(where + ": target entities must be a list");
        }
        FactionIdentity.Faction faction = null;
        if (t.has("faction")) {
            // QuestConditions.faction resolves the name; null means it is unknown.
            faction = QuestConditions.faction(string(t, "faction"));
            if (faction == null) {
                errors.add(where + ": unknown faction '" + string(t, "faction") + "'");
            }
        }
        FactionIdentity.SubFaction sub = null;
        if (t.has("sub")) {
            // sub matches an enum constant in any case, so elite_guard becomes ELITE_GUARD. A
            // non-string value reads as empty, and valueOf rejects that too.
            try {
                sub = FactionIdentity.SubFaction.valueOf(
                        string(t, "sub").toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                errors.add(where + ": unknown sub faction '" + string(t, "sub") + "'");
            }
        }
        String npc = string(t, "npc");
        checkNpc(npc, where + " target npc", known, errors);
        boolean hostileOnly = t.has("hostile_only") && bool(t.get("hostile_only"));
        boolean orderOwned = t.has("order_owned") && bool(t.get("order_owned"));
        String tag = string(t, "tag");
        if (!tag.isEmpty() && !ID.matcher(tag).matches()) {
            errors.add(where + ": bad target tag '" + tag + "'");
        }
        // hostile_only narrows a target but does not name one, so it is not counted here.
        if (entities.isEmpty() && faction == null && sub == null && npc.isEmpty()
                && !orderOwned && tag.isEmpty()) {
            errors.add(where + ": the target names nothing (entities, faction, sub, npc, tag or order_owned)");
        }
        return new QuestDefinition.KillTarget(entities, faction, sub, npc, hostileOnly,
                orderOwned, tag);
    }

    /**
     * Parts combine under three rules: a marker excludes pos and site, a site excludes pos, biome
     * and block, and at least one of pos, biome, block, site, marker or dimension must be given.
     * Returns null only for a missing or non-object area.
     */
    private static QuestDefinition.@Nullable Area area(
            @Nullable JsonElement element, String where, List<String> errors) {
        if (element == null || !element.isJsonObject()) {
            errors.add(where + ": explore needs an area object");
            return null;
        }
        JsonObject a = element.getAsJsonObject();
        String dimension = string(a, "dimension");
        // dimension, biome and block are each optional, but when given they must be namespace:path
        // ids.
        if (!dimension.isEmpty() && !RESOURCE.matcher(dimension).matches()) {
            errors.add(where + ": bad dimension '" + dimension + "'");
        }
        String biome = string(a, "biome");
        if (!biome.isEmpty() && !RESOURCE.matcher(biome).matches()) {
            errors.add(where + ": bad biome '" + biome + "'");
        }
        String block = string(a, "block");
        if (!block.isEmpty() && !RESOURCE.matcher(block).matches()) {
            errors.add(where + ": bad block '" + block + "'");
        }
        boolean hasPosition = false;
        double x = 0;
        double y = 0;
        double z = 0;
        JsonElement pos = a.get("pos");
        // pos must be exactly three numbers. ["a",1,2] fails getAsDouble and is logged, and
        // hasPosition stays false, so the area counts as having no position.
        if (pos != null) {
            if (!pos.isJsonArray() || pos.getAsJsonArray().size() != 3) {
                errors.add(where + ": pos must be [x, y, z]");
            } else {
                try {
                    x = pos.getAsJsonArray().get(0).getAsDouble();
                    y = pos.getAsJsonArray().get(1).getAsDouble();
                    z = pos.getAsJsonArray().get(2).getAsDouble();
                    hasPosition = true;
                } catch (RuntimeException bad) {
                    errors.add(where + ": pos must be three numbers");
                }
            }
        }
        // Radius defaults to 8. A non-number leaves it at 8, so only the type error is logged, not
        // the range error as well.
        double radius = 8;
        if (a.has("radius")) {
            try {
                radius = a.get("radius").getAsDouble();
            } catch (RuntimeException bad) {
                errors.add(where + ": radius must be a number");
            }
            if (radius < 0.5 || radius > 256) {
                errors.add(where + ": radius must be 0.5 to 256");
            }
        }
        // The cap also applies when radius is absent, but the default of 8 passes it.
        if (!block.isEmpty() && radius > 16) {
            errors.add(where + ": a block search radius is at most 16");
        }
        boolean site = a.has("site") && bool(a.get("site"));
        String marker = string(a, "marker");
        if (!marker.isEmpty() && !ID.matcher(marker).matches()) {
            errors.add(where + ": bad marker '" + marker + "'");
        }
        if (!marker.isEmpty() && (hasPosition || site)) {
            errors.add(where + ": a marker area names no pos and no site");
        }
        if (site && (hasPosition || !biome.isEmpty() || !block.isEmpty())) {
            errors.add(where + ": a site area names nothing else");
        }
        // A dimension alone is enough, so {"dimension":"x:y"} passes as an area.
        if (!hasPosition && biome.isEmpty() && block.isEmpty() && !site
                && marker.isEmpty() && dimension.isEmpty()) {
            errors.add(where + ": the area names no pos, biome, block, marker or dimension (or an order site)");
        }
        return new QuestDefinition.Area(dimension, hasPosition, x, y, z, radius, biome, block,
                site, marker);
    }

    /** A condition term, nested under not/any/all arbitrarily deep. */
    static @Nullable QuestCondition condition(
            @Nullable JsonElement element, String where, Known known, List<String> errors) {
        // Both the top-level prerequisite entries and every nested term come through here.
        if (element == null || !element.isJsonObject()) {
            errors.add(where + ": a condition must be an object");
            return null;
        }
        JsonObject c = element.getAsJsonObject();
        // The type is lowercased, so FLAG and flag are the same type.
        String type = string(c, "type").toLowerCase(java.util.Locale.ROOT);
        if (type.isEmpty()) {
            errors.add(where + ": a condition needs a type");
            return null;
        }
        // not, any and all are combinators. Their children are parsed by this same method, so
        // nesting can go to any depth, and they keep no args, only the parsed parts.
        if (type.equals("not") || type.equals("any") || type.equals("all")) {
            JsonElement of = c.get("of");
            List<QuestCondition> parts = new ArrayList<>();
            if (type.equals("not")) {
                // not takes one object in of. When that child fails, its own error is already
                // logged, so the not-specific message is added only when of is missing or not an
                // object.
                QuestCondition inner = of != null && of.isJsonObject()
                        ? condition(of, where, known, errors) : null;
                if (inner == null) {
                    if (of == null || !of.isJsonObject()) {
                        errors.add(where + ": not needs one condition in 'of'");
                    }
                    return null;
                }
                parts.add(inner);
            } else {
                // any and all need a non-empty list. Children that fail are dropped from parts,
                // but their errors are logged, so the quest still fails.
                if (of == null || !of.isJsonArray() || of.getAsJsonArray().isEmpty()) {
                    errors.add(where + ": " + type + " needs a non-empty list in 'of'");
                    return null;
                }
                for (JsonElement option : of.getAsJsonArray()) {
                    QuestCondition parsed = condition(option, where, known, errors);
                    if (parsed != null) {
                        parts.add(parsed);
                    }
                }
            }
            // The source JSON is kept as a deep copy, so later changes to the parsed tree do not
            // reach the condition.
            return new QuestCondition(type, Map.of(), parts, c.deepCopy());
        }
        // Leaf args keep every key except type, in JSON order. Strings and numbers keep their
        // text, so {"value":25} stores "25", and arrays or objects are stored as their JSON text.
        Map<String, String> args = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : c.entrySet()) {
            if (entry.getKey().equals("type")) {
                continue;
            }
            JsonElement value = entry.getValue();
            args.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString()
                    : value.toString());
        }
        // Known.conditionType is only consulted for types outside QuestConditions.BUILT_IN; with a
        // null predicate any type passes.
        boolean builtIn = QuestConditions.BUILT_IN.contains(type);
        if (!builtIn && known.conditionType() != null && !known.conditionType().test(type)) {
            errors.add(where + ": unknown condition type '" + type + "'");
        }
        /* Per-type argument checks, so dead data fails the load. */
        if (type.startsWith("loyalty_") && builtIn) {
            // Built-in loyalty_ types need a known faction and a value that parses as an int after
            // trimming. "25" passes, while "25.0" or a missing value fails.
            if (QuestConditions.faction(args.get("faction")) == null) {
                errors.add(where + ": " + type + " needs a faction");
            }
            try {
                Integer.parseInt(args.getOrDefault("value", "").trim());
            } catch (NumberFormatException bad) {
                errors.add(where + ": " + type + " needs an integer value");
            }
        }
        if (type.startsWith("quest_") && builtIn) {
            // Built-in quest_ types need a non-blank quest arg; the name is not checked against
            // other loaded quests here.
            if (args.getOrDefault("quest", "").isBlank()) {
                errors.add(where + ": " + type + " needs a quest");
            }
        }
        return new QuestCondition(type, args, List.of(), c.deepCopy());
    }

    /**
     * Absent optional fields take the defaults below: priority routine, distances 100 to 600, site
     * radius 10, levels 0, weight 10, fail standing 3, faction shinigami. timer_seconds has no
     * usable default: absent, it reads 0 and fails the at-least-60 rule.
     */
    private static QuestDefinition.@Nullable OrderSpec order(
            @Nullable JsonElement element, List<String> errors) {
        if (element == null || !element.isJsonObject()) {
            errors.add("an order quest needs an order object");
            return null;
        }
        JsonObject o = element.getAsJsonObject();
        String kind = string(o, "kind");
        String difficulty = string(o, "difficulty");
        String priority = string(o, "priority");
        if (priority.isEmpty()) {
            priority = "routine";
        }
        // kind and difficulty have no defaults; a missing one reads as empty, which is not in the
        // allowed sets.
        if (!QuestDefinition.OrderSpec.KINDS.contains(kind)) {
            errors.add("order kind must be one of " + QuestDefinition.OrderSpec.KINDS + ": " + kind);
        }
        if (!QuestDefinition.OrderSpec.DIFFICULTIES.contains(difficulty)) {
            errors.add("order difficulty must be one of "
                    + QuestDefinition.OrderSpec.DIFFICULTIES + ": " + difficulty);
        }
        if (!QuestDefinition.OrderSpec.PRIORITIES.contains(priority)) {
            errors.add("order priority must be one of "
                    + QuestDefinition.OrderSpec.PRIORITIES + ": " + priority);
        }
        String sender = text(o, "sender", errors, true);
        String brief = text(o, "brief", errors, true);
        String goal = text(o, "goal", errors, true);
        int timer = o.has("timer_seconds")
                ? integer(o.get("timer_seconds"), "order timer_seconds", errors) : 0;
        if (timer < 60) {
            errors.add("order timer_seconds must be at least 60");
        }
        int min = o.has("min_distance")
                ? integer(o.get("min_distance"), "order min_distance", errors) : 100;
        int max = o.has("max_distance")
                ? integer(o.get("max_distance"), "order max_distance", errors) : 600;
        // Both ends are checked together: min 100 with max 50 fails, as does min 10 or max 2500.
        if (min < 16 || max < min || max > 2000) {
            errors.add("order distances must be 16 <= min <= max <= 2000");
        }
        double radius = 10;
        if (o.has("site_radius")) {
            try {
                radius = o.get("site_radius").getAsDouble();
            } catch (RuntimeException bad) {
                errors.add("order site_radius must be a number");
            }
        }
        // A non-number site_radius leaves the default of 10, which passes this range check, so
        // only the type error shows.
        if (radius < 2 || radius > 64) {
            errors.add("order site_radius must be 2 to 64");
        }
        int minLevel = o.has("min_level")
                ? integer(o.get("min_level"), "order min_level", errors) : 0;
        int maxLevel = o.has("max_level")
                ? integer(o.get("max_level"), "order max_level", errors) : 0;
        int weight = o.has("weight")
                ? integer(o.get("weight"), "order weight", errors) : 10;
        if (weight < 0) {
            errors.add("order weight must not be negative");
        }
        int failStanding = o.has("fail_standing")
                ? integer(o.get("fail_standing"), "order fail_standing", errors) : 3;
        if (failStanding < 0) {
            errors.add("order fail_standing must not be negative");
        }
        // spawns is optional; a missing list gives an order with no spawns, which the spawn-budget
        // checks in parse then compare against.
        List<QuestDefinition.Spawn> spawns = new ArrayList<>();
        JsonElement list = o.get("spawns");
        if (list != null && !list.isJsonArray()) {
            errors.add("order spawns must be a list");
        } else if (list != null) {
            for (JsonElement entry : list.getAsJsonArray()) {
                if (!entry.isJsonObject()) {
                    errors.add("order spawns: each is an object");
                    continue;
                }
                JsonObject spawn = entry.getAsJsonObject();
                String entity = string(spawn, "entity");
                int count = spawn.has("count")
                        ? integer(spawn.get("count"), "order spawn count", errors) : 1;
                String item = string(spawn, "item");
                // Prefixed ids such as npc:plus or node:x already fit the namespace:path shape.
                // The prefix checks below then test the part after the colon against the allowed
                // sets.
                if (!RESOURCE.matcher(entity).matches()) {
                    errors.add("order spawns: bad entity id '" + entity + "'");
                }
                // Each entry spawns from 1 to 12; a missing count means 1.
                if (count < 1 || count > 12) {
                    errors.add("order spawns: count must be 1 to 12");
                }
                if (entity.startsWith("npc:")
                        && !QuestDefinition.Spawn.NPCS.contains(entity.substring(4))) {
                    errors.add("order spawns: npc must be one of "
                            + QuestDefinition.Spawn.NPCS + ": " + entity);
                }
                if (StarterHollows.isPool(entity)
                        && StarterHollows.pool(entity.substring("pool:".length())) == null) {
                    errors.add("order spawns: pool must be pool:demi or pool:beast: " + entity);
                }
                // A node must show an item id, and any other spawn carrying an item is an error.
                // Each object entry is still added, errors aside.
                if (entity.startsWith("node:")) {
                    if (!QuestDefinition.Spawn.NODES.contains(entity.substring(5))) {
                        errors.add("order spawns: node must be one of "
                                + QuestDefinition.Spawn.NODES + ": " + entity);
                    }
                    if (!RESOURCE.matcher(item).matches()) {
                        errors.add(
                                "order spawns: a node needs an item id: '" + item + "'");
                    }
                } else if (!item.isEmpty()) {
                    errors.add("order spawns: only a node shows an item (" + entity + ")");
                }
                spawns.add(new QuestDefinition.Spawn(entity, count, item));
            }
        }
        // Defaults to SHINIGAMI; given names go through the aliases in orderFaction.
        FactionIdentity.Faction faction = FactionIdentity.Faction.SHINIGAMI;
        if (o.has("faction")) {
            faction = orderFaction(string(o, "faction"));
            if (faction == null) {
                errors.add("order faction must be shinigami, quincy or hollow: "
                        + string(o, "faction"));
            }
        }
        List<String> pool = new ArrayList<>();
        JsonElement senders = o.get("sender_pool");
        if (senders != null && !senders.isJsonArray()) {
            errors.add("order sender_pool must be a list of lang keys");
        } else if (senders != null) {
            for (JsonElement entry : senders.getAsJsonArray()) {
                String key = entry.isJsonPrimitive() ? entry.getAsString().trim() : "";
                // Keys are trimmed and must be non-empty printable ASCII; a non-string entry reads
                // as empty and is skipped with an error.
                if (key.isEmpty() || !ascii(key)) {
                    errors.add("order sender_pool: bad lang key '" + key + "'");
                    continue;
                }
                pool.add(key);
            }
        }
        // A null faction is replaced only so the record gets a value; the error already logged for
        // it keeps the quest from loading.
        return new QuestDefinition.OrderSpec(kind, difficulty, priority, timer, sender, brief,
                goal, min, max, radius, minLevel, maxLevel, weight, spawns,
                failStanding,
                faction == null ? FactionIdentity.Faction.SHINIGAMI : faction,
                pool);
    }

    /** A faction word the order tables speak, or null if unknown. */
    static FactionIdentity.@Nullable Faction orderFaction(String name) {
        // The name is trimmed and lowercased, so " Gotei13 " maps to SHINIGAMI. Each faction
        // accepts several aliases, and any other word gives null.
        return switch (name.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "shinigami", "gotei13", "gotei_13" -> FactionIdentity.Faction.SHINIGAMI;
            case "quincy", "wandenreich" -> FactionIdentity.Faction.QUINCY;
            case "hollow", "arrancar", "las_noches" -> FactionIdentity.Faction.HOLLOW;
            default -> null;
        };
    }

    /**
     * Absent or JSON null rewards give Rewards.NONE with no error; a non-object gives NONE plus an
     * error.
     */
    private static QuestDefinition.Rewards rewards(
            @Nullable JsonElement element, List<String> errors) {
        if (element == null || element.isJsonNull()) {
            return QuestDefinition.Rewards.NONE;
        }
        if (!element.isJsonObject()) {
            errors.add("rewards must be an object");
            return QuestDefinition.Rewards.NONE;
        }
        JsonObject r = element.getAsJsonObject();
        long souls = 0;
        if (r.has("souls")) {
            try {
                // Souls are read as a long; a non-number leaves 0 and logs the type error, which
                // the negative check then passes.
                souls = r.get("souls").getAsLong();
            } catch (RuntimeException bad) {
                errors.add("rewards souls must be a number");
            }
            if (souls < 0) {
                errors.add("rewards souls must not be negative");
            }
        }
        Map<String, Integer> items = new LinkedHashMap<>();
        if (r.has("items")) {
            if (!r.get("items").isJsonObject()) {
                errors.add("rewards items must be an object of id: count");
            } else {
                for (Map.Entry<String, JsonElement> entry
                        : r.getAsJsonObject("items").entrySet()) {
                    // Each key is an item id and each value a whole count of at least 1, so
                    // {"x:y": 2.5} fails. Bad entries are still stored, but their errors drop the
                    // quest.
                    if (!RESOURCE.matcher(entry.getKey()).matches()) {
                        errors.add("rewards: bad item id '" + entry.getKey() + "'");
                    }
                    int count = integer(entry.getValue(), "rewards item " + entry.getKey(), errors);
                    if (count < 1) {
                        errors.add("rewards: item " + entry.getKey() + " count must be at least 1");
                    }
                    items.put(entry.getKey(), count);
                }
            }
        }
        FactionLoyalty loyalty = FactionLoyalty.ZERO;
        if (r.has("loyalty")) {
            if (!r.get("loyalty").isJsonObject()) {
                errors.add("rewards loyalty must be an object of faction: change");
            } else {
                for (Map.Entry<String, JsonElement> entry
                        : r.getAsJsonObject("loyalty").entrySet()) {
                    FactionIdentity.Faction faction = QuestConditions
                            .faction(entry.getKey());
                    if (faction == null) {
                        errors.add("rewards: unknown faction '" + entry.getKey() + "'");
                        continue;
                    }
                    // Starting from ZERO, each known faction's change is applied through add. An
                    // unknown faction is skipped, and a non-integer value adds 0 with an error.
                    loyalty = loyalty.add(faction,
                            integer(entry.getValue(), "rewards loyalty " + entry.getKey(), errors));
                }
            }
        }
        List<String> flags = new ArrayList<>();
        if (r.has("flags")) {
            if (!r.get("flags").isJsonArray()) {
                errors.add("rewards flags must be a list");
            } else {
                // Flags are trimmed and must match ID; non-strings read as empty and are skipped
                // with an error.
                for (JsonElement flag : r.getAsJsonArray("flags")) {
                    String value = flag.isJsonPrimitive() ? flag.getAsString().trim() : "";
                    if (!ID.matcher(value).matches()) {
                        errors.add("rewards: bad flag '" + value + "'");
                        continue;
                    }
                    flags.add(value);
                }
            }
        }
        return new QuestDefinition.Rewards(souls, items, loyalty, flags);
    }

    /** A name the ref check covers: story NPC ids (split on |). */
    private static void checkNpc(String npc, String what, Known known, List<String> errors) {
        // An empty name or a null NPC predicate skips the check. Otherwise kon|ikkaku tests kon
        // and ikkaku separately and logs each one not found.
        if (npc.isEmpty() || known.npc() == null) {
            return;
        }
        for (String one : npc.split("\\|")) {
            if (!known.npc().test(one)) {
                errors.add(what + ": no story NPC '" + one + "'");
            }
        }
    }

    static String string(JsonObject object, String key) {
        JsonElement el = object.get(key);
        // Missing keys, JSON null, arrays and objects all read as empty. Numbers and booleans read
        // as their text, so "count": 5 gives "5". The result is trimmed, so whitespace alone
        // counts as empty.
        return el == null || !el.isJsonPrimitive() ? "" : el.getAsString().trim();
    }

    /** A string field that lands on screen, held to printable ASCII. */
    private static String text(JsonObject object, String key, List<String> errors,
                               boolean required) {
        String value = string(object, key);
        // Optional text that is absent comes back empty and passes the ASCII check, since an empty
        // string has no bad character.
        if (required && value.isEmpty()) {
            errors.add("missing " + key);
        }
        if (!ascii(value)) {
            errors.add(key + " has a character outside printable ASCII: " + value);
        }
        return value;
    }

    /** True if every character is printable ASCII. */
    public static boolean ascii(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Printable ASCII runs from 0x20, the space, to 0x7E. Tabs, newlines and any non-ASCII
            // letter fail, while an empty string passes.
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    private static boolean bool(JsonElement element) {
        // A JSON true, or a string equal to true in any case, gives true. false, other strings,
        // numbers, JSON null and non-primitives give false.
        return element instanceof JsonPrimitive primitive
                && (primitive.isBoolean() ? primitive.getAsBoolean()
                : "true".equalsIgnoreCase(primitive.getAsString()));
    }

    /**
     * The value is read as a double and accepted only when it is whole and within int magnitude: 5
     * and 5.0 give 5, while 2.5 and 1e12 are rejected. Gson reads a numeric string the same way.
     * On failure it logs the given label with must be an integer and returns 0, which the callers'
     * range checks then also see.
     */
    private static int integer(JsonElement element, String what, List<String> errors) {
        try {
            if (element != null && element.isJsonPrimitive()) {
                double value = element.getAsDouble();
                if (value == Math.rint(value) && Math.abs(value) <= Integer.MAX_VALUE) {
                    return (int) value;
                }
            }
        } catch (RuntimeException ignored) {
        }
        errors.add(what + " must be an integer");
        return 0;
    }
}
