// Stand-in for the host (net.minecraft.gizmos): the members the mods call; not the real library.
package net.minecraft.gizmos;

public class Gizmos {
}
