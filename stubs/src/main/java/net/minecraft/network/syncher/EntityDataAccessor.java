// Stand-in for the host (net.minecraft.network.syncher): the members the mods call; not the real library.
package net.minecraft.network.syncher;

/** The slot of one synced value: its id within the holder and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
