/*
 * A world-level SavedData that holds, for each player UUID, a PlayerSlots record: up to 24
 * character snapshots with a stable character UUID for each, an unlocked capacity starting at 3,
 * an active slot and a revision counter. It encodes to an NBT compound with "Version" and a
 * "Players" list. A root with any other version is kept verbatim, and every write through
 * requireWritable throws. get always goes to the overworld's storage when a server is present.
 * Changes to PlayerSlots do not mark the data dirty on their own; callers must call markChanged.
 */
package net.mcreator.bleachcraft.characterflow;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.nio.file.Files;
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

/**
 * Record of each player's character slots and active slot. Data of an unsupported
 * version is preserved read-only instead of being reinterpreted.
 */
public final class CharacterSlotsSavedData extends SavedData {
    public static final int DATA_VERSION = 1;
    public static final int SLOT_CAPACITY = 3;
    public static final int MAX_SLOT_CAPACITY = 24;
    public static final String DATA_NAME = "bleachcraft_character_slots_v1";
    /**
     * Turns any serialized value into NBT and accepts only a compound, copying in both directions
     * so the stored tag is never shared with the codec's caller.
     */
    private static final Codec<CompoundTag> COMPOUND_CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                Tag converted = dynamic.convert(NbtOps.INSTANCE).getValue();
                return converted instanceof CompoundTag compound
                        ? DataResult.success(compound.copy())
                        : DataResult.error(() -> "Character slot data must be an NBT compound");
            },
            compound -> new Dynamic<>(NbtOps.INSTANCE, compound.copy()));
    public static final Codec<CharacterSlotsSavedData> CODEC =
            COMPOUND_CODEC.xmap(CharacterSlotsSavedData::fromTag, CharacterSlotsSavedData::toTag);
    /**
     * New data comes from the no-argument constructor; loaded data goes through CODEC and
     * therefore through fromTag.
     */
    public static final SavedDataType<CharacterSlotsSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
            CharacterSlotsSavedData::new,
            CODEC);
    private final Map<UUID, PlayerSlots> players = new LinkedHashMap<>();
    /**
     * Non-null only when the loaded root had an unsupported version; it then stands in for all
     * player data.
     */
    private CompoundTag unsupportedRoot;

    public PlayerSlots getOrCreate(UUID playerId) {
        requireWritable();
        // Adding a new entry does not set the dirty flag.
        return players.computeIfAbsent(playerId, ignored -> new PlayerSlots());
    }

    public PlayerSlots get(UUID playerId) {
        // Returns null both for a null id and for a player with no entry.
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
        if (isReadOnly()) throw new IllegalStateException(
                "Character storage uses an unsupported version. Original data has been preserved.");
    }

    public CompoundTag toTag() {
        // A read-only instance writes back exactly the root it loaded, so a save leaves the
        // original data unchanged.
        if (unsupportedRoot != null) return unsupportedRoot.copy();
        CompoundTag root = new CompoundTag();
        root.putInt("Version", DATA_VERSION);
        ListTag encodedPlayers = new ListTag();
        // Players are sorted by UUID so the output order does not depend on insertion order.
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

    public static CharacterSlotsSavedData fromTag(CompoundTag root) {
        CharacterSlotsSavedData data = new CharacterSlotsSavedData();
        // A missing "Version" reads as 0, so a root without one is also kept read-only.
        if (root == null || root.getIntOr("Version", 0) != DATA_VERSION) {
            // An unknown version is kept verbatim and read-only so it is never overwritten.
            data.unsupportedRoot = root == null ? new CompoundTag() : root.copy();
            BleachcraftMod.LOGGER.error(
                    "Unsupported character storage Version {}; preserving data read-only",
                    root == null ? "missing" : root.getIntOr("Version", 0));
            return data;
        }
        ListTag encodedPlayers = root.getListOrEmpty("Players");
        for (int index = 0; index < encodedPlayers.size(); index++) {
            CompoundTag playerTag = encodedPlayers.getCompoundOrEmpty(index);
            try {
                // An entry with a missing or malformed PlayerId makes UUID.fromString throw and is
                // dropped; a repeated PlayerId replaces the earlier entry.
                UUID playerId = UUID.fromString(playerTag.getStringOr("PlayerId", ""));
                PlayerSlots slots = PlayerSlots.fromTag(playerTag);
                data.players.put(playerId, slots);
                // Marks the data dirty so character IDs that were assigned while loading get
                // saved.
                if (slots.migratedIdentities) data.markChanged();
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    public static CharacterSlotsSavedData get(ServerLevel level) {
        if (level == null) throw new IllegalArgumentException("level");
        // Always use the overworld's storage, and refuse to create an empty replacement
        // when the file exists but could not be decoded.
        ServerLevel overworld = level.getServer() == null
                ? null
                : level.getServer().getLevel(Level.OVERWORLD);
        // Falls back to the given level's own storage when no server or overworld is available.
        SavedDataStorage storage = (overworld == null ? level : overworld).getDataStorage();
        CharacterSlotsSavedData existing = storage.get(TYPE);
        if (existing != null) return existing;
        if (java.nio.file.Files.exists(CharacterSlotPersistence.dataPath(level.getServer()))) {
            throw new IllegalStateException(
                    "Character storage could not be decoded. Original file has been preserved.");
        }
        // Creates, registers and returns an empty instance only when no file exists.
        return storage.computeIfAbsent(TYPE);
    }

    public static final class PlayerSlots {
        /**
         * Both arrays are sized for the maximum, so unlocking a slot needs no resizing; indices at
         * or above capacity are unused.
         */
        private final CharacterSlotSnapshot[] slots = new CharacterSlotSnapshot[MAX_SLOT_CAPACITY];
        private final UUID[] characterIds = new UUID[MAX_SLOT_CAPACITY];
        private int capacity = SLOT_CAPACITY;
        private int activeSlot = -1;
        private boolean migratedIdentities;
        private long revision;

        public long revision() {
            return revision;
        }

        public void advanceRevision() {
            // Throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
            // revision.
            revision = Math.incrementExact(revision);
        }

        /** Deep copy through a tag round trip, so no arrays are shared. */
        public PlayerSlots copy() {
            return fromTag(toTag());
        }

        public void restoreFrom(PlayerSlots backup) {
            PlayerSlots restored = backup.copy();
            // The arrays are final, so they are overwritten in place rather than replaced.
            System.arraycopy(restored.slots, 0, slots, 0, MAX_SLOT_CAPACITY);
            System.arraycopy(restored.characterIds, 0, characterIds, 0, MAX_SLOT_CAPACITY);
            capacity = restored.capacity;
            // Active slot and revision are taken directly from the backup.
            activeSlot = backup.activeSlot;
            revision = backup.revision;
        }

        public int capacity() {
            return capacity;
        }

        public boolean hasSlot(int index) {
            // Bounded by the unlocked capacity, not by the array size of 24.
            return index >= 0 && index < capacity;
        }

        public boolean unlockSlot() {
            // Capacity grows by one per call and stops at 24, returning false there.
            if (capacity >= MAX_SLOT_CAPACITY) return false;
            capacity++;
            return true;
        }

        public CharacterSlotSnapshot slot(int index) {
            // An index outside the capacity gives null, not an exception.
            return hasSlot(index) ? slots[index] : null;
        }

        public void setSlot(int index, CharacterSlotSnapshot slot) {
            if (!hasSlot(index)) throw new IllegalArgumentException("slot index");
            requireSupported(index);
            slots[index] = slot;
            // Emptying a slot drops its ID; filling an empty slot gives it a new random ID;
            // replacing an occupied snapshot keeps the existing ID.
            if (slot == null || !slot.occupied()) {
                characterIds[index] = null;
            } else if (characterIds[index] == null) {
                characterIds[index] = UUID.randomUUID();
            }
        }

        public void clearSlot(int index) {
            if (!hasSlot(index)) throw new IllegalArgumentException("slot index");
            requireSupported(index);
            slots[index] = null;
            characterIds[index] = null;
            // Clearing the active slot leaves no slot active.
            if (activeSlot == index) activeSlot = -1;
        }

        public int activeSlot() {
            return activeSlot;
        }

        private void requireSupported(int index) {
            // A slot holding an unsupported-format snapshot cannot be overwritten or cleared.
            if (slots[index] != null && slots[index].hasUnsupportedFormat()) {
                throw new IllegalStateException(
                        "This character uses an unsupported save format and has been preserved.");
            }
        }

        public UUID characterId(int index) {
            return hasSlot(index) ? characterIds[index] : null;
        }

        public UUID activeCharacterId() {
            // With no active slot (-1), hasSlot fails and this returns null.
            return characterId(activeSlot);
        }

        public boolean containsCharacter(UUID characterId) {
            if (characterId == null) return false;
            // Scans all 24 entries, including those above the current capacity.
            for (UUID candidate : characterIds) {
                if (characterId.equals(candidate)) return true;
            }
            return false;
        }

        public void renewCharacterId(int index) {
            // An empty slot is left alone; the loop makes sure the new ID matches no other slot's
            // ID.
            if (!hasSlot(index) || slots[index] == null) return;
            UUID fresh;
            do {
                fresh = UUID.randomUUID();
            } while (containsCharacter(fresh));
            characterIds[index] = fresh;
        }

        public void setActiveSlot(int index) {
            // Any index outside the capacity silently clears the active slot.
            activeSlot = hasSlot(index) ? index : -1;
        }

        public boolean hasAnySlot() {
            for (CharacterSlotSnapshot slot : slots) {
                if (slot != null && slot.occupied()) return true;
            }
            return false;
        }

        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("ActiveSlot", activeSlot);
            tag.putLong("Revision", revision);
            tag.putInt("Capacity", capacity);
            ListTag encodedSlots = new ListTag();
            // Only occupied slots below the capacity are written, so an empty slot leaves no entry
            // in the list.
            for (int index = 0; index < capacity; index++) {
                CharacterSlotSnapshot snapshot = slots[index];
                if (snapshot == null || !snapshot.occupied()) continue;
                CompoundTag slotTag = snapshot.toTag();
                // Unsupported snapshots are written as they are, without index or character ID.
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
            // A negative stored revision is raised to 0.
            result.revision = Math.max(0L, tag.getLongOr("Revision", 0L));
            // The capacity is clamped to 3..24: a stored 1 becomes 3, a stored 30 becomes 24, and
            // a missing value stays 3.
            result.capacity = Math.clamp(tag.getIntOr("Capacity", SLOT_CAPACITY), SLOT_CAPACITY, MAX_SLOT_CAPACITY);
            HashSet<UUID> usedIds = new HashSet<>();
            ListTag encodedSlots = tag.getListOrEmpty("Slots");
            for (int cursor = 0; cursor < encodedSlots.size(); cursor++) {
                CompoundTag slotTag = encodedSlots.getCompoundOrEmpty(cursor);
                int index = slotTag.getIntOr("Index", -1);
                // Capacity is already set, so an index outside it is dropped; for a repeated index
                // the first entry wins.
                if (!result.hasSlot(index) || result.slots[index] != null) continue;
                CharacterSlotSnapshot snapshot = CharacterSlotSnapshot.fromTag(slotTag);
                if (!snapshot.occupied()) continue;
                result.slots[index] = snapshot;
                UUID characterId = null;
                try {
                    characterId = UUID.fromString(slotTag.getStringOr("CharacterId", ""));
                } catch (IllegalArgumentException ignored) {
                }
                // A missing, malformed or already used CharacterId is replaced by a random ID not
                // yet used in this record.
                if (characterId == null || usedIds.contains(characterId)) {
                    do {
                        characterId = UUID.randomUUID();
                    } while (usedIds.contains(characterId));
                    // Missing or duplicate IDs were replaced; flag the data so the new IDs get saved.
                    result.migratedIdentities = true;
                }
                result.characterIds[index] = characterId;
                usedIds.add(characterId);
            }
            int active = tag.getIntOr("ActiveSlot", -1);
            // The active slot survives only if it points to a slot that was loaded; otherwise it
            // becomes -1.
            result.activeSlot = result.hasSlot(active) && result.slots[active] != null ? active : -1;
            return result;
        }
    }

    /**
     * Checks against the maximum of 24, not against any player's unlocked capacity.
     */
    public static boolean validIndex(int index) {
        return index >= 0 && index < MAX_SLOT_CAPACITY;
    }
}
