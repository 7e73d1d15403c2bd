// Stand-in for the host (net.neoforged.fml.event): the members the mods call; not the real library.
package net.neoforged.fml.event;

/** Marks the events posted on a mod's own bus; every other event goes on the game bus. */
public interface IModBusEvent {
}
