package net.mcreator.bleachcraft.story.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.quest.QuestSaveSchema;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Per-character story save stored under {@code bc_story_state} in the player's
 * persistent data.
 *
 * <h3>Shape</h3>
 * <pre>
 * bc_story_state: compound
 * ├── Flags:    compound  { flagKey → 1b }
 * ├── Counters: compound  { counterKey → int }
 * └── Memory:   compound  { npc → compound{ key → int }}
 * </pre>
 *
 * <p>The blob is bound to the active character through
 * {@link QuestSaveSchema#claim}. Every actual write marks the state dirty for
 * {@link StoryStateSync} and notifies the registered listeners.
 */
public final class StoryState {
	/** Persistent-data key of the story blob. */
	public static final String KEY = "bc_story_state";

	static final String CHARACTER = "Character";
	static final String FLAGS = "Flags";
	static final String COUNTERS = "Counters";
	static final String MEMORY = "Memory";

	/** Longest key accepted by {@link #norm}. */
	public static final int MAX_KEY_LENGTH = 96;

	/** Listeners run inline inside each mutation, with the live state. */
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	/** Old flat comma-separated flag lists and the flag pattern each id is
	 *  migrated to; the old entry is removed once migrated. */
	static final String[][] LEGACY_FLAG_KEYS = {
			{ "bc_maiden_met", "soulweaver.%s.pact" },
			{ "bc_maiden_offered", "soulweaver.%s.offered" } };

	private final @Nullable ServerPlayer player;
	private final CompoundTag root;

	private StoryState(@Nullable ServerPlayer player, CompoundTag root) {
		this.player = player;
		this.root = root;
	}

	/**
	 * The character-bound story blob of {@code player}. Also migrates the legacy
	 * flat flags into the state and marks it dirty when that changed anything.
	 */
	public static StoryState of(ServerPlayer player) {
		if (player == null) throw new IllegalArgumentException("StoryState.of(null)");
		CompoundTag data = player.getPersistentData();
		StoryState state = new StoryState(player, bind(data, activeCharacter(player), Souls.liveCharacters(player)));
		// The detached variants skip this mark because a detached state has no player to sync.
		if (migrateLegacy(data, state)) state.markDirty();
		return state;
	}

	/**
	 * Offline variant of {@link #of(ServerPlayer)}: the same claim against
	 * {@code data} under the given character id, treating every character as live.
	 */
	public static StoryState detached(CompoundTag data, @Nullable UUID active) {
		return detached(data, active, other -> true);
	}

	/**
	 * Offline variant of {@link #of(ServerPlayer)} with an explicit live-character test.
	 */
	public static StoryState detached(CompoundTag data, @Nullable UUID active, Predicate<UUID> live) {
		CompoundTag root = bind(data, active, live);
		StoryState state = new StoryState(null, root);
		migrateLegacy(data, state);
		return state;
	}

	/** Claims the story record for {@code active} and migrates its content;
	 *  when the migration reports no success the caller gets a copy. */
	static CompoundTag bind(CompoundTag data, @Nullable UUID active, Predicate<UUID> live) {
		QuestSaveSchema.Claim claim = QuestSaveSchema.claim(data, KEY, "story", active, live);
		CompoundTag root = claim.record();
		if (claim.owner() == QuestSaveSchema.Owner.ADOPT)
			BleachcraftMod.LOGGER.info("Story state adopted by character {} (its old stamp was gone)", active);
		// When the schema migration does not report success the record is copied, so the state no
		// longer writes into the stored tag; migrateLegacy then sees a different root and skips.
		if (!QuestSaveSchema.migrateStory(root)) root = root.copy();
		return root;
	}

	/** Moves the legacy flat flag lists into story flags and deletes the old
	 *  entries. Only runs when {@code state} holds the stored root itself;
	 *  returns whether anything was migrated. */
	static boolean migrateLegacy(CompoundTag data, StoryState state) {
		// Identity check, not equality: legacy flags are only moved and their old entries deleted
		// when writes land in the stored blob, so a copied root never causes the old lists to be
		// dropped.
		if (data.get(KEY) != state.root) return false;
		boolean changed = false;
		for (String[] legacy : LEGACY_FLAG_KEYS)
			if (data.contains(legacy[0])) {
				// Each id fills the pattern's %s; for example "a, B,a" yields soulweaver.a.pact
				// and soulweaver.b.pact once each, since csv normalises and de-duplicates.
				for (String id : csv(data.getStringOr(legacy[0], "")))
					state.flagsTag().putByte(String.format(Locale.ROOT, legacy[1], id), (byte) 1);
				// The legacy entry is removed even when it held no valid ids, and that still
				// counts as a change.
				data.remove(legacy[0]);
				changed = true;
			}
		return changed;
	}

	/** Comma-separated list, each part normalised, dropping invalid parts and
	 *  duplicates while keeping first-seen order. */
	static Set<String> csv(String raw) {
		Set<String> out = new LinkedHashSet<>();
		if (raw == null) return out;
		for (String part : raw.split(",")) {
			String id = norm(part);
			if (id != null) out.add(id);
		}
		return out;
	}

	private static @Nullable UUID activeCharacter(ServerPlayer player) {
		try {
			return Souls.activeCharacterId(player);
		} catch (RuntimeException unreadable) {
			// Any runtime failure reading souls data is treated as having no active character, so
			// the claim runs with a null id.
			return null; // souls data unreadable: no active character
		}
	}

	public @Nullable ServerPlayer player() {
		return player;
	}

	// ---- flags ---------------------------------------------------------------

	public boolean flag(String flag) {
		String key = norm(flag);
		return key != null && flagsTag().getByteOr(key, (byte) 0) != 0;
	}

	public void setFlag(String flag, boolean value) {
		String key = norm(flag);
		if (key == null) return;
		// Reads through flag() so an absent key and a stored 0 both count as false and no event
		// fires for them.
		boolean before = flag(key);
		if (before == value) return;
		// Cleared flags are removed rather than stored as 0, so flags() lists only set flags.
		if (value) flagsTag().putByte(key, (byte) 1);
		else flagsTag().remove(key);
		changed(new Change(Change.Kind.FLAG, null, key, before ? 1 : 0, value ? 1 : 0));
	}

	/** Flag keys, sorted. */
	public List<String> flags() {
		List<String> out = new ArrayList<>(flagsTag().keySet());
		out.sort(null);
		return out;
	}

	// ---- counters ------------------------------------------------------------

	/** A counter's value; 0 when never written. */
	public int counter(String counter) {
		String key = norm(counter);
		return key == null ? 0 : countersTag().getIntOr(key, 0);
	}

	/** Adds {@code amount} (may be negative), clamped to the int range. */
	public void add(String counter, int amount) {
		String key = norm(counter);
		if (key == null || amount == 0) return;
		set(key, saturatedAdd(counter(key), amount));
	}

	public void set(String counter, int value) {
		String key = norm(counter);
		if (key == null) return;
		int before = counter(key);
		if (before == value) return;
		// Counters at zero are never stored, so counters() lists only non-zero ones.
		if (value == 0) countersTag().remove(key); // absent == zero: keep the save lean
		else countersTag().putInt(key, value);
		changed(new Change(Change.Kind.COUNTER, null, key, before, value));
	}

	public List<String> counters() {
		List<String> out = new ArrayList<>(countersTag().keySet());
		out.sort(null);
		return out;
	}

	// ---- per-NPC memory ------------------------------------------------------

	/** One remembered number of {@code npc}; 0 when unknown. */
	public int memory(String npcId, String key) {
		String npc = norm(npcId), name = norm(key);
		if (npc == null || name == null) return 0;
		// Looks up without creating the NPC compound, so reading memory does not add empty
		// entries.
		CompoundTag tag = memoryTag().getCompound(npc).orElse(null);
		return tag == null ? 0 : tag.getIntOr(name, 0);
	}

	public void setMemory(String npcId, String key, int value) {
		String npc = norm(npcId), name = norm(key);
		if (npc == null || name == null) return;
		int before = memory(npc, name);
		if (before == value) return;
		CompoundTag tag = memoryTag().getCompound(npc).orElse(null);
		if (tag == null) {
			tag = new CompoundTag();
			memoryTag().put(npc, tag);
		}
		if (value == 0) {
			tag.remove(name);
			// Also undoes the empty compound created just above when the first write for an NPC is
			// a zero.
			if (tag.isEmpty()) memoryTag().remove(npc); // leaner save, same meaning
		} else tag.putInt(name, value);
		changed(new Change(Change.Kind.MEMORY, npc, name, before, value));
	}

	public void addMemory(String npcId, String key, int amount) {
		if (amount == 0) return;
		// Saturates at the int bounds; for example MAX_VALUE plus 5 stays MAX_VALUE, and a no-op
		// result fires no event.
		setMemory(npcId, key, saturatedAdd(memory(npcId, key), amount));
	}

	/** NPC ids this save remembers anything about, sorted. */
	public List<String> rememberingNpcs() {
		List<String> out = new ArrayList<>(memoryTag().keySet());
		out.sort(null);
		return out;
	}

	/** One NPC's remembered keys, sorted. */
	public List<String> memoryKeys(String npcId) {
		String npc = norm(npcId);
		CompoundTag tag = npc == null ? null : memoryTag().getCompound(npc).orElse(null);
		List<String> out = tag == null ? new ArrayList<>() : new ArrayList<>(tag.keySet());
		out.sort(null);
		return out;
	}

	// ---- sync ------------------------------------------------------------------

	/** Mark the state for the next sync. No-op for detached states. */
	public void markDirty() {
		if (player != null) StoryStateSync.dirty(player);
	}

	/** Wipe all story content (flags, counters, memory) and emit one CLEARED event. */
	public void clear() {
		// Fires CLEARED even when the blob was already empty, unlike the other mutators which skip
		// unchanged writes.
		root.remove(FLAGS);
		root.remove(COUNTERS);
		root.remove(MEMORY);
		changed(new Change(Change.Kind.CLEARED, null, "", 0, 0));
	}

	/** Copy of the whole blob. */
	public CompoundTag copyTag() {
		return root.copy();
	}

	// ---- observation -------------------------------------------------------------

	/** One story-storage write. {@code npc} is set only for {@link Kind#MEMORY};
	 *  {@code key} is {@code ""} for {@link Kind#CLEARED}. */
	public record Change(Change.Kind kind, @Nullable String npc, String key, int before, int after) {
		public enum Kind { FLAG, COUNTER, MEMORY, CLEARED }
	}

	/** Observes every actual story-storage write of a live player. */
	@FunctionalInterface
	public interface Listener {
		/** {@code state} is the same live state being mutated. */
		void changed(ServerPlayer player, StoryState state, Change change);
	}

	/** Register an observer; null is ignored. Detached states dispatch nowhere. */
	public static void listen(Listener listener) {
		if (listener != null) LISTENERS.add(listener);
	}

	/** Remove an observer (same reference). */
	public static void unlisten(Listener listener) {
		LISTENERS.remove(listener);
	}

	private void changed(Change change) {
		// Dirty is marked before listeners run, so a listener that throws still leaves the state
		// queued for sync.
		markDirty();
		if (player == null) return;
		// Copy-on-write list: listeners may register or unregister during dispatch without
		// disturbing this loop.
		for (Listener listener : LISTENERS) try {
			listener.changed(player, this, change);
		} catch (RuntimeException failure) {
			StoryLog.LOGGER.warn("A story state listener failed on {}", change, failure);
		}
	}

	// ---- internals -----------------------------------------------------------------

	private CompoundTag flagsTag() {
		return child(FLAGS);
	}

	private CompoundTag countersTag() {
		return child(COUNTERS);
	}

	private CompoundTag memoryTag() {
		return child(MEMORY);
	}

	private CompoundTag child(String name) {
		// Reading any section creates it and writes it into the root, so even a lookup can add an
		// empty compound to the save.
		CompoundTag tag = root.getCompound(name).orElse(null);
		if (tag == null) {
			tag = new CompoundTag();
			root.put(name, tag);
		}
		return tag;
	}

	/** Trim + lowercase; blank or longer than {@link #MAX_KEY_LENGTH} after
	 *  trimming → null. */
	public static @Nullable String norm(@Nullable String key) {
		if (key == null) return null;
		String out = key.trim().toLowerCase(Locale.ROOT);
		// Length is checked after trimming, so a 100-char key with 10 spaces of padding is
		// accepted at 90 characters.
		return out.isEmpty() || out.length() > MAX_KEY_LENGTH ? null : out;
	}

	/** 32-bit saturating add: clamps instead of wrapping. */
	static int saturatedAdd(int current, int amount) {
		// Widened to long so the sum cannot overflow before clamping; for example MIN_VALUE + (-1)
		// gives MIN_VALUE.
		long sum = (long) current + amount;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum));
	}
}
