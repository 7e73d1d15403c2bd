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
 * The shape of the story, read out of the quest map's arcs file.
 *
 * <p>A chapter is complete when every beat in it is complete; an arc when every chapter is. Beats
 * that are alternative routes are any-of: one fully completed route completes the beat.</p>
 */
public final class StoryChapters {

    /**
     * The path is absolute, so it resolves from the classpath root, not from this package.
     */
    private static final String PATH = "/assets/bleachcraft/quest_map/arcs.json";

    /**
     * The list is volatile so a fully built list is seen by other threads. Two threads racing may
     * each parse it, and the last write wins.
     */
    private static volatile List<Arc> arcs;

    private StoryChapters() {}

    /** One arc: its id and its chapters, each a list of its beats, each beat a list of the quests
     *  that can complete it. */
    public record Arc(String id, List<List<List<List<String>>>> chapters) {}

    /** What a quest's completion did, as far as the story is concerned. */
    public enum Completion { NONE, CHAPTER, ARC }

    /**
     * The consequence of {@code questId} completing: nothing, a chapter closed, or an arc closed.
     */
    public static Completion completion(List<Arc> arcs, String questId, Predicate<String> complete) {
        // Only the first chapter that lists the quest is judged. A quest listed in more than one
        // chapter counts for the earliest in file order.
        for (Arc arc : arcs) for (List<List<List<String>>> chapter : arc.chapters()) {
            if (!contains(chapter, questId)) continue;
            // The chapter is still open, so completing this quest changed nothing the story marks.
            if (!done(chapter, complete)) return Completion.NONE;
            for (List<List<List<String>>> other : arc.chapters()) {
                // Every chapter of the arc is checked, including this one, which is already known
                // to be done.
                if (!done(other, complete)) return Completion.CHAPTER;
            }
            return Completion.ARC;
        }
        return Completion.NONE;
    }

    private static boolean contains(List<List<List<String>>> chapter, String questId) {
        for (List<List<String>> item : chapter) for (List<String> branch : item) {
            if (branch.contains(questId)) return true;
        }
        return false;
    }

    /**
     * An item with no branches can never be met, so a chapter holding one never completes; parse
     * drops such items.
     */
    private static boolean done(List<List<List<String>>> chapter, Predicate<String> complete) {
        for (List<List<String>> item : chapter) {
            boolean met = false;
            for (List<String> branch : item) {
                // An empty branch never counts as done, even though allMatch on an empty stream is
                // true.
                if (!branch.isEmpty() && branch.stream().allMatch(complete)) { met = true; break; }
            }
            if (!met) return false;
        }
        return true;
    }

    /**
     * Where in the story a quest sits, as one sortable number: arc, chapter, item, most significant
     * first. Quests not in the story sort last.
     */
    public static int storyOrder(List<Arc> arcs, String questId) {
        for (int a = 0; a < arcs.size(); a++) {
            List<List<List<List<String>>>> chapters = arcs.get(a).chapters();
            for (int c = 0; c < chapters.size(); c++) {
                List<List<List<String>>> items = chapters.get(c);
                for (int i = 0; i < items.size(); i++) {
                    for (List<String> branch : items.get(i)) {
                        // Chapter and item indices stay unambiguous only below 100 items per
                        // chapter and 100 chapters per arc. For example, arc 1, chapter 2, item 3
                        // gives 10203.
                        if (branch.contains(questId)) return a * 10_000 + c * 100 + i;
                    }
                }
            }
        }
        // Integer.MAX_VALUE sorts quests that are not in the story after every story quest.
        return Integer.MAX_VALUE;
    }

    /** The story order of a quest against the bundled arcs file. */
    public static int storyOrder(String questId) {
        return storyOrder(arcs(), questId);
    }

    /** The arcs in file order, read once. A missing or unreadable file gives no arcs rather than
     *  an error. */
    public static List<Arc> arcs() {
        List<Arc> loaded = arcs;
        if (loaded != null) return loaded;
        List<Arc> parsed = new ArrayList<>();
        try (InputStream in = StoryChapters.class.getResourceAsStream(PATH)) {
            if (in != null) {
                parsed = parse(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            BleachcraftMod.LOGGER.warn("Story chapters: could not read {}", PATH, e);
        }
        // The list is stored even when empty, so a missing file is read once and never retried.
        arcs = List.copyOf(parsed);
        return arcs;
    }

    /**
     * Items with neither an id nor a choice are dropped. Missing arcs, chapters, items or id keys
     * throw instead.
     */
    public static List<Arc> parse(JsonObject root) {
        List<Arc> out = new ArrayList<>();
        for (JsonElement arcElement : root.getAsJsonArray("arcs")) {
            JsonObject arc = arcElement.getAsJsonObject();
            List<List<List<List<String>>>> chapters = new ArrayList<>();
            for (JsonElement chapterElement : arc.getAsJsonArray("chapters")) {
                List<List<List<String>>> items = new ArrayList<>();
                for (JsonElement itemElement : chapterElement.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject item = itemElement.getAsJsonObject();
                    List<List<String>> branches = new ArrayList<>();
                    if (item.has("id")) {
                        branches.add(List.of(item.get("id").getAsString()));
                    } else if (item.has("choice")) {
                        for (JsonElement choice : item.getAsJsonArray("choice")) {
                            List<String> ids = new ArrayList<>();
                            for (JsonElement id : choice.getAsJsonObject().getAsJsonArray("items")) {
                                ids.add(id.getAsString());
                            }
                            branches.add(ids);
                        }
                    }
                    if (!branches.isEmpty()) items.add(branches);
                }
                chapters.add(items);
            }
            out.add(new Arc(arc.get("id").getAsString(), chapters));
        }
        return out;
    }

    /**
     * Plays a cue to the player when a completed quest closes a chapter (the rare reveal sound) or
     * an arc (the mythical reveal sound). Reads the log after the completion has been recorded.
     */
    static void onQuestCompleted(ServerPlayer player, String questId, QuestLog log) {
        // The log must already show this quest as complete, or its own chapter reads as unfinished
        // and no cue plays.
        Completion done = completion(arcs(), questId,
            id -> { var p = log.get(id); return p != null && p.status() == QuestLog.Status.COMPLETE; });
        if (done == Completion.NONE) return;
        SoundEvent sound = done == Completion.ARC
            ? BleachSounds.CLAN_ROLL_REVEAL_MYTHICAL.get()
            : BleachSounds.CLAN_ROLL_REVEAL_RARE.get();
        // The sound is sent to this player alone, at their eye position, and not broadcast to
        // others nearby.
        player.connection.send(new ClientboundSoundPacket(
            Holder.direct(sound), SoundSource.MASTER,
            player.getX(), player.getEyeY(), player.getZ(), 0.9f, 1.0f, player.getRandom().nextLong()));
    }

}
