// Stand-in for the host (net.minecraft.client.gui.screens.options): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The video settings. */
public class VideoSettingsScreen extends Screen {
    protected final Screen lastScreen;

    public VideoSettingsScreen(Screen lastScreen, net.minecraft.client.Minecraft minecraft, net.minecraft.client.Options options) {
        super(Component.translatable("options.videoTitle"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
