package net.mcreator.bleachcraft.story.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * The chapter structure the quest map draws: from {@code assets/bleachcraft/quest_map/arcs.json},
 * a list of arcs, each a list of chapters, each a list of items. An item is either one quest id or
 * a choice - alternative branches, of which only one has to be finished for the item to count.
 *
 * <p>A chapter is complete when every item is; an arc when every chapter is.
 */
public final class StoryChapters {

    /**
     * Bundled resource path, read through the class loader, so the file ships inside the mod jar.
     */
    private static final String PATH = "/assets/bleachcraft/quest_map/arcs.json";

    /** Loaded once on first use. */
    private static volatile List<Arc> arcs;

    private StoryChapters() {
    }

    /** One arc: the items of each chapter, each item one or more branches of quest ids. */
    public record Arc(String id, List<List<List<List<String>>>> chapters) {
    }

    /** How far a quest completion carried you. */
    public enum Completion {
        /** Not in any chapter, or the chapter is still open. */
        NONE,
        /** That chapter is now done. */
        CHAPTER,
        /** The arc is now done. */
        ARC
    }

    /**
     * Where a quest sits in the story, for ordering the board: arc, then chapter, then item - a
     * monotonic number, so that sorting by it walks the arcs in order. Not in any arc: last.
     */
    public static int storyOrder(String questId) {
        // Uses the cached arcs, so the first call may load and parse the file.
        return storyOrder(arcs(), questId);
    }

    /** {@link #storyOrder(String)} against an explicit arc list. */
    public static int storyOrder(List<Arc> arcs, String questId) {
        for (int a = 0; a < arcs.size(); a++) {
            List<List<List<List<String>>>> chapters = arcs.get(a).chapters();
            for (int c = 0; c < chapters.size(); c++) {
                List<List<List<String>>> chapter = chapters.get(c);
                for (int i = 0; i < chapter.size(); i++) {
                    for (List<String> branch : chapter.get(i)) {
                        if (branch.contains(questId)) {
                            // Arc, chapter and item packed into one int, e.g. arc 2, chapter 3,
                            // item 5 gives 20305. Sorting stays in story order only while an arc
                            // has under 100 chapters and a chapter under 100 items.
                            return a * 10_000 + c * 100 + i;
                        }
                    }
                }
            }
        }
        // A quest in no arc sorts after every placed one.
        return Integer.MAX_VALUE;
    }

    public static List<Arc> arcs() {
        // Read the volatile field once. Two threads may both parse on first use, and whichever
        // writes last wins; both lists come from the same file.
        List<Arc> cached = arcs;
        if (cached != null) {
            return cached;
        }
        List<Arc> parsed = new ArrayList<>();
        try (InputStream in = StoryChapters.class.getResourceAsStream(PATH)) {
            // A missing resource leaves an empty list, which is cached and never retried.
            if (in != null) {
                parsed = parse(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            // Any read or shape error also ends in an empty, cached list, since parsed is only
            // replaced when parse returns.
            BleachcraftMod.LOGGER.warn("Story chapters: could not read {}", PATH, e);
        }
        // Only the outer list is copied here; the chapter, item and branch lists stay the
        // ArrayLists parse built.
        arcs = List.copyOf(parsed);
        return arcs;
    }

    public static List<Arc> parse(JsonObject root) {
        List<Arc> out = new ArrayList<>();
        // A missing "arcs", "chapters" or "items" array throws here, which arcs() turns into an
        // empty story.
        for (JsonElement arcElement : root.getAsJsonArray("arcs")) {
            JsonObject arcJson = arcElement.getAsJsonObject();
            List<List<List<List<String>>>> chapters = new ArrayList<>();
            for (JsonElement chapterElement : arcJson.getAsJsonArray("chapters")) {
                List<List<List<String>>> chapter = new ArrayList<>();
                for (JsonElement itemElement : chapterElement.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject item = itemElement.getAsJsonObject();
                    List<List<String>> branches = new ArrayList<>();
                    // "id" wins when an item has both keys. An item with neither adds no branch
                    // and is dropped below.
                    if (item.has("id")) {
                        branches.add(List.of(item.get("id").getAsString()));
                    } else if (item.has("choice")) {
                        for (JsonElement branchElement : item.getAsJsonArray("choice")) {
                            List<String> branch = new ArrayList<>();
                            for (JsonElement id : branchElement.getAsJsonObject().getAsJsonArray("items")) {
                                branch.add(id.getAsString());
                            }
                            // A choice branch with no ids is kept but can never satisfy done(), so
                            // an item whose branches are all empty never completes.
                            branches.add(branch);
                        }
                    }
                    if (!branches.isEmpty()) {
                        chapter.add(branches);
                    }
                }
                // Chapters are kept even with no items; done() then counts them as complete.
                chapters.add(chapter);
            }
            out.add(new Arc(arcJson.get("id").getAsString(), chapters));
        }
        return out;
    }

    /**
     * What completing {@code questId} finished: {@code NONE} when the quest is in no chapter or its
     * chapter is still open, {@code CHAPTER} when its chapter is done, {@code ARC} when every chapter
     * of its arc is.
     */
    public static Completion completion(List<Arc> arcs, String questId,
                                        Predicate<String> isComplete) {
        for (Arc arc : arcs) {
            for (List<List<List<String>>> chapter : arc.chapters()) {
                // Only the first chapter holding the quest is judged, even if the quest is listed
                // in later ones.
                if (!contains(chapter, questId)) {
                    continue;
                }
                if (!done(chapter, isComplete)) {
                    // Returns at once without looking at any other chapter holding the quest.
                    return Completion.NONE;
                }
                // Walks every chapter of the arc, including the one just found done.
                for (List<List<List<String>>> other : arc.chapters()) {
                    if (!done(other, isComplete)) {
                        return Completion.CHAPTER;
                    }
                }
                return Completion.ARC;
            }
        }
        return Completion.NONE;
    }

    private static boolean contains(List<List<List<String>>> chapter, String questId) {
        for (List<List<String>> item : chapter) {
            for (List<String> branch : item) {
                if (branch.contains(questId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every item needs at least one non-empty branch whose quests are all complete. */
    private static boolean done(List<List<List<String>>> chapter, Predicate<String> isComplete) {
        for (List<List<String>> item : chapter) {
            boolean satisfied = false;
            for (List<String> branch : item) {
                // An empty branch never counts; otherwise allMatch on it would be vacuously true.
                if (!branch.isEmpty() && branch.stream().allMatch(isComplete)) {
                    satisfied = true;
                }
            }
            if (!satisfied) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays a sound to the player when the completed quest finished its chapter or its arc.
     */
    static void onQuestCompleted(ServerPlayer player, String questId, QuestLog log) {
        // The log must already show questId as COMPLETE, or its own chapter reads as open and
        // nothing plays.
        Completion finished = completion(arcs(), questId,
                id -> log.get(id) != null && log.get(id).status() == QuestLog.Status.COMPLETE);
        if (finished == Completion.NONE) {
            return;
        }
        SoundEvent sound = finished == Completion.ARC
                ? BleachSounds.CLAN_ROLL_REVEAL_MYTHICAL.get()
                : BleachSounds.STORY_CHAPTER_COMPLETE.get();
        // The packet goes only to this player, at their eye position, on the MASTER channel, at
        // volume 0.9 and pitch 1.0.
        player.connection.send(new ClientboundSoundPacket(Holder.direct(sound), SoundSource.MASTER,
                player.getX(), player.getEyeY(), player.getZ(),
                0.9F, 1.0F, player.getRandom().nextLong()));
    }
}
