// Stand-in for the host (net.neoforged.api.distmarker): the members the mods call; not the real library.
package net.neoforged.api.distmarker;

public class Dist {
}
