// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

/** Why the client would lower its frame rate (it never does here). */
public class FramerateLimitTracker {
    public enum FramerateThrottleReason { NONE, WINDOW_ICONIFIED, LONG_AFK, OUT_OF_LEVEL_MENU }

    private FramerateThrottleReason reason = FramerateThrottleReason.NONE;

    /**
     * Always NONE; the real tracker follows minimizing and idling.
     */
    public FramerateThrottleReason getThrottleReason() { return reason; }

    public void onInputReceived() { reason = FramerateThrottleReason.NONE; }
}
