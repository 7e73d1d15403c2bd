// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The pause menu (or, without the menu, just the paused game). */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    /** Whether the now-playing toast is shown on this screen. */
    protected boolean rendersNowPlayingToast() { return minecraft.options.musicToast().get().renderToast(); }
}
