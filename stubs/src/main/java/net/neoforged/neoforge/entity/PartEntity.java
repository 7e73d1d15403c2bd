// Stand-in for the host (net.neoforged.neoforge.entity): the members the mods call; not the real library.
package net.neoforged.neoforge.entity;

public class PartEntity<A> {
}
