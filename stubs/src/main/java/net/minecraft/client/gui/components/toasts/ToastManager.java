// Stand-in for the host (net.minecraft.client.gui.components.toasts): the members the mods call; not the real library.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.MusicToastDisplayState;

/** Toasts in the corner of the screen; here only the now-playing toast's state. */
public class ToastManager {
    private boolean nowPlayingShown;
    private MusicToastDisplayState musicToastDisplayState = MusicToastDisplayState.NEVER;

    /**
     * Only records a flag here; the game shows the toast on screen.
     */
    public void showNowPlayingToast() { nowPlayingShown = true; }
    public void hideNowPlayingToast() { nowPlayingShown = false; }
    public void setMusicToastDisplayState(MusicToastDisplayState state) { this.musicToastDisplayState = state; }
}
