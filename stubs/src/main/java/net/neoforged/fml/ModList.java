// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

public class ModList {
}
