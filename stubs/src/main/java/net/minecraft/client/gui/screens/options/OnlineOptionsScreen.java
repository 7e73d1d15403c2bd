// Stand-in for the host (net.minecraft.client.gui.screens.options): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The online options; also asks to turn the friends list on before it is used. */
public class OnlineOptionsScreen extends Screen {
    public OnlineOptionsScreen(Screen lastScreen) { super(Component.translatable("options.online.title")); }

    /** Runs the action when the friends list is on; else asks to turn it on first. */
    public static void confirmFriendsListEnabled(Minecraft minecraft, Runnable onEnabled, Screen lastScreen) {
        if (minecraft.getPlayerSocialManager().isFriendListEnabled()) {
            onEnabled.run();
            return;
        }
        minecraft.gui.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                minecraft.getPlayerSocialManager().setFriendListEnabled(true);
                onEnabled.run();
            } else {
                minecraft.gui.setScreen(lastScreen);
            }
        }, Component.translatable("options.friends.enable.title"), Component.translatable("options.friends.enable.message")));
    }
}
