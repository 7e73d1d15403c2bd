/*
 * Reads per-cell structure files named by grid coordinates from the classpath and turns each into
 * a compact Section: a block-state palette, packed positions with palette indices, block-entity
 * tags keyed by packed position, and entity tags. get() checks a 96-entry access-ordered cache
 * under a lock, reads the file with the lock released, then stores the result. A missing file
 * yields null and is not cached, so it is looked up again on every call, and two threads missing
 * the same name may both read it, the later put replacing the earlier.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Loads the city section structure files from the mod resources, keeping the most recently used
 * ones in a small LRU cache.
 */
public final class SeireiteiCitySections {
	static final String STRUCTURE_PATH = "/data/bleachcraft/structure/seireitei/city/";
	private static final int CACHE = 96;
	/**
	 * Access order moves each hit to the end, so removeEldestEntry evicts the least recently used
	 * entry once size passes 96.
	 */
	private static final Map<String, Section> LOADED = new LinkedHashMap<>(CACHE, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Section> eldest) {
			return size() > CACHE;
		}
	};

	private SeireiteiCitySections() {
	}

	public static @Nullable Section get(int gx, int gy, int gz, HolderGetter<Block> blocks) {
		// For example gx 3, gy 0, gz -2 gives "x3_z-2_y0".
		String name = "x" + gx + "_z" + gz + "_y" + gy;
		synchronized (LOADED) {
			Section cached = LOADED.get(name);
			if (cached != null)
				return cached;
		}
		// Reading outside the lock keeps slow resource I/O from blocking other callers.
		Section section = read(name, blocks);
		synchronized (LOADED) {
			if (section != null)
				LOADED.put(name, section);
		}
		return section;
	}

	private static @Nullable Section read(String name, HolderGetter<Block> blocks) {
		try (InputStream stream = SeireiteiCitySections.class.getResourceAsStream(STRUCTURE_PATH + name + ".nbt")) {
			if (stream == null)
				return null;
			CompoundTag tag = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
			ListTag paletteTag = tag.getListOrEmpty("palette");
			BlockState[] palette = new BlockState[paletteTag.size()];
			for (int i = 0; i < palette.length; i++)
				palette[i] = NbtUtils.readBlockState(blocks, paletteTag.getCompoundOrEmpty(i));
			ListTag blockList = tag.getListOrEmpty("blocks");
			int[] positions = new int[blockList.size()];
			short[] states = new short[blockList.size()];
			Map<Integer, CompoundTag> blockEntities = new LinkedHashMap<>();
			for (int i = 0; i < blockList.size(); i++) {
				CompoundTag block = blockList.getCompoundOrEmpty(i);
				ListTag pos = block.getListOrEmpty("pos");
				// Missing pos elements default to 0.
				int packed = pack(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0));
				positions[i] = packed;
				// The stored state becomes a short index into palette.
				states[i] = (short) block.getIntOr("state", 0);
				block.getCompound("nbt").ifPresent(nbt -> blockEntities.put(packed, nbt));
			}
			List<CompoundTag> entities = new ArrayList<>();
			tag.getListOrEmpty("entities").compoundStream().forEach(entities::add);
			// The map and list copies are immutable; the arrays are handed over as they are.
			return new Section(palette, positions, states, Map.copyOf(blockEntities), List.copyOf(entities));
		} catch (IOException exception) {
			throw new UncheckedIOException("Seireitei section " + name, exception);
		}
	}

	/**
	 * Packs a cell-local position with x and z in 0..47 and y at least 0, e.g. (5, 2, 7) becomes
	 * (2*48+7)*48+5 = 4949. The accessors below reverse it: 4949 % 48 = 5, 4949 / 48 % 48 = 7,
	 * 4949 / 2304 = 2.
	 */
	static int pack(int x, int y, int z) {
		return (y * 48 + z) * 48 + x;
	}

	public record Section(BlockState[] palette, int[] positions, short[] states, Map<Integer, CompoundTag> blockEntities,
		List<CompoundTag> entities) {
		public int x(int i) {
			return positions[i] % 48;
		}

		public int z(int i) {
			return positions[i] / 48 % 48;
		}

		public int y(int i) {
			return positions[i] / (48 * 48);
		}
	}
}
