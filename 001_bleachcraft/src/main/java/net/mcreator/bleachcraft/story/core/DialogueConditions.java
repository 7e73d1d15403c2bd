/*
 * Maps condition type names to predicates and evaluates JSON condition objects against a player
 * through a DialogueContext, with trimmed lowercase keys, built-ins seeded by the static block,
 * and a required-argument list per type. test dispatches one object by its "type"; testAll and the
 * not, all and any built-ins call back into test, so conditions nest to any depth. A null
 * condition or an absent condition set holds. A missing or unknown type, or a runtime failure,
 * evaluates to false.
 */
package net.mcreator.bleachcraft.story.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The conditions a line of dialogue may test: flags, counters, race, loyalty, souls, level, NPC
 * memories, and the combinators {@code not}, {@code all} and {@code any}.
 *
 * <p>More condition types can be added through {@link #register(String, Condition, String...)}. An
 * unknown type, or a condition that throws, is logged and does not hold.
 */
public final class DialogueConditions {
    /** Answers a question about the player. */
    @FunctionalInterface
    public interface Condition {
        /**
         * Receives the whole condition object as args, including its type and, for combinators,
         * the nested "of" value.
         */
        boolean test(@Nullable ServerPlayer player, JsonObject args, DialogueContext ctx);
    }

    private record Entry(Condition condition, List<String> required) {
    }

    /**
     * Keys are stored trimmed and lowercased, and registering a type again replaces the earlier
     * entry.
     */
    private static final Map<String, Entry> TYPES = new ConcurrentHashMap<>();

    static {
        register("flag", (p, a, c) -> c.state().flag(c.string(a, "flag")), "flag");
        register("not_flag", (p, a, c) -> !c.state().flag(c.string(a, "flag")), "flag");
        // value falls back to 1, so counter_at_least with no value tests counter >= 1, and
        // counter_below with no value tests counter < 1.
        register("counter_at_least", (p, a, c) -> c.state().counter(c.string(a, "counter")) >= c.integer(a, "value", 1),
                "counter", "value");
        register("counter_below", (p, a, c) -> c.state().counter(c.string(a, "counter")) < c.integer(a, "value", 1),
                "counter", "value");
        register("race", DialogueConditions::race);
        register("loyalty_at_least", (p, a, c) -> {
            FactionIdentity.Faction faction = faction(c.string(a, "faction"));
            // An unknown faction name makes both loyalty tests false, so loyalty_below is not
            // always the negation of loyalty_at_least.
            return faction != null && c.subject().loyalty(faction) >= c.integer(a, "value", 0);
        }, "faction", "value");
        register("loyalty_below", (p, a, c) -> {
            FactionIdentity.Faction faction = faction(c.string(a, "faction"));
            return faction != null && c.subject().loyalty(faction) < c.integer(a, "value", 0);
        }, "faction", "value");
        register("souls_at_least", (p, a, c) -> c.subject().souls() >= c.longValue(a, "value", 0),
                "value");
        register("level_at_least", (p, a, c) -> c.subject().level() >= c.integer(a, "value", 0), "value");
        // memory_at_least and memory_below fall back to a value of 1, but memory_equals falls back
        // to 0.
        register("memory_at_least", (p, a, c) ->
                c.state().memory(c.npc(a), c.string(a, "key")) >= c.integer(a, "value", 1), "key");
        register("memory_below", (p, a, c) ->
                c.state().memory(c.npc(a), c.string(a, "key")) < c.integer(a, "value", 1), "key");
        register("memory_equals", (p, a, c) ->
                c.state().memory(c.npc(a), c.string(a, "key")) == c.integer(a, "value", 0), "key", "value");
        register("not", (p, a, c) -> {
            JsonElement of = a.get("of");
            // A missing or non-object "of" makes not false. An inner object of unknown type fails
            // test, so not of it holds.
            return of != null && of.isJsonObject() && !test(p, of.getAsJsonObject(), c);
        }, "of");
        // Delegates to testAll, so "of" may be one object or an array, and an absent "of" holds.
        register("all", (p, a, c) -> testAll(p, a.get("of"), c), "of");
        register("any", (p, a, c) -> {
            JsonElement of = a.get("of");
            // Unlike all, any needs an array: a single object or an empty array yields false, and
            // non-object elements are skipped rather than failing the test.
            if (of == null || !of.isJsonArray()) return false;
            for (JsonElement each : of.getAsJsonArray())
                if (each.isJsonObject() && test(p, each.getAsJsonObject(), c)) return true;
            return false;
        }, "of");
    }

    private DialogueConditions() {
    }

    public static void register(String type, Condition condition, String... requiredArgs) {
        if (type == null || type.isBlank() || condition == null) throw new IllegalArgumentException("condition type");
        TYPES.put(type.trim().toLowerCase(Locale.ROOT), new Entry(condition, List.of(requiredArgs)));
    }

    public static boolean known(String type) {
        return type != null && TYPES.containsKey(type.trim().toLowerCase(Locale.ROOT));
    }

    public static Set<String> types() {
        return Set.copyOf(TYPES.keySet());
    }

    static List<String> required(String type) {
        Entry entry = type == null ? null : TYPES.get(type.trim().toLowerCase(Locale.ROOT));
        return entry == null ? List.of() : entry.required();
    }

    /** True when {@code condition} holds; a null condition holds, an unknown or failing one does not. */
    public static boolean test(@Nullable ServerPlayer player, JsonObject condition, DialogueContext ctx) {
        if (condition == null) return true;
        // A missing type becomes the empty string, which never matches a key because register
        // rejects blank types, so it is logged as unknown.
        String type = condition.has("type") ? condition.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "";
        Entry entry = TYPES.get(type);
        if (entry == null) {
            StoryLog.LOGGER.warn("Dialogue {}: unknown condition type '{}'", ctx.dialogueId(), type);
            return false;
        }
        try {
            return entry.condition().test(player, condition, ctx);
        } catch (RuntimeException failure) {
            StoryLog.LOGGER.warn("Dialogue {}: condition {} failed", ctx.dialogueId(), condition, failure);
            return false;
        }
    }

    /**
     * Every condition of {@code conditions} holds. Accepts one condition or a list; an absent set holds,
     * and a list entry that is not an object fails.
     */
    public static boolean testAll(@Nullable ServerPlayer player, @Nullable JsonElement conditions, DialogueContext ctx) {
        if (conditions == null || conditions.isJsonNull()) return true;
        if (conditions.isJsonObject()) return test(player, conditions.getAsJsonObject(), ctx);
        if (!conditions.isJsonArray()) return false;
        JsonArray array = conditions.getAsJsonArray();
        for (JsonElement each : array)
            if (!each.isJsonObject() || !test(player, each.getAsJsonObject(), ctx)) return false;
        return true;
    }

    /** Matches the subject's main and sub faction by name; an empty argument matches anything. */
    private static boolean race(@Nullable ServerPlayer player, JsonObject args, DialogueContext ctx) {
        FactionIdentity identity = ctx.subject().identity();
        // An empty main or sub skips that half of the match, so a race condition with neither
        // argument holds for any subject.
        String main = ctx.string(args, "main", "");
        String sub = ctx.string(args, "sub", "");
        if (!main.isEmpty()) {
            // A subject with no main faction compares as "none", so main set to "none" matches
            // such a subject.
            String have = identity.main() == null ? "none" : identity.main().name().toLowerCase(Locale.ROOT);
            if (!have.equals(main.trim().toLowerCase(Locale.ROOT))) return false;
        }
        if (!sub.isEmpty()) {
            FactionIdentity.SubFaction have = identity.sub();
            // The sub name is trimmed and compared case-insensitively with the constant's name.
            if (!have.name().equalsIgnoreCase(sub.trim())) return false;
        }
        return true;
    }

    /**
     * Searches the Faction constants case-insensitively after trimming. null means no match, and
     * callers treat that as a failed test or a skipped action.
     */
    static FactionIdentity.@Nullable Faction faction(@Nullable String raw) {
        if (raw == null) return null;
        for (FactionIdentity.Faction faction : FactionIdentity.Faction.values())
            if (faction.name().equalsIgnoreCase(raw.trim())) return faction;
        return null;
    }
}
