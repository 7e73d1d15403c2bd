// Stand-in for the host (net.minecraft.client.gui.screens.options): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The language choice. */
public class LanguageSelectScreen extends Screen {
    protected final Screen lastScreen;

    public LanguageSelectScreen(Screen lastScreen, net.minecraft.client.Options options, net.minecraft.client.resources.language.LanguageManager languageManager) {
        super(Component.translatable("options.language.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
