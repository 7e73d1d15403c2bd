// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    private final boolean fading;

    public TitleScreen() { this(false); }

    /**
     * Adds no menu buttons, unlike the game's title screen.
     */
    public TitleScreen(boolean fading) {
        super(Component.translatable("narrator.screen.title"));
        this.fading = fading;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
