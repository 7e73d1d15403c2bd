// Stand-in for the host (net.minecraft.client.server): the members the mods call; not the real library.
package net.minecraft.client.server;

/** A game opened to the local network, as announced. */
public class LanServer {
    private final String motd;
    private final String address;

    public LanServer(String motd, String address) {
        this.motd = motd;
        this.address = address;
    }

    public String getMotd() { return motd; }
    public String getAddress() { return address; }
}
