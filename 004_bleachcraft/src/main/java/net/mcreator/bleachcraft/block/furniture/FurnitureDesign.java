/*
 * Loads every furniture design once, when the class is first used, from a fixed list of JSON
 * resources into an insertion-ordered map keyed by id, and serves the designs through all() and
 * get(). Small helpers turn each JSON row into immutable records (pieces, seats, embers, decor)
 * and fill in defaults for missing keys. At use time shape() filters the pieces by part, surface
 * and flag and unions their boxes into a block-space shape. rotate() turns such a south-facing
 * shape to another horizontal facing.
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
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One furniture design, read from the embedded design contracts: its id and kind, its pieces (the
 * boxes it is shaped from, in sixteenths, facing south), seats, ember spots, light and decor.
 * Every design is parsed once, in file order; an id seen again in a later file replaces the earlier
 * one.
 */
public record FurnitureDesign(String id, String kind, int light, boolean fullBlock, String mount, String axis,
		int height, boolean innerCorners, boolean surface, double surfaceHeight, List<String> joins,
		List<Seat> seats, List<Ember> embers, List<Piece> pieces, Decor decor) {

	/** A place to sit, in sixteenths of the root cell, facing south. */
	public record Seat(double x, double y, double z) {
	}

	/** A spot that gives off embers, in sixteenths of the block, facing south. */
	public record Ember(double x, double y, double z) {
	}

	/**
	 * One box of the design. A piece with a part or surface belongs only to that part or surface;
	 * one with a flag shows only while the flag is set ("name"), or only while it is clear ("!name").
	 */
	public record Piece(@Nullable String part, @Nullable String surface, @Nullable String flag,
			double x1, double y1, double z1, double x2, double y2, double z2) {
		/**
		 * A piece with no part or surface matches any requested value, while a set one must equal
		 * it, so a caller passing null sees only the unrestricted pieces.
		 */
		boolean shows(@Nullable String part, @Nullable String surface, Predicate<String> flags) {
			if (this.part != null && !this.part.equals(part))
				return false;
			if (this.surface != null && !this.surface.equals(surface))
				return false;
			if (flag == null)
				return true;
			// For example, a flag of "!open" shows the piece only while flags.test("open") is
			// false.
			return flag.startsWith("!") ? !flags.test(flag.substring(1)) : flags.test(flag);
		}
	}

	/** A decor slot: its state property name, its place in sixteenths, and the mounts it takes. */
	public record Slot(String name, double x, double y, List<String> accepts) {
	}

	/** What a design can carry or do beyond its shape. */
	public record Decor(List<Slot> slots, @Nullable String toggle, boolean drawable, @Nullable String mountAs) {
		public static final Decor NONE = new Decor(List.of(), null, false, null);
	}

	/** The contracts every design is read from, in order. */
	private static final List<String> FILES = List.of("las_noches_01", "las_noches_02", "las_noches_03",
			"las_noches_extras", "silbern_motifs", "las_noches_openings", "las_noches_coulds", "las_noches_05",
			"silbern_openings", "coverage_01", "seireitei_03", "stairs_02", "decor_01", "karakura_street",
			"karakura_signs");

	/**
	 * Filled by the static initialiser, so a missing or malformed file makes class initialisation
	 * fail rather than leave a partial map.
	 */
	private static final Map<String, FurnitureDesign> ALL = load();

	/** Every design, in contract order. */
	public static List<FurnitureDesign> all() {
		// Returns a fresh immutable copy on every call, in the map's order.
		return List.copyOf(ALL.values());
	}

	/** The design with this id; an unknown id throws. */
	public static FurnitureDesign get(String id) {
		FurnitureDesign design = ALL.get(id);
		if (design == null)
			throw new IllegalArgumentException("Unknown furniture design " + id);
		return design;
	}

	/**
	 * The union of the pieces that show for {@code part} and {@code surface} under {@code flags}.
	 * A design with no pieces is a full block.
	 */
	public VoxelShape shape(@Nullable String part, @Nullable String surface, Predicate<String> flags) {
		// Only an empty piece list gives a full block; if there are pieces but none passes its
		// test, the result is an empty shape.
		if (pieces.isEmpty())
			return Shapes.block();
		VoxelShape out = Shapes.empty();
		for (Piece p : pieces)
			if (p.shows(part, surface, flags))
				out = or(out, Shapes.box(p.x1 / 16, p.y1 / 16, p.z1 / 16, p.x2 / 16, p.y2 / 16, p.z2 / 16));
		return out.optimize();
	}

	/** The union of the shapes. */
	public static VoxelShape or(VoxelShape first, VoxelShape... others) {
		return Shapes.or(first, others);
	}

	/** A south-facing shape turned about the block centre to face {@code facing}. */
	public static VoxelShape rotate(VoxelShape shape, Direction facing) {
		// Up and down are not horizontal, so they pass through unchanged, as does SOUTH, the
		// facing the pieces are written for.
		if (facing == Direction.SOUTH || !facing.getAxis().isHorizontal())
			return shape;
		VoxelShape out = Shapes.empty();
		for (AABB b : shape.toAabbs()) {
			out = or(out, switch (facing) {
				// Each box is remapped corner by corner: a slab along the south edge, z 0.75 to 1,
				// comes out along the west edge for WEST, at x 0 to 0.25.
				case WEST -> Shapes.box(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX);
				case NORTH -> Shapes.box(1 - b.maxX, b.minY, 1 - b.maxZ, 1 - b.minX, b.maxY, 1 - b.minZ);
				// Only EAST reaches this branch, and the same south slab lands at x 0.75 to 1.
				default -> Shapes.box(b.minZ, b.minY, 1 - b.maxX, b.maxZ, b.maxY, 1 - b.minX);
			});
		}
		return out;
	}

	private static Map<String, FurnitureDesign> load() {
		LinkedHashMap<String, FurnitureDesign> all = new LinkedHashMap<>();
		for (String file : FILES) {
			String path = "/data/bleachcraft/furniture/" + file + ".json";
			try (InputStream stream = FurnitureDesign.class.getResourceAsStream(path)) {
				if (stream == null)
					throw new IllegalStateException("Missing " + path);
				JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
				for (JsonElement row : json.getAsJsonArray("designs")) {
					FurnitureDesign design = parse(row.getAsJsonObject());
					// Removing the id before putting it moves a replaced design to the later
					// file's place in the order; put alone would keep the first position.
					all.remove(design.id());
					all.put(design.id(), design);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Invalid furniture designs in " + path, e);
			}
		}
		return all;
	}

	private static FurnitureDesign parse(JsonObject d) {
		// A surface_height that is absent or negative means no surface, because the surface flag
		// is true only when this value is at least 0.
		double surfaceHeight = num(d, "surface_height", -1);
		// Defaults for absent keys are light 0, mount "floor", axis "z", height 1, and false for
		// full_block and inner_corners; id and kind must be present.
		return new FurnitureDesign(d.get("id").getAsString(), d.get("kind").getAsString(), (int) num(d, "light", 0),
				flag(d, "full_block"), text(d, "mount", "floor"), text(d, "axis", "z"), (int) num(d, "height", 1),
				flag(d, "inner_corners"), surfaceHeight >= 0, surfaceHeight, strings(d.getAsJsonArray("joins")),
				points(d.getAsJsonArray("seats"), Seat::new), points(d.getAsJsonArray("embers"), Ember::new),
				pieces(d.getAsJsonArray("pieces")), decor(d.getAsJsonObject("decor")));
	}

	/**
	 * Shaped so that both Seat::new and Ember::new fit it, letting one reader serve both point
	 * kinds.
	 */
	private interface Point<T> {
		T at(double x, double y, double z);
	}

	private static <T> List<T> points(@Nullable JsonArray list, Point<T> point) {
		List<T> out = new ArrayList<>();
		if (list != null)
			for (JsonElement e : list) {
				// Each point is an array of at least three numbers, x, y and z; any further
				// entries are ignored.
				JsonArray p = e.getAsJsonArray();
				out.add(point.at(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()));
			}
		return List.copyOf(out);
	}

	private static List<Piece> pieces(@Nullable JsonArray list) {
		List<Piece> out = new ArrayList<>();
		if (list != null)
			for (JsonElement e : list) {
				JsonObject p = e.getAsJsonObject();
				// The box holds the two corners in the order x1, y1, z1, x2, y2, z2.
				JsonArray b = p.getAsJsonArray("box");
				out.add(new Piece(text(p, "part", null), text(p, "surface", null), text(p, "flag", null),
						b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble(),
						b.get(3).getAsDouble(), b.get(4).getAsDouble(), b.get(5).getAsDouble()));
			}
		return List.copyOf(out);
	}

	private static Decor decor(@Nullable JsonObject d) {
		if (d == null)
			return Decor.NONE;
		List<Slot> slots = new ArrayList<>();
		if (d.has("slots"))
			for (JsonElement e : d.getAsJsonArray("slots")) {
				JsonObject s = e.getAsJsonObject();
				// A slot without x or y sits at 8 sixteenths, the middle of the block, and a
				// missing accepts list reads as empty.
				slots.add(new Slot(s.get("name").getAsString(), num(s, "x", 8), num(s, "y", 8), strings(s.getAsJsonArray("accepts"))));
			}
		return new Decor(List.copyOf(slots), text(d, "toggle", null), flag(d, "drawable"), text(d, "mount_as", null));
	}

	private static List<String> strings(@Nullable JsonArray list) {
		List<String> out = new ArrayList<>();
		if (list != null)
			list.forEach(v -> out.add(v.getAsString()));
		return List.copyOf(out);
	}

	private static double num(JsonObject o, String key, double fallback) {
		// Every number is read as a double; parse casts integer fields such as light and height
		// back.
		return o.has(key) ? o.get(key).getAsDouble() : fallback;
	}

	private static boolean flag(JsonObject o, String key) {
		return o.has(key) && o.get(key).getAsBoolean();
	}

	private static String text(JsonObject o, String key, @Nullable String fallback) {
		return o.has(key) ? o.get(key).getAsString() : fallback;
	}
}
