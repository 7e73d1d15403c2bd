/*
 * Checks whether an entity type may spawn: its identifier must be in the "minecraft" namespace and
 * its path in a list chosen by dimension, with Silbern using the winter list and every other
 * dimension going through the Soul Society check.
 */
package net.mcreator.bleachcraft.world;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Vanilla animals allowed to spawn in Soul Society and, with a winter list, in Silbern. */
public final class SoulSocietyWildlife {
    private static final Set<String> INHABITANTS = Set.of(
            "sheep", "cow", "pig", "chicken", "rabbit", "wolf", "fox", "goat",
            "frog", "turtle", "parrot", "panda",
            "cod", "salmon", "tropical_fish", "pufferfish",
            "squid", "dolphin", "glow_squid", "axolotl",
            "bee", "horse");
    /**
     * Compared with INHABITANTS, this list adds polar_bear and omits turtle, parrot, panda,
     * tropical_fish, pufferfish and dolphin.
     */
    private static final Set<String> WINTER_INHABITANTS = Set.of(
            "sheep", "cow", "pig", "chicken", "rabbit", "wolf", "fox", "goat", "polar_bear",
            "frog", "cod", "salmon", "squid", "glow_squid", "axolotl", "bee", "horse");

    private SoulSocietyWildlife() {
    }

    /**
     * A null type or a false flag returns false; for example minecraft:cow with true passes, while
     * a modded type whose path is cow fails.
     */
    public static boolean allowed(boolean inSoulSociety, Identifier entityType) {
        return inSoulSociety && entityType != null && entityType.getNamespace().equals("minecraft")
                && INHABITANTS.contains(entityType.getPath());
    }

    public static boolean allowed(ResourceKey<Level> dimension, Identifier entityType) {
        if (BleachDimensions.SILBERN.equals(dimension)) {
            return entityType != null && entityType.getNamespace().equals("minecraft")
                    && WINTER_INHABITANTS.contains(entityType.getPath());
        }
        // For any dimension other than Silbern, only Soul Society yields a true flag; every other
        // dimension returns false.
        return allowed(BleachDimensions.SOUL_SOCIETY.equals(dimension), entityType);
    }
}
