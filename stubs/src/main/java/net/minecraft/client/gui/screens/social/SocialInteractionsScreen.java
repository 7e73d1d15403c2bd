// Stand-in for the host (net.minecraft.client.gui.screens.social): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.social;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The players you can hide or report. */
public class SocialInteractionsScreen extends Screen {
    protected final Screen lastScreen;

    public SocialInteractionsScreen(Screen lastScreen) {
        super(Component.translatable("gui.socialInteractions.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
