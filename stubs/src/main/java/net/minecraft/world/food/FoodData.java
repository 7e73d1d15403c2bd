// Stand-in for the host (net.minecraft.world.food): the members the mods call; not the real library.
package net.minecraft.world.food;

public class FoodData {
}
