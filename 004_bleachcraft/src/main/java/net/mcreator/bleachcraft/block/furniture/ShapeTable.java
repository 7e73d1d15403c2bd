/*
 * Maps every block state of one block to an outline shape, and optionally to a separate occlusion
 * shape, using boxes listed in a bundled JSON resource. The resource is parsed once, on first use,
 * and cached in a static field that all tables share. of() finds the block's entry by id under
 * "blocks" and "occlusion" and uses key() to build each state's lookup string. Construction fails
 * unless every possible state has a box list; after that, shape() and occlusion() are plain map
 * lookups.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-state shapes for a block, read from
 * {@code furniture/las_noches_trim_shapes.json}, with optional separate
 * occlusion shapes.
 */
public final class ShapeTable {

	private static final String PATH = "/data/bleachcraft/furniture/las_noches_trim_shapes.json";

	/**
	 * Keys compare by reference, so a lookup must pass the same state object the block's state
	 * definition produced; an equal copy would miss.
	 */
	private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();
	private final Map<BlockState, VoxelShape> occlusion = new IdentityHashMap<>();

	private ShapeTable() {
	}

	private static JsonObject data;

	/**
	 * Synchronized so that concurrent first calls parse the file only once; a missing resource or
	 * read error becomes an IllegalStateException.
	 */
	private static synchronized JsonObject data() {
		if (data == null) {
			try (InputStream stream = ShapeTable.class.getResourceAsStream(PATH)) {
				if (stream == null)
					throw new IllegalStateException("Missing " + PATH);
				data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (IOException e) {
				throw new IllegalStateException("Invalid " + PATH, e);
			}
		}
		return data;
	}

	/** Loads every state of {@code block} under the entry {@code id}. */
	public static ShapeTable of(String id, Block block) {
		ShapeTable table = new ShapeTable();
		JsonObject root = data();
		JsonObject boxes = root.getAsJsonObject("blocks").getAsJsonObject(id);
		// The occlusion section is optional; when it is null, every state falls back to its main
		// shape.
		JsonObject occ = root.has("occlusion") && root.getAsJsonObject("occlusion").has(id)
				? root.getAsJsonObject("occlusion").getAsJsonObject(id)
				: null;
		if (boxes == null)
			throw new IllegalStateException("No shapes for " + id);
		for (BlockState state : block.getStateDefinition().getPossibleStates()) {
			String key = key(state);
			// A state with no key fails the whole load rather than leaving a null shape behind.
			if (!boxes.has(key))
				throw new IllegalStateException("No shape for " + id + "[" + key + "]");
			table.shapes.put(state, shape(boxes.getAsJsonArray(key)));
			if (occ != null && occ.has(key))
				table.occlusion.put(state, shape(occ.getAsJsonArray(key)));
		}
		return table;
	}

	/** A box list to a shape: each entry is [x1,y1,z1,x2,y2,z2]. */
	private static VoxelShape shape(JsonArray list) {
		VoxelShape out = Shapes.empty();
		for (JsonElement e : list) {
			JsonArray b = e.getAsJsonArray();
			// Block.box takes sixteenths of a block, so [0,0,0,16,8,16] is the lower half; the
			// boxes are unioned one at a time.
			out = FurnitureDesign.or(out, Block.box(b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble(),
					b.get(3).getAsDouble(), b.get(4).getAsDouble(), b.get(5).getAsDouble()));
		}
		return out.optimize();
	}

	/** The lookup key of {@code state} — {@code prop=value,...} in name order. */
	public static String key(BlockState state) {
		List<Property<?>> props = new ArrayList<>(state.getProperties());
		// Sorting by name makes the key independent of declaration order, e.g.
		// "facing=north,waterlogged=false".
		props.sort(Comparator.comparing(Property::getName));
		StringBuilder sb = new StringBuilder();
		for (Property<?> p : props) {
			if (!sb.isEmpty())
				sb.append(',');
			sb.append(p.getName()).append('=').append(name(state, p));
		}
		return sb.toString();
	}

	private static <T extends Comparable<T>> String name(BlockState state, Property<T> p) {
		return p.getName(state.getValue(p));
	}

	/** The shape stored for {@code state}. */
	public VoxelShape shape(BlockState state) {
		return shapes.get(state);
	}

	/** The occlusion shape for {@code state}, falling back to its shape. */
	public VoxelShape occlusion(BlockState state) {
		// A state not loaded into this table gets null from both maps.
		return occlusion.getOrDefault(state, shapes.get(state));
	}
}
