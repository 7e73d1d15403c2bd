/*
 * Holds a fixed table of regions, each with named palettes of block item ids and weights. Lookups
 * are by position: get takes a region index and a palette index, and the order of REGIONS and of
 * each palette list defines those indices. Palette.stacks resolves every entry through the item
 * registry on each call. It turns each weight into a stack count and drops anything that is not a
 * block item, so the result can be shorter than the entry list.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Block palettes per region. Each palette lists block items with a weight that becomes the stack
 * size (clamped to 1..64) when the palette is put into the hotbar.
 */
public final class RegionPalettes {
    public record Entry(String id, int weight) {
	public ItemStack stack() {
	    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
	    // Any id that does not resolve to a BlockItem yields an empty stack. The count is clamped,
	    // so a weight of 8 gives 8, 0 gives 1, and 100 gives 64.
	    return item instanceof BlockItem ? new ItemStack(item, Math.max(1, Math.min(64, weight))) : ItemStack.EMPTY;
	}
    }

    public record Palette(String name, String help, List<Entry> entries) {
	/**
	 * A new list is built on every call. Empty stacks are skipped, and the order of the remaining
	 * entries is kept.
	 */
	public List<ItemStack> stacks() {
	    var out = new ArrayList<ItemStack>();
	    for (var e : entries) {
		var s = e.stack();
		if (!s.isEmpty())
		    out.add(s);
	    }
	    return out;
	}
    }

    /**
     * region is an upper-case key, and title is the text shown to players.
     */
    public record Region(String region, String title, List<Palette> palettes) {}

    /**
     * b puts an id in the bleachcraft namespace, and v puts it in the minecraft namespace.
     */
    private static Entry b(String id, int w) {
	return new Entry("bleachcraft:" + id, w);
    }

    private static Entry v(String id, int w) {
	return new Entry("minecraft:" + id, w);
    }

    private static Palette p(String name, String help, Entry... entries) {
	// List.of makes the entry list unmodifiable and throws on a null entry.
	return new Palette(name, help, List.of(entries));
    }

    /**
     * The region order gives indices 0 to 4, and each palette list's order gives the palette
     * indices. Reordering either changes what a stored index picks.
     */
    public static final List<Region> REGIONS = List.of(
	new Region("SEIREITEI", "Seireitei", List.of(p("Plaster walls", "The white walls of the divisions",
	    v("white_concrete", 8), v("calcite", 5), v("smooth_quartz", 3), v("bone_block", 1)),
	    p("Timber", "Dark posts, beams and boards", v("dark_oak_planks", 8), v("stripped_dark_oak_log", 4),
		v("spruce_planks", 3), v("stripped_spruce_log", 1)),
	    p("Courtyard stone", "Paths and wall bases", v("stone_bricks", 6), v("polished_andesite", 6),
		v("andesite", 4), v("cracked_stone_bricks", 2), v("gravel", 1)),
	    p("Tatami rooms", "Floors inside the barracks", b("seireitei_tatami_floor", 8),
		v("bamboo_planks", 3), v("stripped_bamboo_block", 1)))),
	new Region("HUECO_MUNDO", "Hueco Mundo", List.of(
	    p("Dunes", "The white desert", b("las_noches_sand", 8), v("sand", 6), v("smooth_sandstone", 2),
		v("sandstone", 1)),
	    p("Bone desert", "Bleached remains in the sand", v("bone_block", 5), v("calcite", 4),
		v("sand", 6), v("white_concrete_powder", 3)),
	    p("Quartz forest", "The pale crystal trees", v("quartz_block", 6), v("calcite", 4),
		v("diorite", 3), v("white_terracotta", 2)))),
	new Region("LAS_NOCHES", "Las Noches", List.of(
	    p("White halls", "The palace's walls", b("las_noches_white", 8), b("las_noches_white_jointed", 6),
		b("las_noches_pale_panel", 3), b("las_noches_pale_stone", 2)),
	    p("Floors", "Ivory floors with dark and teal inlays", b("las_noches_ivory_floor", 8),
		b("las_noches_dark_floor", 2), b("las_noches_floor_inlay", 2), b("las_noches_teal_floor", 1)),
	    p("Night stone", "Dark stone of the towers and bases", b("las_noches_charcoal_stone", 6),
		b("las_noches_blue_stone", 4), b("las_noches_dressed_stone", 4), b("plate_las_noches_navy", 1)))),
	new Region("SILBERN", "Silbern", List.of(
	    p("Ashlar", "The citadel's dressed stone", b("silbern_ashlar", 8), b("silbern_ashlar_plain", 6),
		b("silbern_shadow_stone", 2), b("plate_silbern_stone", 1)),
	    p("Floors", "Pale floors with dark bands", b("silbern_floor", 8), b("silbern_floor_dark", 3),
		b("silbern_floor_inlay", 1)),
	    p("Ice", "The frozen grounds", v("packed_ice", 6), v("blue_ice", 3), v("snow_block", 4),
		v("calcite", 1)))),
	new Region("KARAKURA", "Karakura Town", List.of(
	    p("Render walls", "Houses and shops", b("karakura_render_neutral", 6),
		b("karakura_render_warm", 4), b("karakura_render_cool", 4), b("karakura_concrete", 2)),
	    p("Street", "Roads and pavements", b("karakura_asphalt", 8), b("karakura_concrete", 3),
		v("smooth_stone", 2), v("gray_concrete", 1)),
	    p("Houses", "Facades, entrances and floors", b("karakura_facade_tile", 6),
		b("karakura_block", 4), b("karakura_flooring", 3), b("karakura_genkan_tile", 2)))));

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private RegionPalettes() {}

    /**
     * Either index out of range yields null instead of an exception. For example, Seireitei has
     * four palettes, indices 0 to 3, so get(0, 4) returns null.
     */
    public static Palette get(int region, int palette) {
	if (region < 0 || region >= REGIONS.size())
	    return null;
	var list = REGIONS.get(region).palettes();
	return palette < 0 || palette >= list.size() ? null : list.get(palette);
    }
}
