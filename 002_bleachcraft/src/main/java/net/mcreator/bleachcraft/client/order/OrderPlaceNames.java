/*
 * Turns an order site's dimension and biome strings into display text. A biome value starting with
 * the place prefix is a translation key; away from the site, the dimension's display name is
 * appended in brackets when the dimension parses. Any other value is read as a biome id, named
 * only when here; otherwise the unknown label is returned.
 */
package net.mcreator.bleachcraft.client.order;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Resolves the display name of an order site: a translated place name when
 * one is given, otherwise the local biome name.
 */
public final class OrderPlaceNames {
    private static final String PLACE_PREFIX = "order.bleachcraft.place.";

    private OrderPlaceNames() {
    }

    public static String name(String dimension, String biome, boolean here) {
        String unknown = Component.translatable("order.bleachcraft.place.unknown").getString();
        if (biome != null && biome.startsWith(PLACE_PREFIX)) {
            String name = Component.translatable(biome).getString();
            if (here) return name;
            Identifier id = dimension == null ? null : Identifier.tryParse(dimension);
            return id == null ? name
                    : name + " (" + BleachDimensions.displayName(ResourceKey.create(Registries.DIMENSION, id)) + ")";
        }
        if (!here) return unknown;
        Identifier id = biome == null || biome.isEmpty() ? null : Identifier.tryParse(biome);
        if (id == null) return unknown;
        // For example, "minecraft:dark_forest" becomes the key "biome.minecraft.dark_forest", with
        // any slashes in the path turned into dots.
        return Component.translatable("biome." + id.getNamespace() + "." + id.getPath().replace('/', '.')).getString();
    }
}
