// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import java.net.URI;

/** A link confirmation for the privacy pages. */
public class PrivacyConfirmLinkScreen extends ConfirmLinkScreen {
    public PrivacyConfirmLinkScreen(it.unimi.dsi.fastutil.booleans.BooleanConsumer callback, String url) { super(callback, url); }

    public static void confirmLinkNow(Screen lastScreen, URI uri) { ConfirmLinkScreen.confirmLinkNow(lastScreen, uri); }
}
