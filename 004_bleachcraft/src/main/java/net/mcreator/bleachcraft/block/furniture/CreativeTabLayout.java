package net.mcreator.bleachcraft.block.furniture;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * Lays out the creative-tab furniture catalogue.
 *
 * The tab is a nine-wide grid. Items append in order and wrap; banners and
 * headers take a row of their own, and each section is padded with blank
 * markers to the end of its last row.
 */
public final class CreativeTabLayout {
	/** The tab's column count. */
	public static final int ROW = 9;

	private CreativeTabLayout() {
	}

	/**
	 * Fill {@code out} with the tools, then every section of the catalogue in
	 * catalogue order. {@code lookup} resolves an id to its item; ids that
	 * resolve to nothing or to air are skipped.
	 */
	public static void fill(CreativeModeTab.Output out, List<? extends ItemLike> tools, Function<String, @Nullable ItemLike> lookup) {
		Writer w = new Writer(out);

		// The tools get a banner of their own, ahead of the catalogue.
		w.row("banner", "TOOLS", "Tools");
		for (ItemLike t : tools) w.item(new ItemStack(t));
		w.pad("TOOLS");

		List<FurnitureCatalog.Section> sections = FurnitureCatalog.sections();
		for (int i = 0; i < sections.size(); i++) {
			// A region is counted over the whole list. A region split into runs that are not
			// adjacent gets a banner per run, and a header in each.
			FurnitureCatalog.Section s = sections.get(i);
			// One banner per region, at its first section.
			if (i == 0 || !sections.get(i - 1).region().equals(s.region()))
				w.row("banner", s.region(), s.regionTitle());
			// A region with a single section needs no section header.
			if (sections.stream().filter(o -> o.region().equals(s.region())).count() > 1)
				w.row("header", s.region(), s.title());
			for (String id : s.items()) {
				ItemLike item = lookup.apply(id);
				// Ids that resolve to nothing or to air leave no gap in the grid.
				if (item != null && item.asItem() != Items.AIR)
					w.item(new ItemStack(item));
			}
			w.pad(s.region());
		}
	}

	/** One cursor over the grid, the only state a layout has. */
	private static final class Writer {
		private final CreativeModeTab.Output out;
		private int col;
		/**
		 * n numbers markers across the whole tab, so no two markers share an index.
		 */
		private int n;

		Writer(CreativeModeTab.Output out) {
			this.out = out;
		}

		void item(ItemStack stack) {
			out.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
			// col is the next cell's column, 0 to 8; it wraps back to 0 after nine cells.
			col = (col + 1) % ROW;
		}

		void row(String kind, String section, String label) {
			// Padding first and last puts the marker at column 0, followed by eight blanks.
			pad(section);
			marker(kind, section, label);
			pad(section);
		}

		/** Leave blanks to the row's end. A no-op on a row's first cell. */
		void pad(String section) {
			while (col != 0) marker("blank", section, "");
		}

		private void marker(String kind, String section, String label) {
			// Markers are decoration: shown in the tab only, not in search.
			out.accept(TabMarkerItem.stack(kind, section, label, n++), CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
			// A marker takes a cell like an item, so padding counts it.
			col = (col + 1) % ROW;
		}
	}
}
