// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;

/** The chat box; the mod reads its trimmed lines and scroll position by field name. */
public class ChatComponent {
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    /** The width in pixels of the chat at a width setting (0..1). */
    public static int getWidth(double setting) { return (int) Math.floor(setting * 280.0 + 40.0); }

    public static int getHeight(double setting) { return (int) Math.floor(setting * 160.0 + 20.0); }

    /** Adds a message to the chat (newest line first, one line a message), printed as the client shows it. */
    public void addMessage(net.minecraft.network.chat.Component message) {
        // Each message becomes a single unwrapped line here, while Minecraft splits it into lines
        // that fit the chat width.
        trimmedMessages.add(0, new GuiMessage.Line(Minecraft.getInstance().gui.hud.getGuiTicks(), message.getVisualOrderText(), true));
        System.out.println("[chat] " + message.getString());
    }

    public double getScale() { return Minecraft.getInstance().options.chatScale().get(); }

    public int getLinesPerPage() {
        double spacing = Minecraft.getInstance().options.chatLineSpacing().get();
        return getHeight(Minecraft.getInstance().options.chatHeightUnfocused().get()) / (int) (9.0 * (spacing + 1.0));
    }
}
