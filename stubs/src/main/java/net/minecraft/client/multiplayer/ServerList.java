// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** The saved servers of the multiplayer screen, and those hidden from it; kept in servers.dat of the game folder. */
public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hiddenServers = new ArrayList<>();

    public ServerList(Minecraft minecraft) { this.file = new File(minecraft.gameDirectory, "servers.dat").toPath(); }

    /** Reads the servers back from the file, when there is one. */
    public void load() {
        servers.clear();
        hiddenServers.clear();
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            NbtIo.read(in, NbtAccounter.unlimitedHeap()).getListOrEmpty("servers").compoundStream().forEach(entry ->
                    (entry.getBooleanOr("hidden", false) ? hiddenServers : servers).add(ServerData.read(entry)));
        } catch (IOException e) {
            System.err.println("[client] failed to load the server list: " + e);
        }
    }

    /** Writes the servers, the listed ones first, as an uncompressed compound with a "servers" list. */
    public void save() {
        ListTag list = new ListTag();
        for (ServerData data : servers) list.add(data.write());
        for (ServerData data : hiddenServers) {
            CompoundTag entry = data.write();
            entry.putBoolean("hidden", true);
            list.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("servers", list);
        // This writes straight over the file, unlike the game, which writes a temporary file and
        // then puts it in place of servers.dat.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            NbtIo.write(root, out);
        } catch (IOException e) {
            System.err.println("[client] failed to save the server list: " + e);
        }
    }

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
        // The game drops hidden servers past the sixteenth from the end of this list; this stub
        // keeps them all.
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
