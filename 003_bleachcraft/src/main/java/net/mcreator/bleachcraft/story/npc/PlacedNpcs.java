package net.mcreator.bleachcraft.story.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The world's placed story NPCs, kept in an overworld {@link SavedData} and keyed by entity UUID, with
 * the owner and the character each was placed for.
 */
public final class PlacedNpcs extends SavedData {
	/** The saved format version; a saved index with any other version reads as empty. */
	public static final int VERSION = 1;

	private static final Codec<CompoundTag> TAG_CODEC = Codec.PASSTHROUGH.comapFlatMap(
			data -> {
				// The input is converted to NBT first, so any dynamic format is accepted as long
				// as its root is a compound.
				Tag root = data.convert(NbtOps.INSTANCE).getValue();
				return root instanceof CompoundTag tag
						? DataResult.success(tag.copy())
						: DataResult.error(() -> "Placed NPC data must be a compound");
			},
			tag -> new Dynamic<>(NbtOps.INSTANCE, tag.copy()));

	/** The disk codec, going through the compound tag form. */
	public static final Codec<PlacedNpcs> CODEC = TAG_CODEC.xmap(PlacedNpcs::fromTag, PlacedNpcs::toTag);

	/** The saved-data type: its id, the empty-index factory, and the disk codec. */
	public static final SavedDataType<PlacedNpcs> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "story_npcs_v" + VERSION), PlacedNpcs::new, CODEC);

	/**
	 * One placed NPC: its entity, its story NPC id, where it was placed, and who it was placed for.
	 *
	 * @param character the character this NPC was placed for, or {@code null} when not yet claimed
	 *                  (see {@link #claimLegacy})
	 */
	public record Entry(UUID entity, String npcId, String dimension, int x, int y, int z, @Nullable UUID owner,
						@Nullable UUID character) {
		/** An entry not yet claimed by any character. */
		public Entry(UUID entity, String npcId, String dimension, int x, int y, int z, @Nullable UUID owner) {
			this(entity, npcId, dimension, x, y, z, owner, null);
		}

		/**
		 * Does this NPC belong to {@code player}? The player must be the owner, and the placed-for character
		 * must match the player's active one whenever both are known.
		 */
		public boolean ownedBy(ServerPlayer player) {
			// A null player or a missing owner never matches; an unknown character on either side
			// still counts as a match.
			return player != null && player.getUUID().equals(owner)
					&& characterMatches(character, net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player));
		}

		/** One placed NPC as its own compound. */
		CompoundTag toTag() {
			CompoundTag tag = new CompoundTag();
			tag.putString("Entity", entity.toString());
			tag.putString("Npc", npcId);
			tag.putString("Dimension", dimension);
			tag.putInt("X", x);
			tag.putInt("Y", y);
			tag.putInt("Z", z);
			if (owner != null) tag.putString("Owner", owner.toString());
			if (character != null) tag.putString("Character", character.toString());
			return tag;
		}

		/** Reads an entry back from its own compound. */
		static Entry fromTag(CompoundTag tag) {
			// An empty string stands for an absent owner or character, mirroring toTag, which
			// omits those keys when null.
			String owner = tag.getStringOr("Owner", "");
			String character = tag.getStringOr("Character", "");
			// A missing or bad Entity string makes UUID.fromString throw, and fromTag then skips
			// this entry.
			return new Entry(UUID.fromString(tag.getStringOr("Entity", "")), tag.getStringOr("Npc", ""),
					tag.getStringOr("Dimension", "minecraft:overworld"), tag.getIntOr("X", 0),
					tag.getIntOr("Y", 0), tag.getIntOr("Z", 0),
					owner.isEmpty() ? null : UUID.fromString(owner),
					character.isEmpty() ? null : UUID.fromString(character));
		}
	}

	/**
	 * Does an NPC placed for {@code placedFor} match the live character {@code live}? Only two known and
	 * different characters fail to match.
	 */
	static boolean characterMatches(@Nullable UUID placedFor, @Nullable UUID live) {
		return placedFor == null || live == null || placedFor.equals(live);
	}

	/**
	 * Is {@code npc} meant for {@code viewer}? False only when the viewer owns it and it was placed for a
	 * character other than the viewer's active one.
	 */
	public static boolean sentToCharacter(Entity npc, ServerPlayer viewer) {
		// Anything that cannot be checked is treated as sent, so the guard only ever narrows
		// visibility.
		if (npc == null || viewer == null || !(viewer.level() instanceof ServerLevel level)) return true;
		PlacedNpcs.Entry entry = get(level).entry(npc.getUUID());
		// Unclaimed NPCs and NPCs owned by someone else are not filtered by character here.
		if (entry == null || entry.character() == null
				|| !viewer.getUUID().equals(entry.owner())) return true;
		return characterMatches(entry.character(), net.mcreator.bleachcraft.souls.Souls.activeCharacterId(viewer));
	}

	/**
	 * Stamps the player's active character onto every NPC the player owns that has no character yet.
	 * Does nothing while the player has no active character.
	 */
	public static void claimLegacy(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return;
		java.util.UUID live = net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player);
		if (live == null) return;
		PlacedNpcs index = get(level);
		// entries() is a snapshot, so calling put inside this loop does not disturb the iteration.
		for (Entry entry : index.entries()) {
			if (entry.character() == null && player.getUUID().equals(entry.owner()))
				index.put(new Entry(entry.entity(), entry.npcId(), entry.dimension(), entry.x(), entry.y(),
						entry.z(), entry.owner(), live));
		}
	}

	/**
	 * Insertion order is kept so saving writes entries in the order they were placed.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();

	/** The index, opened from the overworld's saved data so every dimension shares it. */
	public static PlacedNpcs get(ServerLevel level) {
		// the overworld's storage is the one store every dimension shares
		return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Adds or replaces an entry, marking the index dirty when it changed. */
	public void put(Entry entry) {
		// Map.put returns the previous entry; the index is only marked dirty when the stored value
		// actually differs.
		if (entry != null && !entry.equals(entries.put(entry.entity(), entry))) setDirty();
	}

	/** Does this key name a placed NPC? */
	public boolean contains(UUID entity) {
		return entity != null && entries.containsKey(entity);
	}

	/** The placed NPC behind this key, or {@code null} when it is not one. */
	public @Nullable Entry entry(UUID entity) {
		return entity == null ? null : entries.get(entity);
	}

	/** Forgets a placed NPC; true when one was removed. */
	public boolean forget(UUID entity) {
		boolean changed = entity != null && entries.remove(entity) != null;
		if (changed) setDirty();
		return changed;
	}

	/** A snapshot of the entries. */
	public List<Entry> entries() {
		return new ArrayList<>(entries.values());
	}

	/** Writes the index as a tag. */
	public CompoundTag toTag() {
		CompoundTag root = new CompoundTag();
		root.putInt("Version", VERSION);
		ListTag list = new ListTag();
		for (Entry entry : entries.values()) list.add(entry.toTag());
		root.put("Npcs", list);
		return root;
	}

	/** Reads the index. An unknown version reads as empty; entries for unknown NPC ids are dropped. */
	public static PlacedNpcs fromTag(CompoundTag root) {
		PlacedNpcs data = new PlacedNpcs();
		// An index missing the Version key reads as 0, so data saved before versioning starts
		// empty.
		if (root == null || root.getIntOr("Version", 0) != VERSION) return data; // also the pre-version blob
		ListTag list = root.getListOrEmpty("Npcs");
		for (int i = 0; i < list.size(); i++) {
			try {
				Entry entry = Entry.fromTag(list.getCompoundOrEmpty(i));
				// putIfAbsent keeps the first of two entries with the same entity UUID.
				if (StoryNpcs.byId(entry.npcId()) != null) data.entries.putIfAbsent(entry.entity(), entry);
			} catch (IllegalArgumentException skip) {
				// a malformed entry is never worth losing the whole index for
			}
		}
		return data;
	}
}
