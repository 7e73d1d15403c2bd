// Stand-in for the host (net.minecraft.client.gui.screens.friends): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.friends;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The friends list. */
public class FriendsOverlayScreen extends Screen {
    protected final Screen lastScreen;

    public FriendsOverlayScreen(Screen lastScreen) {
        super(Component.translatable("gui.friends.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
