/*
 * Holds one parsed condition clause as an immutable value. Leaf types read their arguments from
 * args, while the not and any operators built here keep their children in parts. The optional raw
 * JSON is left null by every factory.
 */
package net.mcreator.bleachcraft.story.quest;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One condition clause, as it appears in a quest JSON file.
 */
public record QuestCondition(
        String type,
        Map<String, String> args,
        List<QuestCondition> parts,
        @Nullable JsonObject raw) {

    /**
     * A null type becomes "" so switches on it never fail. Map.copyOf and List.copyOf throw on a
     * null collection or null elements.
     */
    public QuestCondition {
        type = type == null ? "" : type;
        args = Map.copyOf(args);
        parts = List.copyOf(parts);
    }

    public static QuestCondition of(String type, Map<String, String> args) {
        return new QuestCondition(type, args, List.of(), null);
    }

    public static QuestCondition not(QuestCondition inner) {
        return new QuestCondition("not", Map.of(), List.of(inner), null);
    }

    public static QuestCondition any(List<QuestCondition> options) {
        return new QuestCondition("any", Map.of(), options, null);
    }

    /**
     * A missing key yields "" rather than null, so callers can trim or parse it directly.
     */
    public String arg(String key) {
        return args.getOrDefault(key, "");
    }
}
