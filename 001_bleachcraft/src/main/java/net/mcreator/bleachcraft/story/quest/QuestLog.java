/*
 * Stores one character's quest progress as an insertion-ordered map from quest id to Progress,
 * plus the id of the quest being tracked, and converts it to and from an NBT compound. Progress
 * holds status, stage, per-objective counts, timestamps, a completion count, and optional order
 * fields: key, site, deadline, spawned flag and sender. Mutators are package-private, while
 * outside readers get getters, a cloned counts array and an unmodifiable map view. decode returns
 * an empty log when the tag is missing or empty, carries another Version, or was saved for a
 * different character UUID.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

import org.jspecify.annotations.Nullable;

/**
 * The stored half of the system: where one character stands in every quest it
 * has been offered. Pure data.
 */
public final class QuestLog {

    /**
     * decode discards any root whose Version differs, so changing this number drops every saved
     * log.
     */
    public static final int VERSION = 1;

    public enum Status { ACTIVE, COMPLETE }

    /** Progress in one quest. */
    public static final class Progress {

        private Status status;
        private int stage;
        /**
         * One slot per objective; the length comes from the constructor, restart or fit, and
         * setCount never stores a negative value.
         */
        private int[] counts;
        private long startedAt;
        /** When the stage last moved. */
        private long stageAt;
        /** Set by a move, cleared once the move has been stamped onto
         *  {@link #stageAt}. */
        private boolean stageMoved;
        private long completedAt;
        private int completions;

        // ---- an order in the field ------------------------------------------

        private String orderKey = "";
        private String siteDimension = "";
        private int siteX;
        private int siteZ;
        private long deadline;
        private boolean spawned;
        /** Empty unless a sender was named. */
        private String sender = "";

        /**
         * A negative objective count yields an empty counts array rather than an exception.
         */
        public Progress(int objectives, long now) {
            this.status = Status.ACTIVE;
            this.counts = new int[Math.max(0, objectives)];
            this.startedAt = now;
            this.stageAt = now;
        }

        public Status status() { return status; }
        public int stage() { return stage; }
        /**
         * An out-of-range objective reads as 0 instead of throwing.
         */
        public int count(int objective) {
            return objective >= 0 && objective < counts.length ? counts[objective] : 0;
        }
        /**
         * A clone is returned, so callers cannot write into the stored counts.
         */
        public int[] counts() { return counts.clone(); }
        public long startedAt() { return startedAt; }
        public long completedAt() { return completedAt; }
        public int completions() { return completions; }

        public String orderKey() { return orderKey; }
        /**
         * An order is any progress with a non-empty key. Since setOrder maps a null key to "",
         * passing null turns an order back into a plain quest.
         */
        public boolean isOrder() { return !orderKey.isEmpty(); }
        public String siteDimension() { return siteDimension; }
        public int siteX() { return siteX; }
        public int siteZ() { return siteZ; }
        public long deadline() { return deadline; }
        public boolean spawned() { return spawned; }
        public String sender() { return sender; }

        /** Seed an order's place in the field. */
        void setOrder(String key, String dimension, int x, int z, long deadline) {
            setOrder(key, dimension, x, z, deadline, "");
        }

        /**
         * Re-seeding always clears spawned and nulls become empty strings. The short overload
         * passes an empty sender.
         */
        void setOrder(String key, String dimension, int x, int z, long deadline, String sender) {
            this.orderKey = key == null ? "" : key;
            this.siteDimension = dimension == null ? "" : dimension;
            this.siteX = x;
            this.siteZ = z;
            this.deadline = deadline;
            this.spawned = false;
            this.sender = sender == null ? "" : sender;
        }

        /** Remember that the squad has been put in the world. */
        void setSpawned(boolean spawned) { this.spawned = spawned; }

        void setCount(int objective, int value) {
            // Negative values are clamped to 0, and an out-of-range index is ignored silently.
            if (objective >= 0 && objective < counts.length) this.counts[objective] = Math.max(0, value);
        }

        void setStage(int stage) {
            // The stage is clamped to at least 0, and stageMoved is set only on a real change. For
            // example, with stage 0, setStage(-3) clamps to 0 and does not flag a move, while
            // setStage(2) does.
            int moved = Math.max(0, stage);
            if (moved != this.stage) this.stageMoved = true;
            this.stage = moved;
        }

        /** When the current stage was settled. A quest that has never moved
         *  is timed from when it was taken. */
        public long stageAt() { return stageAt; }

        /** Stamp a freshly settled stage with the given time. */
        boolean stampStage(long now) {
            // Returns true only on the first call after a move. For example, setStage(1) then
            // stampStage(100) sets stageAt to 100 and returns true; a following stampStage(120)
            // returns false and stageAt stays 100.
            if (!stageMoved) return false;
            stageMoved = false;
            this.stageAt = now;
            return true;
        }

        /**
         * Restarting resets progress and timing but keeps completions, completedAt and all order
         * fields.
         */
        void restart(int objectives, long now) {
            this.status = Status.ACTIVE;
            this.stage = 0;
            this.counts = new int[Math.max(0, objectives)];
            this.startedAt = now;
            this.stageAt = now;
            this.stageMoved = false;
        }

        void complete(long now) {
            this.status = Status.COMPLETE;
            this.completedAt = now;
            // Counts every completion, including those across restarts, since restart never resets
            // it.
            this.completions++;
        }

        void fit(int objectives) {
            // Counts are zero-padded or truncated to the new size; for example, [3,1,4] with
            // fit(2) becomes [3,1]. An active stage is then capped at the objective count, so a
            // stage equal to it remains allowed.
            if (counts.length != objectives) this.counts = Arrays.copyOf(counts, Math.max(0, objectives));
            if (status == Status.ACTIVE && stage > objectives) this.stage = objectives;
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Status", status.name());
            tag.putInt("Stage", stage);
            tag.put("Counts", new IntArrayTag(counts.clone()));
            tag.putLong("Started", startedAt);
            tag.putLong("StageAt", stageAt);
            tag.putLong("Completed", completedAt);
            tag.putInt("Completions", completions);
            // Order fields are written only for orders, and Sender only when it is named; fromTag
            // falls back to defaults for any that are absent.
            if (!orderKey.isEmpty()) {
                tag.putString("OrderKey", orderKey);
                tag.putString("SiteDim", siteDimension);
                tag.putInt("SiteX", siteX);
                tag.putInt("SiteZ", siteZ);
                tag.putLong("Deadline", deadline);
                tag.putBoolean("Spawned", spawned);
                if (!sender.isEmpty()) tag.putString("Sender", sender);
            }
            return tag;
        }

        static Progress fromTag(CompoundTag tag) {
            // A missing Counts entry gives an empty array, and the Progress is sized from whatever
            // array was read.
            int[] counts = tag.getIntArray("Counts").orElse(new int[0]);
            Progress progress = new Progress(counts.length, tag.getLongOr("Started", 0L));
            progress.counts = counts.clone();
            progress.stage = Math.max(0, tag.getIntOr("Stage", 0));
            // A missing StageAt falls back to Started, and stageMoved always starts false after a
            // load.
            progress.stageAt = tag.getLongOr("StageAt", progress.startedAt);
            // Any stored status other than "COMPLETE", including an unknown name, loads as ACTIVE.
            progress.status = "COMPLETE".equals(tag.getStringOr("Status", "ACTIVE")) ? Status.COMPLETE : Status.ACTIVE;
            progress.completedAt = tag.getLongOr("Completed", 0L);
            progress.completions = Math.max(0, tag.getIntOr("Completions", 0));
            progress.orderKey = tag.getStringOr("OrderKey", "");
            progress.siteDimension = tag.getStringOr("SiteDim", "");
            progress.siteX = tag.getIntOr("SiteX", 0);
            progress.siteZ = tag.getIntOr("SiteZ", 0);
            progress.deadline = tag.getLongOr("Deadline", 0L);
            progress.spawned = tag.getBooleanOr("Spawned", false);
            progress.sender = tag.getStringOr("Sender", "");
            return progress;
        }
    }

    /**
     * Insertion order is kept, so active() and encode list quests in the order they were first
     * put.
     */
    private final Map<String, Progress> quests = new LinkedHashMap<>();
    private String tracked = "";

    public @Nullable Progress get(String questId) {
        return questId == null ? null : quests.get(questId);
    }

    public Map<String, Progress> quests() {
        return Collections.unmodifiableMap(quests);
    }

    public List<String> active() {
        List<String> out = new ArrayList<>();
        quests.forEach((id, progress) -> {
            if (progress.status() == Status.ACTIVE) out.add(id);
        });
        return out;
    }

    void put(String questId, Progress progress) { quests.put(questId, progress); }
    boolean remove(String questId) {
        boolean removed = quests.remove(questId) != null;
        // Removing the tracked quest also clears tracked, whereas track itself does not check that
        // the id exists.
        if (removed && tracked.equals(questId)) this.tracked = "";
        return removed;
    }
    void clear() { quests.clear(); this.tracked = ""; }

    public String tracked() { return tracked; }
    void track(String questId) { this.tracked = questId == null ? "" : questId; }

    public CompoundTag encode(@Nullable UUID character) {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", VERSION);
        // A null character is stored as "", so it decodes only when activeCharacter is also null.
        root.putString("Character", character == null ? "" : character.toString());
        ListTag all = new ListTag();
        quests.forEach((id, progress) -> {
            CompoundTag entry = progress.toTag();
            entry.putString("Id", id);
            all.add(entry);
        });
        root.put("Quests", all);
        root.putString("Tracked", tracked);
        return root;
    }

    public static QuestLog decode(@Nullable CompoundTag root, @Nullable UUID activeCharacter) {
        QuestLog log = new QuestLog();
        if (root == null || root.isEmpty() || root.getIntOr("Version", 0) != VERSION) return log;
        String saved = root.getStringOr("Character", "");
        String active = activeCharacter == null ? "" : activeCharacter.toString();
        if (!saved.equals(active)) return log; // a different character never inherits another's record
        ListTag all = root.getListOrEmpty("Quests");
        for (int i = 0; i < all.size(); i++) {
            CompoundTag entry = all.getCompoundOrEmpty(i);
            String id = entry.getStringOr("Id", "");
            // Entries without an Id are skipped; for a duplicated Id, the first entry wins.
            if (!id.isEmpty()) log.quests.putIfAbsent(id, Progress.fromTag(entry));
        }
        // Tracked is restored as saved, without checking that it names a loaded quest.
        log.tracked = root.getStringOr("Tracked", "");
        return log;
    }
}
