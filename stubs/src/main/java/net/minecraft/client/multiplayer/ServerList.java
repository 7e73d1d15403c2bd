// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

/** The saved servers of the multiplayer screen, and those hidden from it; kept for the session. */
public class ServerList {
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hiddenServers = new ArrayList<>();

    public ServerList(Minecraft minecraft) { }

    public void load() { }

    public void save() { }

    public ServerData get(int index) { return servers.get(index); }

    public ServerData get(String ip) {
        for (ServerData data : servers) if (data.ip.equals(ip)) return data;
        for (ServerData data : hiddenServers) if (data.ip.equals(ip)) return data;
        return null;
    }

    /** Moves a hidden server into the list and returns it, or null when none has that address. */
    public ServerData unhide(String ip) {
        for (ServerData data : hiddenServers) {
            if (data.ip.equals(ip)) {
                hiddenServers.remove(data);
                servers.add(data);
                return data;
            }
        }
        return null;
    }

    public void remove(ServerData data) {
        if (!servers.remove(data)) hiddenServers.remove(data);
    }

    public void add(ServerData data, boolean hidden) {
        if (hidden) hiddenServers.add(0, data);
        else servers.add(data);
    }

    public int size() { return servers.size(); }

    public void swap(int first, int second) {
        ServerData kept = servers.get(first);
        servers.set(first, servers.get(second));
        servers.set(second, kept);
    }
}
