// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class Clone {
    }
    public static class LoggingIn {
    }
    public static class LoggingOut {
    }
    public static class Logout {
    }
}
