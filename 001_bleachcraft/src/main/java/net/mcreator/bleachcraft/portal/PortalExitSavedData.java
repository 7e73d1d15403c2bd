/*
 * Persists numbered portal exit positions, grouped by portal type and by dimension, in the world's
 * saved data. In memory a three-level map goes from portal type id to dimension identifier string
 * to a positive slot index, and each slot holds a block position. setExit writes an entry and
 * marks the data dirty so it is written out, while getExits and getFirstExit read entries in
 * ascending index order. On save, toPortalBuckets flattens the map into sorted nested bucket lists
 * for the codec; on load, the private constructor rebuilds the map, trimming keys and dropping
 * blank keys and non-positive indices.
 */
package net.mcreator.bleachcraft.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PortalExitSavedData extends SavedData {
	public static final String DATA_NAME = "bleachcraft_portal_exits";

	/**
	 * The whole store is one optional "Portals" list; if the field is absent it decodes as an
	 * empty list, giving an empty store.
	 */
	public static final Codec<PortalExitSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			PortalBucket.CODEC.listOf()
					.optionalFieldOf("Portals", List.of())
					.forGetter(PortalExitSavedData::toPortalBuckets)
	).apply(instance, PortalExitSavedData::new));

	/**
	 * The no-argument constructor supplies a fresh empty instance when nothing has been saved yet.
	 */
	public static final SavedDataType<PortalExitSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME),
			PortalExitSavedData::new,
			CODEC
	);

	/**
	 * Every stored slot index is at least 1, because both the loading constructor and setExit skip
	 * indices of zero or below.
	 */
	private final Map<String, Map<String, Map<Integer, BlockPos>>> exits = new HashMap<>();

	public PortalExitSavedData() {
	}

	/**
	 * Rebuilds the map from decoded buckets. Buckets with the same portal type or dimension merge
	 * through computeIfAbsent, and a repeated index in one dimension keeps the later entry. A
	 * dimension with no entries still leaves an empty slot map, which the getters treat as no
	 * exits.
	 */
	private PortalExitSavedData(List<PortalBucket> portals) {
		if (portals == null) {
			return;
		}

		for (PortalBucket portal : portals) {
			String portalType = normalizeKey(portal.portalType);
			// A blank portal type drops that bucket together with all of its dimensions.
			if (portalType.isEmpty()) {
				continue;
			}

			Map<String, Map<Integer, BlockPos>> byDimension = this.exits.computeIfAbsent(portalType, ignored -> new HashMap<>());
			for (DimensionBucket dimension : portal.dimensions) {
				String dimensionId = normalizeKey(dimension.dimension);
				if (dimensionId.isEmpty()) {
					continue;
				}

				Map<Integer, BlockPos> slots = byDimension.computeIfAbsent(dimensionId, ignored -> new HashMap<>());
				for (ExitEntry entry : dimension.entries) {
					// "Index" defaults to 0 when absent, so entries saved without an index are
					// discarded here.
					if (entry.index <= 0) {
						continue;
					}
					slots.put(entry.index, new BlockPos(entry.x, entry.y, entry.z));
				}
			}
		}
	}

	/**
	 * Silently ignores null arguments and indices of zero or below. Writing an index that already
	 * exists replaces its position. An immutable copy of the position is stored, and setDirty
	 * makes the storage include this data in its next save.
	 */
	public void setExit(PortalType portalType, ResourceKey<Level> dimension, int index, BlockPos pos) {
		if (portalType == null || dimension == null || pos == null || index <= 0) {
			return;
		}

		Map<String, Map<Integer, BlockPos>> byDimension = this.exits.computeIfAbsent(portalType.getId(), ignored -> new HashMap<>());
		Map<Integer, BlockPos> slots = byDimension.computeIfAbsent(formatDimensionName(dimension), ignored -> new HashMap<>());
		slots.put(index, pos.immutable());
		this.setDirty();
	}

	/**
	 * Copying the slots into a TreeMap orders them by index rather than by hash order. For
	 * example, slots {3: A, 1: B} give [B, A]. Gaps are closed up, so a position in the list is
	 * not its slot index.
	 */
	public List<BlockPos> getExits(PortalType portalType, ResourceKey<Level> dimension) {
		Map<Integer, BlockPos> slots = this.getSlots(portalType, dimension);
		if (slots == null || slots.isEmpty()) {
			return List.of();
		}

		List<BlockPos> ordered = new ArrayList<>();
		for (BlockPos pos : new TreeMap<>(slots).values()) {
			ordered.add(pos.immutable());
		}
		return ordered;
	}

	/**
	 * Returns the position with the lowest index, or null when the type and dimension have no
	 * exits, so callers must check for null.
	 */
	public BlockPos getFirstExit(PortalType portalType, ResourceKey<Level> dimension) {
		Map<Integer, BlockPos> slots = this.getSlots(portalType, dimension);
		if (slots == null || slots.isEmpty()) {
			return null;
		}
		return new TreeMap<>(slots).firstEntry().getValue().immutable();
	}

	public static PortalExitSavedData get(ServerLevel level) {
		// Exits for all dimensions are kept in the overworld's data storage
		ServerLevel overworld = level == null || level.getServer() == null ? level : level.getServer().getLevel(Level.OVERWORLD);
		// If the server or its overworld cannot be resolved, the store is taken from the level
		// that was passed in.
		ServerLevel storageLevel = overworld == null ? level : overworld;
		return storageLevel.getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * Produces the identifier string used as the dimension key, e.g. "minecraft:overworld" for the
	 * overworld. A null key maps to "unknown".
	 */
	public static String formatDimensionName(ResourceKey<Level> key) {
		return key == null ? "unknown" : key.identifier().toString();
	}

	/**
	 * Returns null when either argument is null or when nothing has been stored for that pair.
	 */
	private Map<Integer, BlockPos> getSlots(PortalType portalType, ResourceKey<Level> dimension) {
		if (portalType == null || dimension == null) {
			return null;
		}

		Map<String, Map<Integer, BlockPos>> byDimension = this.exits.get(portalType.getId());
		return byDimension == null ? null : byDimension.get(formatDimensionName(dimension));
	}

	/**
	 * The TreeMap copies at each level sort the output by type id, then dimension id, then index,
	 * so the saved layout does not depend on HashMap iteration order.
	 */
	private List<PortalBucket> toPortalBuckets() {
		List<PortalBucket> portals = new ArrayList<>();
		for (Map.Entry<String, Map<String, Map<Integer, BlockPos>>> portalEntry : new TreeMap<>(this.exits).entrySet()) {
			List<DimensionBucket> dimensions = new ArrayList<>();
			for (Map.Entry<String, Map<Integer, BlockPos>> dimensionEntry : new TreeMap<>(portalEntry.getValue()).entrySet()) {
				List<ExitEntry> entries = new ArrayList<>();
				for (Map.Entry<Integer, BlockPos> slotEntry : new TreeMap<>(dimensionEntry.getValue()).entrySet()) {
					BlockPos pos = slotEntry.getValue();
					entries.add(new ExitEntry(slotEntry.getKey(), pos.getX(), pos.getY(), pos.getZ()));
				}
				dimensions.add(new DimensionBucket(dimensionEntry.getKey(), entries));
			}
			portals.add(new PortalBucket(portalEntry.getKey(), dimensions));
		}
		return portals;
	}

	private static String normalizeKey(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Both fields are optional in the saved form and default to an empty string and an empty list.
	 * The constructor trims the type and copies the list.
	 */
	private static final class PortalBucket {
		private static final Codec<PortalBucket> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.optionalFieldOf("PortalType", "").forGetter(bucket -> bucket.portalType),
				DimensionBucket.CODEC.listOf().optionalFieldOf("Dimensions", List.of()).forGetter(bucket -> bucket.dimensions)
		).apply(instance, PortalBucket::new));

		private final String portalType;
		private final List<DimensionBucket> dimensions;

		private PortalBucket(String portalType, List<DimensionBucket> dimensions) {
			this.portalType = normalizeKey(portalType);
			this.dimensions = dimensions == null ? List.of() : List.copyOf(dimensions);
		}
	}

	private static final class DimensionBucket {
		private static final Codec<DimensionBucket> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.optionalFieldOf("Dimension", "").forGetter(bucket -> bucket.dimension),
				ExitEntry.CODEC.listOf().optionalFieldOf("Entries", List.of()).forGetter(bucket -> bucket.entries)
		).apply(instance, DimensionBucket::new));

		private final String dimension;
		private final List<ExitEntry> entries;

		private DimensionBucket(String dimension, List<ExitEntry> entries) {
			this.dimension = normalizeKey(dimension);
			this.entries = entries == null ? List.of() : List.copyOf(entries);
		}
	}

	/**
	 * Each coordinate defaults to 0 when missing; an index that defaults to 0 makes the loader
	 * drop the entry.
	 */
	private static final class ExitEntry {
		private static final Codec<ExitEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.optionalFieldOf("Index", 0).forGetter(entry -> entry.index),
				Codec.INT.optionalFieldOf("X", 0).forGetter(entry -> entry.x),
				Codec.INT.optionalFieldOf("Y", 0).forGetter(entry -> entry.y),
				Codec.INT.optionalFieldOf("Z", 0).forGetter(entry -> entry.z)
		).apply(instance, ExitEntry::new));

		private final int index;
		private final int x;
		private final int y;
		private final int z;

		private ExitEntry(int index, int x, int y, int z) {
			this.index = index;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
