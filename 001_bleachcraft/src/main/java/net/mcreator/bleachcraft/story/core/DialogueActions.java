/*
 * Keeps a registry of named dialogue actions and dispatches JSON action objects to them, with the
 * built-in actions seeded by the static block. runAll accepts a single object or an array and
 * hands each object to run. run looks up the entry by the object's "type" field and calls the
 * action with the player, the whole object as its arguments, and the DialogueContext. Built-in
 * actions read their arguments and change story state, the subject, or the Soulweaver rest and
 * stat-sheet hooks through that context. run never checks the stored required-argument lists; only
 * required exposes them to the rest of the package.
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
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The actions a line of dialogue may run: flags, counters, memories, souls, items, loyalty, and a few
 * Soulweaver hooks.
 *
 * <p>More action types can be added through {@link #register(String, Action, String...)}. An unknown
 * type is logged and does nothing; an action that throws is logged and skipped.
 */
public final class DialogueActions {
    /** Applies an action for the given player. */
    @FunctionalInterface
    public interface Action {
        /**
         * The whole action object, "type" key included, arrives as args; player may be null, so an
         * action that needs a live player must check it itself.
         */
        void run(@Nullable ServerPlayer player, JsonObject args, DialogueContext ctx);
    }

    /**
     * Pairs an action with the argument names it declares as required, as later returned by
     * required.
     */
    private record Entry(Action action, List<String> required) {
    }

    /**
     * Keys are stored trimmed and lowercased, so " Set_Flag" and "set_flag" reach the same entry,
     * and registering a type again replaces the earlier action.
     */
    private static final Map<String, Entry> TYPES = new ConcurrentHashMap<>();

    static {
        register("set_flag", (p, a, c) -> c.state().setFlag(c.string(a, "flag"), true), "flag");
        register("clear_flag", (p, a, c) -> c.state().setFlag(c.string(a, "flag"), false), "flag");
        // The third argument to c.integer is the fallback, so {"type":"add_counter","counter":"x"}
        // with no amount adds 1 to x.
        register("add_counter", (p, a, c) -> c.state().add(c.string(a, "counter"), c.integer(a, "amount", 1)), "counter");
        register("set_counter", (p, a, c) -> c.state().set(c.string(a, "counter"), c.integer(a, "value", 0)),
                "counter", "value");
        // Negative amounts are clamped to zero, so an amount of -5 gives or takes nothing rather
        // than reversing direction.
        register("give_souls", (p, a, c) -> c.subject().giveSouls(Math.max(0, c.longValue(a, "amount", 0))), "amount");
        register("take_souls", (p, a, c) -> c.subject().takeSouls(Math.max(0, c.longValue(a, "amount", 0))), "amount");
        register("give_item", (p, a, c) -> {
            String item = c.string(a, "item");
            // The count is raised to at least 1; a false result from giveItem is only logged, and
            // the dialogue carries on.
            if (!c.subject().giveItem(item, Math.max(1, c.integer(a, "count", 1))))
                StoryLog.LOGGER.warn("Dialogue {}: give_item names no item '{}'", c.dialogueId(), item);
        }, "item");
        register("add_loyalty", (p, a, c) -> {
            FactionIdentity.Faction faction = DialogueConditions.faction(c.string(a, "faction"));
            // A faction name that matches no Faction constant makes the action do nothing, without
            // a log line.
            if (faction != null) c.subject().addLoyalty(faction, c.integer(a, "amount", 0));
        }, "faction", "amount");
        // set_memory falls back to a value of 1, and add_memory below falls back to an amount of
        // 1.
        register("set_memory", (p, a, c) -> c.state().setMemory(c.npc(a), c.string(a, "key"), c.integer(a, "value", 1)),
                "key");
        register("add_memory", (p, a, c) -> c.state().addMemory(c.npc(a), c.string(a, "key"), c.integer(a, "amount", 1)),
                "key");
        register("end", (p, a, c) -> c.end());
        // Soulweaver hooks; they need a real player and do nothing without one.
        register("open_stat_sheet_via_soulweaver", (p, a, c) -> {
            // When a player is present but the stat sheet cannot be opened, the conversation is
            // ended through the context.
            if (p != null && !MaidenMeeting.openStatSheet(p)) c.end();
        });
        register("soulweaver_rest_seat", (p, a, c) -> {
            if (p != null) MaidenMeeting.seatAfterTalk(p);
        });
        register("soulweaver_rest_leave", (p, a, c) -> {
            if (p != null) MaidenMeeting.leaveRest(p);
        });
    }

    private DialogueActions() {
    }

    public static void register(String type, Action action, String... requiredArgs) {
        if (type == null || type.isBlank() || action == null) throw new IllegalArgumentException("action type");
        // Normalising with Locale.ROOT keeps keys stable under any default locale; List.of throws
        // a NullPointerException if any required name is null.
        TYPES.put(type.trim().toLowerCase(Locale.ROOT), new Entry(action, List.of(requiredArgs)));
    }

    public static boolean known(String type) {
        return type != null && TYPES.containsKey(type.trim().toLowerCase(Locale.ROOT));
    }

    public static Set<String> types() {
        // Returns an immutable snapshot, so callers cannot change the registry through it.
        return Set.copyOf(TYPES.keySet());
    }

    static List<String> required(String type) {
        Entry entry = type == null ? null : TYPES.get(type.trim().toLowerCase(Locale.ROOT));
        // A null or unknown type yields an empty list rather than null.
        return entry == null ? List.of() : entry.required();
    }

    public static void run(@Nullable ServerPlayer player, JsonObject action, DialogueContext ctx) {
        if (action == null) return;
        // A missing type becomes the empty string, which never matches a key because register
        // rejects blank types, so it is reported as unknown.
        String type = action.has("type") ? action.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "";
        Entry entry = TYPES.get(type);
        if (entry == null) {
            StoryLog.LOGGER.warn("Dialogue {}: unknown action type '{}'", ctx.dialogueId(), type);
            return;
        }
        try {
            entry.action().run(player, action, ctx);
        } catch (RuntimeException failure) {
            StoryLog.LOGGER.warn("Dialogue {}: action {} failed", ctx.dialogueId(), action, failure);
        }
    }

    public static void runAll(@Nullable ServerPlayer player, @Nullable JsonElement actions, DialogueContext ctx) {
        if (actions == null || actions.isJsonNull()) return;
        if (actions.isJsonObject()) {
            run(player, actions.getAsJsonObject(), ctx);
            return;
        }
        // A primitive such as a bare string is ignored silently, and so is each non-object element
        // of an array.
        if (!actions.isJsonArray()) return;
        JsonArray array = actions.getAsJsonArray();
        for (JsonElement each : array) {
            if (each.isJsonObject()) run(player, each.getAsJsonObject(), ctx);
        }
    }
}
