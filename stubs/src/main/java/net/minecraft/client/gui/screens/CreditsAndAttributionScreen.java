// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The credits. */
public class CreditsAndAttributionScreen extends Screen {
    protected final Screen lastScreen;

    public CreditsAndAttributionScreen(Screen lastScreen) {
        super(Component.translatable("credits_and_attribution.screen.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
