// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.world.level.WorldDataConfiguration;

/** The settings a new world is made with. */
public record WorldCreationContext(WorldDataConfiguration dataConfiguration) {
}
