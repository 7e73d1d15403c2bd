// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** Makes the screen that customises a world preset. */
@FunctionalInterface
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext settings);
}
