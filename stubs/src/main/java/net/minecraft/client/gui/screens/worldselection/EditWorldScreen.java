// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** Editing a saved world (name, backups). */
public class EditWorldScreen extends Screen {
    public EditWorldScreen(String levelId) { super(Component.translatable("selectWorld.edit.title")); }
}
