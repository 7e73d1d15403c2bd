// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0: until removed) and its flags. */
public record TicketType(long timeout, int flags) {
}
