// Stand-in for the host (net.minecraft.client.gui.screens.options): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The options menu. */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;
    private final boolean inGame;

    public OptionsScreen(Screen lastScreen, Options options, boolean inGame) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
        this.inGame = inGame;
    }

    public Screen getLastScreen() { return lastScreen; }

    @Override
    public void removed() { options.save(); }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
