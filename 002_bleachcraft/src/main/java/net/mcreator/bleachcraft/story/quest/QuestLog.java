/*
 * Stores one character's quest progress as an insertion-ordered map from quest id to Progress,
 * together with a tracked quest id and a flag for explicitly tracking nothing, and converts it to
 * and from NBT. encode stamps the version and owner id, and decode returns an empty log when
 * either does not match. Progress holds the stage, per-objective counts, timestamps and optional
 * order state. Its mutators are package-private, so only this package can change progress. Unknown
 * fields at both the root and entry level are kept in extra tags and written back on encode.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

import org.jspecify.annotations.Nullable;

/**
 * One character-scoped quest ledger.
 *
 * <p>The decoder preserves unknown root and entry fields, and the encoder writes
 * them back.
 */
public final class QuestLog {
    /**
     * decode accepts only a tag whose Version equals this value; a tag with no Version reads as
     * this value and is accepted.
     */
    public static final int VERSION = 1;

    public enum Status { ACTIVE, COMPLETE }

    /** One quest's persisted progress. */
    public static final class Progress {
        private Status status = Status.ACTIVE;
        /**
         * counts has one slot per objective and is never null, because the constructor, fromTag
         * and restart all assign it.
         */
        private int stage; private int[] counts;
        /**
         * stageMoved is set only when setStage really changes the stage and is consumed by
         * stampStage. It is not saved, so a pending stamp is lost on save and reload.
         */
        private long startedAt, stageAt; private boolean stageMoved;
        private long completedAt; private int completions;

        // Order instance state; empty unless the quest is an order.
        private String orderKey = "", siteDimension = "";
        private int siteX, siteZ; private long deadline;
        private boolean spawned;
        /** The order's sender, "" if none. */
        private String sender = "";
        /** The order's current stop, 0 if none. */
        private int stop;

        /**
         * Entry fields that fromTag did not recognise; toTag starts from a copy of them.
         */
        private CompoundTag extra = new CompoundTag();

        public Progress(int objectives, long now) {
            // A negative objective count yields an empty array instead of throwing.
            counts = new int[Math.max(0, objectives)];
            startedAt = stageAt = now;
        }

        public Status status() { return status; }

        /** The current stage's index. */
        public int stage() { return stage; }

        /**
         * An out-of-range objective reads as 0, so callers need no bounds check.
         */
        public int count(int objective) { return objective >= 0 && objective < counts.length ? counts[objective] : 0; }

        /**
         * Returns a clone, so callers cannot change the stored counts through it.
         */
        public int[] counts() { return counts.clone(); }

        public long startedAt() { return startedAt; }

        public long completedAt() { return completedAt; }

        /** How many times this quest has been completed. */
        public int completions() { return completions; }

        /** Order key; empty for a quest that is not an order. */
        public String orderKey() { return orderKey; }

        public boolean isOrder() { return !orderKey.isEmpty(); }
        public String siteDimension() { return siteDimension; }
        public int siteX() { return siteX; }

        public int siteZ() { return siteZ; }

        public long deadline() { return deadline; }

        public boolean spawned() { return spawned; }

        /** The order's current stop, 0 if none. */
        public int stop() { return stop; }

        /** Moves the site in place; counts are kept. */
        void moveSite(int x, int z) { siteX = x; siteZ = z; }

        /** Switches to another stop in place; counts are kept and the spawn flag is reset. */
        void setStop(int stop, String dimension, int x, int z) {
            // A negative stop is clamped to 0, which is also the "none" value that toTag leaves
            // out.
            this.stop = Math.max(0, stop);
            this.siteDimension = dimension == null ? "" : dimension;
            this.siteX = x; this.siteZ = z;
            this.spawned = false;
        }

        public String sender() { return sender; }

        void setOrder(String key, String dimension, int x, int z, long deadline) {
            setOrder(key, dimension, x, z, deadline, "");
        }

        void setOrder(String key, String dimension, int x, int z, long deadline, String sender) {
            orderKey = key == null ? "" : key;
            siteDimension = dimension == null ? "" : dimension;
            // A new order clears the spawn flag and resets the stop to 0, while the objective
            // counts are left as they are.
            siteX = x; siteZ = z; this.deadline = deadline; spawned = false;
            this.sender = sender == null ? "" : sender;
            stop = 0;
        }

        void setSpawned(boolean spawned) { this.spawned = spawned; }

        void setCount(int objective, int value) {
            // An out-of-range objective is ignored, and a negative value is stored as 0.
            if (objective >= 0 && objective < counts.length) counts[objective] = Math.max(0, value);
        }

        void setStage(int stage) {
            int next = Math.max(0, stage);
            // For example, with stage 2, setStage(2) leaves the flag unset, and setStage(-1) from
            // stage 0 clamps to 0 and also leaves it unset.
            if (next != this.stage) stageMoved = true;
            this.stage = next;
        }

        public long stageAt() { return stageAt; }

        /**
         * Returns true once per change. For example, setStage(1), setStage(2), stampStage(100)
         * sets stageAt to 100 and returns true, and a second stampStage returns false.
         */
        boolean stampStage(long now) {
            if (!stageMoved) return false;
            stageMoved = false; stageAt = now; return true;
        }

        /** Starts a new attempt, discarding stage and objective progress. Completion history is kept. */
        void restart(int objectives, long now) {
            // completedAt, completions and all order fields survive a restart.
            status = Status.ACTIVE; stage = 0; counts = new int[Math.max(0, objectives)];
            startedAt = stageAt = now;
            stageMoved = false;
        }

        /**
         * completions increments on every call, even when the quest is already complete.
         */
        void complete(long now) { status = Status.COMPLETE; completedAt = now; completions++; }

        /** Resizes the counts to the objective count (extra counts are dropped) and
         *  caps an active quest's stage at it. */
        void fit(int objectives) {
            // copyOf pads with zeros when growing. For example, {3,1,4} fit(2) gives {3,1}, and
            // fit(4) gives {3,1,4,0}.
            if (counts.length != objectives) counts = Arrays.copyOf(counts, Math.max(0, objectives));
            // The stage may equal the objective count. A completed quest's stage is left
            // unchanged.
            if (status == Status.ACTIVE && stage > objectives) stage = objectives;
        }

        CompoundTag toTag() {
            // Unknown fields go in first so they round-trip; known keys were excluded from extra
            // by fromTag.
            CompoundTag out = extra.copy();
            out.putString("Status", status.name()); out.putInt("Stage", stage);
            out.put("Counts", new IntArrayTag(counts.clone()));
            out.putLong("Started", startedAt); out.putLong("StageAt", stageAt);
            out.putLong("Completed", completedAt);
            out.putInt("Completions", completions);
            // Order fields are written only for orders, and the sender and stop only when
            // non-default, so the decode defaults restore the omitted values.
            if (!orderKey.isEmpty()) {
                out.putString("OrderKey", orderKey); out.putString("SiteDim", siteDimension);
                out.putInt("SiteX", siteX); out.putInt("SiteZ", siteZ);
                out.putLong("Deadline", deadline); out.putBoolean("Spawned", spawned);
                if (!sender.isEmpty()) out.putString("Sender", sender);
                if (stop > 0) out.putInt("OrderStop", stop);
            }
            return out;
        }

        static Progress fromTag(CompoundTag tag) {
            // Missing Counts give an empty array; the length is then whatever was stored until fit
            // resizes it.
            int[] counts = tag.getIntArray("Counts").orElse(new int[0]);
            Progress progress = new Progress(counts.length, tag.getLongOr("Started", 0L));
            progress.counts = counts.clone();
            progress.stage = Math.max(0, tag.getIntOr("Stage", 0));
            // A missing StageAt falls back to the start time.
            progress.stageAt = tag.getLongOr("StageAt", progress.startedAt);
            // Any status other than exactly "COMPLETE", including a missing one, reads as ACTIVE.
            progress.status = "COMPLETE".equals(tag.getStringOr("Status", "ACTIVE"))
                    ? Status.COMPLETE : Status.ACTIVE;
            progress.completedAt = tag.getLongOr("Completed", 0L);
            progress.completions = Math.max(0, tag.getIntOr("Completions", 0));
            progress.orderKey = tag.getStringOr("OrderKey", "");
            progress.siteDimension = tag.getStringOr("SiteDim", "");
            progress.siteX = tag.getIntOr("SiteX", 0); progress.siteZ = tag.getIntOr("SiteZ", 0);
            progress.deadline = tag.getLongOr("Deadline", 0L); progress.spawned = tag.getBooleanOr("Spawned", false);
            progress.sender = tag.getStringOr("Sender", "");
            progress.stop = Math.max(0, tag.getIntOr("OrderStop", 0));
            // Id is listed in PROGRESS_FIELDS, so the id that encode adds to each entry is not
            // kept again in extra.
            progress.extra = unknown(tag, PROGRESS_FIELDS);
            return progress;
        }
    }

    static final Set<String> PROGRESS_FIELDS = Set.of(
            "Id", "Status", "Stage", "Counts", "Started", "StageAt", "Completed", "Completions",
            "OrderKey", "SiteDim", "SiteX", "SiteZ", "Deadline", "Spawned", "Sender", "OrderStop");

    static final Set<String> ROOT_FIELDS = Set.of(
            "Version", "Schema", "Character", "Quests", "Tracked", "Untracked");

    /** Copies every entry of {@code source} whose key is not in {@code known}. */
    static CompoundTag unknown(CompoundTag source, Set<String> known) {
        CompoundTag out = new CompoundTag();
        // Copies each value, so later edits to the source tag do not reach the result.
        for (String key : source.keySet()) if (!known.contains(key)) out.put(key, source.get(key).copy());
        return out;
    }

    /**
     * Insertion order is what encode writes and what active() returns.
     */
    private final Map<String, Progress> quests = new LinkedHashMap<>();
    private String tracked = "";
    private boolean untracked;
    private CompoundTag extra = new CompoundTag();
    /**
     * Defaults to true; this class only stores the flag and does not check it itself.
     */
    private boolean writable = true;

    public boolean writable() { return writable; }

    void setWritable(boolean writable) { this.writable = writable; }

    public @Nullable Progress get(String questId) { return questId == null ? null : quests.get(questId); }

    public Map<String, Progress> quests() { return Collections.unmodifiableMap(quests); }

    /** A snapshot of the active quest ids. */
    public List<String> active() {
        List<String> out = new ArrayList<>();
        quests.forEach((id, p) -> { if (p.status() == Status.ACTIVE) out.add(id); });
        return out;
    }

    void put(String questId, Progress progress) { quests.put(questId, progress); }

    /**
     * Removing the tracked quest clears the tracked id but leaves the untracked flag as it was.
     */
    boolean remove(String questId) {
        boolean removed = quests.remove(questId) != null;
        if (removed && tracked.equals(questId)) tracked = "";
        return removed;
    }

    /**
     * extra and writable are not reset.
     */
    void clear() { quests.clear(); tracked = ""; untracked = false; }

    /** The tracked quest id, or "". */
    public String tracked() { return tracked; }

    /** Tracks a quest; a non-empty id clears the untracked flag. */
    void track(String questId) {
        // Null is stored as "". An empty id leaves the untracked flag unchanged.
        tracked = questId == null ? "" : questId;
        if (!tracked.isEmpty()) untracked = false;
    }

    /** Whether the player explicitly tracks nothing. */
    public boolean untracked() { return untracked; }

    void untrack() { tracked = ""; untracked = true; }

    /** Restores the tracked id and clears the untracked flag. */
    void resume(String questId) { tracked = questId == null ? "" : questId; untracked = false; }

    public CompoundTag encode(@Nullable UUID owner) {
        CompoundTag out = extra.copy();
        // Schema is always written as 1, but decode does not read it.
        out.putInt("Version", VERSION); out.putInt("Schema", 1);
        out.putString("Character", owner == null ? "" : owner.toString());
        ListTag list = new ListTag();
        quests.forEach((id, progress) -> { CompoundTag entry = progress.toTag(); entry.putString("Id", id); list.add(entry); });
        out.put("Quests", list); out.putString("Tracked", tracked); out.putBoolean("Untracked", untracked); return out;
    }

    /** Returns an empty log for an unknown version or another character's log. */
    public static QuestLog decode(@Nullable CompoundTag tag, @Nullable UUID owner) {
        QuestLog log = new QuestLog();
        // A null or empty tag gives an empty log, and so does a Version other than VERSION; a
        // missing Version passes.
        if (tag == null || tag.isEmpty() || tag.getIntOr("Version", VERSION) != VERSION) return log;
        String foreign = tag.getStringOr("Character", "");
        // A null owner matches only a tag whose Character is "" or missing.
        String expected = owner == null ? "" : owner.toString();
        if (!foreign.equals(expected)) return log;
        ListTag list = tag.getListOrEmpty("Quests");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            String id = entry.getStringOr("Id", "");
            // Entries with an empty id are dropped. For a duplicate id, putIfAbsent keeps the
            // first entry.
            if (!id.isEmpty()) log.quests.putIfAbsent(id, Progress.fromTag(entry));
        }
        // The tracked id is restored as stored and is not checked against the decoded quests.
        log.tracked = tag.getStringOr("Tracked", ""); log.untracked = tag.getBooleanOr("Untracked", false); log.extra = unknown(tag, ROOT_FIELDS);
        return log;
    }
}
