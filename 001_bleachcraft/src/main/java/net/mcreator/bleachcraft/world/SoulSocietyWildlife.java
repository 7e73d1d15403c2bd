/*
 * Decides which mob types may spawn, per dimension: Silbern checks a winter list, Soul Society a
 * wider list, and every other dimension allows nothing. Only ids in the "minecraft" namespace
 * pass, matched by path, so a null id or any other namespace is rejected.
 */
package net.mcreator.bleachcraft.world;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SoulSocietyWildlife {
	private static final Set<String> INHABITANTS = Set.of(
			"sheep", "cow", "pig", "chicken", "rabbit", "wolf", "fox", "goat", "frog",
			"turtle", "parrot", "panda", "cod", "salmon", "tropical_fish", "pufferfish",
			"squid", "dolphin", "glow_squid", "bat", "axolotl", "bee", "horse"
	);

	/**
	 * Compared with the main list, this drops turtle, parrot, panda, tropical_fish, pufferfish and
	 * dolphin, and adds polar_bear.
	 */
	private static final Set<String> WINTER_INHABITANTS = Set.of(
			"sheep", "cow", "pig", "chicken", "rabbit", "wolf", "fox", "goat",
			"polar_bear", "frog", "cod", "salmon", "squid", "glow_squid",
			"bat", "axolotl", "bee", "horse"
	);

	private SoulSocietyWildlife() {
	}

	public static boolean allowed(boolean inSoulSociety, Identifier spawnedEntity) {
		return inSoulSociety && spawnedEntity != null && spawnedEntity.getNamespace().equals("minecraft")
				&& INHABITANTS.contains(spawnedEntity.getPath());
	}

	public static boolean allowed(ResourceKey<Level> dimension, Identifier spawnedEntity) {
		// Example: minecraft:polar_bear passes only in Silbern, while minecraft:dolphin passes
		// only in Soul Society.
		if (BleachDimensions.SILBERN.equals(dimension))
			return spawnedEntity != null && spawnedEntity.getNamespace().equals("minecraft")
					&& WINTER_INHABITANTS.contains(spawnedEntity.getPath());
		return allowed(BleachDimensions.SOUL_SOCIETY.equals(dimension), spawnedEntity);
	}
}
