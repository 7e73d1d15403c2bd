// Stand-in for the host (net.minecraft.network.protocol): the members the mods call; not the real library.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

/** A packet's direction and id. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
}
