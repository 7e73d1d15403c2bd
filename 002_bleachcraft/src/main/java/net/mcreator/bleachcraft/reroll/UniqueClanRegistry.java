package net.mcreator.bleachcraft.reroll;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-wide reservation table for unique clans: which character owns which clan
 * on this server. One saved-data blob in the overworld, persisted with the save.
 *
 * <p>Pure bookkeeping: the rules (who may roll, when a reservation starts or ends)
 * live in {@link net.mcreator.bleachcraft.ClanSystem}. Mutations mark the data dirty.
 */
public final class UniqueClanRegistry extends SavedData {
	public static final String DATA_NAME = "bleachcraft_unique_clans";

	/**
	 * Who holds a clan, as player/character uuid strings. {@code character} may be
	 * empty.
	 */
	public record Holder(String player, String character, String name, long since) {
		/**
		 * Only player is required when decoding; a missing character or name reads as "", and a
		 * missing since reads as 0.
		 */
		static final Codec<Holder> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("player").forGetter(Holder::player),
				Codec.STRING.optionalFieldOf("character", "").forGetter(Holder::character),
				Codec.STRING.optionalFieldOf("name", "").forGetter(Holder::name),
				Codec.LONG.optionalFieldOf("since", 0L).forGetter(Holder::since)).apply(instance, Holder::new));

		/**
		 * player must not be null; a null character or name is stored as "".
		 */
		public static Holder of(UUID player, UUID character, String name, long since) {
			return new Holder(player.toString(), character == null ? "" : character.toString(),
					name == null ? "" : name, since);
		}

		/**
		 * True when both ids identify the holder. The character is checked only when
		 * both the entry and the caller know it, so an entry held by just a player id
		 * matches any character of that player.
		 */
		public boolean is(UUID playerId, UUID characterId) {
			if (playerId == null || !player.equals(playerId.toString()))
				return false;
			// An empty character on the entry, or a null characterId from the caller, matches any
			// character of that player.
			return character.isEmpty() || characterId == null || character.equals(characterId.toString());
		}
	}

	public static final Codec<UniqueClanRegistry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.unboundedMap(Codec.STRING, Holder.CODEC).optionalFieldOf("Holders", Map.of())
					.forGetter(registry -> registry.holders))
			.apply(instance, UniqueClanRegistry::new));

	public static final SavedDataType<UniqueClanRegistry> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
			UniqueClanRegistry::new,
			CODEC);

	/** Keyed by trimmed, lowercase clan name. */
	private final Map<String, Holder> holders = new LinkedHashMap<>();

	public UniqueClanRegistry() {
	}

	UniqueClanRegistry(Map<String, Holder> saved) {
		if (saved != null)
			saved.forEach((clan, holder) -> this.holders.put(key(clan), holder));
	}

	/** The reservation table, or null while the overworld is unavailable. */
	public static UniqueClanRegistry get(MinecraftServer server) {
		ServerLevel overworld = server == null ? null : server.getLevel(Level.OVERWORLD);
		// computeIfAbsent creates an empty table the first time and keeps it in the overworld's
		// data storage.
		return overworld == null ? null : overworld.getDataStorage().computeIfAbsent(TYPE);
	}

	public Holder holderOf(String clan) {
		return holders.get(key(clan));
	}

	public boolean isFree(String clan) {
		return !holders.containsKey(key(clan));
	}

	/**
	 * Assigns {@code clan} to {@code holder}. Refuses (returns false, assigns
	 * nothing) when a different player or character already holds it. The same
	 * holder may always reclaim.
	 */
	public boolean claim(String clan, Holder holder) {
		String k = key(clan);
		Holder current = holders.get(k);
		if (current != null && !current.player().equals(holder.player()))
			return false;
		// Unlike is(), characters are compared exactly here, so an entry with an empty character
		// is not reclaimable under a non-empty one, and the reverse also fails.
		if (current != null && !current.character().equals(holder.character()))
			return false;
		// Reclaiming replaces the stored holder, including its name and since.
		holders.put(k, holder);
		setDirty();
		return true;
	}

	/**
	 * Frees {@code clan} only when the given player and character still hold it.
	 */
	public boolean releaseIfHeld(String clan, UUID playerId, UUID characterId) {
		String k = key(clan);
		Holder current = holders.get(k);
		if (current == null || !current.is(playerId, characterId))
			return false;
		holders.remove(k);
		setDirty();
		return true;
	}

	/** Unconditionally frees a clan. Returns true only when something was held. */
	public boolean release(String clan) {
		boolean removed = holders.remove(key(clan)) != null;
		if (removed)
			setDirty();
		return removed;
	}

	/**
	 * Frees every clan held by the given character, returning the clans freed.
	 */
	public List<String> releaseCharacter(UUID characterId) {
		List<String> freed = new ArrayList<>();
		if (characterId == null)
			return freed;
		String id = characterId.toString();
		holders.entrySet().removeIf(entry -> {
			// Entries with an empty character never match, so player-only reservations survive
			// this call.
			if (id.equals(entry.getValue().character())) {
				freed.add(entry.getKey());
				return true;
			}
			return false;
		});
		if (!freed.isEmpty())
			setDirty();
		return freed;
	}

	/** Read-only view of all holders. */
	public Map<String, Holder> holders() {
		// A live view: later changes show through it, but it cannot be modified.
		return Collections.unmodifiableMap(holders);
	}

	private static String key(String clan) {
		return clan == null ? "" : clan.trim().toLowerCase(Locale.ROOT);
	}
}
