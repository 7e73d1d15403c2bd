/*
 * Keeps every stored zombie record, grouped by owner, in one saved-data instance in the overworld.
 * On save, the records become a versioned compound tag holding one flat list, and each entry is
 * stamped with its owner's player and character ids. Readers get copied lists. put and remove mark
 * the data dirty, and changed lets callers that edit a record in place do the same. On load, a
 * version mismatch gives empty storage, and malformed or duplicate records are dropped. Summoned
 * records are reset to stored.
 */
package net.mcreator.bleachcraft.ability.zombie;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * Every stored zombie, partitioned by owner.
 * <p>Shape:</p>
 * <pre>
 *   root: { Version: 1, Records: [ ZombieRecord + { PlayerId, CharacterId } ] }
 * </pre>
 * <p>Readers get copies of a shelf, so callers may write while iterating them.</p>
 */
public final class ZombieStorageSavedData extends SavedData {

	/**
	 * Bridges the codec to plain NBT: any input is converted to NBT and must be a compound. Both
	 * directions copy the tag, so this instance never shares a tag object with the storage layer.
	 */
	private static final Codec<CompoundTag> TAG_CODEC = Codec.PASSTHROUGH.comapFlatMap(value -> {
		Tag tag = value.convert(NbtOps.INSTANCE).getValue();
		return tag instanceof CompoundTag c ? DataResult.success(c.copy()) : DataResult.error(() -> "Zombie storage must be a compound");
	}, tag -> new Dynamic<>(NbtOps.INSTANCE, tag.copy()));

	public static final Codec<ZombieStorageSavedData> CODEC = TAG_CODEC
			.xmap(ZombieStorageSavedData::fromTag, ZombieStorageSavedData::toTag);

	/**
	 * The default factory is the no-arg constructor, so a world with no saved file starts with no
	 * shelves.
	 */
	public static final SavedDataType<ZombieStorageSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_storage_v1"), ZombieStorageSavedData::new, CODEC);

	public static final int VERSION = 1;

	/** owner -> id -> record; {@code LinkedHashMap} keeps insertion order. */
	private final Map<BawaMountSavedData.OwnerKey, LinkedHashMap<UUID, ZombieRecord>> shelves = new LinkedHashMap<>();

	public static ZombieStorageSavedData get(MinecraftServer server) {
		// Always goes through the overworld's storage, so every dimension sees the same instance.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** A snapshot of {@code owner}'s shelf. */
	public List<ZombieRecord> records(@Nullable BawaMountSavedData.OwnerKey owner) {
		Map<UUID, ZombieRecord> shelf = owner == null ? null : shelves.get(owner);
		// A null or unknown owner gives an empty list. Otherwise the values are copied into an
		// immutable list, so later puts and removes don't affect it.
		return shelf == null ? List.of() : List.copyOf(shelf.values());
	}

	/** Number of {@code owner}'s records that count as stored ({@link ZombieRecord#countsStored}). */
	public int storedCount(@Nullable BawaMountSavedData.OwnerKey owner) {
		int n = 0;
		for (ZombieRecord r : records(owner)) {
			if (r.countsStored()) {
				n++;
			}
		}
		return n;
	}

	/** Records that are listed ({@link ZombieRecord#listed}), oldest first. */
	public List<ZombieRecord> listed(@Nullable BawaMountSavedData.OwnerKey owner) {
		List<ZombieRecord> out = new ArrayList<>();
		for (ZombieRecord r : records(owner)) {
			if (r.listed()) {
				out.add(r);
			}
		}
		// List.sort is stable, so records with equal storedAt keep their shelf insertion order.
		out.sort(Comparator.comparingLong(ZombieRecord::storedAt));
		return out;
	}

	@Nullable
	public ZombieRecord record(@Nullable BawaMountSavedData.OwnerKey owner, @Nullable UUID id) {
		Map<UUID, ZombieRecord> shelf = owner == null || id == null ? null : shelves.get(owner);
		return shelf == null ? null : shelf.get(id);
	}

	@Nullable
	public Map.Entry<BawaMountSavedData.OwnerKey, ZombieRecord> byLive(@Nullable UUID entity) {
		if (entity == null)
			return null;
		// Linear scan over every owner's records; the first match in insertion order wins.
		for (Map.Entry<BawaMountSavedData.OwnerKey, LinkedHashMap<UUID, ZombieRecord>> shelf : shelves.entrySet()) {
			for (ZombieRecord r : shelf.getValue().values()) {
				if (entity.equals(r.liveEntity)) {
					return Map.entry(shelf.getKey(), r);
				}
			}
		}
		return null;
	}

	public void put(@Nullable BawaMountSavedData.OwnerKey owner, @Nullable ZombieRecord record) {
		if (owner == null || record == null)
			return;
		// A repeat id on the same owner replaces the record but keeps its original position. Only
		// this owner's shelf is checked, so the same id could also sit under another owner.
		shelves.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(record.id, record);
		setDirty();
	}

	@Nullable
	public ZombieRecord remove(@Nullable BawaMountSavedData.OwnerKey owner, @Nullable UUID id) {
		Map<UUID, ZombieRecord> shelf = owner == null ? null : shelves.get(owner);
		ZombieRecord removed = shelf == null || id == null ? null : shelf.remove(id);
		if (removed != null) {
			// Empty shelves are dropped, so the outer map holds only owners with at least one
			// record.
			if (shelf.isEmpty()) {
				shelves.remove(owner);
			}
			setDirty();
		}
		return removed;
	}

	@Nullable
	public ZombieRecord removeLive(@Nullable UUID entity) {
		Map.Entry<BawaMountSavedData.OwnerKey, ZombieRecord> found = byLive(entity);
		// Removes the record by its own id, under the owner byLive found.
		return found == null ? null : remove(found.getKey(), found.getValue().id);
	}

	/**
	 * For callers that mutate a record in place; without this the change is not marked for saving.
	 */
	public void changed() {
		setDirty();
	}

	public CompoundTag toTag() {
		CompoundTag root = new CompoundTag();
		root.putInt("Version", VERSION);
		ListTag list = new ListTag();
		for (Map.Entry<BawaMountSavedData.OwnerKey, LinkedHashMap<UUID, ZombieRecord>> shelf : shelves.entrySet()) {
			for (ZombieRecord r : shelf.getValue().values()) {
				CompoundTag tag = r.toTag();
				// The owner is written on each record rather than nested, so fromTag regroups
				// records into shelves by these two ids.
				tag.putString("PlayerId", shelf.getKey().playerId().toString());
				tag.putString("CharacterId", shelf.getKey().characterId().toString());
				list.add(tag);
			}
		}
		root.put("Records", list);
		return root;
	}

	public static ZombieStorageSavedData fromTag(@Nullable CompoundTag root) {
		ZombieStorageSavedData data = new ZombieStorageSavedData();
		// A missing Version reads as 0, so untagged or other-version data loads as empty storage.
		if (root == null || root.getIntOr("Version", 0) != VERSION) {
			return data;
		}
		ListTag list = root.getListOrEmpty("Records");
		Set<UUID> ids = new HashSet<>();
		for (int i = 0; i < list.size(); i++) {
			try {
				CompoundTag tag = list.getCompoundOrEmpty(i);
				// A missing or unparsable id makes UUID.fromString throw IllegalArgumentException,
				// which the catch below turns into a skipped record.
				BawaMountSavedData.OwnerKey owner = new BawaMountSavedData.OwnerKey(UUID.fromString(tag.getStringOr("PlayerId", "")),
						UUID.fromString(tag.getStringOr("CharacterId", "")));
				ZombieRecord r = ZombieRecord.fromTag(tag);
				// The id set spans all owners, so a repeat id under a different owner is also
				// dropped.
				if (ids.add(r.id)) { // same id twice keeps the first
					if (r.phase == ZombieRecord.Phase.SUMMONED) {
						// a summoned zombie isn't kept across a reload: the record goes back to
						// the shelf as stored, with no live entity
						r.phase = ZombieRecord.Phase.STORED;
						r.liveEntity = null;
						// Marks the reset dirty so the stored phase is written back on the next
						// save.
						data.setDirty();
					}
					data.shelves.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(r.id, r);
				}
			} catch (IllegalArgumentException | NullPointerException e) {
				// malformed record -> skipped, never crashes the load
			}
		}
		return data;
	}
}
