package net.mcreator.bleachcraft.story.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Story state: flags, counters and per-NPC memory. The durable truth lives in
 * the player's persistent data under one compound; each view is bound to that
 * compound when it is created.
 */
public final class StoryState {
	/**
	 * The persistent-data key holding the whole story compound; the sync poll and the clone
	 * handler read the same key.
	 */
	public static final String KEY = "bc_story_state";

	static final String CHARACTER = "Character";
	static final String FLAGS = "Flags";
	static final String COUNTERS = "Counters";
	static final String MEMORY = "Memory";

	/**
	 * Longest accepted key after normalisation. Longer keys are rejected rather
	 * than truncated into a different key.
	 */
	public static final int MAX_KEY_LENGTH = 96;

	/**
	 * Pre-ledger player-data keys holding comma-joined ids, each paired with the
	 * flag format its ids are migrated into.
	 */
	static final String[][] LEGACY_FLAG_KEYS = {
			{"bc_maiden_met", "soulweaver.%s.pact"},
			{"bc_maiden_offered", "soulweaver.%s.offered"}
	};

	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	private final @Nullable ServerPlayer player; // null for the client mirror and detached views
	private final CompoundTag root;

	private StoryState(@Nullable ServerPlayer player, CompoundTag root) {
		this.player = player;
		this.root = root;
	}

	/**
	 * The live ledger of a server-side player, bound to their active character.
	 * Resolve it fresh; an instance taken before a character switch is bound to
	 * the previous character.
	 */
	public static StoryState of(ServerPlayer player) {
		if (player == null)
			throw new IllegalArgumentException("StoryState.of(null)");
		CompoundTag data = player.getPersistentData();
		UUID character = activeCharacter(player);
		CompoundTag root = bind(data, character);
		StoryState state = new StoryState(player, root);
		// Only a live view re-syncs after migration. A detached view migrates in memory with
		// nothing scheduled.
		if (migrateLegacy(data, state))
			state.markDirty();
		return state;
	}

	/**
	 * A view over a raw persistent-data compound with no live player; its changes
	 * notify no listeners and schedule no sync.
	 */
	public static StoryState detached(CompoundTag data, @Nullable UUID character) {
		CompoundTag root = bind(data, character);
		StoryState state = new StoryState(null, root);
		migrateLegacy(data, state);
		return state;
	}

	/**
	 * The character-scoped root: it is stamped with its owner's id, and a root
	 * stamped for another character is replaced with a fresh one.
	 */
	static CompoundTag bind(CompoundTag data, @Nullable UUID character) {
		// A null character stamps "", so a characterless root only ever matches another
		// characterless lookup.
		String active = character == null ? "" : character.toString();
		CompoundTag root = data.getCompound(KEY).orElse(null);
		// A mismatched stamp is overwritten in place: the previous character's flags, counters and
		// memory are discarded, not kept aside.
		if (root == null || !root.getStringOr(CHARACTER, "").equals(active)) {
			root = new CompoundTag();
			root.putString(CHARACTER, active);
			data.put(KEY, root);
		}
		return root;
	}

	/**
	 * Fold the pre-ledger flag lists into the story tag and remove the old keys.
	 * Idempotent; returns whether anything was migrated.
	 */
	static boolean migrateLegacy(CompoundTag data, StoryState state) {
		boolean changed = false;
		for (String[] legacy : LEGACY_FLAG_KEYS) {
			if (!data.contains(legacy[0]))
				continue;
			for (String id : csv(data.getStringOr(legacy[0], ""))) {
				// Ids from csv are already normalised; Locale.ROOT keeps the formatting
				// independent of the server locale.
				state.flagsTag().putByte(String.format(Locale.ROOT, legacy[1], id), (byte) 1);
			}
			// Removing the legacy key after folding it in is what makes a second call a no-op.
			data.remove(legacy[0]);
			changed = true;
		}
		return changed;
	}

	/** The old comma-joined list format: normalised, blanks skipped, deduped. */
	static Set<String> csv(String raw) {
		Set<String> out = new LinkedHashSet<>();
		if (raw == null)
			return out;
		for (String part : raw.split(",")) {
			String id = norm(part);
			if (id != null)
				out.add(id);
		}
		return out;
	}

	/** An unreadable active character leaves the ledger characterless. */
	private static @Nullable UUID activeCharacter(ServerPlayer player) {
		try {
			return Souls.activeCharacterId(player);
		} catch (RuntimeException unreadable) {
			return null; // owner cannot be known, so the root is stamped characterless
		}
	}

	/** The owning player; {@code null} on the client mirror and detached views. */
	public @Nullable ServerPlayer player() {
		return player;
	}

	// ─────────────────────────────────────────────────────────────── flags ──

	public boolean flag(String flag) {
		String key = norm(flag);
		return key != null && flagsTag().getByteOr(key, (byte) 0) != 0;
	}

	public void setFlag(String flag, boolean value) {
		String key = norm(flag);
		if (key == null)
			return;
		// Re-normalising an already normalised key returns it unchanged, so this reads the same
		// entry that is written.
		boolean before = flag(key);
		if (before == value)
			return; // no-op writes never dirty the wire
		if (value)
			flagsTag().putByte(key, (byte) 1);
		else
			flagsTag().remove(key);
		changed(new Change(Change.Kind.FLAG, null, key, before ? 1 : 0, value ? 1 : 0));
	}

	/** Every set flag, sorted. The caller's own snapshot — the ledger doesn't keep one. */
	public List<String> flags() {
		// Cleared flags are removed, not stored as zero, so the key set is exactly the set flags.
		List<String> out = new ArrayList<>(flagsTag().keySet());
		out.sort(null);
		return out;
	}

	// ────────────────────────────────────────────────────────── counters ──

	public int counter(String counter) {
		String key = norm(counter);
		return key == null ? 0 : countersTag().getIntOr(key, 0);
	}

	/** Saturating: a counter is pinned at the int bounds, never wrapped. */
	public void add(String counter, int amount) {
		String key = norm(counter);
		if (key == null || amount == 0)
			return;
		set(key, saturatedAdd(counter(key), amount));
	}

	public void set(String counter, int value) {
		String key = norm(counter);
		if (key == null)
			return;
		int before = counter(key);
		if (before == value)
			return;
		if (value == 0)
			countersTag().remove(key); // an absent counter reads as zero, like one never created
		else
			countersTag().putInt(key, value);
		changed(new Change(Change.Kind.COUNTER, null, key, before, value));
	}

	/** Every set counter, sorted. */
	public List<String> counters() {
		List<String> out = new ArrayList<>(countersTag().keySet());
		out.sort(null);
		return out;
	}

	// ─────────────────────────────────────────────────── NPC emotion memory ──

	public int memory(String npcId, String key) {
		String npc = norm(npcId);
		String name = norm(key);
		if (npc == null || name == null)
			return 0;
		CompoundTag tag = memoryTag().getCompound(npc).orElse(null);
		return tag == null ? 0 : tag.getIntOr(name, 0);
	}

	public void setMemory(String npcId, String key, int value) {
		String npc = norm(npcId);
		String name = norm(key);
		if (npc == null || name == null)
			return;
		// Memory is read before the channel compound is created, so a zero write to a stranger
		// returns before creating an empty channel.
		int before = memory(npc, name);
		if (before == value)
			return;
		CompoundTag tag = memoryTag().getCompound(npc).orElse(null);
		if (tag == null) {
			tag = new CompoundTag();
			memoryTag().put(npc, tag);
		}
		if (value == 0) {
			tag.remove(name);
			if (tag.isEmpty())
				memoryTag().remove(npc); // drop the channel once it remembers nothing
		} else {
			tag.putInt(name, value);
		}
		changed(new Change(Change.Kind.MEMORY, npc, name, before, value));
	}

	/** Saturating adjust: pinned at the int bounds, never wrapped. */
	public void addMemory(String npcId, String key, int amount) {
		if (amount == 0)
			return;
		setMemory(npcId, key, saturatedAdd(memory(npcId, key), amount));
	}

	/** The NPC ids that remember anything, sorted. */
	public List<String> rememberingNpcs() {
		List<String> out = new ArrayList<>(memoryTag().keySet());
		out.sort(null);
		return out;
	}

	/** One NPC's remembered keys, sorted; empty for a stranger. */
	public List<String> memoryKeys(String npcId) {
		String npc = norm(npcId);
		CompoundTag tag = npc == null ? null : memoryTag().getCompound(npc).orElse(null);
		List<String> out = tag == null ? new ArrayList<>() : new ArrayList<>(tag.keySet());
		out.sort(null);
		return out;
	}

	// ────────────────────────────────────────────────────────────── sync ──

	/** Schedule a resync for the owning player; does nothing for detached views. */
	public void markDirty() {
		if (player != null)
			StoryStateSync.dirty(player);
	}

	/** Forget every flag, counter and memory. */
	public void clear() {
		// Each child compound is recreated empty by child() on its next access.
		root.remove(FLAGS);
		root.remove(COUNTERS);
		root.remove(MEMORY);
		// Fires even when nothing was stored, so clearing an empty ledger still dirties and
		// notifies.
		changed(new Change(Change.Kind.CLEARED, null, "", 0, 0));
	}

	/** A deep copy of the backing compound — what the wire carries. */
	public CompoundTag copyTag() {
		return root.copy();
	}

	// ──────────────────────────────────────────────────────── listeners ──

	private void changed(Change change) {
		// Dirtying comes before listeners run, so a failing listener cannot stop the resync.
		markDirty();
		if (player == null)
			return; // detached views notify no listeners
		// Copy-on-write iteration: a listener added or removed during this loop takes effect from
		// the next change.
		for (Listener listener : LISTENERS) {
			try {
				listener.changed(player, this, change);
			} catch (RuntimeException failure) {
				// One failing listener is logged and skipped; the rest still run and the write
				// stands.
				StoryLog.LOGGER.warn("A story state listener failed on {}", change, failure);
			}
		}
	}

	/** Register a change listener; {@code null} is ignored. */
	public static void listen(Listener listener) {
		if (listener != null)
			LISTENERS.add(listener);
	}

	public static void unlisten(Listener listener) {
		LISTENERS.remove(listener);
	}

	/** Called after each mutation of a player's ledger, on the writing thread. */
	@FunctionalInterface
	public interface Listener {
		void changed(ServerPlayer player, StoryState state, Change change);
	}

	/** One mutation, with the value before and after it. */
	public record Change(Change.Kind kind, @Nullable String npc, String key, int before, int after) {
		public enum Kind {
			FLAG, COUNTER, MEMORY, CLEARED
		}
	}

	// ─────────────────────────────────────────────────────── internals ──

	private CompoundTag flagsTag() {
		return child(FLAGS);
	}

	private CompoundTag countersTag() {
		return child(COUNTERS);
	}

	private CompoundTag memoryTag() {
		return child(MEMORY);
	}

	/**
	 * Reads create the child too, so even a query can add an empty compound to the stored tag.
	 */
	private CompoundTag child(String name) {
		CompoundTag tag = root.getCompound(name).orElse(null);
		if (tag == null) {
			tag = new CompoundTag();
			root.put(name, tag);
		}
		return tag;
	}

	/**
	 * The key discipline: trimmed, lowercased, bounded. Lowercasing keeps keys
	 * forgiving ("Talk" and "talk" are one flag); a blank or oversized key
	 * yields {@code null}.
	 */
	public static @Nullable String norm(@Nullable String key) {
		if (key == null)
			return null;
		// Locale.ROOT keeps lowercasing locale-independent; some locales fold "I" differently.
		String out = key.trim().toLowerCase(Locale.ROOT);
		// Checked after trimming, so surrounding whitespace does not count toward the 96
		// characters.
		return out.isEmpty() || out.length() > MAX_KEY_LENGTH ? null : out;
	}

	/** Saturating int arithmetic: a counter pinned at its bounds, never wrapped. */
	static int saturatedAdd(int a, int b) {
		// Widened to long so the sum cannot wrap before clamping. Example: MIN_VALUE + (-1) gives
		// MIN_VALUE.
		long sum = (long) a + b;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum));
	}
}
