// Stand-in for the host (net.minecraft.client.server): the members the mods call; not the real library.
package net.minecraft.client.server;

public class LanServerDetection {
    public static class LanServerDetector {
    }
    public static class LanServerList {
    }
}
