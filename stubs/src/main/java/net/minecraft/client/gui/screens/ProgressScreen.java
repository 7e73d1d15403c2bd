// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shows the progress of a long task. */
public class ProgressScreen extends Screen {
    /**
     * Ignores clearScreenAfterStop, which the game's screen uses.
     */
    public ProgressScreen(boolean clearScreenAfterStop) { super(Component.empty()); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
