// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** Whether the now-playing toast shows. */
public enum MusicToastDisplayState {
    NEVER(false),
    TOAST(true);

    private final boolean renderToast;

    MusicToastDisplayState(boolean renderToast) { this.renderToast = renderToast; }

    public boolean renderToast() { return renderToast; }
}
