// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

/** The player list shown while the tab key is held. */
public class PlayerTabOverlay {
    private boolean visible;

    public void setVisible(boolean visible) { this.visible = visible; }
}
