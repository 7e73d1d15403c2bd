/*
 * Loads prebuilt 48×48×48 sections of the tutorial island from compressed structure NBT resources
 * and keeps the 32 most recently used in a shared cache. get checks the layout, looks up the cache
 * under a lock, reads from the classpath on a miss, then stores the result. read turns the palette
 * and block list into a Section whose cells hold palette indexes shifted up by one.
 */
package net.mcreator.bleachcraft.worldgen.tutorial;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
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
 * Decodes the prebuilt section NBTs into 48³ block-state arrays, cached with a
 * small LRU.
 */
public final class TutorialIslandSections {

	/**
	 * Cache capacity; once a put takes the map past 32 entries, the eldest entry is dropped.
	 */
	private static final int CACHE = 32;

	/**
	 * The true access-order flag makes each get move an entry to the end, so removeEldestEntry
	 * evicts the least recently used section.
	 */
	private static final Map<Long, Section> LOADED = new LinkedHashMap<>(CACHE, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Section> eldest) {
			return size() > CACHE;
		}
	};

	private TutorialIslandSections() {
	}

	public static @Nullable Section get(
			TutorialIslandLayout layout,
			int x,
			int y,
			int z,
			HolderGetter<Block> blocks
	) {
		if (!layout.hasSection(x, y, z)) {
			return null;
		}

		long key = TutorialIslandLayout.key(x, y, z);

		// The lock covers only the lookup and the insert, so the resource read below happens
		// without holding it.
		synchronized (LOADED) {
			Section cached = LOADED.get(key);
			if (cached != null) {
				return cached;
			}
		}

		// The resource name orders coordinates x, z, y; for x=1, y=0, z=2 it is "x1_z2_y0".
		Section section = read("x" + x + "_z" + z + "_y" + y, blocks);
		synchronized (LOADED) {
			LOADED.put(key, section);
		}
		return section;
	}

	static Section read(String section, HolderGetter<Block> blocks) {
		String path = "/data/bleachcraft/structure/tutorial_island/" + section + ".nbt";

		try (InputStream in = TutorialIslandSections.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("Missing Tutorial Island section " + path);
			}

			CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());

			ListTag paletteTag = root.getListOrEmpty("palette");
			// Slot 0 stays null, so a cell value of 0 means no saved block and palette entry n
			// sits at slot n+1.
			BlockState[] palette = new BlockState[paletteTag.size() + 1];
			for (int index = 0; index < paletteTag.size(); index++) {
				palette[index + 1] = NbtUtils.readBlockState(blocks, paletteTag.getCompoundOrEmpty(index));
			}

			short[] cells = new short[48 * 48 * 48];

			ListTag blockList = root.getListOrEmpty("blocks");
			// Each pos coordinate must lie in 0..47; a missing coordinate reads as 0.
			for (int index = 0; index < blockList.size(); index++) {
				CompoundTag block = blockList.getCompoundOrEmpty(index);
				ListTag pos = block.getListOrEmpty("pos");
				cells[index(
						pos.getIntOr(0, 0),
						pos.getIntOr(1, 0),
						pos.getIntOr(2, 0)
				)] = (short) (block.getIntOr("state", 0) + 1);
			}

			// The blocks component records how many entries the block list had.
			return new Section(palette, cells, blockList.size());
		} catch (IOException exception) {
			throw new UncheckedIOException("Tutorial Island section " + section, exception);
		}
	}

	/**
	 * Y-major layout, then z, then x; (1, 2, 3) maps to (2*48+3)*48+1 = 4753.
	 */
	static int index(int x, int y, int z) {
		return (y * 48 + z) * 48 + x;
	}

	/**
	 * A 48³ section. A {@code null} cell outside the saved blocks counts for air
	 */
	public record Section(BlockState[] palette, short[] cells, int blocks) {

		public @Nullable BlockState at(int x, int y, int z) {
			int value = cells[index(x, y, z)];
			return value == 0 ? null : palette[value];
		}
	}
}
