/*
 * Loads sections of the authored Silbern city from compressed structure NBT resources and returns
 * them as Section records, one for each 48-block grid cell. get builds a resource name from the
 * grid coordinates and checks an access-ordered cache while holding its lock. On a miss it reads
 * the file outside the lock and then stores the result. read decodes the palette and packs each
 * block position into one int through pack, which the Section accessors x, y and z invert, so the
 * two must stay in step.
 */
package net.mcreator.bleachcraft.worldgen.silbern.city;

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
 * The authored Silbern city, cut into 48×48×48 sections stored as structure NBT files.
 * Sections are read lazily on first use and kept in a small access-ordered cache.
 */
public final class SilbernCitySections {

	/**
	 * Edge length of a section. pack and the accessors expect each coordinate in 0..47.
	 */
	private static final int SIZE = 48;

	/** One section: a palette, packed positions ((y*48+z)*48+x), parallel state and block-entity arrays. */
	public record Section(BlockState[] palette, int[] positions, short[] states, Map<Integer, CompoundTag> blockEntities, List<CompoundTag> entities) {

		/**
		 * These invert pack. For example, pack(5, 2, 3) = (2*48+3)*48+5 = 4757; then x = 4757 % 48
		 * = 5, z = (4757 / 48) % 48 = 99 % 48 = 3, and y = 4757 / 2304 = 2. Only coordinates in
		 * 0..47 come back unchanged.
		 */
		public int x(int i) {
			return positions[i] % SIZE;
		}

		public int z(int i) {
			return (positions[i] / SIZE) % SIZE;
		}

		public int y(int i) {
			return positions[i] / (SIZE * SIZE);
		}

	}

	/**
	 * Each file under this path is named x{gx}_z{gz}_y{gy}.nbt, built in get.
	 */
	static final String STRUCTURE_PATH = "/data/bleachcraft/structure/silbern/city/";

	/**
	 * At most 96 sections stay cached at once.
	 */
	private static final int CACHE = 96;
	/**
	 * With access order set to true, every get moves an entry to the end. After each put,
	 * removeEldestEntry drops the least recently used section once the size passes 96.
	 */
	private static final Map<String, Section> LOADED = new LinkedHashMap<>(CACHE, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Section> eldest) {
			return size() > CACHE;
		}
	};

	private SilbernCitySections() {
	}

	/** The authored section at a grid position, or null if no file exists for it. */
	@Nullable
	public static Section get(int gx, int gy, int gz, HolderGetter<Block> blocks) {
		String name = "x" + gx + "_z" + gz + "_y" + gy;
		// The lock covers only map access. Two threads missing the same name can both read the
		// file, and the later put replaces the earlier entry.
		synchronized (LOADED) {
			Section hit = LOADED.get(name);
			if (hit != null) return hit;
		}
		Section section = read(name, blocks);
		synchronized (LOADED) {
			// An absent file gives null, which is not cached, so every lookup of an empty cell
			// repeats the resource lookup.
			if (section != null) LOADED.put(name, section);
		}
		return section;
	}

	@Nullable
	private static Section read(String name, HolderGetter<Block> blocks) {
		// getResourceAsStream gives null when no file exists, and try-with-resources closes the
		// stream on every exit path.
		try (InputStream in = SilbernCitySections.class.getResourceAsStream(STRUCTURE_PATH + name + ".nbt")) {
			if (in == null) return null;
			// The unlimited accounter puts no size cap on the decoded tag.
			CompoundTag nbt = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
			ListTag paletteTag = nbt.getListOrEmpty("palette");
			BlockState[] palette = new BlockState[paletteTag.size()];
			for (int i = 0; i < palette.length; i++) {
				palette[i] = NbtUtils.readBlockState(blocks, paletteTag.getCompoundOrEmpty(i));
			}
			ListTag blockList = nbt.getListOrEmpty("blocks");
			int[] positions = new int[blockList.size()];
			short[] states = new short[blockList.size()];
			Map<Integer, CompoundTag> blockEntities = new LinkedHashMap<>();
			for (int i = 0; i < blockList.size(); i++) {
				CompoundTag block = blockList.getCompoundOrEmpty(i);
				ListTag pos = block.getListOrEmpty("pos");
				// Missing pos entries default to 0, so a malformed block lands on that axis's
				// origin.
				int packed = pack(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0));
				positions[i] = packed;
				// The palette index is narrowed to a short, so indexes are expected to stay within
				// 32767.
				states[i] = (short) block.getIntOr("state", 0);
				// Only blocks that carry an nbt compound get a block-entity entry, keyed by the
				// same packed position.
				block.getCompound("nbt").ifPresent(data -> blockEntities.put(packed, data));
			}
			List<CompoundTag> entities = new ArrayList<>();
			nbt.getListOrEmpty("entities").compoundStream().forEach(entities::add);
			return new Section(palette, positions, states, Map.copyOf(blockEntities), List.copyOf(entities));
		} catch (IOException e) {
			// IO failures escape get as unchecked exceptions, and nothing is cached for that name.
			throw new UncheckedIOException("Silbern city section " + name, e);
		}
	}

	static int pack(int x, int y, int z) {
		return (y * SIZE + z) * SIZE + x;
	}

}
