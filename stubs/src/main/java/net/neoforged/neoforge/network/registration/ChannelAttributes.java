// Stand-in for the host (net.neoforged.neoforge.network.registration): the members the mods call; not the real library.
package net.neoforged.neoforge.network.registration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** What the loader knows about each connection: its type and the payload ids its other side declared. */
public class ChannelAttributes {
    private static final Map<Connection, ConnectionType> TYPES = new WeakHashMap<>();
    private static final Map<Connection, Map<ConnectionProtocol, Set<Identifier>>> CHANNELS = new WeakHashMap<>();

    public static synchronized void setConnectionType(Connection connection, ConnectionType type) {
        TYPES.put(connection, type);
    }

    public static synchronized ConnectionType getConnectionType(Connection connection) {
        return TYPES.getOrDefault(connection, ConnectionType.NEOFORGE);
    }

    /** The payload ids the other side declared for this protocol; null when it declared none. */
    public static synchronized Set<Identifier> getCommonChannels(Connection connection, ConnectionProtocol protocol) {
        return CHANNELS.getOrDefault(connection, Map.of()).get(protocol);
    }

    public static synchronized Set<Identifier> getOrCreateCommonChannels(Connection connection, ConnectionProtocol protocol) {
        return CHANNELS.computeIfAbsent(connection, c -> new java.util.HashMap<>()).computeIfAbsent(protocol, p -> new HashSet<>());
    }
}
