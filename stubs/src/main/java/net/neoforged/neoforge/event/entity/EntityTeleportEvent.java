// Stand-in for the host (net.neoforged.neoforge.event.entity): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    public static class SpreadPlayersCommand {
    }
    public static class TeleportCommand {
    }
}
