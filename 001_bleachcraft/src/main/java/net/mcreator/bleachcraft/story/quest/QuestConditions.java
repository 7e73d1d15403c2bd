package net.mcreator.bleachcraft.story.quest;

import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.faction.FactionIdentity;

import org.jspecify.annotations.Nullable;

/**
 * Evaluates quest conditions against a {@link Context}.
 *
 * <p>Operators ({@code any} / {@code all} / {@code not}) may nest freely — an
 * "Any" block can hold an "All" block, and so on.
 *
 * <p>Types outside {@link #BUILT_IN} are not errors, they are answered by
 * {@link Context#external}.
 */
public final class QuestConditions {

    public enum State { NONE, ACTIVE, READY, COMPLETE }

    public interface Context {
        State state(String questId);

        boolean available(String questId);

        /** Loyalty standing with {@code faction}. */
        int loyalty(FactionIdentity.Faction faction);

        /**
         * Answer a type this engine does not know, or {@code null} to treat it as
         * false. The default is {@code null}.
         */
        default @Nullable Boolean external(QuestCondition condition) {
            return null;
        }
    }

    /**
     * The vocabulary this engine owns. Anything else is handed to
     * {@link Context#external}.
     */
    public static final Set<String> BUILT_IN = Set.of(
            "quest_complete",
            "quest_active",
            "quest_ready",
            "quest_not_started",
            "quest_available",
            "loyalty_at_least",
            "loyalty_below");

    private QuestConditions() {
    }

    public static boolean all(List<QuestCondition> conditions, Context context) {
        for (QuestCondition condition : conditions) {
            if (!test(condition, context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Operators recurse through test, so nesting depth is only bounded by the authored JSON. An
     * empty any is false and an empty all is true.
     */
    public static boolean test(QuestCondition condition, Context context) {
        return switch (condition.type()) {
            case "any" -> {
                for (QuestCondition option : condition.parts()) {
                    if (test(option, context)) {
                        yield true;
                    }
                }
                yield false;
            }
            case "all" -> {
                for (QuestCondition part : condition.parts()) {
                    if (!test(part, context)) {
                        yield false;
                    }
                }
                yield true;
            }
            // A not with zero or several parts is always false rather than an error.
            case "not" -> condition.parts().size() == 1 && !test(condition.parts().getFirst(), context);
            default -> single(condition, context);
        };
    }

    private static boolean single(QuestCondition condition, Context context) {
        String quest = condition.arg("quest");
        return switch (condition.type()) {
            case "quest_complete" -> context.state(quest) == State.COMPLETE;
            // A quest that is READY still counts as active, so quest_active holds from start until
            // completion.
            case "quest_active" -> context.state(quest) == State.ACTIVE || context.state(quest) == State.READY;
            case "quest_ready" -> context.state(quest) == State.READY;
            case "quest_not_started" -> context.state(quest) == State.NONE;
            case "quest_available" -> context.available(quest);
            case "loyalty_at_least" -> {
                FactionIdentity.Faction faction = faction(condition.arg("faction"));
                // An unknown faction name makes both loyalty checks false. A missing or malformed
                // value parses as 0, so loyalty_at_least with no value passes for any standing of
                // 0 or more.
                yield faction != null && context.loyalty(faction) >= intArg(condition.arg("value"));
            }
            case "loyalty_below" -> {
                FactionIdentity.Faction faction = faction(condition.arg("faction"));
                yield faction != null && context.loyalty(faction) < intArg(condition.arg("value"));
            }
            default -> {
                Boolean external = context.external(condition);
                // Unknown types are false unless the context returns TRUE; null and FALSE behave
                // the same.
                yield external != null && external;
            }
        };
    }

    /** Parses a faction name, or {@code null} for anything unrecognised. */
    public static FactionIdentity.@Nullable Faction faction(@Nullable String name) {
        if (name == null) {
            return null;
        }
        try {
            // Matching trims and ignores case using Locale.ROOT, so " shinigami " parses the same
            // as SHINIGAMI whatever the server locale.
            return FactionIdentity.Faction.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    static int intArg(String value) {
        try {
            // Any text that does not parse, including the empty string that arg returns for a
            // missing key, becomes 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException bad) {
            return 0;
        }
    }
}
