// Stand-in for the host (net.minecraft.client.gui.screens.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatAbilities;
import net.minecraft.network.chat.Component;

/** Shows the player which chat features are restricted for them. */
public class RestrictionsScreen extends Screen {
    private final Screen lastScreen;

    public RestrictionsScreen(Screen lastScreen, ChatAbilities abilities) {
        super(Component.translatable("restrictions_screen.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
