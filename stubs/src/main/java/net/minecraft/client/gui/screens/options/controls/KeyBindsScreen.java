// Stand-in for the host (net.minecraft.client.gui.screens.options.controls): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The key bindings. */
public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;

    public KeyBindsScreen(Screen lastScreen, net.minecraft.client.Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
