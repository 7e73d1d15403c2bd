/*
 * Holds one Progress per quest id in insertion order, plus one tracked quest id, and converts the
 * whole log to and from NBT. Progress stores the stage, per-objective counts, timestamps and an
 * optional order site, and its setters are package-private. encode writes each Progress through
 * toTag and adds its Id; decode gives an empty log unless version and character match, then
 * rebuilds each entry with fromTag. Keys not listed in PROGRESS_FIELDS or ROOT_FIELDS are kept in
 * extra and written back, so unlisted data survives a load and save.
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

public final class QuestLog {

	public static final int VERSION = 1;

	public enum Status {
		ACTIVE, COMPLETE
	}

	public static final class Progress {

		private Status status = Status.ACTIVE;
		private int stage;
		private int[] counts;
		private long startedAt;
		private long stageAt;
		/**
		 * Set by setStage only when the stage value changes, and cleared by stampStage, so stageAt
		 * gets the time passed to stampStage, not the time of setStage.
		 */
		private boolean stageMoved;
		private long completedAt;
		private int completions;
		private String orderKey = "";
		private String siteDimension = "";
		private int siteX;
		private int siteZ;
		private long deadline;
		private boolean spawned;
		private String sender = "";
		/**
		 * Keeps the entry's unlisted keys; toTag starts from a copy of it, so known fields
		 * overwrite any key with the same name.
		 */
		private CompoundTag extra = new CompoundTag();

		public Progress(int objectives, long now) {
			// A negative objective count gives an empty array instead of an exception.
			this.counts = new int[Math.max(0, objectives)];
			this.startedAt = now;
			this.stageAt = now;
		}

		public Status status() {
			return status;
		}

		public int stage() {
			return stage;
		}

		public int count(int objective) {
			// An index outside the array reads as 0 instead of throwing.
			return objective >= 0 && objective < counts.length ? counts[objective] : 0;
		}

		public int[] counts() {
			return counts.clone();
		}

		public long startedAt() {
			return startedAt;
		}

		public long completedAt() {
			return completedAt;
		}

		public int completions() {
			return completions;
		}

		public String orderKey() {
			return orderKey;
		}

		public boolean isOrder() {
			return !orderKey.isEmpty();
		}

		public String siteDimension() {
			return siteDimension;
		}

		public int siteX() {
			return siteX;
		}

		public int siteZ() {
			return siteZ;
		}

		public long deadline() {
			return deadline;
		}

		public boolean spawned() {
			return spawned;
		}

		public String sender() {
			return sender;
		}

		void setOrder(String key, String dimension, int x, int z, long deadline) {
			setOrder(key, dimension, x, z, deadline, "");
		}

		/**
		 * Null strings become "", and spawned is reset so each new order starts unspawned.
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

		void setSpawned(boolean spawned) {
			this.spawned = spawned;
		}

		/**
		 * Out-of-range indexes are ignored and negative values are stored as 0, e.g. setCount(0,
		 * -3) stores 0.
		 */
		void setCount(int objective, int value) {
			if (objective >= 0 && objective < counts.length)
				counts[objective] = Math.max(0, value);
		}

		void setStage(int stage) {
			int next = Math.max(0, stage);
			if (next != this.stage)
				this.stageMoved = true;
			this.stage = next;
		}

		public long stageAt() {
			return stageAt;
		}

		/**
		 * Returns true once per stage change: after setStage(2) from stage 1, stampStage(100) sets
		 * stageAt to 100 and returns true, and a second call returns false.
		 */
		boolean stampStage(long now) {
			if (!stageMoved)
				return false;
			stageMoved = false;
			stageAt = now;
			return true;
		}

		/**
		 * completions, completedAt and the order fields are kept, so a repeated quest keeps
		 * counting its completions.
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
			this.completions++;
		}

		/**
		 * Arrays.copyOf drops extra counts or pads with zeros. An active stage is capped at the
		 * objective count, e.g. stage 5 with 3 objectives becomes 3.
		 */
		void fit(int objectives) {
			if (counts.length != objectives)
				counts = Arrays.copyOf(counts, Math.max(0, objectives));
			if (status == Status.ACTIVE && stage > objectives)
				stage = objectives;
		}

		CompoundTag toTag() {
			CompoundTag tag = extra.copy();
			tag.putString("Status", status.name());
			tag.putInt("Stage", stage);
			tag.put("Counts", new IntArrayTag(counts.clone()));
			tag.putLong("Started", startedAt);
			tag.putLong("StageAt", stageAt);
			tag.putLong("Completed", completedAt);
			tag.putInt("Completions", completions);
			// Order fields are written only for orders; fromTag falls back to empty or zero values
			// when they are absent.
			if (!orderKey.isEmpty()) {
				tag.putString("OrderKey", orderKey);
				tag.putString("SiteDim", siteDimension);
				tag.putInt("SiteX", siteX);
				tag.putInt("SiteZ", siteZ);
				tag.putLong("Deadline", deadline);
				tag.putBoolean("Spawned", spawned);
				if (!sender.isEmpty())
					tag.putString("Sender", sender);
			}
			return tag;
		}

		static Progress fromTag(CompoundTag tag) {
			// A missing Counts gives an empty array, a missing StageAt falls back to Started, and
			// any Status other than COMPLETE reads as ACTIVE.
			int[] counts = tag.getIntArray("Counts").orElse(new int[0]);
			Progress progress = new Progress(counts.length, tag.getLongOr("Started", 0L));
			progress.counts = counts.clone();
			progress.stage = Math.max(0, tag.getIntOr("Stage", 0));
			progress.stageAt = tag.getLongOr("StageAt", progress.startedAt);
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
			progress.extra = unknown(tag, PROGRESS_FIELDS);
			return progress;
		}

	}

	/**
	 * Id is listed because encode adds it to every entry, so it is not copied into extra.
	 */
	static final Set<String> PROGRESS_FIELDS = Set.of("Id", "Status", "Stage", "Counts", "Started", "StageAt",
			"Completed", "Completions", "OrderKey", "SiteDim", "SiteX", "SiteZ", "Deadline", "Spawned", "Sender");
	static final Set<String> ROOT_FIELDS = Set.of("Version", "Schema", "Character", "Quests", "Tracked");

	/**
	 * Copies each value so the result shares no tags with the source.
	 */
	static CompoundTag unknown(CompoundTag tag, Set<String> known) {
		CompoundTag out = new CompoundTag();
		for (String key : tag.keySet())
			if (!known.contains(key))
				out.put(key, tag.get(key).copy());
		return out;
	}

	private final Map<String, Progress> quests = new LinkedHashMap<>();
	private String tracked = "";
	private CompoundTag extra = new CompoundTag();
	private boolean writable = true;

	public boolean writable() {
		return writable;
	}

	void setWritable(boolean writable) {
		this.writable = writable;
	}

	public @Nullable Progress get(String questId) {
		return questId == null ? null : quests.get(questId);
	}

	public Map<String, Progress> quests() {
		return Collections.unmodifiableMap(quests);
	}

	/**
	 * Ids come back in insertion order, since quests is a LinkedHashMap.
	 */
	public List<String> active() {
		List<String> out = new ArrayList<>();
		quests.forEach((id, quest) -> {
			if (quest.status() == Status.ACTIVE)
				out.add(id);
		});
		return out;
	}

	void put(String questId, Progress progress) {
		quests.put(questId, progress);
	}

	/**
	 * Clears the tracked id when the tracked quest is the one removed.
	 */
	boolean remove(String questId) {
		boolean removed = quests.remove(questId) != null;
		if (removed && tracked.equals(questId))
			tracked = "";
		return removed;
	}

	void clear() {
		quests.clear();
		tracked = "";
	}

	public String tracked() {
		return tracked;
	}

	void track(String questId) {
		tracked = questId == null ? "" : questId;
	}

	public CompoundTag encode(@Nullable UUID character) {
		CompoundTag root = extra.copy();
		root.putInt("Version", VERSION);
		root.putInt("Schema", 1);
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

	/**
	 * A missing Version counts as the current one. A null character matches only a saved empty
	 * Character string.
	 */
	public static QuestLog decode(@Nullable CompoundTag root, @Nullable UUID activeCharacter) {
		QuestLog log = new QuestLog();
		if (root == null || root.isEmpty())
			return log;
		if (root.getIntOr("Version", VERSION) != VERSION)
			return log;
		String saved = root.getStringOr("Character", "");
		String active = activeCharacter == null ? "" : activeCharacter.toString();
		if (!saved.equals(active))
			return log;
		ListTag all = root.getListOrEmpty("Quests");
		for (int i = 0; i < all.size(); i++) {
			CompoundTag entry = all.getCompoundOrEmpty(i);
			String id = entry.getStringOr("Id", "");
			if (!id.isEmpty())
				log.quests.putIfAbsent(id, Progress.fromTag(entry));
		}
		// The tracked id is restored as saved, without checking that the quest is still in the
		// log.
		log.tracked = root.getStringOr("Tracked", "");
		log.extra = unknown(root, ROOT_FIELDS);
		return log;
	}

}
