// Stand-in for the host (net.minecraft.client.gui.screens.advancements): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/** The advancements screen. */
public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Screen lastScreen;

    /**
     * Sets no listener on the advancements and draws no tabs, unlike the game's screen.
     */
    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
