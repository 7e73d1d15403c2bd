// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Asks before opening a link in the browser; the stand-in has no browser, so a yes only reports the link. */
public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(it.unimi.dsi.fastutil.booleans.BooleanConsumer callback, String url) {
        super(callback, Component.translatable("chat.link.confirmTrusted"), Component.literal(url));
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new ConfirmLinkScreen(yes -> {
            if (yes) System.out.println("[client] link: " + url);
            minecraft.gui.setScreen(lastScreen);
        }, url));
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) { confirmLinkNow(lastScreen, uri.toString()); }
}
