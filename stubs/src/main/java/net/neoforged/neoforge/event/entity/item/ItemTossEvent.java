// Stand-in for the host (net.neoforged.neoforge.event.entity.item): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
