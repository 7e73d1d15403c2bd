// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

/**
 * Shown from the player's join, or his entry into another level, until the level around him is ready, when it closes;
 * the game goes on under it. The mod reads its tracker and reason by field name.
 */
public class LevelLoadingScreen extends Screen {
    private LevelLoadTracker loadTracker;
    private Reason reason;

    public LevelLoadingScreen(LevelLoadTracker loadTracker, Reason reason) {
        super(Component.translatable("connect.joining"));
        this.loadTracker = loadTracker;
        this.reason = reason;
    }

    public void update(LevelLoadTracker loadTracker, Reason reason) {
        this.loadTracker = loadTracker;
        this.reason = reason;
    }

    @Override
    public void tick() {
        if (loadTracker.isLevelReady()) onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    /** Why a level is loading. */
    public enum Reason { NETHER_PORTAL, END_PORTAL, OTHER }
}
