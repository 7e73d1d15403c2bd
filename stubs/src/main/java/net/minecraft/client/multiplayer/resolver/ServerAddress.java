// Stand-in for the host (net.minecraft.client.multiplayer.resolver): the members the mods call; not the real library.
package net.minecraft.client.multiplayer.resolver;

/** A server address: host and port (25565 when none is given). */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String address) {
        String trimmed = address.trim();
        int colon = trimmed.lastIndexOf(':');
        if (colon > 0 && trimmed.indexOf(':') == colon) {
            try {
                return new ServerAddress(trimmed.substring(0, colon), Integer.parseInt(trimmed.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // A port that is not a number makes the whole text the host here, with port 25565;
                // Minecraft gives its invalid address instead.
                return new ServerAddress(trimmed, 25565);
            }
        }
        return new ServerAddress(trimmed, 25565);
    }

    public static boolean isValidAddress(String address) {
        ServerAddress parsed = parseString(address);
        return !parsed.host.isEmpty() && parsed.port > 0 && parsed.port <= 65535 && !parsed.host.contains(" ");
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
