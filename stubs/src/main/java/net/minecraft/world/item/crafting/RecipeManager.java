// Stand-in for the host (net.minecraft.world.item.crafting): the members the mods call; not the real library.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.Level;

/** The server's recipes, each found by its type and an input that matches it. The stand-in loads no data packs, so it holds none. */
public class RecipeManager {
    /**
     * Always empty, so getRecipeFor never finds a recipe, unlike Minecraft's.
     */
    private final List<RecipeHolder<?>> recipes = List.of();

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
