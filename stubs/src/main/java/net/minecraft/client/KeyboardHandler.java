// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** Keyboard helpers: the clipboard (kept in memory, since there is no window system). */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }
}
