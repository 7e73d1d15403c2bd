// Stand-in for the host (net.minecraft.client.gui.screens.options): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The mouse settings. */
public class MouseSettingsScreen extends Screen {
    protected final Screen lastScreen;

    public MouseSettingsScreen(Screen lastScreen, net.minecraft.client.Options options) {
        super(Component.translatable("options.mouse_settings.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
