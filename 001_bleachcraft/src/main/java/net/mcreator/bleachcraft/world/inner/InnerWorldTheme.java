package net.mcreator.bleachcraft.world.inner;

import net.minecraft.resources.Identifier;

/**
 * Data-only descriptor for an inner-world island.
 * @param id stable id such as "senbonzakura".
 */
public record InnerWorldTheme(
	String id,
	Identifier biomeId,
	int islandCenterX,
	int islandCenterZ
) {

	/**
	 * Local coordinates are measured from this island's own center.
	 */
	public int toLocalX(int worldX) {
		return InnerWorldArenaLayout.localX(worldX, islandCenterX);
	}

	public int toLocalZ(int worldZ) {
		return InnerWorldArenaLayout.localZ(worldZ, islandCenterZ);
	}

	public boolean containsIslandColumn(int worldX, int worldZ) {
		return InnerWorldArenaLayout.isInsideIsland(
			toLocalX(worldX),
			toLocalZ(worldZ)
		);
	}
}
