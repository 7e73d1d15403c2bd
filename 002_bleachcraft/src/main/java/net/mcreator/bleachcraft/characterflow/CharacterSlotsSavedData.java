/*
 * Keeps every player's character slots in one world saved-data record, encoded as an NBT compound
 * with a Version and a Players list that is sorted by id. A root with a missing or different
 * Version is kept as it is and written back unchanged, and while that holds the instance accepts
 * no writes. Per-player checkpoint files are read lazily on the first get or getOrCreate for each
 * player, and a file's slots replace the ones in memory only when its revision is higher.
 * get(ServerLevel) resolves the overworld's instance and attaches the checkpoint directory.
 * PlayerSlots holds fixed-length arrays with a capacity between 3 and 24, a stable character id
 * for each occupied slot, and a revision counter.
 */
package net.mcreator.bleachcraft.characterflow;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Character slots of every player, with per-player checkpoint files read on demand. */
public final class CharacterSlotsSavedData extends SavedData {
	/**
	 * SLOT_CAPACITY is both the starting and the minimum capacity. MAX_SLOT_CAPACITY sizes the
	 * slot arrays and caps both unlocking and decoding. DATA_VERSION is the only root Version that
	 * fromTag accepts.
	 */
	public static final int DATA_VERSION = 1, SLOT_CAPACITY = 3, MAX_SLOT_CAPACITY = 24;
	public static final String DATA_NAME = "bleachcraft_character_slots_v1";
	/**
	 * Converts any serialized form to NBT and accepts only a compound. Copying on both decode and
	 * encode keeps this data from sharing mutable tags with the game's storage.
	 */
	private static final Codec<CompoundTag> COMPOUND_CODEC = Codec.PASSTHROUGH.comapFlatMap(dynamic -> {
		Tag tag = dynamic.convert(NbtOps.INSTANCE).getValue();
		return tag instanceof CompoundTag compound ? DataResult.success(compound.copy())
				: DataResult.error(() -> "Character slot data must be an NBT compound");
	}, compound -> new Dynamic<>(NbtOps.INSTANCE, compound.copy()));
	/**
	 * Because loading and saving pass through fromTag and toTag, the version check and read-only
	 * preservation apply on every load and save.
	 */
	public static final Codec<CharacterSlotsSavedData> CODEC = COMPOUND_CODEC.xmap(CharacterSlotsSavedData::fromTag, CharacterSlotsSavedData::toTag);
	public static final SavedDataType<CharacterSlotsSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME), CharacterSlotsSavedData::new, CODEC);

	private final Map<UUID, PlayerSlots> players = new LinkedHashMap<>();
	/**
	 * Non-null means the root's Version was unsupported or missing. It is then saved back
	 * verbatim, and it blocks writes and checkpoint loading.
	 */
	private CompoundTag unsupportedRoot;
	/**
	 * Stays null until get(ServerLevel) attaches it, and no checkpoint file is read while it is
	 * null.
	 */
	private Path playerDir;
	/**
	 * Records players whose checkpoint file was already attempted, so each file is read at most
	 * once per instance.
	 */
	private final Set<UUID> playerFilesChecked = new HashSet<>();
	/**
	 * A read failure is stored and rethrown on every later access for that player, so their slots
	 * are never used after their checkpoint could not be read.
	 */
	private final Map<UUID, RuntimeException> playerFileFailures = new LinkedHashMap<>();

	/**
	 * The writability check runs before anything is loaded or created. Creating an entry does not
	 * call setDirty, so callers that change it must call markChanged.
	 */
	public PlayerSlots getOrCreate(UUID id) {
		requireWritable();
		loadPlayerFile(id);
		return players.computeIfAbsent(id, ignored -> new PlayerSlots());
	}

	public PlayerSlots get(UUID id) {
		if (id == null) return null;
		loadPlayerFile(id);
		return players.get(id);
	}

	void attachPlayerDir(Path directory) { this.playerDir = directory; }

	private void loadPlayerFile(UUID id) {
		if (playerDir == null || unsupportedRoot != null) return;
		RuntimeException priorFailure = playerFileFailures.get(id);
		if (priorFailure != null) throw priorFailure;
		// Returns early when the id was already present, so a file that had no content is not read
		// again.
		if (!playerFilesChecked.add(id)) return;
		CompoundTag stored;
		try {
			stored = CharacterSlotPersistence.readPlayerFile(playerDir, id);
		} catch (RuntimeException failure) {
			playerFileFailures.put(id, failure);
			BleachcraftMod.LOGGER.error("Character checkpoint for {} blocked; original files preserved", id, failure);
			throw failure;
		}
		if (stored == null) return;
		PlayerSlots current = players.get(id);
		long revision = stored.getLongOr("Revision", 0L);
		// The checkpoint wins only with a strictly higher revision. For example, memory at
		// revision 4 is kept against a file at 4 and replaced by a file at 5. A missing Revision
		// reads as 0 and never replaces an existing entry.
		if (current != null && revision <= current.revision()) return;
		PlayerSlots slots = PlayerSlots.fromTag(stored);
		players.put(id, slots);
		// Marks the data dirty so the adopted slots go into the main record on the next save.
		setDirty();
		BleachcraftMod.LOGGER.info("Character slots for {} taken from their checkpoint file (revision {} over {})", id, revision,
				current == null ? "none" : current.revision());
	}

	public void markChanged() { requireWritable(); setDirty(); }
	public boolean isReadOnly() { return unsupportedRoot != null; }
	public void requireWritable() { if (isReadOnly()) throw new IllegalStateException("Character storage uses an unsupported version. Original data has been preserved."); }

	public CompoundTag toTag() {
		if (unsupportedRoot != null) return unsupportedRoot.copy();
		CompoundTag root = new CompoundTag();
		root.putInt("Version", DATA_VERSION);
		ListTag encodedPlayers = new ListTag();
		// Sorting by UUID makes the saved order independent of the map's insertion order.
		players.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
			CompoundTag player = entry.getValue().toTag();
			player.putString("PlayerId", entry.getKey().toString());
			encodedPlayers.add(player);
		});
		root.put("Players", encodedPlayers);
		return root;
	}

	/** This player's slots as a tag carrying their PlayerId, or null when they have none. */
	public CompoundTag playerTag(UUID id) {
		// Going through get means this may read the checkpoint file and may rethrow a stored read
		// failure.
		PlayerSlots slots = get(id);
		if (slots == null) return null;
		CompoundTag player = slots.toTag();
		player.putString("PlayerId", id.toString());
		return player;
	}

	/** Scans an index tag for the tags of the wanted players, stopping once all are found. */
	static Map<UUID, CompoundTag> writtenPlayerTags(CompoundTag root, Set<UUID> wanted) {
		Map<UUID, CompoundTag> found = new HashMap<>();
		ListTag encodedPlayers = root.getListOrEmpty("Players");
		// Stops once as many players as wanted are found. A missing or malformed PlayerId makes
		// UUID parsing throw, and that entry is skipped. putIfAbsent keeps the first entry when an
		// id repeats.
		for (int index = 0; index < encodedPlayers.size() && found.size() < wanted.size(); index++) {
			CompoundTag playerTag = encodedPlayers.getCompoundOrEmpty(index);
			try {
				UUID playerId = UUID.fromString(playerTag.getStringOr("PlayerId", ""));
				if (wanted.contains(playerId)) found.putIfAbsent(playerId, playerTag);
			} catch (IllegalArgumentException ignored) {
			}
		}
		return found;
	}

	public static CharacterSlotsSavedData fromTag(CompoundTag root) {
		CharacterSlotsSavedData data = new CharacterSlotsSavedData();
		// A missing Version reads as 0, so it is treated as unsupported too.
		if (root == null || root.getIntOr("Version", 0) != DATA_VERSION) {
			data.unsupportedRoot = root == null ? new CompoundTag() : root.copy();
			BleachcraftMod.LOGGER.error("Unsupported character storage Version {}; preserving data read-only", root == null ? "missing" : root.getIntOr("Version", 0));
			return data;
		}
		ListTag encodedPlayers = root.getListOrEmpty("Players");
		for (int index = 0; index < encodedPlayers.size(); index++) {
			CompoundTag playerTag = encodedPlayers.getCompoundOrEmpty(index);
			try {
				// An entry with an unparsable PlayerId is dropped. When a PlayerId repeats, the
				// later entry overwrites the earlier one.
				UUID id = UUID.fromString(playerTag.getStringOr("PlayerId", ""));
				PlayerSlots slots = PlayerSlots.fromTag(playerTag);
				data.players.put(id, slots);
				// Regenerated character ids must be persisted, so the data is marked dirty.
				// unsupportedRoot is unset on this path, so markChanged does not throw.
				if (slots.migratedIdentities) data.markChanged();
			} catch (IllegalArgumentException ignored) {
			}
		}
		return data;
	}

	public static CharacterSlotsSavedData get(ServerLevel level) {
		if (level == null) throw new IllegalArgumentException("level");
		// Uses the overworld's storage whenever the server provides it, so every dimension shares
		// one instance.
		ServerLevel overworld = level.getServer() == null ? null : level.getServer().getLevel(Level.OVERWORLD);
		SavedDataStorage storage = (overworld == null ? level : overworld).getDataStorage();
		CharacterSlotsSavedData existing = storage.get(TYPE);
		if (existing == null) {
			// Storage returning nothing while the data file exists means decoding failed. Throwing
			// here keeps a new empty instance from standing in for that file.
			if (Files.exists(CharacterSlotPersistence.dataPath(level.getServer()))) {
				throw new IllegalStateException("Character storage could not be decoded. Original file has been preserved.");
			}
			existing = storage.computeIfAbsent(TYPE);
		}
		if (existing.playerDir == null) existing.attachPlayerDir(CharacterSlotPersistence.playerDir(level.getServer()));
		return existing;
	}

	public static final class PlayerSlots {
		/**
		 * The arrays always hold 24 entries, but the index-based accessors only reach indices
		 * below capacity.
		 */
		private final CharacterSlotSnapshot[] slots = new CharacterSlotSnapshot[MAX_SLOT_CAPACITY];
		private final UUID[] characterIds = new UUID[MAX_SLOT_CAPACITY];
		/**
		 * An activeSlot of -1 means no slot is active.
		 */
		private int capacity = SLOT_CAPACITY, activeSlot = -1;
		private boolean migratedIdentities;
		private long revision;

		public long revision() { return revision; }
		/**
		 * incrementExact throws ArithmeticException instead of wrapping to a negative revision.
		 */
		public void advanceRevision() { revision = Math.incrementExact(revision); }
		/**
		 * Copies deeply through an NBT round trip, which drops unoccupied slots and slots at or
		 * above capacity.
		 */
		public PlayerSlots copy() { return fromTag(toTag()); }

		/** The exact tag of the current state together with an independent copy decoded from it. */
		Preimage capturePreimage() {
			CompoundTag exactTag = toTag();
			// The rollback is decoded from the same tag, so it matches exactTag and shares no
			// arrays with this object.
			return new Preimage(exactTag, fromTag(exactTag));
		}

		record Preimage(CompoundTag exactTag, PlayerSlots rollback) {}

		/** Copies a snapshot back into this object (no reference is kept). */
		public void restoreFrom(PlayerSlots backup) {
			PlayerSlots restored = backup.copy();
			System.arraycopy(restored.slots, 0, this.slots, 0, MAX_SLOT_CAPACITY);
			System.arraycopy(restored.characterIds, 0, this.characterIds, 0, MAX_SLOT_CAPACITY);
			this.capacity = restored.capacity;
			this.activeSlot = backup.activeSlot;
			this.revision = backup.revision;
		}

		public int capacity() { return capacity; }
		public boolean hasSlot(int index) { return index >= 0 && index < capacity; }
		/**
		 * Returns false without any change at 24. Capacity only ever grows.
		 */
		public boolean unlockSlot() { if (capacity >= MAX_SLOT_CAPACITY) return false; capacity++; return true; }
		public CharacterSlotSnapshot slot(int index) { return hasSlot(index) ? slots[index] : null; }
		public void setSlot(int index, CharacterSlotSnapshot slot) {
			if (!hasSlot(index)) throw new IllegalArgumentException("slot index");
			// A slot holding an unsupported-format snapshot can be neither overwritten nor
			// cleared.
			requireSupported(index);
			slots[index] = slot;
			// Putting a new occupied snapshot into an occupied slot keeps that slot's existing id;
			// only renewCharacterId changes it. A null or unoccupied snapshot drops the id.
			if (slot != null && slot.occupied()) {
				if (characterIds[index] == null) characterIds[index] = UUID.randomUUID();
			} else {
				characterIds[index] = null;
			}
		}
		public void clearSlot(int index) {
			if (!hasSlot(index)) throw new IllegalArgumentException("slot index");
			requireSupported(index);
			slots[index] = null;
			characterIds[index] = null;
			if (activeSlot == index) activeSlot = -1;
		}
		public int activeSlot() { return activeSlot; }
		private void requireSupported(int index) {
			if (slots[index] != null && slots[index].hasUnsupportedFormat()) throw new IllegalStateException("This character uses an unsupported save format and has been preserved.");
		}
		public UUID characterId(int index) { return hasSlot(index) ? characterIds[index] : null; }
		public UUID activeCharacterId() { return characterId(activeSlot); }
		public boolean containsCharacter(UUID characterId) {
			if (characterId == null) return false;
			// Scans all 24 entries, including those beyond the current capacity.
			for (UUID candidate : characterIds) if (characterId.equals(candidate)) return true;
			return false;
		}

		/**
		 * Does nothing for an index outside capacity or an empty slot. The new id is redrawn until
		 * it differs from every id currently held.
		 */
		public void renewCharacterId(int index) {
			if (!hasSlot(index) || slots[index] == null) return;
			UUID fresh;
			do {
				fresh = UUID.randomUUID();
			} while (containsCharacter(fresh));
			characterIds[index] = fresh;
		}
		/**
		 * An out-of-range index clears the active slot instead of throwing. Whether the slot is
		 * occupied is not checked here.
		 */
		public void setActiveSlot(int index) { activeSlot = hasSlot(index) ? index : -1; }
		/**
		 * Checks every array entry, not only those below capacity.
		 */
		public boolean hasAnySlot() { for (CharacterSlotSnapshot slot : slots) if (slot != null && slot.occupied()) return true; return false; }

		CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putInt("ActiveSlot", activeSlot);
			tag.putLong("Revision", revision);
			tag.putInt("Capacity", capacity);
			ListTag encodedSlots = new ListTag();
			// Only occupied slots below capacity are written. Absent indices decode back as null.
			for (int index = 0; index < capacity; index++) {
				CharacterSlotSnapshot snapshot = slots[index];
				if (snapshot == null || !snapshot.occupied()) continue;
				CompoundTag slotTag = snapshot.toTag();
				// Unsupported-format snapshots are written from their own tag, without Index or
				// CharacterId being added.
				if (!snapshot.hasUnsupportedFormat()) {
					slotTag.putInt("Index", index);
					slotTag.putString("CharacterId", characterIds[index].toString());
				}
				encodedSlots.add(slotTag);
			}
			tag.put("Slots", encodedSlots);
			return tag;
		}

		private static PlayerSlots fromTag(CompoundTag tag) {
			PlayerSlots result = new PlayerSlots();
			// A negative revision becomes 0. Capacity is clamped to 3..24, so a stored 30 becomes
			// 24 and a stored 1 becomes 3.
			result.revision = Math.max(0, tag.getLongOr("Revision", 0L));
			result.capacity = Math.clamp(tag.getIntOr("Capacity", SLOT_CAPACITY), SLOT_CAPACITY, MAX_SLOT_CAPACITY);
			HashSet<UUID> usedIds = new HashSet<>();
			ListTag encodedSlots = tag.getListOrEmpty("Slots");
			for (int cursor = 0; cursor < encodedSlots.size(); cursor++) {
				CompoundTag slotTag = encodedSlots.getCompoundOrEmpty(cursor);
				int index = slotTag.getIntOr("Index", -1);
				// Entries whose Index is missing (-1) or out of range are dropped. When an index
				// repeats, the first entry wins.
				if (!result.hasSlot(index) || result.slots[index] != null) continue;
				CharacterSlotSnapshot snapshot = CharacterSlotSnapshot.fromTag(slotTag);
				if (!snapshot.occupied()) continue;
				result.slots[index] = snapshot;
				UUID characterId = null;
				try { characterId = UUID.fromString(slotTag.getStringOr("CharacterId", "")); } catch (IllegalArgumentException ignored) {}
				// A missing, malformed or duplicate CharacterId gets a fresh unused random id. It
				// also sets migratedIdentities, which makes the outer fromTag mark the data dirty.
				if (characterId == null || usedIds.contains(characterId)) {
					do { characterId = UUID.randomUUID(); } while (usedIds.contains(characterId));
					result.migratedIdentities = true;
				}
				result.characterIds[index] = characterId;
				usedIds.add(characterId);
			}
			int active = tag.getIntOr("ActiveSlot", -1);
			// The active slot survives only if it is within capacity and filled; otherwise it
			// becomes -1.
			result.activeSlot = result.hasSlot(active) && result.slots[active] != null ? active : -1;
			return result;
		}
	}

	/**
	 * Checks against the maximum capacity, not against any player's current capacity.
	 */
	public static boolean validIndex(int index) { return index >= 0 && index < MAX_SLOT_CAPACITY; }
}
