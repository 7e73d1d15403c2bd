// Stand-in for the host (com.mojang.realmsclient): the members the mods call; not the real library.
package com.mojang.realmsclient;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The Realms list (a sign-in service; the stand-in has none). */
public class RealmsMainScreen extends Screen {
    protected final Screen lastScreen;

    public RealmsMainScreen(Screen lastScreen) {
        super(Component.translatable("menu.online"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
