package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Registry of the build and nature tools: their ids, display names and help texts.
 * Items are looked up by id; they are not registered here.
 */
public final class BleachTools {
	/**
	 * A tool is identified by its id, and its item is found in the item registry under that id.
	 */
	public record Tool(String id, String name, String help) {
		/** The registered item with this tool's id, or {@link Items#AIR} if there is none. */
		public Item item() {
			// Looked up on every call, so a tool listed before its item is registered still finds
			// the item later.
			Item it = BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id(this.id));
			return it == null ? Items.AIR : it;
		}
	}

	/** Mutable so tools can be added at runtime; every access holds the class lock. */
	private static final List<Tool> TOOLS = new ArrayList<>(List.of(
			new Tool("architects_tool", "Architect's Tool", "Roof shapes, edges, tiles, wires and the special blocks; hold ` for its own radial"),
			new Tool("tile_planner", "Tile Planner", "Plan tile floors and ceilings in a hologram before laying them"),
			new Tool("roof_planner", "Roof Planner", "Lay out roofs: pitch, hips, ridges and colour"),
			new Tool("build_planner", "Build Planner", "Mark out walls, floors and railings and build them"),
			new Tool("mix_brush", "Mix Brush", "Paint a weighted mix of the hotbar's blocks"),
			new Tool("region_palette", "Region Palette", "Fill the hotbar with a region's curated blocks"),
			new Tool("tree_tool", "Tree Tool", "Grow a whole tree: Sakura, pine, ginkgo, maple, quartz, frost or a Menos giant")
	));

	private BleachTools() {
	}

	/** Register a tool (idempotent by id — adding a known id does nothing). */
	public static synchronized void add(Tool tool) {
		// The first registration of an id wins. The list keeps insertion order.
		for (Tool t : TOOLS) if (t.id().equals(tool.id())) return;
		TOOLS.add(tool);
	}

	public static synchronized List<Tool> all() {
		// A snapshot, so callers can iterate without holding the lock and don't see tools added
		// later.
		return Collections.unmodifiableList(new ArrayList<>(TOOLS));
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static synchronized Tool get(String id) {
		for (Tool t : TOOLS) if (t.id().equals(id)) return t;
		return null;
	}

	/** The tool an item belongs to (by exact item match), or null if none. */
	public static synchronized Tool of(Item item) {
		// Compares by identity, doing one registry lookup per tool under the lock. Every tool
		// without a registered item yields AIR, so passing AIR matches the first of them.
		for (Tool t : TOOLS) if (t.item() == item) return t;
		return null;
	}
}
