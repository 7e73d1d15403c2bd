// Stand-in for the host (net.minecraft.client.gui.screens.telemetry): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.telemetry;

public class TelemetryInfoScreen {
}
