// Stand-in for the host (net.minecraft.client.gui): the members the mods call; not the real library.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

/** The in-game HUD: hidden or shown, the overlay message, chat and the tab list. */
public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private boolean hidden;
    private int guiTicks;
    private Component overlayMessage;

    public boolean isHidden() { return hidden; }
    public void toggle() { hidden = !hidden; }
    public void extractDeferredSubtitles() { }
    /** Shows the message above the hotbar; a new text is printed, as the client shows it. */
    public void setOverlayMessage(Component message, boolean animate) {
        // Printing happens only in this stub; Minecraft shows the message on screen and prints
        // nothing.
        if (message != null && !message.equals(overlayMessage)) System.out.println("[overlay] " + message.getString());
        this.overlayMessage = message;
    }
    public Component getOverlayMessage() { return overlayMessage; }
    public ChatComponent getChat() { return chat; }
    public PlayerTabOverlay getTabList() { return tabList; }
    public int getGuiTicks() { return guiTicks; }
}
