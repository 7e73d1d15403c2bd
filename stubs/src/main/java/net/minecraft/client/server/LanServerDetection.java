// Stand-in for the host (net.minecraft.client.server): the members the mods call; not the real library.
package net.minecraft.client.server;

import java.util.List;

/** Finds games opened to the local network. The stand-in listens to no network, so none is found. */
public final class LanServerDetection {
    private LanServerDetection() { }

    /** The games found since the last call, or null when nothing changed. */
    public static class LanServerList {
        /**
         * Always null in this stub, since no server is ever added; the game's list hands back its
         * servers once after each change.
         */
        public synchronized List<LanServer> takeDirtyServers() { return null; }
    }

    /** The thread that listens for announcements. */
    public static class LanServerDetector extends Thread {
        private final LanServerList serverList;

        public LanServerDetector(LanServerList serverList) {
            super("LanServerDetector");
            this.serverList = serverList;
            setDaemon(true);
        }

        @Override
        public void run() { }
    }
}
