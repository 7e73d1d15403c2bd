// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** A server in the list: its name, address, and what the last ping said. */
public class ServerData {
    public String name;
    public String ip;
    public Component status = Component.empty();
    public Component motd = Component.empty();
    public Component version = Component.literal("");
    public List<Component> playerList = List.of();
    public long ping;
    public int protocol;
    private final Type type;
    private State state = State.INITIAL;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;
    private byte[] iconBytes;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() { return type; }
    public State state() { return state; }
    public void setState(State state) { this.state = state; }
    public ServerPackStatus getResourcePackStatus() { return packStatus; }
    public void setResourcePackStatus(ServerPackStatus status) { this.packStatus = status; }
    public byte[] getIconBytes() { return iconBytes; }

    public void copyNameIconFrom(ServerData other) {
        this.ip = other.ip;
        this.name = other.name;
        this.iconBytes = other.iconBytes;
    }

    /** The entry of this server in servers.dat: name, address, and whether its resource pack is taken (left out while asked). */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("ip", ip);
        // Unlike the game, which also stores the icon in this entry and reads it back, this stub
        // never writes or reads the icon, so a loaded entry has none.
        if (packStatus != ServerPackStatus.PROMPT) tag.putBoolean("acceptTextures", packStatus == ServerPackStatus.ENABLED);
        return tag;
    }

    public static ServerData read(CompoundTag tag) {
        ServerData data = new ServerData(tag.getStringOr("name", ""), tag.getStringOr("ip", ""), Type.OTHER);
        tag.getBoolean("acceptTextures").ifPresent(accept -> data.setResourcePackStatus(accept ? ServerPackStatus.ENABLED : ServerPackStatus.DISABLED));
        return data;
    }

    public enum Type { LAN, REALM, OTHER }

    public enum State { INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL }

    /** Whether the server's resource pack is used. */
    public enum ServerPackStatus {
        ENABLED("enabled"), DISABLED("disabled"), PROMPT("prompt");

        private final Component name;

        ServerPackStatus(String name) { this.name = Component.translatable("manageServer.resourcePack." + name); }

        public Component getName() { return name; }
    }
}
