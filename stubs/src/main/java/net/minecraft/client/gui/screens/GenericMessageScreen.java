// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A screen that shows one message. */
public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) { super(message); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
