// Stand-in for the host (net.minecraft.world.item.crafting): the members the mods call; not the real library.
package net.minecraft.world.item.crafting;

/** A blast furnace recipe. */
public abstract class BlastingRecipe implements Recipe<SingleRecipeInput> {
}
