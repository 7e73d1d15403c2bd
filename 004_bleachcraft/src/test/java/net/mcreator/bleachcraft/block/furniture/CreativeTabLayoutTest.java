/*
 * Builds the mod's creative tab contents directly and checks their layout. The list must fill
 * whole rows of CreativeTabLayout.ROW, open with a TOOLS banner and put the tools on the second
 * row. Every catalogue section needs a banner at the start of a row, and the multi-block chair
 * must appear by its first part.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class CreativeTabLayoutTest {
	@Test
	void theTabListsTheToolsThenEachRegionUnderItsBannerInWholeRows() {
		// Called only so the program is started and its registries are filled before the tab is
		// read.
		BlocksHost.server();
		CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(FurnitureBlockFactory.id("blocks"));
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
		// Copied into a list, so positions can be read with get and indexOf.
		List<ItemStack> items = List.copyOf(tab.getDisplayItems());
		// A part-filled last row would leave a remainder here.
		assertEquals(0, items.size() % CreativeTabLayout.ROW);
		TabMarkerItem.Marker first = TabMarkerItem.read(items.get(0));
		assertNotNull(first);
		assertEquals("banner", first.kind());
		assertEquals("TOOLS", first.region());
		// The banner takes a whole row; the tools start the next.
		assertTrue(items.get(CreativeTabLayout.ROW).getItem() instanceof ArchitectsToolItem);
		// Every region of the catalogue gets its banner at the start of a row.
		for (FurnitureCatalog.Section s : FurnitureCatalog.sections())
			assertTrue(items.stream().anyMatch(i -> {
				TabMarkerItem.Marker m = TabMarkerItem.read(i);
				// indexOf gives this stack's position in the list, and a zero remainder puts it at
				// the start of a row.
				return m != null && m.kind().equals("banner") && m.region().equals(s.region())
						&& items.indexOf(i) % CreativeTabLayout.ROW == 0;
			}), s.region());
		// A multi-block design is listed by its first part.
		assertTrue(items.stream().anyMatch(i -> i.getItem() == BlocksHost.block("las_noches_v3_council_chair").asItem()));
	}
}
