// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The experimental features of a world being created. */
public class ExperimentsScreen extends Screen {
    public ExperimentsScreen(Screen parent) { super(Component.translatable("selectWorld.experiments")); }
}
