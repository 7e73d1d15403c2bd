// Stand-in for the host (net.minecraft.client.gui.screens.achievement): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

/** The statistics screen. */
public class StatsScreen extends Screen {
    protected final Screen lastScreen;
    protected final StatsCounter stats;

    /**
     * Sends no stats request and shows no lists, unlike the game's screen.
     */
    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        this.lastScreen = lastScreen;
        this.stats = stats;
    }

    /** Called when the server sent the statistics asked for. */
    public void onStatsUpdated() { }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
