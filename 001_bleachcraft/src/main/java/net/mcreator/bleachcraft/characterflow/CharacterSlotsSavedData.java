/*
 * Keeps each player's character slots in world saved data, keyed by player UUID, and converts them
 * to and from an NBT compound stamped with a Version. CODEC carries the raw compound into fromTag
 * and out of toTag. fromTag keeps a compound with any other Version untouched in read-only mode,
 * where toTag writes it back as is and getOrCreate and markChanged throw. The static get takes the
 * instance from the overworld storage and refuses to create an empty one while a data file exists
 * on disk. PlayerSlots holds one player's fixed-size slot and character-id arrays plus a revision
 * counter that callers advance.
 */
package net.mcreator.bleachcraft.characterflow;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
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

public final class CharacterSlotsSavedData extends SavedData {
	/**
	 * Written as the root Version; any stored compound with another Version, including a missing
	 * one read as 0, loads read-only.
	 */
	public static final int DATA_VERSION = 1;
	/**
	 * Default unlocked slots; unlockSlot raises capacity by one at a time up to MAX_SLOT_CAPACITY,
	 * which also fixes the array lengths in PlayerSlots.
	 */
	public static final int SLOT_CAPACITY = 3;
	public static final int MAX_SLOT_CAPACITY = 24;
	public static final String DATA_NAME = "bleachcraft_character_slots_v1";

	// Carries the stored NBT compound through PASSTHROUGH; the versioned
	// decoding happens in fromTag.
	private static final Codec<CompoundTag> COMPOUND_CODEC = Codec.PASSTHROUGH.comapFlatMap(
			dynamic -> {
				// Converts whatever representation arrives into NBT, so the codec works with any
				// ops; a root that is not a compound becomes a decode error rather than an empty
				// store.
				Tag tag = (Tag) dynamic.convert((DynamicOps<Tag>) NbtOps.INSTANCE).getValue();
				return tag instanceof CompoundTag compound
						? DataResult.success(compound.copy())
						: DataResult.error(() -> "Character slot data must be an NBT compound");
			},
			compound -> new Dynamic<>(NbtOps.INSTANCE, compound.copy()));

	/**
	 * Past the compound check decoding does not fail: an unsupported version becomes a read-only
	 * instance instead of an error.
	 */
	public static final Codec<CharacterSlotsSavedData> CODEC =
			COMPOUND_CODEC.xmap(CharacterSlotsSavedData::fromTag, CharacterSlotsSavedData::toTag);
	public static final SavedDataType<CharacterSlotsSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
			CharacterSlotsSavedData::new,
			CODEC);

	/**
	 * Insertion order is kept in memory, but toTag sorts by UUID, so the written order does not
	 * depend on it.
	 */
	private final Map<UUID, PlayerSlots> players = new LinkedHashMap<>();
	/**
	 * Non-null only when the loaded Version was unsupported; it serves both as the read-only flag
	 * and as the exact compound written back on save.
	 */
	private CompoundTag unsupportedRoot;

	public PlayerSlots getOrCreate(UUID playerId) {
		requireWritable();
		// A new player gets an empty entry with the default capacity; creating it does not mark
		// the data dirty, so callers must call markChanged after changing it.
		return players.computeIfAbsent(playerId, ignored -> new PlayerSlots());
	}

	public PlayerSlots get(UUID playerId) {
		// Unlike getOrCreate this also works in read-only mode, and returns null for a null or
		// unknown id.
		return playerId == null ? null : players.get(playerId);
	}

	public void markChanged() {
		requireWritable();
		setDirty();
	}

	public boolean isReadOnly() {
		return unsupportedRoot != null;
	}

	public void requireWritable() {
		if (isReadOnly())
			throw new IllegalStateException("Character storage uses an unsupported version. Original data has been preserved.");
	}

	public CompoundTag toTag() {
		// Returns a copy so the preserved compound cannot be altered through the returned tag.
		if (unsupportedRoot != null)
			return unsupportedRoot.copy();
		CompoundTag root = new CompoundTag();
		root.putInt("Version", DATA_VERSION);
		ListTag encodedPlayers = new ListTag();
		// UUID ordering fixes the list order, so unchanged data encodes identically on each save.
		players.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> {
					CompoundTag player = entry.getValue().toTag();
					player.putString("PlayerId", entry.getKey().toString());
					encodedPlayers.add(player);
				});
		root.put("Players", encodedPlayers);
		return root;
	}

	public static CharacterSlotsSavedData fromTag(CompoundTag tag) {
		CharacterSlotsSavedData data = new CharacterSlotsSavedData();
		// getIntOr defaults to 0, so a compound without Version counts as unsupported version 0; a
		// null tag is preserved as an empty compound.
		if (tag == null || tag.getIntOr("Version", 0) != DATA_VERSION) {
			data.unsupportedRoot = tag == null ? new CompoundTag() : tag.copy();
			BleachcraftMod.LOGGER.error("Unsupported character storage Version {}; preserving data read-only",
					tag == null ? "missing" : (Object) Integer.valueOf(tag.getIntOr("Version", 0)));
			return data;
		}
		ListTag encodedPlayers = tag.getListOrEmpty("Players");
		for (int i = 0; i < encodedPlayers.size(); i++) {
			// Entries that are not compounds come back empty, and their missing PlayerId then
			// fails the UUID parse below.
			CompoundTag playerTag = encodedPlayers.getCompoundOrEmpty(i);
			try {
				// A missing or malformed PlayerId throws IllegalArgumentException, which drops
				// only that player entry; a later entry with the same PlayerId replaces the
				// earlier one.
				UUID playerId = UUID.fromString(playerTag.getStringOr("PlayerId", ""));
				PlayerSlots slots = PlayerSlots.fromTag(playerTag);
				data.players.put(playerId, slots);
				// Ids regenerated during load must be written back, so the data is flagged dirty
				// at once; markChanged does not throw here because the version check above passed.
				if (slots.migratedIdentities)
					data.markChanged();
			} catch (IllegalArgumentException ignored) {
			}
		}
		return data;
	}

	public static CharacterSlotsSavedData get(ServerLevel level) {
		if (level == null)
			throw new IllegalArgumentException("level");
		// Storage comes from the overworld when the server has one, so every dimension shares one
		// instance; otherwise the given level's own storage is used.
		ServerLevel overworld = level.getServer() == null
				? null
				: level.getServer().getLevel(Level.OVERWORLD);
		SavedDataStorage storage = (overworld == null ? level : overworld).getDataStorage();
		CharacterSlotsSavedData existing = storage.get(TYPE);
		if (existing != null) {
			return existing;
		}
		Path path = CharacterSlotPersistence.dataPath(level.getServer());
		if (Files.exists(path)) {
			// A prior storage exists but did not decode into this build's SavedData
			// codec. Never let the first missing field create a new empty authority
			// that can later overwrite the original recoverable NBT.
			throw new IllegalStateException(
					"Character storage could not be decoded. Original file has been preserved.");
		}
		// Only reached when no data file exists, so the new empty instance cannot shadow stored
		// data.
		return storage.computeIfAbsent(TYPE);
	}

	public static final class PlayerSlots {
		/**
		 * Both arrays are sized to MAX_SLOT_CAPACITY up front, so unlockSlot never reallocates;
		 * entries at or above capacity stay unused.
		 */
		private final CharacterSlotSnapshot[] slots = new CharacterSlotSnapshot[MAX_SLOT_CAPACITY];
		private final UUID[] characterIds = new UUID[MAX_SLOT_CAPACITY];
		private int capacity = SLOT_CAPACITY;
		/**
		 * -1 means no active slot; setActiveSlot and clearSlot fall back to it for an out-of-range
		 * or cleared index.
		 */
		private int activeSlot = -1;
		/**
		 * Set by fromTag when a CharacterId had to be generated; the outer fromTag reads it to
		 * mark the data dirty.
		 */
		private boolean migratedIdentities;
		/** Monotonic revision counter. */
		private long revision;

		public long revision() {
			return revision;
		}
		public void advanceRevision() {
			// incrementExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE,
			// so the revision never decreases.
			revision = Math.incrementExact(revision);
		}
		public PlayerSlots copy() {
			// Deep copy by an NBT round trip through toTag and fromTag.
			return fromTag(toTag());
		}

		public void restoreFrom(PlayerSlots backup) {
			// Slot contents and ids come from a fresh copy of the backup, so later changes to the
			// backup do not reach this object; activeSlot and revision are plain values read
			// straight from it.
			PlayerSlots restored = backup.copy();
			System.arraycopy(restored.slots, 0, slots, 0, MAX_SLOT_CAPACITY);
			System.arraycopy(restored.characterIds, 0, characterIds, 0, MAX_SLOT_CAPACITY);
			capacity = restored.capacity;
			activeSlot = backup.activeSlot;
			revision = backup.revision;
		}

		public int capacity() {
			return capacity;
		}
		public boolean hasSlot(int index) {
			// Valid indices run from 0 to capacity - 1; with the default capacity of 3 that is 0,
			// 1 and 2.
			return index >= 0 && index < capacity;
		}
		public boolean unlockSlot() {
			// At 24 this returns false and changes nothing; a successful unlock is not marked
			// dirty here.
			if (capacity >= MAX_SLOT_CAPACITY)
				return false;
			capacity++;
			return true;
		}

		public CharacterSlotSnapshot slot(int index) {
			return hasSlot(index) ? slots[index] : null;
		}
		public void setSlot(int index, CharacterSlotSnapshot slot) {
			if (!hasSlot(index))
				throw new IllegalArgumentException("slot index");
			requireSupported(index);
			slots[index] = slot;
			// An empty or unoccupied snapshot drops the id; an occupied one keeps any existing id,
			// so replacing a character's snapshot keeps its identity, and gets a random id only
			// when the slot had none.
			if (slot == null || !slot.occupied()) {
				characterIds[index] = null;
			} else if (characterIds[index] == null) {
				characterIds[index] = UUID.randomUUID();
			}
		}
		public void clearSlot(int index) {
			if (!hasSlot(index))
				throw new IllegalArgumentException("slot index");
			requireSupported(index);
			slots[index] = null;
			characterIds[index] = null;
			// Clearing the active slot leaves the player with no active character.
			if (activeSlot == index)
				activeSlot = -1;
		}

		public int activeSlot() {
			return activeSlot;
		}

		private void requireSupported(int index) {
			// A slot holding a snapshot in an unsupported format can be neither overwritten nor
			// cleared, which keeps its stored data intact.
			if (slots[index] != null && slots[index].hasUnsupportedFormat())
				throw new IllegalStateException(
						"This character uses an unsupported save format and has been preserved.");
		}
		public UUID characterId(int index) {
			return hasSlot(index) ? characterIds[index] : null;
		}
		public UUID activeCharacterId() {
			// With no active slot this asks for index -1, which fails hasSlot and yields null.
			return characterId(activeSlot);
		}

		public boolean containsCharacter(UUID characterId) {
			if (characterId == null)
				return false;
			// Scans all 24 entries, including those beyond capacity.
			for (UUID candidate : characterIds) {
				if (characterId.equals(candidate))
					return true;
			}
			return false;
		}

		public void setActiveSlot(int index) {
			activeSlot = hasSlot(index) ? index : -1;
		}

		public boolean hasAnySlot() {
			for (CharacterSlotSnapshot slot : slots)
				if (slot != null && slot.occupied())
					return true;
			return false;
		}

		private CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putInt("ActiveSlot", activeSlot);
			tag.putLong("Revision", revision);
			tag.putInt("Capacity", capacity);
			ListTag encodedSlots = new ListTag();
			// Only occupied slots below capacity are written.
			for (int i = 0; i < capacity; i++) {
				CharacterSlotSnapshot snapshot = slots[i];
				if (snapshot == null || !snapshot.occupied())
					continue;
				CompoundTag slotTag = snapshot.toTag();
				// A snapshot in an unsupported format is written as its own tag, without Index or
				// CharacterId.
				if (!snapshot.hasUnsupportedFormat()) {
					slotTag.putInt("Index", i);
					slotTag.putString("CharacterId", characterIds[i].toString());
				}
				encodedSlots.add(slotTag);
			}
			tag.put("Slots", encodedSlots);
			return tag;
		}

		private static PlayerSlots fromTag(CompoundTag tag) {
			PlayerSlots result = new PlayerSlots();
			result.revision = Math.max(0L, tag.getLongOr("Revision", 0L));
			// Clamped to 3..24, so a stored 1 loads as 3 and 50 as 24; hasSlot below relies on
			// capacity being set first.
			result.capacity = Math.clamp(tag.getIntOr("Capacity", SLOT_CAPACITY), SLOT_CAPACITY, MAX_SLOT_CAPACITY);
			HashSet<UUID> usedIds = new HashSet<>();
			ListTag encodedSlots = tag.getListOrEmpty("Slots");
			for (int i = 0; i < encodedSlots.size(); i++) {
				CompoundTag slotTag = encodedSlots.getCompoundOrEmpty(i);
				int index = slotTag.getIntOr("Index", -1);
				// Out-of-range indices and a second entry for the same index are skipped, so the
				// first entry wins.
				if (!result.hasSlot(index) || result.slots[index] != null)
					continue;
				CharacterSlotSnapshot snapshot = CharacterSlotSnapshot.fromTag(slotTag);
				if (!snapshot.occupied())
					continue;
				result.slots[index] = snapshot;
				UUID characterId = null;
				try {
					characterId = UUID.fromString(slotTag.getStringOr("CharacterId", ""));
				} catch (IllegalArgumentException ignored) {
				}
				// Missing or duplicate ids get a fresh unique one.
				if (characterId == null || usedIds.contains(characterId)) {
					do {
						characterId = UUID.randomUUID();
					} while (usedIds.contains(characterId));
					result.migratedIdentities = true;
				}
				result.characterIds[index] = characterId;
				usedIds.add(characterId);
			}
			int active = tag.getIntOr("ActiveSlot", -1);
			// An active index out of range or pointing at an empty slot becomes -1; for example
			// ActiveSlot 5 with capacity 3 loads with no active slot.
			result.activeSlot = result.hasSlot(active) && result.slots[active] != null ? active : -1;
			return result;
		}
	}

	/**
	 * Checks against the array size of 24, not a player's unlocked capacity.
	 */
	public static boolean validIndex(int index) {
		return index >= 0 && index < MAX_SLOT_CAPACITY;
	}
}
