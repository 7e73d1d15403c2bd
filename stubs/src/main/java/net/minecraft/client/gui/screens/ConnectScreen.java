// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Connecting to a server. The stand-in client speaks no game protocol, so the attempt ends as failed. */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private Component status = Component.translatable("connect.connecting");

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay,
            net.minecraft.client.multiplayer.TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.gui.setScreen(screen);
        screen.status = Component.translatable("connect.failed");
        System.out.println("[client] cannot connect to " + address.getHost() + ":" + address.getPort() + " (no game protocol here)");
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
