/*
 * Builds the creative tab's listing by walking every design once, in load order, into a map of
 * regions holding a map of kinds. Both maps keep insertion order, so the first design seen fixes
 * where its region or kind appears. A design's region comes from its id prefix, and a multi-block
 * design is listed through FurnitureAssemblies by its first part. The nested maps are then
 * flattened into Sections.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The furniture catalogue of the creative tab: every design, grouped by region (the region whose
 * name its id starts with, else SHARED) and, within a region, by kind, both in design order. A
 * multi-block design is listed by the id of its first part, the one that has an item.
 */
public final class FurnitureCatalog {
	/** One run of items under a header: its region key and title, its own title and its item ids. */
	public record Section(String region, String regionTitle, String title, List<String> items) {
	}

	private FurnitureCatalog() {
	}

	public static List<Section> sections() {
		Map<String, Map<String, List<String>>> byRegion = new LinkedHashMap<>();
		Map<String, String> titles = new LinkedHashMap<>();
		for (FurnitureDesign design : FurnitureDesign.all()) {
			String region = "SHARED", regionTitle = "Shared";
			// Every region is tried, and the last one whose lowercased name plus an underscore
			// starts the id wins; an id that matches none stays SHARED.
			for (RegionPalettes.Region r : RegionPalettes.REGIONS)
				if (design.id().startsWith(r.region().toLowerCase(Locale.ROOT) + "_")) {
					region = r.region();
					regionTitle = r.title();
				}
			titles.put(region, regionTitle);
			FurnitureAssemblies.Assembly assembly = FurnitureAssemblies.get(design.id());
			byRegion.computeIfAbsent(region, k -> new LinkedHashMap<>())
					.computeIfAbsent(title(design.kind()), k -> new ArrayList<>())
					.add(assembly == null ? design.id() : assembly.ids().get(0));
		}
		List<Section> out = new ArrayList<>();
		// Regions come out in first-seen order, and kinds in first-seen order within each region;
		// each item list is copied into an immutable list.
		byRegion.forEach((region, sections) -> sections.forEach((title, items) ->
				out.add(new Section(region, titles.get(region), title, List.copyOf(items)))));
		return out;
	}

	/** A kind as a header: "roof_tile" reads "Roof tile"; multi-block pieces read "Furniture". */
	private static String title(String kind) {
		if (kind.equals("multi"))
			return "Furniture";
		String words = kind.replace('_', ' ');
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}
}
