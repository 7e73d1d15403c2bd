// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Asks whether to back up a world before opening it. */
public class BackupConfirmScreen extends Screen {
    private final Listener onProceed;

    /**
     * Drops onCancel and the description and adds no buttons, unlike the game's screen.
     */
    public BackupConfirmScreen(Runnable onCancel, Listener onProceed, Component title, Component description, boolean promptForCacheErase) {
        super(title);
        this.onProceed = onProceed;
    }

    /** Goes on, after a backup when asked, and after erasing the cache when asked. */
    @FunctionalInterface
    public interface Listener {
        void proceed(boolean backup, boolean eraseCache);
    }
}
