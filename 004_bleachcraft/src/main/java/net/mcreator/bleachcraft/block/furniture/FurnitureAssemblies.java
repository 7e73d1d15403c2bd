/*
 * Loads the multi-block furniture layouts from a fixed list of JSON resources once, at class
 * initialisation, and serves them by design id. Each Assembly holds part ids in a flat order over
 * a width × height × depth box. offset and index convert between a flat index and a facing-0
 * position. rotate and unrotate turn such positions into world offsets for a facing and back.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Build recipes for the multi-block furniture. Part ids and facing-0 offsets are parsed once from the
 * embedded JSON files; placement rotates the offsets.
 */
public final class FurnitureAssemblies {
	/**
	 * Parts are ordered with x varying fastest, then z, then y.
	 */
	public record Assembly(int width, int height, int depth, List<String> ids) {
		public int count() { return width * height * depth; }
		public BlockPos offset(int index) {
			// For width 2 and depth 3, index 7 gives x = 1, y = 7 / 6 = 1, z = 7 / 2 % 3 = 0.
			// index(1, 1, 0) gives (1 * 3 + 0) * 2 + 1 = 7 back.
			return new BlockPos(index % width, index / (width * depth), index / width % depth);
		}
		/** Flat part index for a facing-0 offset, or -1 when out of bounds. */
		public int index(int x, int y, int z) {
			return x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth ? -1 : (y * depth + z) * width + x;
		}
	}

	private static final Map<String, Assembly> ALL = load();

	private FurnitureAssemblies() {}

	public static Assembly get(String id) {
		return ALL.get(id);
	}

	/** facing-0 offset → facing=dir world offset. */
	public static BlockPos rotate(BlockPos p, Direction facing) {
		return switch (facing) {
			case WEST -> new BlockPos(-p.getZ(), p.getY(), p.getX());
			case NORTH -> new BlockPos(-p.getX(), p.getY(), -p.getZ());
			case EAST -> new BlockPos(p.getZ(), p.getY(), -p.getX());
			// SOUTH, UP and DOWN leave the offset unchanged; WEST maps (1, 0, 2) to (-2, 0, 1).
			default -> p;
		};
	}

	/** world offset → facing-0 offset. */
	public static BlockPos unrotate(BlockPos p, Direction facing) {
		// The WEST and EAST turns undo each other and the NORTH turn is its own inverse, so
		// swapping WEST and EAST gives the reverse rotation.
		return rotate(p, switch (facing) {
			case WEST -> Direction.EAST;
			case EAST -> Direction.WEST;
			default -> facing;
		});
	}

	private static Map<String, Assembly> load() {
		LinkedHashMap<String, Assembly> all = new LinkedHashMap<>();
		for (String path : List.of("/data/bleachcraft/furniture/las_noches_01.json", "/data/bleachcraft/furniture/las_noches_02.json",
				"/data/bleachcraft/furniture/las_noches_03.json", "/data/bleachcraft/furniture/las_noches_extras.json",
				"/data/bleachcraft/furniture/silbern_motifs.json", "/data/bleachcraft/furniture/las_noches_openings.json",
				"/data/bleachcraft/furniture/las_noches_coulds.json", "/data/bleachcraft/furniture/las_noches_05.json",
				"/data/bleachcraft/furniture/silbern_openings.json", "/data/bleachcraft/furniture/coverage_01.json",
				"/data/bleachcraft/furniture/seireitei_03.json", "/data/bleachcraft/furniture/stairs_02.json",
				"/data/bleachcraft/furniture/decor_01.json", "/data/bleachcraft/furniture/karakura_street.json")) {
			try (InputStream stream = FurnitureAssemblies.class.getResourceAsStream(path)) {
				if (stream == null) throw new IllegalStateException("Missing Las Noches contract");
				JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
				for (JsonElement row : json.getAsJsonArray("designs")) {
					JsonObject d = row.getAsJsonObject();
					// Entries of any other kind get no Assembly.
					if (!d.get("kind").getAsString().equals("multi")) continue;
					JsonArray size = d.getAsJsonArray("size");
					ArrayList<String> ids = new ArrayList<>();
					d.getAsJsonArray("part_ids").forEach(v -> ids.add(v.getAsString()));
					Assembly a = new Assembly(size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt(), List.copyOf(ids));
					// The box must hold exactly one part id per cell and at most 4096 parts.
					if (a.count() != ids.size() || a.count() > 4096) throw new IllegalStateException("Invalid furniture dimensions");
					// A design id repeated in a later file replaces the earlier entry.
					all.put(d.get("id").getAsString(), a);
				}
			} catch (Exception e) {
				// Any absent resource or malformed entry lands here, so class initialisation fails
				// rather than leaving a partial map.
				throw new IllegalStateException("Invalid furniture assemblies", e);
			}
		}
		return Map.copyOf(all);
	}
}
