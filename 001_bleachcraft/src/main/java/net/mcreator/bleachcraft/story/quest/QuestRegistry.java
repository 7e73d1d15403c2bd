package net.mcreator.bleachcraft.story.quest;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

/**
 * The loaded quest set from {@code data/<namespace>/quests/*.json} and the
 * validation errors of the last load. Ids in our namespace drop the prefix,
 * so {@code data/bleachcraft/quests/academy/enter_school.json} is the quest
 * {@code academy/enter_school}.
 */
public final class QuestRegistry {
    public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "quests");

    /**
     * Replaced as a whole on each load and never changed in place, so readers on other threads see
     * either the old set or the new one.
     */
    private static volatile Map<String, QuestDefinition> quests = Map.of();
    private static volatile List<String> lastErrors = List.of();

    private QuestRegistry() {
    }

    @Nullable
    public static QuestDefinition get(@Nullable String id) {
        // Lookups trim the id, so ids with stray surrounding whitespace still resolve; registry
        // keys themselves are stored untrimmed.
        return id == null ? null : quests.get(id.trim());
    }

    public static Map<String, QuestDefinition> all() {
        return quests;
    }

    public static List<String> ids() {
        return List.copyOf(quests.keySet());
    }

    public static List<String> lastErrors() {
        return lastErrors;
    }

    public static QuestLoader.Known known() {
        return new QuestLoader.Known(id -> StoryNpcs.byId(id) != null,
                type -> QuestConditions.BUILT_IN.contains(type) || DialogueConditions.known(type));
    }

    /** Validate {@code files} (id → JSON) and replace the registry. */
    public static List<String> load(Map<String, JsonElement> files, QuestLoader.Known known) {
        Map<String, QuestDefinition> loaded = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : files.entrySet()) {
            QuestLoader.Result result = QuestLoader.parse(entry.getKey(), entry.getValue(), known);
            // A file that fails parsing is left out entirely and contributes only its errors, each
            // prefixed with its id.
            if (result.ok()) {
                loaded.put(entry.getKey(), result.quest());
            } else {
                for (String error : result.errors())
                    errors.add(entry.getKey() + ": " + error);
            }
        }
        // A prerequisite that names a quest must name one that loaded; report the rest.
        for (QuestDefinition quest : loaded.values())
            for (String ref : referencedQuests(quest.prerequisites()))
                if (!loaded.containsKey(ref))
                    errors.add(quest.id() + ": a prerequisite names no quest '" + ref + "'");
        // The registry is replaced even when errors exist, so a reload always drops quests removed
        // or broken since the last load.
        quests = Collections.unmodifiableMap(loaded);
        lastErrors = List.copyOf(errors);
        return lastErrors;
    }

    /** Every quest id named by a {@code quest} argument in a condition tree, nested parts included. */
    static List<String> referencedQuests(List<QuestCondition> conditions) {
        List<String> out = new ArrayList<>();
        for (QuestCondition condition : conditions) {
            if (!condition.arg("quest").isEmpty())
                out.add(condition.arg("quest"));
            // Recursion covers nested condition parts at any depth; a quest named twice is listed
            // twice.
            out.addAll(referencedQuests(condition.parts()));
        }
        return out;
    }

    /** The quest id for a loaded file: the bare path in our namespace, the full id otherwise. */
    static String questId(Identifier file) {
        // Example: bleachcraft:academy/enter_school becomes academy/enter_school, while
        // other:foo/bar keeps the full id other:foo/bar.
        return file.getNamespace().equals("bleachcraft") ? file.getPath() : file.toString();
    }

    /** Server-data-reload listener — re-validates, then gives the service its reload hook. */
    public static final class Listener extends SimpleJsonResourceReloadListener<JsonElement> {
        public Listener() {
            super(ExtraCodecs.JSON, FileToIdConverter.json("quests"));
        }

        @Override
        protected void apply(Map<Identifier, JsonElement> files, ResourceManager resourceManager,
                ProfilerFiller profiler) {
            Map<String, JsonElement> byId = new LinkedHashMap<>();
            // Sorting by identifier makes the load order, and therefore registry iteration and
            // error order, the same from one reload to the next.
            files.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> byId.put(questId(entry.getKey()), entry.getValue()));
            List<String> errors = QuestRegistry.load(byId, QuestRegistry.known());
            BleachcraftMod.LOGGER.info("Quests: {} loaded, {} error(s)", quests.size(), errors.size());
            for (String error : errors)
                BleachcraftMod.LOGGER.error("Quest {}", error);
            // Called after the new set is in place, so the service works from the reloaded quests.
            QuestService.onReload();
        }
    }
}
