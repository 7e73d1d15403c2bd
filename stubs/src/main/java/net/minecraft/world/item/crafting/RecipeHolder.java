// Stand-in for the host (net.minecraft.world.item.crafting): the members the mods call; not the real library.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
