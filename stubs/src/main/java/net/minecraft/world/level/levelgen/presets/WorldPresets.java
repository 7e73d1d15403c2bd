// Stand-in for the host (net.minecraft.world.level.levelgen.presets): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
}
