// Stand-in for the host (net.minecraft.client.gui.screens.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The warning shown before multiplayer. */
public class SafetyScreen extends Screen {
    protected final Screen lastScreen;

    public SafetyScreen(Screen lastScreen) {
        super(Component.translatable("multiplayerWarning.header"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
