// Stand-in for the host (net.minecraft.client.gui.screens.telemetry): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.telemetry;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** What telemetry is sent. */
public class TelemetryInfoScreen extends Screen {
    protected final Screen lastScreen;

    public TelemetryInfoScreen(Screen lastScreen, net.minecraft.client.Options options) {
        super(Component.translatable("telemetry_info.screen.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
