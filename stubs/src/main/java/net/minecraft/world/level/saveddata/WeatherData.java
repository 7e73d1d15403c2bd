// Stand-in for the host (net.minecraft.world.level.saveddata): the members the mods call; not the real library.
package net.minecraft.world.level.saveddata;

public class WeatherData {
}
