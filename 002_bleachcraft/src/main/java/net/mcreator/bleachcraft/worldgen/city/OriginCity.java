package net.mcreator.bleachcraft.worldgen.city;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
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
 * One Origin City: a world laid out on a grid of 48-block cells whose built sections are stored as
 * resources.
 *
 * <p>
 * The section index is read once, lazily; sections are read on demand and kept in a bounded cache, so
 * a city's footprint in memory is the built cells recently visited, never the whole declared area.
 * </p>
 */
public final class OriginCity {
	/** Grid cells are this wide and deep. */
	public static final int CELL = 48;

	private final String name;
	private final int gridOriginX;
	private final int gridOriginZ;
	private final int gridX;
	private final int gridZ;
	private final int baseY;
	private final int layers;
	private final int floorTopY;
	private final OriginCityFootprint footprint;
	private final String sectionsIndex;
	private final String structurePath;
	private final Predicate<BlockState> natural;
	private final BlockPos defaultArrival;

	/**
	 * Volatile so that the double-checked load in index() publishes a fully built Index to other
	 * threads.
	 */
	private volatile @Nullable Index index;
	private final Map<String, Section> loaded;

	public OriginCity(String name, int gridOriginX, int gridOriginZ, int gridX, int gridZ, int baseY, int layers,
			int floorTopY, OriginCityFootprint footprint, String sectionsIndex, String structurePath,
			Predicate<BlockState> natural, BlockPos defaultArrival, int cache) {
		this.name = name;
		this.gridOriginX = gridOriginX;
		this.gridOriginZ = gridOriginZ;
		this.gridX = gridX;
		this.gridZ = gridZ;
		this.baseY = baseY;
		this.layers = layers;
		this.floorTopY = floorTopY;
		this.footprint = footprint;
		this.sectionsIndex = sectionsIndex;
		this.structurePath = structurePath;
		this.natural = natural;
		this.defaultArrival = defaultArrival;
		// Access order (true) makes this a least-recently-used cache: a get moves the entry to the
		// end, and the eldest is dropped once size exceeds cache. Because reads reorder the map,
		// every access must hold its lock.
		this.loaded = new LinkedHashMap<String, Section>(cache, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Section> eldest) {
				return this.size() > cache;
			}
		};
	}

	public String name() {
		return this.name;
	}

	public int gridOriginX() {
		return this.gridOriginX;
	}

	public int gridOriginZ() {
		return this.gridOriginZ;
	}

	public int gridX() {
		return this.gridX;
	}

	public int gridZ() {
		return this.gridZ;
	}

	public int baseY() {
		return this.baseY;
	}

	public int layers() {
		return this.layers;
	}

	public int floorTopY() {
		return this.floorTopY;
	}

	public OriginCityFootprint footprint() {
		return this.footprint;
	}

	/** Resource path prefix of the section files. */
	public String structurePath() {
		return this.structurePath;
	}

	/** True for blocks that count as natural terrain rather than part of the city. */
	public boolean natural(BlockState state) {
		return this.natural.test(state);
	}

	/** Whether the section index lists any section at all. */
	public boolean present() {
		// The first call loads the index. A missing index resource gives no columns, so the city
		// counts as absent.
		return !this.index().columns.isEmpty();
	}

	/** The arrival position from the section index, or the default when the index has none. */
	public BlockPos arrival() {
		BlockPos fromIndex = this.index().arrival;
		return fromIndex != null ? fromIndex : this.defaultArrival;
	}

	/**
	 * Signed distance to the footprint boundary at a world position: negative inside, positive past the
	 * footprint.
	 */
	public double past(int x, int z) {
		return this.footprint.past(x, z);
	}

	/** The bit mask of built grid layers at grid cell {@code (gx, gz)}; 0 means no section is listed. */
	public int column(int gx, int gz) {
		Integer mask = this.index().columns.get(key(gx, gz));
		return mask == null ? 0 : mask;
	}

	public static boolean hasLayer(int mask, int gy) {
		// Only gy 0 to 31 is meaningful. Java masks the shift to five bits, so gy 32 would test
		// bit 0.
		return (mask & 1 << gy) != 0;
	}

	/** The topmost built grid layer of a column, or -1 when none is built. */
	public int topLayer(int mask) {
		// Bits at or above layers are never reported, even if set.
		for (int gy = this.layers - 1; gy >= 0; gy--) {
			if (hasLayer(mask, gy)) {
				return gy;
			}
		}
		return -1;
	}

	/**
	 * The grid cell whose north-west corner lies in this chunk, or null when no cell starts here or
	 * nothing is built there. Only the chunk holding a cell's corner returns it, so each cell is offered
	 * by exactly one chunk.
	 */
	public int @Nullable [] cellStartingIn(int chunkX, int chunkZ) {
		int gx = cornerIn(chunkX, this.gridOriginX, this.gridX);
		int gz = cornerIn(chunkZ, this.gridOriginZ, this.gridZ);
		// A corner in this chunk on only one axis is not enough: both axes must match.
		if (gx >= 0 && gz >= 0 && this.column(gx, gz) != 0) {
			return new int[] {gx, gz};
		}
		return null;
	}

	/** The one grid cell on this axis whose 48-block run begins inside a chunk's 16, or -1 when none. */
	public static int cornerIn(int chunk, int gridOrigin, int grid) {
		// Example: chunk 3, origin 10 gives min 48 and offset floorMod(-38, 48) = 10, so g = 1.
		// Cell 1 starts at x 58, inside 48..63. A cell is wider than a chunk, so at most one
		// corner falls in any chunk. An offset above 15 means the next corner lies beyond it.
		int min = chunk * 16;
		int offset = Math.floorMod(gridOrigin - min, CELL);
		if (offset > 15) {
			return -1;
		}
		// The numerator is always a multiple of CELL, so truncating division is exact. Corners
		// before the origin give g < 0 and are rejected below.
		int g = (min + offset - gridOrigin) / CELL;
		return g >= 0 && g < grid ? g : -1;
	}

	public int cellMinX(int gx) {
		return this.gridOriginX + gx * CELL;
	}

	public int cellMinZ(int gz) {
		return this.gridOriginZ + gz * CELL;
	}

	/** The column of the cell nearest the world origin, at {@link #floorTopY()}. */
	public BlockPos anchor(int gx, int gz) {
		// Clamping 0 into the cell's range picks the column nearest the origin. A cell spanning
		// -96..-49 gives -49; a cell containing 0 gives 0.
		int x = Math.clamp(0L, this.cellMinX(gx), this.cellMinX(gx) + CELL - 1);
		int z = Math.clamp(0L, this.cellMinZ(gz), this.cellMinZ(gz) + CELL - 1);
		return new BlockPos(x, this.floorTopY, z);
	}

	/** The section at one grid cell and layer, cached; {@code null} when no such file exists. */
	public @Nullable Section section(int gx, int gy, int gz, HolderGetter<Block> blocks) {
		// The file name carries x, then z, then y, matching the resource files under
		// structurePath.
		String file = "x" + gx + "_z" + gz + "_y" + gy;
		// The lock is released during read so slow I/O does not block other lookups. Two threads
		// missing the same file may both read it; the later put replaces an equal section.
		synchronized (this.loaded) {
			Section cached = this.loaded.get(file);
			if (cached != null) {
				return cached;
			}
		}
		Section section = this.read(file, blocks);
		synchronized (this.loaded) {
			// Missing files are not cached, so each call for them tries the resource again.
			if (section != null) {
				this.loaded.put(file, section);
			}
		}
		return section;
	}

	private @Nullable Section read(String file, HolderGetter<Block> blocks) {
		try (InputStream stream = OriginCity.class
			.getResourceAsStream(this.structurePath + file + ".nbt")) {
			if (stream == null) {
				return null;
			}
			CompoundTag root = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
			ListTag paletteTag = root.getListOrEmpty("palette");
			BlockState[] palette = new BlockState[paletteTag.size()];
			for (int i = 0; i < palette.length; i++) {
				palette[i] = NbtUtils.readBlockState(blocks, paletteTag.getCompoundOrEmpty(i));
			}
			ListTag blockTags = root.getListOrEmpty("blocks");
			int[] positions = new int[blockTags.size()];
			short[] states = new short[blockTags.size()];
			Map<Integer, CompoundTag> blockEntities = new LinkedHashMap<>();
			for (int i = 0; i < blockTags.size(); i++) {
				CompoundTag block = blockTags.getCompoundOrEmpty(i);
				ListTag pos = block.getListOrEmpty("pos");
				// Absent pos entries default to 0.
				int packed = pack(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0));
				positions[i] = packed;
				// Palette indices must fit in a short.
				states[i] = (short) block.getIntOr("state", 0);
				block.getCompound("nbt").ifPresent(nbt -> blockEntities.put(packed, nbt));
			}
			List<CompoundTag> entities = new ArrayList<>();
			root.getListOrEmpty("entities").compoundStream().forEach(entities::add);
			// The map and list are copied to immutable collections. The arrays are handed over as
			// they are.
			return new Section(palette, positions, states, Map.copyOf(blockEntities), List.copyOf(entities));
		} catch (IOException e) {
			throw new UncheckedIOException(this.name + " section " + file, e);
		}
	}

	/** Packs a section-local offset into one int. */
	public static int pack(int x, int y, int z) {
		// Offsets must be 0 to 47 to round-trip through Section.x, y and z. Example: x 1, y 2, z 3
		// gives (2*48+3)*48+1 = 4753.
		return (y * CELL + z) * CELL + x;
	}

	private static long key(int gx, int gz) {
		// gz is masked so a negative value does not sign-extend over gx. gx 2, gz -1 gives
		// 0x00000002FFFFFFFF.
		return ((long) gx << 32) | (gz & 0xFFFFFFFFL);
	}

	private Index index() {
		Index current = this.index;
		if (current != null) {
			return current;
		}
		// The field is checked again under the lock, so only one thread builds the index.
		synchronized (this) {
			if (this.index != null) {
				return this.index;
			}
			Map<Long, Integer> columns = new HashMap<>();
			BlockPos arrival = null;
			// With no index resource, columns stays empty and arrival stays null.
			try (InputStream stream = OriginCity.class.getResourceAsStream(this.sectionsIndex)) {
				if (stream != null) {
					JsonObject root = JsonParser.parseReader(
							new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
					for (JsonElement element : root.getAsJsonArray("sections")) {
						JsonArray grid = element.getAsJsonObject().getAsJsonArray("grid");
						// Grid entries are [x, y, z]. Layers of one column are ORed together, so a
						// repeated entry is harmless.
						columns.merge(key(grid.get(0).getAsInt(), grid.get(2).getAsInt()),
								1 << grid.get(1).getAsInt(), (a, b) -> a | b);
					}
					if (root.has("arrival")) {
						JsonArray a = root.getAsJsonArray("arrival");
						arrival = new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(this.name + " section index", e);
			}
			this.index = new Index(Map.copyOf(columns), arrival);
			return this.index;
		}
	}

	private record Index(Map<Long, Integer> columns, @Nullable BlockPos arrival) {
	}

	/**
	 * One cell of one layer: a palette, written-block arrays, and the tile and entity data that arrays
	 * cannot carry. Positions are section-local and pack x, z, y in that order, x varying fastest.
	 */
	public record Section(BlockState[] palette, int[] positions, short[] states,
			Map<Integer, CompoundTag> blockEntities, List<CompoundTag> entities) {
		public int x(int i) {
			return this.positions[i] % CELL;
		}

		public int z(int i) {
			return this.positions[i] / CELL % CELL;
		}

		public int y(int i) {
			return this.positions[i] / (CELL * CELL);
		}
	}
}
