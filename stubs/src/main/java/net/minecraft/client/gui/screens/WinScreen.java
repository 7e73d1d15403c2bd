// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The end poem and credits; closing runs the callback. */
public class WinScreen extends Screen {
    private final Runnable onFinished;

    /**
     * Ignores poem, unlike the game's screen.
     */
    public WinScreen(boolean poem, Runnable onFinished) {
        super(Component.translatable("credits_and_attribution.button.credits"));
        this.onFinished = onFinished;
    }

    @Override
    public void onClose() { onFinished.run(); }
}
