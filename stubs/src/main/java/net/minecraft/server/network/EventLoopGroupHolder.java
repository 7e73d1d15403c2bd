// Stand-in for the host (net.minecraft.server.network): the members the mods call; not the real library.
package net.minecraft.server.network;

/** The event loops for connections to remote servers; the stand-in host connects to none. */
public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder REMOTE = new EventLoopGroupHolder();

    private EventLoopGroupHolder() {
    }

    /**
     * The flag is ignored; the game picks a native transport by it.
     */
    public static EventLoopGroupHolder remote(boolean useNativeTransport) {
        return REMOTE;
    }
}
