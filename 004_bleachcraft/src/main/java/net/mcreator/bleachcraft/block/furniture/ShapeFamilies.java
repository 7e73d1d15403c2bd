package net.mcreator.bleachcraft.block.furniture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jspecify.annotations.Nullable;

/**
 * Groups blocks into shape families (full block, slab, stairs, wall) so a
 * block can be stepped to the same material's next or previous shape.
 * Families come from {@code shapes.json} first, then from registry names
 * following the vanilla {@code <material>_<shape>} pattern.
 */
public final class ShapeFamilies {
	private static final String PATH = "/data/bleachcraft/furniture/shapes.json";

	/** Shape order; index 0 is the full block. */
	public static final List<String> SHAPES = List.of("full", "slab", "stairs", "wall");

	/** One family: the same material in each shape, null where none exists. */
	public record Family(@Nullable Block[] blocks) {
		/** @return the shape's index, or -1 if {@code block} is not a member. */
		public int shapeOf(Block block) {
			// Members are compared by identity, because each registered block is a single
			// instance.
			for (int i = 0; i < blocks.length; i++)
				if (blocks[i] == block)
					return i;
			return -1;
		}

		/** The next shape in direction {@code dir} that has a block, wrapping around; {@code from} if none. */
		public int next(int from, int dir) {
			for (int k = 1; k < blocks.length; k++) {
				// floorMod keeps a negative step in range. With four shapes, from 0 with dir -1
				// gives 3, and from 3 with dir 1 gives 0.
				int i = Math.floorMod(from + dir * k, blocks.length);
				if (blocks[i] != null)
					return i;
			}
			// When no other shape exists, the caller sees to == from and changes nothing.
			return from;
		}
	}

	/**
	 * Built on the first lookup and kept from then on. Blocks registered after that are never
	 * indexed.
	 */
	private static Map<Block, Family> index;

	private ShapeFamilies() {
	}

	/** The family {@code block} belongs to, or {@code null} for a lone block. */
	public static @Nullable Family of(Block block) {
		return index().get(block);
	}

	// Built once: families listed in the data file first, then every other
	// registered block whose <stem>_<shape> siblings exist.
	private static synchronized Map<Block, Family> index() {
		if (index != null)
			return index;
		Map<Block, Family> out = new HashMap<>();
		// Without the resource, only the name rule below builds families.
		try (InputStream stream = ShapeFamilies.class.getResourceAsStream(PATH)) {
			if (stream != null) {
				JsonObject shapes = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonObject("shapes");
				// If parsing fails partway, families added before the failure are kept.
				for (Map.Entry<String, JsonElement> e : shapes.entrySet()) {
					Block[] blocks = new Block[SHAPES.size()];
					// Each key is a full block id, and its object may name a slab, stairs or wall
					// id. Unknown ids become null, and these entries are not checked with isShape.
					blocks[0] = block(e.getKey());
					JsonObject v = e.getValue().getAsJsonObject();
					for (int i = 1; i < SHAPES.size(); i++)
						blocks[i] = v.has(SHAPES.get(i)) ? block(v.get(SHAPES.get(i)).getAsString()) : null;
					add(out, blocks);
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// Unreadable or malformed data: the name-based rule below still
			// finds the families.
		}

		for (Identifier id : new ArrayList<>(BuiltInRegistries.BLOCK.keySet())) {
			Block full = BuiltInRegistries.BLOCK.getValue(id);
			// A block already in a family, including a shape found for an earlier full block,
			// never starts a family of its own.
			if (out.containsKey(full) || id.getNamespace().equals("bleachcraft"))
				continue; // this mod's own blocks are skipped
			String path = id.getPath();
			String stem = path;
			// Only the first matching suffix is stripped. "oak_planks" gives stem "oak" and looks
			// for "oak_slab", while "stone_bricks" gives "stone_brick". A path with none of these
			// suffixes is its own stem.
			for (String suffix : List.of("_planks", "_block", "s"))
				if (path.endsWith(suffix)) {
					stem = path.substring(0, path.length() - suffix.length());
					break;
				}
			Block[] blocks = new Block[SHAPES.size()];
			blocks[0] = full;
			for (int i = 1; i < SHAPES.size(); i++) {
				Block shaped = block(id.getNamespace() + ":" + stem + "_" + SHAPES.get(i));
				// If the stripped stem finds nothing, the full path is tried, e.g. "x_block_slab"
				// after "x_slab".
				if (shaped == null && !stem.equals(path))
					shaped = block(id.getNamespace() + ":" + path + "_" + SHAPES.get(i));
				// Only take blocks not already in a family and of the right kind.
				blocks[i] = shaped != null && !out.containsKey(shaped) && isShape(shaped, i) ? shaped : null;
			}
			add(out, blocks);
		}
		return index = out;
	}

	/** Registers a family if it has a full block and at least one other shape. */
	private static void add(Map<Block, Family> out, @Nullable Block[] blocks) {
		int present = 0;
		for (Block b : blocks)
			if (b != null)
				present++;
		// A lone full block, or shapes without a full block, make no family.
		if (blocks[0] == null || present < 2)
			return;
		Family family = new Family(blocks);
		for (Block b : blocks)
			if (b != null)
				out.putIfAbsent(b, family);
	}

	/** Whether {@code block} is of the block class expected for shape index {@code i}. */
	private static boolean isShape(Block block, int i) {
		return switch (i) {
			case 1 -> block instanceof SlabBlock;
			case 2 -> block instanceof StairBlock;
			default -> block instanceof WallBlock;
		};
	}

	private static @Nullable Block block(String id) {
		Identifier key = Identifier.tryParse(id);
		// Checked before getValue, so an unparseable or unregistered id gives null rather than the
		// registry's answer for an unknown key.
		return key != null && BuiltInRegistries.BLOCK.containsKey(key)
				? BuiltInRegistries.BLOCK.getValue(key)
				: null;
	}

	/**
	 * The next/previous member of {@code state}'s shape family, carrying over
	 * properties with matching names and mapping the slab's half to the stair's
	 * half and back. Returns {@code null} for a lone block, or when the family
	 * has no second shape.
	 *
	 * @param looking the facing applied where a stair target needs one.
	 */
	public static @Nullable BlockState next(Level level, BlockPos pos, BlockState state, int dir, Direction looking) {
		Family family = of(state.getBlock());
		if (family == null)
			return null;
		int from = family.shapeOf(state.getBlock());
		int to = family.next(from, dir);
		// to == from means the family has no other shape to step to.
		if (to == from)
			return null;
		Block target = family.blocks()[to];
		BlockState out = target.defaultBlockState();
		// Properties match by name and values by serialized name, so a flag such as waterlogged
		// carries over between different property objects. A value the target does not accept
		// leaves the target's default.
		for (Property<?> p : out.getProperties())
			out = copy(state, out, p);
		// A double slab becomes a bottom stair.
		if (state.hasProperty(SlabBlock.TYPE) && out.hasProperty(StairBlock.HALF))
			out = out.setValue(StairBlock.HALF,
					state.getValue(SlabBlock.TYPE) == SlabType.TOP ? Half.TOP : Half.BOTTOM);
		// Stairs map only to a top or bottom slab, never a double one.
		if (state.hasProperty(StairBlock.HALF) && out.hasProperty(SlabBlock.TYPE))
			out = out.setValue(SlabBlock.TYPE,
					state.getValue(StairBlock.HALF) == Half.TOP ? SlabType.TOP : SlabType.BOTTOM);
		// A full block or slab has no stair facing, so the player's looking direction is used.
		if (out.hasProperty(StairBlock.FACING) && !state.hasProperty(StairBlock.FACING))
			out = out.setValue(StairBlock.FACING, looking);
		// Connect the new shape to its current neighbours.
		return Block.updateFromNeighbourShapes(out, level, pos);
	}

	private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) {
		for (Property<?> q : from.getProperties())
			if (q.getName().equals(p.getName())) {
				Optional<T> value = p.getValue(valueName(from, q));
				return value.isPresent() ? to.setValue(p, value.get()) : to;
			}
		return to;
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
		return p.getName(state.getValue(p));
	}
}
