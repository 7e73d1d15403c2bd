package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

import org.jspecify.annotations.Nullable;

/**
 * The chunk plan of the Las Noches build, read from a JSON resource: a box of
 * chunks given by {@code min_chunk} and {@code size}, and one row string per
 * z, where {@code #} is a chunk in the build and {@code .} is not.
 *
 * <p>{@link #near} tells whether a block column lies within the margin of a
 * build chunk, measured as the straight-line distance to the chunk's square.
 */
public final class LasNochesFootprint {
	private final int minChunkX;
	private final int minChunkZ;
	private final int width;
	private final int depth;
	/** Row-major, z outer: chunk (minChunkX+i%width, minChunkZ+i/width). */
	private final BitSet chunks;

	private final int margin;
	private final int originX;
	private final int originZ;
	private final int sizeX;
	private final int sizeZ;
	/** {@link #near} as a dense bitset over the chunk box grown by the margin. */
	private final BitSet mask;
	private final int chunkCount;

	private LasNochesFootprint(int minChunkX, int minChunkZ, int width, int depth,
			final BitSet chunks, int margin) {
		this.minChunkX = minChunkX;
		this.minChunkZ = minChunkZ;
		this.width = width;
		this.depth = depth;
		this.chunks = chunks;
		this.margin = margin;
		this.chunkCount = chunks.cardinality();

		// The grown box starts margin blocks before the first chunk and is margin blocks wider on
		// each side; for example, minChunkX -3, width 4 and margin 8 give originX -56 and sizeX
		// 80.
		this.originX = minChunkX * 16 - margin;
		this.originZ = minChunkZ * 16 - margin;
		this.sizeX = width * 16 + 2 * margin;
		this.sizeZ = depth * 16 + 2 * margin;
		// Exact distance to each build chunk's square, rounded corners included.
		this.mask = new BitSet(sizeX * sizeZ);
		// Squared distances are compared in long, so there is no square root and large margins
		// cannot overflow int.
		long reach = (long) margin * margin;

		for (int i = chunks.nextSetBit(0); i >= 0; i = chunks.nextSetBit(i + 1)) {
			int x0 = (minChunkX + i % width) * 16;
			int z0 = (minChunkZ + i / width) * 16;
			int x1 = x0 + 15;
			int z1 = z0 + 15;
			for (int bz = z0 - margin; bz <= z1 + margin; bz++) {
				// dz is 0 inside the chunk's z span and is the gap to the nearer edge outside it,
				// which rounds the corners of the margin.
				int dz = Math.max(0, Math.max(z0 - bz, bz - z1));
				// row already has originX subtracted, so row + bx is the mask index of column (bx,
				// bz).
				int row = (bz - originZ) * sizeX - originX;
				for (int bx = x0 - margin; bx <= x1 + margin; bx++) {
					int dx = Math.max(0, Math.max(x0 - bx, bx - x1));
					if ((long) dx * dx + (long) dz * dz <= reach)
						mask.set(row + bx);
				}
			}
		}
	}

	/** Reads {@code resource}, or {@code null} when the resource is missing. */
	public static @Nullable LasNochesFootprint load(String resource, int margin) {
		try (InputStream in = LasNochesFootprint.class.getResourceAsStream(resource)) {
			if (in == null)
				return null;
			return parse(new InputStreamReader(in, StandardCharsets.UTF_8), margin);
		} catch (IOException e) {
			throw new UncheckedIOException("Las Noches footprint " + resource, e);
		}
	}

	public static LasNochesFootprint parse(Reader reader, int margin) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		JsonArray min = root.getAsJsonArray("min_chunk");
		JsonArray size = root.getAsJsonArray("size");
		JsonArray rows = root.getAsJsonArray("rows");
		int width = size.get(0).getAsInt();
		int depth = size.get(1).getAsInt();
		// A size of zero or less, or a row count other than depth, is rejected before any row is
		// read.
		if (width <= 0 || depth <= 0 || rows.size() != depth)
			throw new IllegalArgumentException("Las Noches footprint: " + rows.size()
				+ " rows for size " + width + " x " + depth);
		BitSet chunks = new BitSet(width * depth);
		for (int i = 0; i < depth; i++) {
			String row = rows.get(i).getAsString();
			if (row.length() != width)
				throw new IllegalArgumentException("Las Noches footprint: row " + i + " has "
					+ row.length() + " columns, not " + width);
			for (int j = 0; j < width; j++) {
				char c = row.charAt(j);
				if (c == '#')
					chunks.set(i * width + j);
				else if (c != '.')
					throw new IllegalArgumentException("Las Noches footprint: row " + i
						+ " column " + j + " is '" + c + "'");
			}
		}
		// The optional "chunks" field checks the number of '#' cells; when it is absent, no check
		// is made.
		if (root.has("chunks") && root.get("chunks").getAsInt() != chunks.cardinality())
			throw new IllegalArgumentException("Las Noches footprint: " + chunks.cardinality()
				+ " build chunks, the file says " + root.get("chunks").getAsInt());
		return new LasNochesFootprint(min.get(0).getAsInt(), min.get(1).getAsInt(),
			width, depth, chunks, Math.max(0, margin));
	}

	/** Whether {@code chunkX, chunkZ} is a build chunk. */
	public boolean build(int chunkX, int chunkZ) {
		int j = chunkX - minChunkX;
		int i = chunkZ - minChunkZ;
		// Chunks outside the box are never build chunks.
		return j >= 0 && i >= 0 && j < width && i < depth && chunks.get(i * width + j);
	}

	/** Whether a block column lies within the margin of a build chunk. */
	public boolean near(int x, int z) {
		int u = x - originX;
		int v = z - originZ;
		// Columns outside the grown box are never near, so the mask index is only used inside the
		// box.
		return u >= 0 && v >= 0 && u < sizeX && v < sizeZ && mask.get(v * sizeX + u);
	}

	public int chunkCount() {
		return chunkCount;
	}

	public int margin() {
		return margin;
	}

	/** The footprint box in chunk coordinates: min x, min z, width, depth. */
	public int[] chunkBox() {
		return new int[]{ minChunkX, minChunkZ, width, depth };
	}
}
