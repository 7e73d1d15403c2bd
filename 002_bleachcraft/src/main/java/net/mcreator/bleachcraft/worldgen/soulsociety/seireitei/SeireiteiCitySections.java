package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The Seireitei's stored sections, read through {@link SeireiteiCityLayout#CITY}.
 */
public final class SeireiteiCitySections {
	static final String STRUCTURE_PATH = "/data/bleachcraft/structure/seireitei/city/";

	private SeireiteiCitySections() {}

	/** The section stored for a cell layer, or {@code null} where there is none. */
	public static OriginCity.@Nullable Section get(final int gx, final int gy, final int gz,
			final HolderGetter<Block> blocks) {
		// Cells outside the grid or layers with no stored section yield null; callers must skip
		// those.
		return SeireiteiCityLayout.CITY.section(gx, gy, gz, blocks);
	}

	static int pack(final int gx, final int gy, final int gz) {
		return OriginCity.pack(gx, gy, gz);
	}
}
