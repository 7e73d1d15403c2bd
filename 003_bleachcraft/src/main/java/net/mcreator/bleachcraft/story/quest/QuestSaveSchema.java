package net.mcreator.bleachcraft.story.quest;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/**
 * The persisted quest and story records carry a schema. A load migrates an
 * older record forward by applying, in order, every step that takes its
 * schema to the current one, then applies the rename tables; a record
 * newer than this build is left untouched.
 *
 * <p>Two rename kinds are supported:</p>
 * <ul>
 *   <li>quest id renames (QUEST_RENAMES) - each entry moves the record to
 *       the new id and, where both names hold entries, the further-along
 *       one takes the current name;</li>
 *   <li>flag renames (FLAG_RENAMES) - flags and counters move to the new
 *       name.</li>
 * </ul>
 * Schema 1 is the baseline plus the {@code Version} field.
 */
public final class QuestSaveSchema {
    private QuestSaveSchema() {}

    /** The schema this build writes and fully understands. */
    public static final int SCHEMA = 1;

    /** The key a schema number is stored under, in either record. */
    public static final String KEY = "Schema";

    /** Quest ids that were replaced, old -> current. */
    public static final Map<String, String> QUEST_RENAMES = Map.of();

    /** Flags and counters that were replaced, old -> current. */
    public static final Map<String, String> FLAG_RENAMES = Map.of();

    /**
     * Migration steps, one per schema: step {@code n} takes a record at
     * schema {@code n}. A step returning a new instance has its content
     * copied over the record; a step may also mutate the record in place.
     */
    static final List<UnaryOperator<CompoundTag>> QUEST_STEPS = List.of(
            // Schema 1: the baseline. Records before it carry no Version.
            QuestSaveSchema::questBaseline);

    static final List<UnaryOperator<CompoundTag>> STORY_STEPS = List.of(
            // Schema 1: the baseline; story records need no change.
            QuestSaveSchema::storyBaseline);

    /** The schema a record declares; 0 for records written before it. */
    public static int schema(@Nullable CompoundTag record) {
        // A negative stored schema is read as 0, so it migrates like an unversioned record.
        return record == null ? 0 : Math.max(0, record.getIntOr(KEY, 0));
    }

    /** True when the record was written by a newer edition than this
     * build understands. */
    public static boolean newer(@Nullable CompoundTag record) {
        return schema(record) > SCHEMA;
    }

    /** Migrate a quest-log record forward and stamp the schema, then apply
     * the quest renames. Returns false for a missing or newer-than-build
     * record, which is left untouched. */
    public static boolean migrateQuestLog(CompoundTag record) {
        if (!migrate(record, QUEST_STEPS)) {
            return false;
        }
        renameQuests(record, QUEST_RENAMES);
        return true;
    }

    /** Migrate a story record forward and stamp the schema, then apply
     * the flag renames. */
    public static boolean migrateStory(CompoundTag record) {
        if (!migrate(record, STORY_STEPS)) {
            return false;
        }
        renameFlags(record, FLAG_RENAMES);
        return true;
    }

    /** Applies the steps from the record's schema up to SCHEMA, stamping
     * the schema after each. A step that returns a new instance has its
     * content copied over {@code record}, so holders of the original
     * reference see the change. */
    static boolean migrate(CompoundTag record, List<UnaryOperator<CompoundTag>> steps) {
        // A newer record is left untouched, since steps written for older schemas could damage
        // data this build does not understand.
        if (record == null || newer(record)) {
            return false;
        }
        int at = schema(record);
        // Also stops when steps run out, so a step list shorter than SCHEMA cannot index past its
        // end.
        while (at < SCHEMA && at < steps.size()) {
            CompoundTag next = steps.get(at).apply(record);
            // Copying the new content into the same instance keeps callers holding the original
            // reference in step with the migration.
            if (next != record) {
                for (String key : List.copyOf(record.keySet())) {
                    record.remove(key);
                }
                for (String key : next.keySet()) {
                    // Each value is copied, so the stored record shares no tags with the step's
                    // returned instance.
                    record.put(key, next.get(key).copy());
                }
            }
            at++;
            // The schema is stamped after each step, so a record reports the last step actually
            // applied.
            record.putInt(KEY, at);
        }
        return true;
    }

    static CompoundTag questBaseline(CompoundTag record) {
        // An existing Version is kept; only records without one get 1.
        if (!record.contains("Version")) {
            record.putInt("Version", 1);
        }
        return record;
    }

    static CompoundTag storyBaseline(CompoundTag record) {
        return record;
    }

    /** Rewrite every quest row keyed by an old id. When both names hold
     * a row the further-along one takes the current name, and the tracked
     * quest follows its rename. */
    static void renameQuests(CompoundTag record, Map<String, String> renames) {
        if (renames.isEmpty()) {
            return;
        }
        ListTag quests = record.getListOrEmpty("Quests");
        for (int i = 0; i < quests.size(); i++) {
            CompoundTag entry = quests.getCompoundOrEmpty(i);
            String next = renames.get(entry.getStringOr("Id", ""));
            if (next == null) {
                continue;
            }
            int existing = indexOf(quests, next);
            if (existing < 0) {
                // With no row under the new name, the old row simply takes it.
                entry.putString("Id", next);
            } else if (further(entry, quests.getCompoundOrEmpty(existing))) {
                // The further-along row takes the current name; the other
                // row takes the old one.
                String old = entry.getStringOr("Id", "");
                // The two rows swap ids, so both stay in the list and neither is lost.
                quests.getCompoundOrEmpty(existing).putString("Id", old);
                entry.putString("Id", next);
            }
        }
        String tracked = record.getStringOr("Tracked", "");
        if (renames.containsKey(tracked)) {
            record.putString("Tracked", renames.get(tracked));
        }
    }

    private static int indexOf(ListTag quests, String id) {
        for (int i = 0; i < quests.size(); i++) {
            if (id.equals(quests.getCompoundOrEmpty(i).getStringOr("Id", ""))) {
                return i;
            }
        }
        return -1;
    }

    /** True when {@code current} is further along than {@code other}. */
    static boolean further(CompoundTag current, CompoundTag other) {
        boolean currentDone = "COMPLETE".equals(current.getStringOr("Status", ""));
        boolean otherDone = "COMPLETE".equals(other.getStringOr("Status", ""));
        if (currentDone != otherDone) {
            // A completed row beats an incomplete one whatever the stages; on equal status the
            // higher Stage wins, and a tie keeps the existing row.
            return currentDone;
        }
        return current.getIntOr("Stage", 0) > other.getIntOr("Stage", 0);
    }

    /**
     * Rewrite flags and counters keyed by an old name. A set old flag sets
     * the new one; a counter keeps the larger of the two values. The old
     * names are removed.
     */
    static void renameFlags(CompoundTag record, Map<String, String> renames) {
        if (renames.isEmpty()) {
            return;
        }
        CompoundTag flags = record.getCompoundOrEmpty("Flags");
        CompoundTag counters = record.getCompoundOrEmpty("Counters");
        renames.forEach((old, next) -> {
            if (flags.contains(old)) {
                // An old flag stored as 0 is dropped without setting the new one.
                if (flags.getByteOr(old, (byte) 0) != 0) {
                    flags.putByte(next, (byte) 1);
                }
                flags.remove(old);
            }
            if (counters.contains(old)) {
                // For example old 5 and new 3 leave the new counter at 5.
                counters.putInt(next, Math.max(counters.getIntOr(next, 0), counters.getIntOr(old, 0)));
                counters.remove(old);
            }
        });
        // Tags that are still empty are not written back, so renaming never adds empty Flags or
        // Counters entries.
        if (!flags.isEmpty()) {
            record.put("Flags", flags);
        }
        if (!counters.isEmpty()) {
            record.put("Counters", counters);
        }
    }

    // --- per-character ownership ---
    // Records are stamped with the character id they belong to.

    /** Whose a loaded record is, relative to the loading character. */
    public enum Owner {
        /** The stamp matches the loading character. */
        MATCH,
        /** The stamp names no live character; the record can be taken over. */
        ADOPT,
        /** The stamp names another live character. */
        FOREIGN,
        /** No character is loaded while the stamp names a live one. */
        NO_CHARACTER
    }

    /**
     * Whose a record is: a matching stamp is {@code MATCH}; a stamp naming
     * another live character is {@code FOREIGN}, or {@code NO_CHARACTER}
     * when no character is active; anything else is {@code ADOPT}.
     */
    public static Owner owner(String saved, @Nullable UUID active, Predicate<UUID> live) {
        String stamp = saved == null ? "" : saved;
        String now = active == null ? "" : active.toString();
        // Two empty values match, so a stampless record loaded with no character active is MATCH.
        if (stamp.equals(now)) {
            return Owner.MATCH;
        }
        // An unparseable or empty stamp never counts as live.
        boolean liveStamp;
        try {
            // A stamp that does not parse as a UUID is treated like an empty one and makes the
            // record adoptable.
            liveStamp = !stamp.isEmpty() && live.test(UUID.fromString(stamp));
        } catch (IllegalArgumentException bad) {
            liveStamp = false;
        }
        if (active == null) {
            return liveStamp ? Owner.NO_CHARACTER : Owner.ADOPT;
        }
        return liveStamp ? Owner.FOREIGN : Owner.ADOPT;
    }

    /** The record a holder should read, its owner and whether it is attached. */
    public record Claim(CompoundTag record, Owner owner, boolean attached) {}

    /**
     * Resolve the record under {@code key} against the loading character.
     *
     * <ul>
     *   <li>no record - the character's stashed record, or a fresh stamped
     *       one, is stored and returned attached;</li>
     *   <li>MATCH - returned attached;</li>
     *   <li>ADOPT - restamped for the loading character and returned attached;</li>
     *   <li>NO_CHARACTER - a detached copy is returned;</li>
     *   <li>FOREIGN - the record is stashed under its owner's id and replaced
     *       by the loading character's stashed record or a fresh one.</li>
     * </ul>
     */
    public static Claim claim(
            CompoundTag data, String key, String kind, @Nullable UUID active, Predicate<UUID> live) {
        String now = active == null ? "" : active.toString();
        CompoundTag record = data.getCompound(key).orElse(null);
        if (record == null) {
            CompoundTag stashed = unstash(data, kind, now);
            // A missing record is reported as MATCH because it is created for, or restored to, the
            // loading character.
            CompoundTag fresh = stashed != null ? stashed : stamped(now);
            data.put(key, fresh);
            return new Claim(fresh, Owner.MATCH, true);
        }
        Owner owner = owner(record.getStringOr("Character", ""), active, live);
        switch (owner) {
            case MATCH -> {
                return new Claim(record, owner, true);
            }
            case ADOPT -> {
                record.putString("Character", now);
                return new Claim(record, owner, true);
            }
            case NO_CHARACTER -> {
                // The copy is detached so changes made while no character is active never reach
                // the stored record.
                return new Claim(record.copy(), owner, false);
            }
            default -> {
                // Filed aside whole under its owner's id, the live record
                // swapped for the loading character's or a fresh one.
                stash(data, kind, record.getStringOr("Character", ""), record);
                CompoundTag stashed = unstash(data, kind, now);
                CompoundTag mine = stashed != null ? stashed : stamped(now);
                data.put(key, mine);
                return new Claim(mine, owner, true);
            }
        }
    }

    private static CompoundTag stamped(String character) {
        CompoundTag fresh = new CompoundTag();
        fresh.putString("Character", character);
        fresh.putInt(KEY, SCHEMA);
        return fresh;
    }

    /**
     * File a copy of a record in the stash under its character id; when
     * that slot is taken, the first free {@code id#n} slot is used.
     */
    static void stash(CompoundTag data, String kind, String id, CompoundTag record) {
        CompoundTag stash = data.getCompoundOrEmpty(STASH_KEY);
        CompoundTag shelf = stash.getCompoundOrEmpty(kind);
        String slot = id;
        int n = 1;
        // For example, with slots "u" and "u#1" taken, the next copy of u goes to "u#2".
        while (shelf.contains(slot)) {
            slot = id + "#" + n;
            n++;
        }
        shelf.put(slot, record.copy());
        stash.put(kind, shelf);
        data.put(STASH_KEY, stash);
    }

    /**
     * Drop every stashed record of a character, in every kind, including
     * its {@code #n} slots. Empty shelves and an empty stash are removed.
     */
    public static void forget(CompoundTag data, @Nullable UUID id) {
        if (id == null || data == null || !data.contains(STASH_KEY)) {
            return;
        }
        String own = id.toString();
        CompoundTag stash = data.getCompoundOrEmpty(STASH_KEY);
        for (String kind : List.copyOf(stash.keySet())) {
            CompoundTag shelf = stash.getCompoundOrEmpty(kind);
            for (String slot : List.copyOf(shelf.keySet())) {
                // The "#" in the prefix keeps an id that merely starts with this one from
                // matching.
                if (!slot.equals(own) && !slot.startsWith(own + "#")) {
                    continue;
                }
                shelf.remove(slot);
            }
            if (shelf.isEmpty()) {
                stash.remove(kind);
            } else {
                stash.put(kind, shelf);
            }
        }
        if (stash.isEmpty()) {
            data.remove(STASH_KEY);
        } else {
            data.put(STASH_KEY, stash);
        }
    }

    /** Take a previously filed record back out for its character, if any. */
    static @Nullable CompoundTag unstash(CompoundTag data, String kind, String id) {
        // Only the exact id slot is taken back; "#n" overflow slots stay in the stash.
        if (id.isEmpty() || !data.contains(STASH_KEY)) {
            return null;
        }
        CompoundTag stash = data.getCompoundOrEmpty(STASH_KEY);
        CompoundTag shelf = stash.getCompoundOrEmpty(kind);
        Tag found = shelf.get(id);
        if (!(found instanceof CompoundTag record)) {
            return null;
        }
        shelf.remove(id);
        // Empty shelves and an empty stash are pruned, leaving no leftover empty tags in the data.
        if (shelf.isEmpty()) {
            stash.remove(kind);
        } else {
            stash.put(kind, shelf);
        }
        if (stash.isEmpty()) {
            data.remove(STASH_KEY);
        } else {
            data.put(STASH_KEY, stash);
        }
        return record;
    }

    public static final String STASH_KEY = "bc_quest_stash";
    public static final String STASH_QUESTS = "quest";
    public static final String STASH_STORY = "story";
    static final String CHARACTER = "Character";
}
