// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

/** The chat box; the mod reads its trimmed lines and scroll position by field name. */
public class ChatComponent {
    private final List<Object> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;
}
